/*
 * Backs an ExpandableListView of players: each group row shows a player's role and name, and the
 * child rows are the GroupItems in that player's groups list. setContent swaps the list and the
 * master flag together before one redraw. The flag decides whether each row's delete button shows.
 * Taps on that button are forwarded to the click listener with the player.
 */
package com.cytevo.rpg.campaign.manager.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytevo.framework.listeners.OnClickListenerAdapterItem;
import com.cytevo.framework.utils.Utils;
import com.cytevo.rpg.campaign.manager.R;
import com.cytevo.rpg.campaign.manager.items.GroupItem;
import com.cytevo.rpg.campaign.manager.items.PlayerItem;

import java.util.ArrayList;
import java.util.List;

public class ExpandablePlayerListViewAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<PlayerItem>listDataGroup = new ArrayList<>();
    /**
     * When false, the delete button is hidden on every group row; it stays false until setContent
     * says otherwise.
     */
    private boolean isMaster = false;

    private LayoutInflater inflater;

    public ExpandablePlayerListViewAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The list is held by reference, and the flag and list change together before the single
     * redraw.
     */
    public void setContent(List<PlayerItem> listDataGroup, boolean isMaster) {
        this.isMaster = isMaster;
        this.listDataGroup = listDataGroup;
        notifyDataSetChanged();
    }

    private OnClickListenerAdapterItem listener;

    public void setClickListener(OnClickListenerAdapterItem listener){
        this.listener = listener;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Each PlayerItem's groups list supplies its children in order, so that list must be
        // non-null for every player.
        return this.listDataGroup.get(groupPosition).groups.get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final GroupItem child = (GroupItem)getChild(groupPosition, childPosition);
        final HolderChild holderChild;

        if (convertView == null) {
            holderChild = new HolderChild();
            convertView = inflater.inflate(R.layout.role_adapter_view_child, parent, false);
            // Child rows are indented 35dp to sit beneath their player.
            convertView.setPadding(Utils.getInstance().dpToPx(35),0,0,0);
            holderChild.color = convertView.findViewById(R.id.color);
            holderChild.name = convertView.findViewById(R.id.name);
            convertView.setTag(holderChild);
        } else {
            holderChild = (HolderChild) convertView.getTag();
        }

        holderChild.name.setText(child.groupName);
        // GroupItem.color is used directly as an ARGB int for the swatch background.
        holderChild.color.setBackgroundColor(child.color);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.listDataGroup.get(groupPosition).groups.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.listDataGroup.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.listDataGroup.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final PlayerItem group = (PlayerItem)getGroup(groupPosition);
        final Holder holder;


        if (convertView == null) {
            holder = new Holder();
            convertView = inflater.inflate(R.layout.player_group_adapter_view, parent, false);
            holder.expand = convertView.findViewById(R.id.expand);
            holder.role = convertView.findViewById(R.id.role);
            holder.name = convertView.findViewById(R.id.name);
            holder.delete = convertView.findViewById(R.id.delete);

            // This is set once at inflation; the bind step below repeats the check so recycled
            // rows follow later changes to isMaster.
            if (!isMaster){
                holder.delete.setVisibility(View.GONE);
            }

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // A player with no groups gets a hidden arrow, but its space is kept.
        if (getChildrenCount(groupPosition) == 0) {
            holder.expand.setVisibility(View.INVISIBLE);
        } else {
            holder.expand.setVisibility(View.VISIBLE);
        }

        if (isExpanded) {
            holder.expand.setImageResource(R.drawable.baseline_expand_less_black_24);
        } else {
            holder.expand.setImageResource(R.drawable.baseline_expand_more_black_24);
        }

        // Re-applied on every bind because a recycled row may carry the visibility from an earlier
        // setContent call with a different isMaster.
        if (!isMaster){
            holder.delete.setVisibility(View.GONE);
        } else {
            holder.delete.setVisibility(View.VISIBLE);
        }

        // The player is stored in the button's tag and read back at tap time, so a recycled row
        // reports the player now bound to it.
        holder.delete.setTag(group);
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayerItem item = (PlayerItem)v.getTag();
                if (listener != null){
                    // The action is a capitalised "Delete", unlike the lowercase strings in the
                    // pin adapter, so a listener must match this exact case.
                    listener.onClickItem(item, "Delete");
                }
            }
        });

        // The role label takes the player's color as its background and roleName as its text.
        holder.role.setBackgroundColor(group.color);
        holder.role.setText(group.roleName);
        holder.name.setText(group.name);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        return true;
    }


    /**
     * Inner holder classes are cached in the row tag, so lookups happen once per inflated row.
     */
    public class Holder {
        ImageView expand;
        TextView role;
        TextView name;
        ImageView delete;
    }

    public class HolderChild {
        TextView color;
        TextView name;
    }

}
