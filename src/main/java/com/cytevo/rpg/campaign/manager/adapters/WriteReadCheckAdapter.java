/*
 * Lists groups with a read and a write checkbox each and collects the checked groups into two
 * selection lists that callers can read back or preset. Binding sets each row's boxes from those
 * lists, while the checkbox listeners edit the lists as the user toggles them. Write implies read:
 * checking write also checks read, and unchecking read also unchecks write. The group whose id is
 * "Master" is shown with both boxes checked and not clickable, and is added to both lists when
 * bound.
 */
package com.cytevo.rpg.campaign.manager.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.framework.listeners.OnClickListenerAdapterItem;
import com.cytevo.rpg.campaign.manager.R;
import com.cytevo.rpg.campaign.manager.items.GroupItem;

import java.util.ArrayList;
import java.util.List;

public class WriteReadCheckAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<GroupItem> listItems;
    /**
     * Membership checks and removal on both selection lists rely on GroupItem's equals;
     * setWriteSelected and setReadSelected replace these lists with the caller's own list objects.
     */
    private List<GroupItem> selectedWriteItems = new ArrayList<>();
    private List<GroupItem> selectedReadItems = new ArrayList<>();
    private OnClickListenerAdapterItem listener;


    public void setList(List<GroupItem> list) {
        listItems = list;
        notifyDataSetChanged();
    }

    public void setListener(OnClickListenerAdapterItem listener) {
        this.listener = listener;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.wrtie_read_check_adapter_view, parent, false);

        return new ViewHolder(view);
    }

    /**
     * Returns the list the adapter itself keeps editing, so later toggles keep changing what the
     * caller holds.
     */
    public List<GroupItem> getReadSelected() {
        return selectedReadItems;
    }

    public List<GroupItem> getWriteSelected() {
        return selectedWriteItems;
    }

    public void setReadSelected(List<GroupItem> items) {
        selectedReadItems = items;
        notifyDataSetChanged();
    }

    public void setWriteSelected(List<GroupItem> items) {
        selectedWriteItems = items;
        notifyDataSetChanged();
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        GroupItem item = listItems.get(position);
        ViewHolder viewHolder = (ViewHolder) holder;
        // Set before any setChecked call below, because setChecked fires the checkbox listeners,
        // which add or remove viewHolder.item; otherwise a recycled holder's previous group would
        // be edited.
        viewHolder.item = item;
        if (item.groupId.equals("Master")) {
            viewHolder.read.setClickable(false);
            viewHolder.read.setChecked(true);
            viewHolder.write.setClickable(false);
            viewHolder.write.setChecked(true);
            // Adding here as well keeps Master in both lists even when its box was already
            // checked, in which case setChecked fires no listener.
            if (!selectedReadItems.contains(item)) selectedReadItems.add(item);
            if (!selectedWriteItems.contains(item)) selectedWriteItems.add(item);
        } else {
            viewHolder.read.setClickable(true);
            viewHolder.write.setClickable(true);

            viewHolder.read.setChecked(selectedReadItems.contains(item));
            viewHolder.write.setChecked(selectedWriteItems.contains(item));
        }
        viewHolder.name.setText(item.groupName);
    }

    @Override
    public int getItemCount() {
        if (listItems == null) return 0;
        return listItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        GroupItem item;
        TextView name;
        CheckBox read, write;

        ViewHolder(@NonNull View view) {
            super(view);
            name = view.findViewById(R.id.name);
            read = view.findViewById(R.id.read);
            read.setOnCheckedChangeListener((compoundButton, b) -> {
                if (b) {
                    if (!selectedReadItems.contains(item) && item != null) selectedReadItems.add(item);
                } else {
                    selectedReadItems.remove(item);
                    // Clearing read also unchecks write, whose listener then removes the item from
                    // the write list.
                    write.setChecked(false);
                }
            });
            write = view.findViewById(R.id.write);
            write.setOnCheckedChangeListener((compoundButton, b) -> {
                if (b) {
                    if (!selectedWriteItems.contains(item) && item != null) selectedWriteItems.add(item);
                    // Checking write forces read on, and read's listener then adds the item to the
                    // read list.
                    read.setChecked(true);
                } else {
                    selectedWriteItems.remove(item);
                }
            });
        }

    }
}
