/*
 * Spinner adapter over a fixed array of strings. The closed spinner and its drop-down list use the
 * same inflated text row. The strings are copied into an ArrayList at construction, and each row's
 * text is read from that copy by position.
 */
package com.cytevo.rpg.campaign.manager.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cytevo.rpg.campaign.manager.R;

import java.util.ArrayList;

public class SpimmerVisibilityAdapter extends ArrayAdapter<String> {
    private ArrayList<String> listItems = new ArrayList<>();
    private LayoutInflater inflater;

    public SpimmerVisibilityAdapter(Context context, int resource, String[] listItems) {
        super(context, resource, listItems);
        inflater = LayoutInflater.from(context);
        for (String type : listItems) {
            this.listItems.add(type);

        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return inflateView(position, convertView, parent);
    }

    /**
     * When convertView is given, it is reused along with the Holder stored in its tag, so
     * findViewById runs only once per row view.
     */
    private View inflateView(final int position, final View convertView, final ViewGroup parent) {
        Holder holder;
        View view;
        if (convertView == null) {
            holder = new Holder();
            // Inflated with no parent, so the layout parameters on the XML root are not applied.
            view = inflater.inflate(R.layout.simple_fontable_view, null);
            holder.role = (TextView) view.findViewById(R.id.text);
            view.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
            view = convertView;
        }
        holder.role.setText(listItems.get(position));

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return inflateView(position, convertView, parent);
    }

    public class Holder {
        TextView role;
    }
}
