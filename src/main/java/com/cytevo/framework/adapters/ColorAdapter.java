/*
 * Shows a palette of colour swatches and tracks one selected position. The list is built once in
 * the constructor from palette strings, optionally preceded by an entry using the secondary text
 * colour, which then starts selected. Tapping a swatch or calling setSelected moves the selection
 * and redraws every row, and getSelected returns the chosen entry's colour string. The dark and
 * small flags choose one of four swatch layouts.
 */
package com.cytevo.framework.adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.framework.R;
import com.cytevo.framework.items.ColorItems;
import com.cytevo.framework.listeners.OnClickListenerAdapterItem;

import java.util.ArrayList;

public class ColorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private OnClickListenerAdapterItem listener;
    private ArrayList<ColorItems> list;
    /**
     * -1 means nothing is selected, and getSelected then returns null.
     */
    private int selectedPos = -1;
    private boolean isDark = false;
    private boolean isSmall = false;

    public ColorAdapter(Context context, boolean addTypeText) {
        prepareAdapter(context, addTypeText, context.getResources().getStringArray(R.array.palette));
    }

    public ColorAdapter(Context context, boolean addTypeText, boolean isDark) {
        this.isDark = isDark;
        prepareAdapter(context, addTypeText, context.getResources().getStringArray(R.array.palette));
    }

    public ColorAdapter(Context context, boolean addTypeText, boolean isDark, String[] customPalette, boolean isSmall) {
        this.isSmall = isSmall;
        this.isDark = isDark;
        prepareAdapter(context, addTypeText, customPalette);
    }

    /**
     * Sets isSmall, then delegates to the three-argument form that the constructors call.
     */
    private void prepareAdapter(Context context, boolean addTypeText, String[] customPalette, boolean isSmall) {
        this.isSmall = isSmall;
        prepareAdapter(context, addTypeText, customPalette);
    }

    private void prepareAdapter(Context context, boolean addTypeText, String[] customPalette) {
        list = new ArrayList<>();
        if (addTypeText) {
            // Leading entry built from a resource colour int rather than a palette string. It
            // becomes the default selection.
            list.add(new ColorItems(ContextCompat.getColor(context, R.color.secondary_text)));
            selectedPos = 0;
        }

        for (String color : customPalette) {
            list.add(new ColorItems(color));
        }
    }

    public void setListener(OnClickListenerAdapterItem listener) {
        this.listener = listener;
    }

    /**
     * value is a colour int, not a position. 0 selects position 0, which is the leading entry when
     * one was added. Otherwise the first item with that colour is selected, and a colour that
     * matches nothing leaves the selection unchanged.
     */
    public void setSelected(int value) {
        if (list == null) return;

        if (value == 0) {
            selectedPos = 0;
            notifyDataSetChanged();
            return;
        }

        for (ColorItems item : list) {
            if (item.getColor() == value) {
                selectedPos = list.indexOf(item);
                break;
            }
        }

        notifyDataSetChanged();
    }

    public String getSelected(int pos) {

        if (list == null) return null;

        // Out-of-range positions, including -1, give null.
        if (pos >= 0 && pos < list.size()) {
            return list.get(pos).getColorString();
        }

        return null;
    }

    public String getSelected() {
        return getSelected(selectedPos);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The light, regular-size layout is the default. The dark and small flags replace it, and
        // both together pick the dark small layout.
        int layoutId = R.layout.framework_adapter_color_light_bg;

        if (isDark && isSmall) {
            layoutId = R.layout.framework_adapter_color_dark_bg_small;
        } else if (isDark) {
            layoutId = R.layout.framework_adapter_color_dark_bg;
        } else if (isSmall) {
            layoutId = R.layout.framework_adapter_color_light_bg_small;
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);

        return new ViewHolders(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolders vHolders = (ViewHolders) holder;

        vHolders.item = getItem(position);

        // The swatch's root background must be a GradientDrawable for this cast. setColor tints it
        // with the item's colour int.
        GradientDrawable bgShape = (GradientDrawable) vHolders.color.getBackground();
        bgShape.setColor(vHolders.item.getColor());

        // Rows other than the selected one hide the check mark, so recycled holders drop an old
        // mark.
        if (selectedPos == position) {
            vHolders.selected.setVisibility(View.VISIBLE);
        } else {
            vHolders.selected.setVisibility(View.GONE);
        }

        // Stored so the click listener knows which index to select.
        vHolders.position = position;
    }

    private ColorItems getItem(int position) {
        return list.get(position);
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    public class ViewHolders extends RecyclerView.ViewHolder {
        RelativeLayout color;
        ImageView selected;

        ColorItems item;
        int position = -1;

        public ViewHolders(View itemView) {
            super(itemView);
            // The inflated root itself is the swatch whose background gets tinted.
            this.color = (RelativeLayout) itemView;

            selected = itemView.findViewById(R.id.selected);

            itemView.setOnClickListener(v -> {
                // Uses the position from the last bind. notifyDataSetChanged then redraws all
                // rows, moving the check mark from the old swatch to the new one.
                selectedPos = position;
                if (listener != null) {
                    listener.onClickItem(item, "color");
                }
                notifyDataSetChanged();
            });
        }
    }
}
