/*
 * Drives a RecyclerView of forum entries split into sections, with a sticky header pinned on top
 * through the StickyAdapter base. The list mixes ForumHeaderItem and ForumItem entries, each
 * reporting its view type and the index of its section header. viewType 0 picks the header layout
 * and any other value picks the entry layout. Entry rows forward taps on the row and on its menu
 * icon to the listener. The menu shows only when deletion is allowed or the user owns the entry.
 */
package com.cytevo.rpg.campaign.manager.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.framework.listeners.OnClickListenerAdapterItemView;
import com.cytevo.rpg.campaign.manager.R;
import com.cytevo.rpg.campaign.manager.items.ForumHeaderItem;
import com.cytevo.rpg.campaign.manager.items.ForumItem;
import com.cytevo.rpg.campaign.manager.items.Section;
import com.parse.ParseUser;
import com.shuhart.stickyheader.StickyAdapter;

import java.util.List;

public class ForumAdapter extends StickyAdapter<RecyclerView.ViewHolder, RecyclerView.ViewHolder> {

    /**
     * Null until setList; getItemCount then reports 0, so nothing is bound.
     */
    private List<Section> listItems;
    private Context mContest;
    /**
     * True shows the menu on every entry, not only on the user's own.
     */
    private boolean canDelete = false;

    private OnClickListenerAdapterItemView listener;

    public ForumAdapter(Context context, boolean canDelete){
        this.mContest = context;
        this.canDelete = canDelete;
    }

    public void setList(List<Section> list){
        this.listItems = list;
        notifyDataSetChanged();
    }

    public void setListener(OnClickListenerAdapterItemView listener) {
        this.listener = listener;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Type 0 is the header layout and every other Section.type() value gets the entry layout,
        // so header items must report 0.
        if (viewType == 0) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_forum_header_view, parent, false);
            return new ViewHolderHeader(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_view_forum_new, parent, false);
            return new ViewHolder(itemView);
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Section item = listItems.get(position);
        // The branch is chosen by the item's class, not by viewType, so the class and type() must
        // agree or the holder cast fails.
        if (item instanceof ForumHeaderItem){
            final ForumHeaderItem i = (ForumHeaderItem)item;
            ((ViewHolderHeader)holder).mTextView.setText(i.name);
        } else {
            final ForumItem i = (ForumItem) item;
            ViewHolder h = (ViewHolder) holder;

            h.color.setBackgroundColor(i.color);
            h.mTextView.setText(i.title);
            h.subtitle.setText(i.subtitle);
            // The holder keeps the bound entry for its click handlers, which read it when tapped.
            h.item = i;
            // The menu is hidden only when deletion is off and the entry's owner differs from the
            // signed-in user's objectId. This needs a signed-in user and a non-null owner.
            if (!canDelete && !i.owner.equals(ParseUser.getCurrentUser().getObjectId())){
                h.item_menu.setVisibility(View.GONE);
            } else {
                h.item_menu.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Delegates to the item so headers and entries can share one list.
        return listItems.get(position).type();
    }

    @Override
    public int getItemCount() {
        if (listItems == null) return 0;
        return listItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView mTextView;
        TextView subtitle;
        FrameLayout color;
        ImageView item_menu;
        ForumItem item;

        ViewHolder(View itemView) {
            super(itemView);
            // Handlers are attached once per holder and read item at tap time, so they report
            // whichever entry was bound last.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // The tapped view is passed along too, so the caller knows which view was
                        // hit.
                        listener.onClickItem(item, "itemView", view);
                    }
                }
            });

            mTextView = itemView.findViewById(R.id.info_text);
            subtitle = itemView.findViewById(R.id.subtitle);
            color = itemView.findViewById(R.id.color);

            item_menu = itemView.findViewById(R.id.item_menu);
            item_menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onClickItem(item, "item_menu", view);
                    }
                }
            });
        }
    }

    @Override
    public int getHeaderPositionForItem(int itemPosition) {
        // sectionPosition() gives the list index of the header for the section holding this item.
        return listItems.get(itemPosition).sectionPosition();
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The position is mapped to its section's header index first. If that index holds an entry
        // instead of a header, the entry's title is shown.
        Section item = listItems.get(getHeaderPositionForItem(position));
        if (item instanceof ForumHeaderItem){
            ForumHeaderItem forumHeaderItem = (ForumHeaderItem)item;
            ((ViewHolderHeader)holder).mTextView.setText(forumHeaderItem.name);
        } else {
            ForumItem forumItem = (ForumItem)item;
            ((ViewHolderHeader)holder).mTextView.setText(forumItem.title);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        // Reuses onCreateViewHolder with type 0, so the sticky header uses the same layout as
        // in-list headers.
        return createViewHolder(parent, 0);
    }

    private class ViewHolderHeader extends RecyclerView.ViewHolder {
        AppCompatTextView mTextView;

        private ViewHolderHeader(View itemView) {
            super(itemView);
            // The header layout's info_text must be an AppCompatTextView for this cast.
            mTextView = (AppCompatTextView) itemView.findViewById(R.id.info_text);
        }
    }

    public int getItemPosition(ForumItem item) {
        // Found by equals; returns -1 when the entry is absent.
        return listItems.indexOf(item);
    }
}
