/*
 * Lists Parse objects as rows that show a Name and an ImageType text tinted with the object's
 * Color, so the listener can react to a choice. setList swaps the list and redraws, and a null
 * list shows no rows. A row tap passes the bound object and its position, as a decimal string, to
 * the listener.
 */
package com.cytevo.rpg.campaign.manager.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.framework.listeners.OnClickListenerAdapterItem;
import com.cytevo.rpg.campaign.manager.R;
import com.parse.ParseObject;

import java.util.List;

public class BoardSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private OnClickListenerAdapterItem listener;
    private List<ParseObject> listItems;

    public void setList(List<ParseObject> items) {
        this.listItems = items;
        notifyDataSetChanged();
    }

    public void setListener(OnClickListenerAdapterItem listener) {
        this.listener = listener;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.pin_setting_adapter_view, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ParseObject item = listItems.get(position);
        // Color is stored as a hex string such as "0xFF112233"
        int color = (int)Long.parseLong(item.getString("Color").replace("0x", ""), 16);

        // Color is parsed through a long because an opaque value such as FF112233 is 4279312947,
        // which is too large for Integer.parseInt. The cast keeps the low 32 bits, giving
        // -15654349, which is the packed ARGB int that setTextColor takes.
        ViewHolder customViewHolder = (ViewHolder) holder;
        customViewHolder.name.setText(item.getString("Name"));
        customViewHolder.image.setText(item.getString("ImageType"));
        customViewHolder.image.setTextColor(color);

        customViewHolder.item = item;
        // The position recorded at bind time is sent as text, so the fourth row reports "3".
        customViewHolder.position = position;
    }

    @Override
    public int getItemCount() {
        return this.listItems == null ? 0 : this.listItems.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView image;
        ParseObject item;
        int position;

        ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(view -> {
                if(listener != null) {
                    listener.onClickItem(item, "" + position);
                }
            });
            name = (TextView) itemView.findViewById(R.id.name);
            image = (TextView) itemView.findViewById(R.id.pin_image);
        }
    }

}
