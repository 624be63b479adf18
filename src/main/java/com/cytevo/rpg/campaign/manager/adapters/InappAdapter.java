/*
 * Shows a list of purchasable items split into sections under sticky headers, built on the
 * StickyAdapter base from the stickyheader library. The caller passes one flat list of Section
 * objects to setList. Each entry's type() picks its row layout, and its sectionPosition() gives
 * the index of the header it belongs to. Item rows send taps on their shop button to the
 * registered listener along with the bound Item; header rows only show text.
 */
package com.cytevo.rpg.campaign.manager.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.framework.listeners.OnClickListenerAdapterItemView;
import com.cytevo.rpg.campaign.manager.R;
import com.cytevo.rpg.campaign.manager.items.HeaderItem;
import com.cytevo.rpg.campaign.manager.items.Item;
import com.cytevo.rpg.campaign.manager.items.Section;
import com.cytevo.rpg.campaign.manager.util.Utils;
import com.shuhart.stickyheader.StickyAdapter;

import java.util.List;

public class InappAdapter extends StickyAdapter<RecyclerView.ViewHolder,RecyclerView.ViewHolder> {

    private OnClickListenerAdapterItemView listener;
    private Context mContest;
    /**
     * One flat list that holds headers and items together; it is null until setList is called, and
     * getItemCount reports 0 rows until then.
     */
    private List<Section> listItems;

    public InappAdapter(Context mContest) {
        this.mContest = mContest;
    }

    public void setList(List<Section> listItems){
        this.listItems = listItems;

        notifyDataSetChanged();
    }

    //Set click listener
    public void setListener(OnClickListenerAdapterItemView listener){
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 builds a header row and every other type builds an item row, so the casts in
        // onBindViewHolder work only when HeaderItem sections report type 0 and other sections do
        // not.
        switch (viewType){
            case 0:
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.my_header_view, parent, false);
                return new ViewHolderHeader(v);
            default:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_view_inapp, parent, false);
                return new ViewHolder(view);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        Item item;
        TextView title;
        TextView msg;
        TextView price;
        ImageView picture;

        ViewHolder(View v) {
            super(v);

            title = (TextView) v.findViewById(R.id.title);
            msg = (TextView) v.findViewById(R.id.msg);
            price = (TextView) v.findViewById(R.id.price);
            picture = (ImageView) v.findViewById(R.id.picture);

            View buy_button = v.findViewById(R.id.shop_button);
            buy_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item here is the one stored by the last onBindViewHolder, so a tap
                    // before any bind passes null; the "shop_button" tag tells the listener which
                    // control was pressed.
                    if(listener != null) listener.onClickItem(item, "shop_button", v);
                }
            });
        }
    }

    private class ViewHolderHeader extends RecyclerView.ViewHolder {
        AppCompatTextView mTextView;

        private ViewHolderHeader(final View itemView) {
            super(itemView);
            mTextView = (AppCompatTextView) itemView.findViewById(R.id.info_text);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        Section section = listItems.get(position);
        if(section instanceof HeaderItem){
            HeaderItem headerItem = (HeaderItem)section;
            ((ViewHolderHeader)holder).mTextView.setText(headerItem.getName());
        }else{
            // The bound Item is also stored on the holder so the shop button click can hand it
            // back.
            Item item = (Item)section;
            ((ViewHolder)holder).title.setText(item.getName());
            ((ViewHolder)holder).msg.setText(item.getMsg());
            ((ViewHolder)holder).price.setText(item.getPrice());
            ((ViewHolder)holder).picture.setImageResource(Utils.getInstance().getInappPicture(item.getId()));
            ((ViewHolder)holder).item = item;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return listItems.get(position).type();
    }

    @Override
    public int getItemCount() {
        if(listItems == null) return 0;
        return listItems.size();
    }

    @Override
    public int getHeaderPositionForItem(int itemPosition) {
        // Gives the index of the header that the pinned header should show for this row; for
        // example, a row at 5 in a section whose header sits at 2 returns 2.
        return listItems.get(itemPosition).sectionPosition();
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewholder, int i) {
        // Finds the header section for the row at the top and writes its name into the pinned
        // view; if that entry is not a HeaderItem, the Item's name is shown instead.
        Section section = listItems.get(getHeaderPositionForItem(i));
        if(section instanceof HeaderItem){
            HeaderItem headerItem = (HeaderItem)section;
            ((ViewHolderHeader)viewholder).mTextView.setText(headerItem.getName());
        }else{
            Item item = (Item)section;
            ((ViewHolderHeader)viewholder).mTextView.setText(item.getName());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup viewGroup) {
        // Reuses the normal creation path with view type 0, so the pinned header gets the same
        // layout and holder class as inline headers.
        return createViewHolder(viewGroup, 0);
    }

    /**
     * Returns item position at list
     */
    public int getItemPosition(Item item){
        // Uses List.indexOf, so it matches by equals and returns -1 when the item is not in the
        // current list.
        return listItems.indexOf(item);
    }
}
