/*
 * Lists GroupItem entries in a RecyclerView, each row showing the group's name and a swatch of its
 * colour. Row taps are forwarded to the listener with the bound group.
 */
package com.cytevo.rpg.campaign.manager.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.framework.listeners.OnClickListenerAdapterItem;
import com.cytevo.rpg.campaign.manager.R;
import com.cytevo.rpg.campaign.manager.items.GroupItem;

import java.util.List;

public class GroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Null until setList is called; getItemCount returns 0 meanwhile.
     */
    private List<GroupItem> listItems;

    private OnClickListenerAdapterItem listener;

    public void setList(List<GroupItem> list){
        this.listItems = list;
        notifyDataSetChanged();
    }

    /**
     * Returns the held list itself, so changes to it alter the adapter's data without any notify
     * call.
     */
    public List<GroupItem> getList() {
        return listItems;
    }

    public void setListener(OnClickListenerAdapterItem listener) {
        this.listener = listener;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // The root of role_adapter_view must be a LinearLayout, or this cast throws.
        LinearLayout itemView = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.role_adapter_view, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GroupItem item = listItems.get(position);

        ViewHolder h = (ViewHolder)holder;
        h.color.setBackgroundColor(item.color);
        h.name.setText(item.groupName);
        // Kept on the holder for the click handler, which reads it at tap time.
        h.item = item;
    }

    @Override
    public int getItemCount() {
        if (listItems == null) return 0;
        return listItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView color;
        GroupItem item;

        ViewHolder(View itemView) {
            super(itemView);
            // Set once per holder; it reports the group most recently bound to the holder, with
            // the action "itemView".
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null){
                        listener.onClickItem(item, "itemView");
                    }
                }
            });

            name = itemView.findViewById(R.id.name);
            color = itemView.findViewById(R.id.color);
        }
    }

    public int getItemPosition(GroupItem item) {
        // Equality-based lookup; returns -1 when the group is not present.
        return listItems.indexOf(item);
    }
}
