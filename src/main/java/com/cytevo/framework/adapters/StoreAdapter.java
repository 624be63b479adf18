/*
 * Renders store items, one card each, from a single row layout with a title, description, image,
 * price button and optional token button. Taps on the price or token button go to the registered
 * listener with "shop_button" or "token_button", unless the item is already purchased. Each holder
 * keeps the item it was last bound to, and the click lambdas read that field at tap time.
 */
package com.cytevo.framework.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.framework.R;
import com.cytevo.framework.items.Item;
import com.cytevo.framework.items.StoreItem;
import com.cytevo.framework.listeners.OnClickListenerAdapterItemView;

import java.util.ArrayList;

public class StoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private String token, purchased;
    private ArrayList<StoreItem> storeItems;

    /**
     * The token and purchased labels are read once here. When context is null they stay null.
     */
    public StoreAdapter(Context context) {
        if (context != null) {
            this.token = context.getResources().getString(R.string.framework_store_token);
            this.purchased = context.getResources().getString(R.string.framework_purchased);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView desc, price, title, token;
        StoreItem item;
        ImageView picture;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.framework_store_element_title);
            desc = (TextView) itemView.findViewById(R.id.framework_store_element_desc);
            price = (TextView) itemView.findViewById(R.id.framework_store_element_buy);
            picture = (ImageView) itemView.findViewById(R.id.framework_store_element_image);
            token = itemView.findViewById(R.id.framework_store_element_token);

            // item is assigned at the end of onBindViewHolder, so this reads whichever item the
            // holder currently shows. The listener is looked up per tap, so setListener works
            // before or after binding.
            price.setOnClickListener(view -> {
                if (item.isPurchased())
                    return;
                if (listener != null)
                    listener.onClickItem(item, "shop_button", view);
            });

            token.setOnClickListener(view -> {
                if (item.isPurchased())
                    return;
                if (listener != null)
                    listener.onClickItem(item, "token_button", view);
            });
        }
    }

    private class ViewHolderHeader extends RecyclerView.ViewHolder {
        private AppCompatTextView mTextView;

        private ViewHolderHeader(View itemView) {
            super(itemView);
            mTextView = (AppCompatTextView) itemView.findViewById(R.id.info_text);
        }
    }

    public void setList(ArrayList<StoreItem> storeItems) {
        this.storeItems = storeItems;
        notifyDataSetChanged();
    }

    private OnClickListenerAdapterItemView listener;

    public void setListener(OnClickListenerAdapterItemView listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the element layout whatever viewType is.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.framework_adapter_view_store_element, parent, false);
        return new ViewHolder(v);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        StoreItem item = storeItems.get(position);
        ViewHolder holderC = (ViewHolder) holder;
        holderC.title.setText(item.getName());
        holderC.desc.setText(item.getDesc());
        holderC.price.setText(item.getPrice());
        holderC.picture.setImageResource(item.getImageId());
        // With a token amount of 50 the button reads the token label, a space, then "50". With
        // zero or less it is hidden.
        if (item.getTokenAmount() > 0) {
            holderC.token.setText("".concat(token).concat(" " + item.getTokenAmount()));
            holderC.token.setVisibility(View.VISIBLE);
        } else holderC.token.setVisibility(View.GONE);
        // Purchased items override the token choice above and replace the price text with the
        // purchased label. Both click handlers also ignore them.
        if (item.isPurchased()) {
            holderC.token.setVisibility(View.GONE);
            holderC.price.setText(purchased);
        }
        holderC.item = item;
    }


    @Override
    public int getItemCount() {
        // Zero rows until setList supplies a list.
        if (storeItems == null) return 0;
        return storeItems.size();
    }

    public int getItemPosition(Item item) {
        // Matching uses equals on the stored items, and the result is -1 when the item is absent.
        return storeItems.indexOf(item);
    }

}
