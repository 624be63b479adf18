/*
 * Spinner adapter that shows each group as a color block beside its name. The string array passed
 * to ArrayAdapter sets how many rows there are, but row contents come from the separate GroupItem
 * list. Both are read by the same position, so the group list needs at least as many entries as
 * the array.
 */
package com.cytevo.rpg.campaign.manager.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cytevo.rpg.campaign.manager.R;
import com.cytevo.rpg.campaign.manager.items.GroupItem;

import java.util.List;

public class SpinnerGroupAdapter extends ArrayAdapter<String> {
    private List<GroupItem> listItems;
    private LayoutInflater inflater;


    public SpinnerGroupAdapter(Context context, int resource, String[] listItems,
                               List<GroupItem> listItems_) {
        super(context, resource, listItems);
        this.listItems = listItems_;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return inflateView(position, convertView, parent);
    }

    /**
     * Closed and drop-down rows share this layout and reuse convertView through its tagged Holder.
     */
    private View inflateView(final int position, final View convertView, final ViewGroup parent) {
        Holder holder;
        View view;
        if (convertView == null) {
            holder = new Holder();
            view = inflater.inflate(R.layout.spinner_group_adapter_view, parent, false);
            holder.color = (TextView) view.findViewById(R.id.color);
            holder.name = (TextView) view.findViewById(R.id.name);
            view.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
            view = convertView;
        }

        // Both the color and the name come from the GroupItem, never from the string array.
        int c = listItems.get(position).color;
        holder.color.setBackgroundColor(c);
        holder.name.setText(listItems.get(position).groupName);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return inflateView(position, convertView, parent);
    }

    public class Holder {
        TextView color;
        TextView name;
    }
}
