/*
 * Builds a row of colored label views inside a container from strings of the form color|text, and
 * makes them act as a collapsible picker. Only the first label starts visible and selected.
 * Tapping the selected label reveals all of them, and tapping any other label hides the rest and
 * makes it the selection. The views and the current selection live in shared fields that the click
 * listeners read and update.
 */
package com.cytevo.rpg.campaign.manager.util;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytevo.rpg.campaign.manager.R;

import java.util.ArrayList;

public class LabelUtils {

    LinearLayout layout;
    Context mContext;
    /**
     * The raw label strings, each a hex color, a pipe, then the label text.
     */
    ArrayList<String> data;
    /**
     * Every inflated label in insertion order; the click handler walks it to show or hide them
     * all.
     */
    ArrayList<View> list = new ArrayList<>();
    /**
     * The one label shown while collapsed; null while the list is expanded or when data is empty.
     */
    View selected;

    public LabelUtils(Context context, LinearLayout container, ArrayList<String> items) {
        layout = container;
        data = items;
        mContext = context;
        int count = 0;

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (String item : data) {
            View view = inflater.inflate(R.layout.label_textview, null);
            // The pipe must be escaped because split takes a regex; "0xFF336699|Lore" yields the
            // color part and "Lore".
            String[] text = item.split("\\|");

            // Parsed as a long so eight-digit ARGB values above the int range don't fail;
            // 0xFF336699 is 4281558681, which casts to the int -13408615, an opaque color.
            int color = (int) Long.parseLong(text[0].replace("0x", ""), 16);

            TextView textView = view.findViewById(R.id.text1);
            textView.setText(text[1]);

            GradientDrawable border = new GradientDrawable();
            border.setShape(GradientDrawable.RECTANGLE);
            border.setColor(color);
            // Fill and stroke share the color, so the 2px border just blends into the pill shape.
            border.setStroke(2, color);
            border.setCornerRadius(40f);

            textView.setBackground(border);

            // Only the first label (count 0) stays visible and becomes the selection; every later
            // one starts hidden.
            if (count > 0) {
                view.setVisibility(View.GONE);
            } else {
                selected = view;
            }
            count++;

            list.add(view);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the current selection expands the list, and clearing selected means
                    // the next tap on any label collapses to that label.
                    if (v == selected) {
                        for (View i : list) {
                            i.setVisibility(View.VISIBLE);
                        }
                        selected = null;
                    } else {
                        for (View i : list) {
                            i.setVisibility(View.GONE);
                        }
                        selected = v;
                        // All labels are hidden first, then only the chosen one is shown again.
                        selected.setVisibility(View.VISIBLE);
                    }
                }
            });

            layout.addView(view);
        }
    }
}
