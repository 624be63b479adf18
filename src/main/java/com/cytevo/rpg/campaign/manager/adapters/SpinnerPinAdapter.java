/*
 * Spinner adapter over a fixed array of pin strings, where every row, closed or dropped down, uses
 * one layout and one shared text color. setColor changes that color and requests a redraw, so the
 * visible rows are bound again with the new value.
 */
package com.cytevo.rpg.campaign.manager.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cytevo.rpg.campaign.manager.R;

/**
 * Spinner adapter that shows each pin entry as text drawn in the current color.
 */

public class SpinnerPinAdapter extends ArrayAdapter<String> {

    private String[] listItems;
    private LayoutInflater inflater;
    /**
     * Shared by every row. It stays 0 until setColor is called, and Android treats 0 as fully
     * transparent.
     */
    private int color;


    public SpinnerPinAdapter(Context context, int resource,
                             String[] listItems) {
        super(context, resource, listItems);
        this.listItems = listItems;
        inflater = LayoutInflater.from(context);
    }

    /**
     * notifyDataSetChanged makes the spinner bind its rows again, and inflateView picks up the new
     * color.
     */
    public void setColor(int color){
        this.color = color;
        notifyDataSetChanged();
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
            view = inflater.inflate(R.layout.spinner_pin_adapter_view, parent, false);
            holder.pin_image = (TextView) view.findViewById(R.id.pin_image);
            view.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
            view = convertView;
        }

        // Text and color are both set on every bind, so a reused view never keeps an older color.
        holder.pin_image.setText(listItems[position]);
        holder.pin_image.setTextColor(color);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return inflateView(position, convertView, parent);
    }

    public class Holder {
        TextView pin_image;
    }

}
