/*
 * Shows Parse comment objects as rows of author name, message text and creation time. setList
 * replaces the list and redraws, and a null list means no rows. A row tap passes the bound object,
 * the tag "itemView" and the tapped view to the listener.
 */
package com.cytevo.rpg.campaign.manager.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.framework.listeners.OnClickListenerAdapterItemView;
import com.cytevo.rpg.campaign.manager.R;
import com.parse.ParseObject;

import java.text.SimpleDateFormat;
import java.util.List;

public class CommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<ParseObject> itemList;
    private OnClickListenerAdapterItemView listener;
    /**
     * One formatter per adapter, used only during binding. The pattern puts the 24-hour time
     * first, so 9:05 in the evening on the 3rd day of the 3rd month shows as "21:05 03/03/"
     * followed by the four-digit year.
     */
    SimpleDateFormat formatter =new SimpleDateFormat("HH:mm dd/MM/yyyy");

    public CommentsAdapter(Context context) {
        this.context = context;
    }

    public void setListener(OnClickListenerAdapterItemView listener) {
        this.listener = listener;
    }

    public void setList(List<ParseObject> item) {
        this.itemList = item;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_comment_view, parent, false);
        return new CommentsViewHolders(layoutView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CommentsViewHolders commentsViewHolders = (CommentsViewHolders) holder;
        commentsViewHolders.item = getItem(position);
        // The author's display name is the "name" field of the user stored in Owner, so that
        // user's data must be available when the row binds.
        commentsViewHolders.owner.setText(commentsViewHolders.item.getParseUser("Owner").getString("name"));
        commentsViewHolders.comment.setText(commentsViewHolders.item.getString("Msg"));
        // getCreatedAt is the creation time Parse records for the comment object, and the
        // formatter renders it in the device's default time zone.
        commentsViewHolders.date.setText(formatter.format(commentsViewHolders.item.getCreatedAt()));
    }

    private ParseObject getItem(int position) {
        return this.itemList.get(position);
    }

    @Override
    public int getItemCount() {
        return this.itemList == null ? 0 : this.itemList.size();
    }

    public class CommentsViewHolders extends RecyclerView.ViewHolder {

        public TextView owner;
        public TextView date;
        public TextView comment;
        /**
         * Refreshed on every bind so that a click reports the comment currently shown.
         */
        ParseObject item;

        public CommentsViewHolders(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null) {
                        listener.onClickItem(item, "itemView", view);
                    }
                }
            });
            this.owner = itemView.findViewById(R.id.owner);
            this.date = itemView.findViewById(R.id.date);
            this.comment = itemView.findViewById(R.id.comment);
        }
    }

}
