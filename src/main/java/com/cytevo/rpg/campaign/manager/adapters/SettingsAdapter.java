/*
 * Lists settings as one flat sequence of Section entries, with header entries and item entries
 * interleaved, and uses the StickyAdapter base to pin the current section's header at the top.
 * getItemViewType takes each entry's type(). onCreateViewHolder gives type 0 the header layout and
 * every other type the setting row layout. getHeaderPositionForItem maps any entry to its header's
 * index, and that pinned header is built and bound through the same header holder. Taps on a row
 * and on its menu icon both go to one listener, which tells them apart by a string tag.
 */
package com.cytevo.rpg.campaign.manager.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.framework.listeners.OnClickListenerAdapterItemView;
import com.cytevo.rpg.campaign.manager.R;
import com.cytevo.rpg.campaign.manager.items.HeaderItem;
import com.cytevo.rpg.campaign.manager.items.Item;
import com.cytevo.rpg.campaign.manager.items.Section;
import com.shuhart.stickyheader.StickyAdapter;

import java.util.ArrayList;

public class SettingsAdapter extends
        StickyAdapter<RecyclerView.ViewHolder, RecyclerView.ViewHolder> {
    private ArrayList<Section> listItems;
    private OnClickListenerAdapterItemView listener;

    public SettingsAdapter(Context context) {

    }

    public void setList(ArrayList<Section> listItems) {
        this.listItems = listItems;
        notifyDataSetChanged();
    }

    public void setListener(OnClickListenerAdapterItemView listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // view type 0 is the section header
        if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_forum_header_view, parent, false);
            return new ViewHolderHeader(v);
        }
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_setting_view, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder0, int position) {
        final Section section = listItems.get(position);
        // The entry's class decides how it is bound, so it must agree with the view type its
        // type() chose, or the holder cast fails.
        if (section instanceof HeaderItem) {
            HeaderItem headerItem = (HeaderItem) section;
            ViewHolderHeader h = (ViewHolderHeader) holder0;
            h.mTextView.setText(headerItem.getName());
        } else {
            final ViewHolder vh = (ViewHolder) holder0;
            vh.color.setBackgroundColor(((Item) section).getColor());
            vh.mTextView.setText(((Item) section).getName());
            // Kept on the holder so the click callbacks report the item this row currently shows.
            vh.item = ((Item) section);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The value drives onCreateViewHolder, where 0 means a header.
        return listItems.get(position).type();
    }


    @Override
    public int getItemCount() {
        if (listItems == null) return 0;
        return listItems.size();
    }

    @Override
    public int getHeaderPositionForItem(int itemPosition) {
        final Section section = listItems.get(itemPosition);
        // Each entry reports the index of its own header; e.g. an item at position 5 under a
        // header at position 2 returns 2.
        return section.sectionPosition();
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        // Routes through onCreateViewHolder with view type 0, so the pinned header uses the same
        // layout and holder as the inline headers.
        return createViewHolder(parent, 0);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder0, int position) {
        // The position comes from getHeaderPositionForItem, so this cast holds only while every
        // sectionPosition points at a HeaderItem.
        final Section section = (HeaderItem) listItems.get(position);
        ViewHolderHeader h = (ViewHolderHeader) holder0;
        h.mTextView.setText(((HeaderItem) section).getName());
    }

    public int getItemPosition(Item item) {
        return listItems.indexOf(item);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        FrameLayout color;
        ImageView item_menu;
        TextView mTextView;
        Item item;

        ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(view -> {
                if (listener != null) {
                    // The "itemView" and "item_menu" strings let one listener tell a row tap from
                    // a menu-icon tap. When no listener is set, taps are ignored.
                    listener.onClickItem(item, "itemView", view);
                }
            });
            mTextView = (TextView) itemView.findViewById(R.id.info_text);
            color = (FrameLayout) itemView.findViewById(R.id.color);
            item_menu = (ImageView) itemView.findViewById(R.id.item_menu);
            item_menu.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onClickItem(item, "item_menu", view);
                }
            });
        }
    }

    /**
     * A header only needs its title text.
     */
    private static class ViewHolderHeader extends RecyclerView.ViewHolder {
        TextView mTextView;

        private ViewHolderHeader(View v) {
            super(v);
            mTextView = (TextView) v.findViewById(R.id.info_text);
        }
    }
}
