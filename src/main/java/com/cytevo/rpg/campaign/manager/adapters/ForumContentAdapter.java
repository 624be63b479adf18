/*
 * Shows a forum section's contents in a RecyclerView with sticky headers, mixing header items and
 * ForumItem entries in one list. Each entry row renders its title as HTML, a note icon when it has
 * text, a comment counter when there are comments, and a menu icon for users who may delete or who
 * own the entry. Taps on the row and on the menu go to the listener with the bound entry. Header
 * lookups with no list or an out-of-range position fall back to index 0.
 */
package com.cytevo.rpg.campaign.manager.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.framework.listeners.OnClickListenerAdapterItemView;
import com.cytevo.framework.utils.Utils;
import com.cytevo.framework.view.FontableTextView;
import com.cytevo.rpg.campaign.manager.R;
import com.cytevo.rpg.campaign.manager.items.ForumHeaderItem;
import com.cytevo.rpg.campaign.manager.items.ForumItem;
import com.cytevo.rpg.campaign.manager.items.Section;
import com.parse.ParseUser;
import com.shuhart.stickyheader.StickyAdapter;

import java.util.List;

public class ForumContentAdapter extends StickyAdapter<RecyclerView.ViewHolder, RecyclerView.ViewHolder> {

    /**
     * Null until setList; counts read 0 until then.
     */
    private List<Section> listItems;
    private Context mContest;
    /**
     * When true, every entry shows the menu regardless of owner.
     */
    private boolean canDelete;

    private OnClickListenerAdapterItemView listener;

    public ForumContentAdapter(Context context, boolean canDelete){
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

        // View type 0 gets my_header_view; anything else gets the entry layout.
        if (viewType == 0) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.my_header_view, parent, false);
            return new ViewHolderHeader(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_view_forum_content, parent, false);
            return new ViewHolder(itemView);
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Section item = listItems.get(position);
        // Branches on the item's class, which must match its viewType for the holder cast to
        // succeed.
        if (item instanceof ForumHeaderItem){
            final ForumHeaderItem i = (ForumHeaderItem)item;
            ((ViewHolderHeader)holder).mTextView.setText(i.name);
        } else {
            final ForumItem i = (ForumItem) item;
            ViewHolder h = (ViewHolder) holder;

            // The title is trimmed before being converted to HTML, so whitespace at either end of
            // the stored title is dropped.
            h.mTextView.setUnformattedText(Utils.getInstance().getHtmlString(i.title.trim()));

            // The note icon appears only for entries flagged hasText; otherwise GONE collapses its
            // space.
            if (i.hasText) {
                h.notes.setVisibility(View.VISIBLE);
            } else {
                h.notes.setVisibility(View.GONE);
            }

            // A zero count hides the counter entirely; otherwise the number is shown as text, for
            // example 3 → "3".
            if (i.commentNum == 0){
                h.messages.setVisibility(View.GONE);
            } else {
                h.messages.setVisibility(View.VISIBLE);
                h.messages.setText(i.commentNum + "");
            }

            // The menu is hidden only when deletion is off and the signed-in user's objectId
            // differs from the owner, so a signed-in user is needed.
            if (!canDelete && !i.owner.equals(ParseUser.getCurrentUser().getObjectId())){
                h.item_menu.setVisibility(View.GONE);
            } else {
                h.item_menu.setVisibility(View.VISIBLE);
            }
            // The handlers read this at tap time, so it must be set on every bind.
            h.item = i;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return listItems.get(position).type();
    }

    @Override
    public int getItemCount() {
        if (listItems == null) return 0;
        return listItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        FontableTextView mTextView;
        TextView messages;
        ImageView notes;
        ImageView item_menu;
        ForumItem item;

        ViewHolder(View itemView) {
            super(itemView);
            // Attached once when the holder is built; reading item at tap time means the handler
            // reports the entry last bound to this holder.
            itemView.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onClickItem(item, "itemView", view);
                }
            });

            mTextView = itemView.findViewById(R.id.info_text);
            messages = itemView.findViewById(R.id.messages);
            notes = itemView.findViewById(R.id.notes);

            item_menu = itemView.findViewById(R.id.item_menu);
            item_menu.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onClickItem(item, "item_menu", view);
                }
            });
        }
    }

    @Override
    public int getHeaderPositionForItem(int itemPosition) {
        // With no list, or a position past the end, the result is 0, the first index.
        if (listItems == null) return 0;
        if (itemPosition >= listItems.size()) return 0;
        // sectionPosition() is the index of the header for the item's section.
        return listItems.get(itemPosition).sectionPosition();
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The position is first mapped to its header's index. If the entry found there is not a
        // header, its title is shown instead.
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
        // Same creation path as in-list headers with type 0, so both use my_header_view.
        return createViewHolder(parent, 0);
    }

    private class ViewHolderHeader extends RecyclerView.ViewHolder {
        AppCompatTextView mTextView;

        private ViewHolderHeader(View itemView) {
            super(itemView);
            mTextView = (AppCompatTextView) itemView.findViewById(R.id.info_text);
        }
    }

    public int getItemPosition(ForumItem item) {
        // Found by equals; returns -1 if absent.
        return listItems.indexOf(item);
    }
}
