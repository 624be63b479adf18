/*
 * Lists attachment items as thumbnails with a coloured tag strip and a name, and the item's type
 * chooses between a remotely loaded picture and a fixed file icon. The list comes from the
 * constructor or from setList. canWrite is fixed at construction and decides whether each row
 * shows its menu button. Row and menu taps go to the listener with the item, the tag "itemView" or
 * "moreOption", and the tapped view. A tap on the picture itself opens the item's real_url in
 * whichever app handles ACTION_VIEW.
 */
package com.cytevo.rpg.campaign.manager.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.framework.listeners.OnClickListenerAdapterItemView;
import com.cytevo.rpg.campaign.manager.R;
import com.cytevo.rpg.campaign.manager.items.AttachmentItem;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AttachmentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private OnClickListenerAdapterItemView listener;
    private List<AttachmentItem> itemList;
    /**
     * Read only when a holder is created, so it must be decided at construction, before any rows
     * are shown.
     */
    private boolean canWrite = false;
    private Context context;

    public AttachmentsAdapter(Context context, List<AttachmentItem> items, boolean canWrite) {
        this.itemList = items;
        this.context = context;
        this.canWrite = canWrite;
    }

    public void setListener(OnClickListenerAdapterItemView listener) {
        this.listener = listener;
    }

    public void setList(List<AttachmentItem> item) {
        this.itemList = item;
        notifyDataSetChanged();
    }

    @SuppressLint("InflateParams")
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout is inflated without a parent, which is why the lint warning is suppressed. As
        // a result, the root's layout params from the XML are not applied against the
        // RecyclerView.
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.attachment_adapter_view, null);
        return new AttachmentViewHolders(layoutView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AttachmentViewHolders attachmentsViewHolders = (AttachmentViewHolders) holder;
        attachmentsViewHolders.item = getItem(position);
        // Cancels any Picasso load still pending for this reused ImageView, so an image requested
        // for an earlier row cannot arrive after this row is bound.
        Picasso.get().cancelRequest(attachmentsViewHolders.picture);
        // Type 0 is a picture loaded from url, with a placeholder shown while it loads, and its
        // name is hidden. Types 1 to 4 set a bundled icon and show the name, with types 3 and 4
        // sharing the same icon. Any other type leaves the icon and the name's visibility as the
        // reused holder last had them.
        if (attachmentsViewHolders.item.type == 0) {
            Picasso.get().load(getItem(position).url).placeholder(R.drawable.picture).into(attachmentsViewHolders.picture);
            attachmentsViewHolders.name.setVisibility(View.GONE);
        }else if (attachmentsViewHolders.item.type == 1) {
            attachmentsViewHolders.name.setVisibility(View.VISIBLE);
            attachmentsViewHolders.picture.setImageResource(R.drawable.pdf);
        }else if (attachmentsViewHolders.item.type == 2) {
            attachmentsViewHolders.name.setVisibility(View.VISIBLE);
            attachmentsViewHolders.picture.setImageResource(R.drawable.excel);
        }else if (attachmentsViewHolders.item.type == 3) {
            attachmentsViewHolders.name.setVisibility(View.VISIBLE);
            attachmentsViewHolders.picture.setImageResource(R.drawable.text);
        }else if (attachmentsViewHolders.item.type == 4) {
            attachmentsViewHolders.name.setVisibility(View.VISIBLE);
            attachmentsViewHolders.picture.setImageResource(R.drawable.text);
        }

        // color is applied directly as a packed colour int.
        attachmentsViewHolders.tag_layout.setBackgroundColor(attachmentsViewHolders.item.color);
        attachmentsViewHolders.tag.setText(attachmentsViewHolders.item.tags);
        attachmentsViewHolders.name.setText(attachmentsViewHolders.item.name);
    }

    private AttachmentItem getItem(int position) {
        return this.itemList.get(position);
    }

    @Override
    public int getItemCount() {
        return this.itemList.size();
    }

    public class AttachmentViewHolders extends RecyclerView.ViewHolder {
        private ImageView picture;
        private ImageView moreOption;
        /**
         * Replaced on every bind, and the click handlers read it at click time so they act on the
         * row now shown.
         */
        private AttachmentItem item;
        private TextView tag;
        private TextView name;
        private LinearLayout tag_layout;

        public AttachmentViewHolders(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onClickItem(item, "itemView", view);
                    }
                }
            });
            picture = (ImageView) itemView.findViewById(R.id.picture);
            moreOption = (ImageView) itemView.findViewById(R.id.item_menu);
            // When canWrite is false the menu button is hidden, but its click listener is still
            // attached below.
            if(!canWrite) {
                moreOption.setVisibility(View.GONE);
            }
            moreOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onClickItem(item, "moreOption", view);
                    }
                }
            });

            picture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                    // Opens real_url, which is separate from the url used to load the thumbnail.
                    intent.setData(Uri.parse(item.real_url));
                    context.startActivity(intent);
                }
            });

            tag = (TextView)itemView.findViewById(R.id.tag);
            name = (TextView)itemView.findViewById(R.id.name);
            tag_layout = (LinearLayout)itemView.findViewById(R.id.tag_layout);
        }
    }
}
