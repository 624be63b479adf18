/*
 * Spinner adapter that shows one colored swatch per hex color string passed in at construction.
 * The strings are parsed once into GroupItem entries that hold int colors. Each row, closed or
 * dropped down, paints its background with the color at its position.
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

import java.util.ArrayList;

public class SpinnerColorAdapter extends ArrayAdapter<String> {
    private ArrayList<GroupItem> listItems = new ArrayList<>();
    private LayoutInflater inflater;

    public SpinnerColorAdapter(Context context, int resource, String[] listItems) {
        super(context, resource, listItems);
        inflater = LayoutInflater.from(context);
        // Strips "0x", parses the rest as base 16 into a long and narrows it to int, so
        // "0xFF112233" becomes an ARGB int with alpha FF. Parsing as a long accepts values above
        // 0x7FFFFFFF, which Integer.parseInt would reject. A string that isn't hex throws
        // NumberFormatException.
        for (String color : listItems) {
            GroupItem item = new GroupItem();
            item.color =
                    (int) Long.parseLong(color.replace("0x", ""), 16);
            this.listItems.add(item);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return inflateView(position, convertView, parent);
    }

    private View inflateView(final int position, final View convertView, final ViewGroup parent) {
        Holder holder;
        View view;
        if (convertView == null) {
            holder = new Holder();
            view = inflater.inflate(R.layout.spinner_color_adapter_view, parent, false);
            holder.color = (TextView) view.findViewById(R.id.color);
            view.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
            view = convertView;
        }

        // Positions run over the string array given to super, and that array has exactly one
        // GroupItem built per entry.
        int c = listItems.get(position).color;
       holder.color.setBackgroundColor(c);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return inflateView(position, convertView, parent);
    }

    public class Holder {
        TextView color;
    }
}
