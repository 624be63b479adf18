/*
 * Feeds a sticky-header RecyclerView from one flat list of Sections that mixes headers (view type
 * 0) and shop items. Headers show a name. Items show a name, message and price, and a picture that
 * InappConfig looks up by the item's id. The shop button reports the item and the tapped view to
 * the listener. For any row, the sticky-header base asks for its header's index, and the header is
 * bound from whatever section sits at that index.
 */
package com.cytevo.framework.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.framework.R;
import com.cytevo.framework.config.InappConfig;
import com.cytevo.framework.items.HeaderItem;
import com.cytevo.framework.items.Item;
import com.cytevo.framework.items.Section;
import com.cytevo.framework.listeners.OnClickListenerAdapterItemView;
import com.shuhart.stickyheader.StickyAdapter;

import java.util.List;

@Deprecated
public class InappAdapter extends StickyAdapter<RecyclerView.ViewHolder, RecyclerView.ViewHolder> {

    /**
     * Flat list in display order. Each Section supplies its view type and the index of its header.
     */
    private List<Section> listItems;
    private OnClickListenerAdapterItemView listener;

    private InappConfig cfg;

    public InappAdapter(InappConfig cfg) {
        this.cfg = cfg;
    }

    public void setList(List<Section> listItems) {
        this.listItems = listItems;
        notifyDataSetChanged();
    }

    public void setListener(OnClickListenerAdapterItemView listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 gets the header layout, and any other value from Section.type() gets the
        // shop-item layout.
        if (viewType == 0) {
            // This is our header view holder for elements of type 0
            View holder = LayoutInflater
                    .from(parent.getContext()).inflate(R.layout.framework_shop_header_view, parent, false);

            return new ViewHolderHeader(holder);
        } else {
            // This is our shop item view holder for all other types
            View holder = LayoutInflater
                    .from(parent.getContext()).inflate(R.layout.framework_adapter_view_shop, parent, false);

            return new ViewHolder(holder);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Holder and item must agree: a HeaderItem row must report type 0 and other rows must not,
        // or one of the casts below throws.
        Section item = listItems.get(position);

        if (item instanceof HeaderItem) {
            // Show the header holder (containing a TextView)
            HeaderItem inappHeader = (HeaderItem) item;
            ((ViewHolderHeader) viewHolder).mTextView.setText(inappHeader.getName());
        } else {
            // Show the shop item holder (title, message, price and picture)
            Item inapp = (Item) item;

            ViewHolder holder = (ViewHolder) viewHolder;

            holder.title.setText(inapp.getName());

            holder.msg.setText(inapp.getMsg());

            holder.price.setText(inapp.getPrice());

            // cfg turns the item id into a drawable resource id.
            holder.picture.setImageResource(cfg.getInappPicture(inapp.getId()));

            // Kept on the holder so the button click reports the item bound right now.
            holder.item = inapp;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return listItems.get(position).type();
    }

    @Override
    public int getItemCount() {
        return listItems == null ? 0 : listItems.size();
    }

    @Override
    public int getHeaderPositionForItem(int itemPosition) {
        // sectionPosition is the list index of the header that governs this row.
        return listItems.get(itemPosition).sectionPosition();
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewholder, int pos) {
        // Looks up the header for row pos. If that index holds an Item rather than a HeaderItem,
        // the item's name fills the header text instead.
        Section section = listItems.get(getHeaderPositionForItem(pos));
        if (section instanceof HeaderItem) {
            // the adapter contains a mixture of sections and items so cast to
            // a section
            HeaderItem inappHeader = (HeaderItem) section;

            ((ViewHolderHeader) viewholder).mTextView.setText(inappHeader.getName());
        } else {
            Item inapp = (Item) section;
            ((ViewHolderHeader) viewholder).mTextView.setText(inapp.getName());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        // Goes through the normal creation path with type 0, so sticky headers share the inline
        // header layout.
        return createViewHolder(parent, 0);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView picture;

        TextView title, msg, price;

        Item item;

        ViewHolder(View view) {
            super(view);

            title = view.findViewById(R.id.title);

            msg = view.findViewById(R.id.msg);

            price = view.findViewById(R.id.price);

            picture = view.findViewById(R.id.picture);

            // Only the shop button gets a click listener, and it reads the holder's current item
            // at click time.
            view.findViewById(R.id.shop_button).setOnClickListener(v -> {
                if (listener != null) {
                    listener.onClickItem(item, "shop_button", v);
                }
            });
        }
    }

    private class ViewHolderHeader extends RecyclerView.ViewHolder {
        AppCompatTextView mTextView;

        private ViewHolderHeader(View view) {
            super(view);
            // get the text view
            mTextView = view.findViewById(R.id.info_text);
        }
    }

    public int getItemPosition(Item item) {
        // Index in the flat list, found with equals, or -1 when the item is absent.
        return listItems.indexOf(item);
    }
}
