/*
 * Shows a fixed table of text rows in a RecyclerView, where each row is a String array whose first
 * entry is the label and whose second entry picks the label's style and any secondary text. The
 * caller supplies the table through setList and a listener through setListener. A tap on the
 * secondary text reports the row's array to that listener with the tag "url".
 */
package com.cytevo.rpg.campaign.manager.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.framework.listeners.OnClickListenerAdapterItem;
import com.cytevo.rpg.campaign.manager.R;

public class AboutUsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Each row needs at least two entries, because binding reads indexes 0 and 1. A null table
     * shows no rows.
     */
    private String[][] itemList;
    private OnClickListenerAdapterItem listener;

    public AboutUsAdapter(Context context) {
        this.context = context;
    }

    public void setListener(OnClickListenerAdapterItem listener) {
        this.listener = listener;
    }

    public void setList(String[][] item) {
        this.itemList = item;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_about_us, parent, false);
        return new AboutUsViewHolders(layoutView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AboutUsViewHolders aboutUsViewHolders = (AboutUsViewHolders) holder;
        aboutUsViewHolders.item = getItem(position);


        // "MARGIN" rows show an empty label and clear the secondary text, and the check on the
        // second entry then decides visibility. For example, ["MARGIN", ""] ends with the
        // secondary text hidden.
        if(aboutUsViewHolders.item[0].equals("MARGIN")) {
            aboutUsViewHolders.name.setText("");
            aboutUsViewHolders.url.setText("");
            aboutUsViewHolders.url.setVisibility(View.VISIBLE);
        } else {
            aboutUsViewHolders.name.setText(aboutUsViewHolders.item[0]);
        }

        // For the second entry, "bold" gives a bold label with no secondary text, an empty string
        // gives a plain label with none, and anything else gives an italic label with that text
        // shown as the secondary text. The typeface is set on every bind because holders are
        // reused.
        if(aboutUsViewHolders.item[1].equals("bold")) {
            aboutUsViewHolders.name.setTypeface(null, Typeface.BOLD);
            aboutUsViewHolders.url.setVisibility(View.GONE);
        } else if(aboutUsViewHolders.item[1].isEmpty()) {
            aboutUsViewHolders.name.setTypeface(null, Typeface.NORMAL);
            aboutUsViewHolders.url.setVisibility(View.GONE);
        } else {
            aboutUsViewHolders.name.setTypeface(null, Typeface.ITALIC);
            aboutUsViewHolders.url.setText(aboutUsViewHolders.item[1]);
            aboutUsViewHolders.url.setVisibility(View.VISIBLE);
        }
    }

    private String[] getItem(int position) {
        return this.itemList[position];
    }

    @Override
    public int getItemCount() {
        return this.itemList == null ? 0 : this.itemList.length;
    }

    public class AboutUsViewHolders extends RecyclerView.ViewHolder {

        public TextView name;
        public TextView url;
        /**
         * Set on each bind so that the click handler reports the row currently shown, not the row
         * the holder was first created for.
         */
        String[] item;

        public AboutUsViewHolders(View itemView) {
            super(itemView);
            this.name = itemView.findViewById(R.id.name);
            this.url = itemView.findViewById(R.id.url);
            url.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onClickItem(item, "url");
                    }
                }
            });
        }
    }

}
