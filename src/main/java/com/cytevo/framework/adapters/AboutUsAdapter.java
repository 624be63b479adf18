/*
 * Binds About rows, each a String array of at least two entries, to a text label and a clickable
 * url label. Index 0 is the row text, or the marker MARGIN or SMALL_MARGIN for a blank spacer row.
 * Index 1 is "bold", empty, or a link shown under italic text. Tapping the url label hands the
 * row's array to the listener.
 */
package com.cytevo.framework.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.framework.R;
import com.cytevo.framework.listeners.OnClickListenerAdapterItem;

public class AboutUsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private OnClickListenerAdapterItem listener;
    private Context context;
    /**
     * Rows of text paired with a style marker or link. Null counts as zero rows.
     */
    private String[][] itemList;

    public AboutUsAdapter(Context context) {
        this.context = context;
    }

    public void setListener(OnClickListenerAdapterItem listener) {
        this.listener = listener;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setList(String itemList[][]) {
        this.itemList = itemList;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.framework_adapter_about_us, parent, false);
        return new AboutUsViewHolders(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AboutUsViewHolders vHolders = (AboutUsViewHolders) holder;

        vHolders.item = getItem(position);
        // MARGIN leaves an empty url line visible, and SMALL_MARGIN hides it, so the two spacers
        // differ in height by that line.
        if (vHolders.item[0].equals("MARGIN")) {
            vHolders.name.setText("");
            vHolders.url.setText("");
            vHolders.url.setVisibility(View.VISIBLE);
        } else if (vHolders.item[0].equals("SMALL_MARGIN")) {
            vHolders.name.setText("");
            vHolders.url.setText("");
            vHolders.url.setVisibility(View.GONE);
        } else {
            // The url line is not reset here. The second branch below either sets its text or
            // hides it, so a recycled holder never shows a stale link.
            vHolders.name.setText(vHolders.item[0]);
        }

        // Example: the pair "Team" and "bold" shows bold text with no link line. A pair whose
        // second entry is any other non-empty string shows italic text with that string on the url
        // line.
        if (vHolders.item[1].equals("bold")) {
            vHolders.name.setTypeface(null, Typeface.BOLD);
            vHolders.url.setVisibility(View.GONE);
        } else if (vHolders.item[1].isEmpty()) {
            vHolders.name.setTypeface(null, Typeface.NORMAL);
            vHolders.url.setVisibility(View.GONE);
        } else {
            vHolders.name.setTypeface(null, Typeface.ITALIC);
            vHolders.url.setText(vHolders.item[1]);
            // A SMALL_MARGIN row with a link keeps its url line hidden, consistent with the first
            // branch.
            vHolders.url.setVisibility(vHolders.item[0].equals("SMALL_MARGIN") ? View.GONE : View.VISIBLE);
        }
    }

    private String[] getItem(int position) {
        return itemList[position];
    }

    @Override
    public int getItemCount() {
        return itemList == null ? 0 : itemList.length;
    }

    public class AboutUsViewHolders extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView url;

        /**
         * The row bound last. The click listener reads it, so a recycled holder reports its
         * current row.
         */
        String[] item;

        public AboutUsViewHolders(View itemView) {
            super(itemView);
            this.name = itemView.findViewById(R.id.name);
            this.url = itemView.findViewById(R.id.url);

            url.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter's listener is read at click time, so calling setListener after
                    // binding still takes effect.
                    if (listener != null) {
                        listener.onClickItem(item, "url");
                    }
                }
            });
        }
    }
}
