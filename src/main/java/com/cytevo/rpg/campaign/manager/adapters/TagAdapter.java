/*
 * Shows a list of strings as single text rows in a RecyclerView and reports which string was
 * tapped. The list is replaced wholesale through setList, each bound holder remembers its current
 * string, and a tap passes that string to the listener with the tag "itemView".
 */
package com.cytevo.rpg.campaign.manager.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.framework.listeners.OnClickListenerAdapterItem;
import com.cytevo.rpg.campaign.manager.R;

import java.util.List;

public class TagAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<String> listItems;
    private OnClickListenerAdapterItem listener;


    /**
     * Keeps the caller's list reference rather than a copy and redraws every row; passing null
     * leaves the view empty because getItemCount then reports 0.
     */
    public void setList(List<String> list) {
        listItems = list;
        notifyDataSetChanged();
    }

    public void setListener(OnClickListenerAdapterItem listener) {
        this.listener = listener;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView view = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_fontable_view, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        String object = listItems.get(position);
        ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.text.setText(object);
        // Updating the holder's string on every bind keeps the click handler reporting the row now
        // shown, since recycled holders are reused for other positions.
        viewHolder.item = object;
    }

    @Override
    public int getItemCount() {
        if (listItems == null) return 0;
        return listItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        String item;
        TextView text;

        ViewHolder(@NonNull View view) {
            super(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) listener.onClickItem(item, "itemView");
                }
            });
            text = view.findViewById(R.id.text);
        }

    }

    public List<String> getList() {
        return listItems;
    }
}
