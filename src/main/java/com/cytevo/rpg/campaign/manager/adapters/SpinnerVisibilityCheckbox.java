/*
 * Spinner used as a multi-select list of groups. The closed spinner always shows a fixed prompt,
 * and the drop-down shows each group's name on its color, with a checkbox. Tapping a drop-down row
 * toggles that group in the selected list and redraws the rows, whose checkboxes are read from
 * that list on every bind. The adapter is itself the row click listener, and onClick finds the
 * tapped group through the ViewHolder stored in the row's tag. Callers seed the selection with
 * setSelected and read it back with getSelected.
 */
package com.cytevo.rpg.campaign.manager.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cytevo.rpg.campaign.manager.R;
import com.cytevo.rpg.campaign.manager.items.GroupItem;

import java.util.ArrayList;
import java.util.List;

public class SpinnerVisibilityCheckbox extends ArrayAdapter<GroupItem> implements View.OnClickListener {

    private Context mContext;
    private ArrayList<GroupItem> listRole;
    private LayoutInflater layoutInflator;
    /**
     * Membership is checked with contains and remove, both of which compare with equals.
     */
    private ArrayList<GroupItem> selected = new ArrayList<>();

    public SpinnerVisibilityCheckbox(Context context, final int textViewResourceId,
                                     final List<GroupItem> list) {
        super(context, textViewResourceId, list);
        mContext = context;
        // The list must be an ArrayList, or this cast throws ClassCastException.
        listRole = (ArrayList<GroupItem>) list;
        layoutInflator = LayoutInflater.from(mContext);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomViewClosed(position, convertView, parent);
    }

    /**
     * Stores the caller's list itself, so toggles made in onClick change that same list.
     */
    public void setSelected(ArrayList<GroupItem> selected){
        this.selected = selected;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<GroupItem> getSelected(){
        return selected;
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {

        final ViewHolder mViewHolder;
        View mView = convertView;

        if (mView == null) {
            mView = layoutInflator.inflate(R.layout.spinner_checkbox, null);
            mViewHolder = new ViewHolder();
            mViewHolder.mTextView =
                    (TextView) mView.findViewById(R.id.role);
            mViewHolder.mCheckBox = (CheckBox)mView.findViewById(R.id.checkbox);
            mViewHolder.rootview = (RelativeLayout)mView.findViewById(R.id.rootview);
            mView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) mView.getTag();
        }


        mViewHolder.mTextView.setText(listRole.get(position).groupName);
        mViewHolder.mTextView.setBackgroundColor(listRole.get(position).color);
        // The checked state comes only from selected, so a recycled row can't keep another group's
        // tick.
        mViewHolder.mCheckBox.setChecked(selected.contains(listRole.get(position)));
        mViewHolder.mCheckBox.setVisibility(View.VISIBLE);
        // Not clickable, so a tap reaches rootview and onClick instead of flipping the box
        // directly.
        mViewHolder.mCheckBox.setClickable(false);
        mViewHolder.rootview.setOnClickListener(this);
        mViewHolder.item = (listRole.get(position));

        return mView;
    }

    /**
     * Ignores position: whatever is chosen, the closed spinner shows the select_visibility text.
     */
    public View getCustomViewClosed(int position, final View convertView, ViewGroup parent) {

        final ViewHolder mViewHolder;
        View mView = convertView;

        if (mView == null) {
            mView = layoutInflator.inflate(R.layout.simple_fontable_view, null);
            mViewHolder = new ViewHolder();
            mViewHolder.mTextView =
                    (TextView) mView.findViewById(R.id.text);
            mView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) mView.getTag();
        }

        mViewHolder.mTextView.setText(R.string.select_visibility);

        return mView;
    }

    @Override
    public void onClick(View view) {
        // The tag is the ViewHolder that getCustomView set on the inflated view, so this relies on
        // the rootview id being that layout's root.
        GroupItem group = ((ViewHolder)view.getTag()).item;
        // Toggles membership: a selected group is removed, any other is added. Tapping the same
        // group twice therefore leaves the selection as it was.
        if(selected.contains(group)){
            selected.remove(group);

        }else{
            selected.add(group);

        }
        // Binds the rows again so the checkboxes show the new selection.
        notifyDataSetChanged();
    }

    private class ViewHolder {
        private TextView mTextView;
        private TextView group;
        private CheckBox mCheckBox;
        private RelativeLayout rootview;
        private GroupItem item;
    }
}
