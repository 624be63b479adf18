/*
 * Shows players as RecyclerView rows, each with a checkbox and a colored role label, and keeps the
 * ticked players in selectedItems. setList supplies the rows, setGroupId pre-ticks the members of
 * one group, and row taps then toggle single players. Each bind reads the checkbox state from
 * selectedItems, so the selection lives in the list and survives scrolling and recycling.
 */
package com.cytevo.rpg.campaign.manager.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.framework.listeners.OnClickListenerAdapterItem;
import com.cytevo.rpg.campaign.manager.R;
import com.cytevo.rpg.campaign.manager.items.GroupItem;
import com.cytevo.rpg.campaign.manager.items.PlayerItem;

import java.util.ArrayList;

public class PlayerCheckAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<PlayerItem> listItems;
    private OnClickListenerAdapterItem listener;
    private ArrayList<PlayerItem> selectedItems = new ArrayList<>();


    public void setList(ArrayList<PlayerItem> listItems) {
        this.listItems = listItems;
        notifyDataSetChanged();
    }

    public void setListener(OnClickListenerAdapterItem listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.player_adapter_checkview, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Returns the live list, not a copy, so later taps and setGroupId calls change what the caller
     * holds.
     */
    public ArrayList<PlayerItem> getSelected() {
        return selectedItems;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder0, int position) {
        final PlayerItem item = listItems.get(position);
        final ViewHolder holder = (ViewHolder) holder0;
        // Set on every bind because a recycled holder still shows the checked state of the row it
        // last displayed.
        holder.name.setChecked(selectedItems.contains(item));
        holder.role.setBackgroundColor(item.color);
        holder.role.setText(item.roleName);
        holder.name.setText(item.name);
        // Kept on the holder so the click handler knows which player this row currently shows.
        holder.item = item;


    }

    /**
     * Rebuilds the selection from scratch, adding a player when any of its groups has this id;
     * e.g. a player in groups "a" and "b" is selected for "b". The method walks listItems, so
     * setList must be called first, and players with null groups are skipped.
     */
    public void setGroupId(String id) {
        selectedItems.clear();
        for (PlayerItem item : listItems) {
            if (item.groups != null) {
                for (GroupItem gi : item.groups) {
                    if (gi.groupId.equals(id)) {
                        selectedItems.add(item);
                        // One matching group is enough, and the break keeps a player from being
                        // added twice.
                        break;
                    }
                }
            }

        }
        notifyDataSetChanged();

    }

    @Override
    public int getItemCount() {
        if (listItems == null) return 0;
        return listItems.size();
    }

    public int getItemPosition(PlayerItem item) {
        return listItems.indexOf(item);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        PlayerItem item;
        CheckBox name;
        TextView role;

        ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the box first, then reads the new state to decide whether the player
                    // is added to or removed from selectedItems.
                    name.setChecked(!name.isChecked());
                    if (name.isChecked() && !selectedItems.contains(item)) {
                        selectedItems.add(item);
                    } else {
                        selectedItems.remove(item);
                    }
                }
            });
            name = itemView.findViewById(R.id.name);
            // Not clickable, so a tap passes through to the row's listener, which does the
            // toggling.
            name.setClickable(false);
            role = itemView.findViewById(R.id.role);

        }
    }
}
