/*
 * Backs an ExpandableListView of player groups, where each group is a header row with its colour
 * and name and each child is a player row with a role and name. setContent supplies the groups, a
 * map from group id to that group's players, and whether the viewer is the master. Only the master
 * sees the modify and delete buttons and gets long-press callbacks on player rows. Edit mode holds
 * the id of one group; while it is set, that group's players show checkboxes and tapping a player
 * toggles it in the selection list, which callers read through getSelected. The header buttons
 * report their group to the click listener with "modify" or "delete".
 */
package com.cytevo.rpg.campaign.manager.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytevo.framework.listeners.OnClickListenerAdapterItem;
import com.cytevo.framework.utils.Utils;
import com.cytevo.rpg.campaign.manager.R;
import com.cytevo.rpg.campaign.manager.items.GroupItem;
import com.cytevo.rpg.campaign.manager.items.PlayerItem;
import com.cytevo.rpg.campaign.manager.listeners.OnLongClickListenerAdapterItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

public class ExpandableGroupsListViewAdapter extends BaseExpandableListAdapter {
    private LayoutInflater inflater;
    private List<GroupItem> listDataGroup = new ArrayList<>();
    /**
     * Keyed by groupId. Every group in listDataGroup must have an entry here, because the child
     * lookups throw NullPointerException when the map has none.
     */
    private LinkedHashMap<String, List<PlayerItem>> listDataPlayers = new LinkedHashMap<>();
    private OnClickListenerAdapterItem listener;
    private OnLongClickListenerAdapterItem onLongClickItem;
    /**
     * Id of the group being edited, or null when not editing.
     */
    private String editMode = null;
    /**
     * Players ticked in the edited group. The list is cleared whenever the edit group changes.
     */
    private ArrayList<PlayerItem> selected = new ArrayList<>();
    private boolean isMaster = false;

    public ExpandableGroupsListViewAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setContent(List<GroupItem> listDataGroup,
                           LinkedHashMap<String, List<PlayerItem>> listDataPlayers,
                           boolean isMaster) {
        this.isMaster = isMaster;
        this.listDataGroup = listDataGroup;
        this.listDataPlayers = listDataPlayers;
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, so later toggles and setEditMode calls change what the
     * caller holds.
     */
    public ArrayList<PlayerItem> getSelected() {
        return selected;
    }

    /**
     * Finds the edit group by linear search over its id, and returns null when not editing or when
     * no group has that id.
     */
    public String getSelectedGroupName() {
        if(!isEditMode()) {
            return null;
        }
        for(GroupItem item : this.listDataGroup) {
            if(item.groupId.equals(this.editMode)) {
                return item.groupName;
            }
        }
        return null;
    }

    public GroupItem getSelectedGroup() {
        if(!isEditMode()) {
            return null;
        }
        for(GroupItem item : this.listDataGroup) {
            if(item.groupId.equals(this.editMode)) {
                return item;
            }
        }
        return null;
    }

    public void setClickListener(OnClickListenerAdapterItem clickListener) {
        this.listener = clickListener;
    }

    public void setLongClickListener(OnLongClickListenerAdapterItem listener) {
        this.onLongClickItem = listener;
    }

    /**
     * Passing null leaves edit mode. Any call discards the previous selection before redrawing.
     */
    public void setEditMode(String groupId) {
        selected.clear();
        editMode = groupId;
        notifyDataSetChanged();
    }

    public boolean isEditMode() {
        return editMode != null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        List<PlayerItem> players = this.listDataPlayers.get(this.listDataGroup.get(groupPosition).groupId);
        Objects.requireNonNull(players);
        return players.get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions and hasStableIds is false, so the ids carry no identity across
        // data changes.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final PlayerItem childText = (PlayerItem) getChild(groupPosition, childPosition);
        final GroupItem current = (GroupItem) getGroup(groupPosition);
        View view;
        HolderChild holder;

        if (convertView == null) {
            holder = new HolderChild();

            view = inflater.inflate(R.layout.player_group_adapter_view_child, parent, false);
            // Indents child rows by 35 dp so that players sit under their group header.
            view.setPadding(Utils.getInstance().dpToPx(35), 0, 0, 0);

            holder.role = (TextView) view.findViewById(R.id.role);
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.delete_check = (CheckBox) view.findViewById(R.id.delete_check);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (HolderChild) convertView.getTag();
        }

        if(current.groupId.equals(editMode)) {
            holder.delete_check.setVisibility(View.VISIBLE);
        } else {
            holder.delete_check.setVisibility(View.GONE);
        }
        // The checkbox mirrors selected and is not clickable itself. Taps therefore reach the row
        // listener, which toggles the player and redraws to update the tick.
        holder.delete_check.setChecked(selected.contains(childText));
        holder.delete_check.setClickable(false);

        // Stored in the holder, which is the view's tag, so the click handlers below read the
        // player and group bound last rather than those present when the view was first created.
        holder.parentId = current.groupId;
        holder.child = childText;

        view.setOnClickListener(v -> {
            HolderChild childHolder = (HolderChild) v.getTag();
            // Taps change the selection only for players of the group in edit mode; elsewhere they
            // do nothing.
            if(childHolder.parentId.equals(editMode)) {
                if (!selected.contains(childHolder.child)) {
                    selected.add(childHolder.child);
                } else {
                    selected.remove(childHolder.child);
                }
                notifyDataSetChanged();
            }
        });
        if(isMaster) {
            // The holder is handed to the callback with the tag "ChildLong", and returning false
            // reports the long press as not consumed.
            view.setOnLongClickListener(v -> {
                HolderChild longChildHolder = (HolderChild) v.getTag();
                if (onLongClickItem != null) {
                    onLongClickItem.onLongClickItem(longChildHolder, "ChildLong");
                }
                return false;
            });
        }

        holder.role.setBackgroundColor(childText.color);
        holder.role.setText(childText.roleName);
        holder.name.setText(childText.name);

        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<PlayerItem> players = this.listDataPlayers.get(this.listDataGroup.get(groupPosition).groupId);
        Objects.requireNonNull(players);
        return players.size();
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

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupItem headerTitle = (GroupItem) getGroup(groupPosition);
        View view;
        Holder holder;

        if (convertView == null) {
            holder = new Holder();

            view = inflater.inflate(R.layout.role_adapter_view, parent, false);

            holder.expand = (ImageView)view.findViewById(R.id.expand);
            holder.modify = (ImageView)view.findViewById(R.id.modify);
            holder.delete = (ImageView)view.findViewById(R.id.delete);
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.color = (FrameLayout)view.findViewById(R.id.color);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (Holder) convertView.getTag();
        }

        // Throws in the same way as getChild if the group has no map entry. INVISIBLE, unlike
        // GONE, keeps the icon's space so that group names line up.
        if(getChildrenCount(groupPosition) == 0) {
            holder.expand.setVisibility(View.INVISIBLE);
        } else {
            holder.expand.setVisibility(View.VISIBLE);
        }
        if(isExpanded) {
            holder.expand.setImageResource(R.drawable.baseline_expand_less_black_24);
        } else {
            holder.expand.setImageResource(R.drawable.baseline_expand_more_black_24);
        }

        if(isMaster) {
            holder.modify.setVisibility(View.VISIBLE);
            holder.delete.setVisibility(View.VISIBLE);
        } else {
            holder.modify.setVisibility(View.GONE);
            holder.delete.setVisibility(View.GONE);
        }
        // Each button carries its group as a tag, so the handler reports the group bound last even
        // after the view is reused.
        holder.modify.setTag(headerTitle);
        holder.modify.setOnClickListener(v -> {
            GroupItem modifiedGroup = (GroupItem) v.getTag();
            if (listener != null) {
                listener.onClickItem(modifiedGroup, "modify");
            }
        });
        holder.delete.setTag(headerTitle);
        holder.delete.setOnClickListener(v -> {
            GroupItem deletedGroup = (GroupItem) v.getTag();
            if (listener != null) {
                listener.onClickItem(deletedGroup, "delete");
            }
        });

        holder.name.setText(headerTitle.groupName);
        holder.color.setBackgroundColor(headerTitle.color);

        return view;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public static class Holder  {
        ImageView expand;
        ImageView modify;
        ImageView delete;
        TextView name;
        FrameLayout color;
    }

    public static class HolderChild {
        TextView role;
        TextView name;
        CheckBox delete_check;

        /**
         * Group id of the bound player, compared with editMode when the row is clicked.
         */
        public String parentId;
        PlayerItem child;
    }

}
