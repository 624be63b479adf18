/*
 * Feeds an ExpandableListView with one group row per Parse pin object and, beneath it, child rows
 * of read/write flags looked up by that pin's objectId. setContent replaces the pin list and the
 * map together and triggers a redraw. The view callbacks then index the list by group position and
 * the map by the pin's id. Taps on a group row's modify and delete buttons are forwarded to the
 * click listener along with the pin.
 */
package com.cytevo.rpg.campaign.manager.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytevo.framework.listeners.OnClickListenerAdapterItem;
import com.cytevo.framework.utils.Utils;
import com.cytevo.rpg.campaign.manager.R;
import com.cytevo.rpg.campaign.manager.items.VisibilityItem;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ExpandablePinSettingistViewAdapter extends BaseExpandableListAdapter {

    /**
     * Group source: position n in this list is group n, and each entry's objectId is the key into
     * listDataVisibility. It starts empty, so counts are 0 before setContent.
     */
    private List<ParseObject>listDataPin = new ArrayList<>();
    /**
     * Children per pin, keyed by ParseObject objectId. Every pin in listDataPin needs an entry
     * here, because getChild and getChildrenCount call get()/size() on the looked-up list, and
     * getGroupView calls getChildrenCount. A missing key therefore throws a NullPointerException
     * when the row is drawn.
     */
    private LinkedHashMap<String, List<VisibilityItem>> listDataVisibility = new LinkedHashMap<>();
    private LayoutInflater inflater;

    public ExpandablePinSettingistViewAdapter(Context context) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Both collections are kept by reference, so later changes by the caller show up at the next
     * redraw.
     */
    public void setContent(List<ParseObject> listDataPin, LinkedHashMap<String, List<VisibilityItem>> listDataVisibility) {
        this.listDataPin = listDataPin;
        this.listDataVisibility = listDataVisibility;
        notifyDataSetChanged();
    }

    /**
     * Optional; the group-row buttons check for null before forwarding, so taps before
     * setClickListener do nothing.
     */
    private OnClickListenerAdapterItem listener;

    public void setClickListener(OnClickListenerAdapterItem listener){
        this.listener = listener;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Two-step lookup: group position → pin → objectId → child list → child position.
        return this.listDataVisibility.get(this.listDataPin.get(groupPosition).getObjectId()).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions; with hasStableIds false, the list does not rely on them
        // surviving a content change.
        return childPosition;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final VisibilityItem child = (VisibilityItem)getChild(groupPosition, childPosition);
        final HolderChild holderChild;

        // Rows are recycled. Only a fresh row is inflated and given a HolderChild in its tag; a
        // recycled row reuses that holder, so the binding below must set every field each time.
        if (convertView == null) {
            holderChild = new HolderChild();
            convertView = inflater.inflate(R.layout.wrtie_read_check_adapter_view, parent, false);
            // Child rows are indented 35dp so they sit under their pin's row.
            convertView.setPadding(Utils.getInstance().dpToPx(35),0,0,0);
            holderChild.name = convertView.findViewById(R.id.name);
            holderChild.read = convertView.findViewById(R.id.read);
            holderChild.write = convertView.findViewById(R.id.write);
            convertView.setTag(holderChild);
        } else {
            holderChild = (HolderChild) convertView.getTag();
        }
        // The checkboxes only display the stored flags; making them non-clickable stops taps from
        // toggling them out of step with the VisibilityItem.
        holderChild.read.setClickable(false);
        holderChild.write.setClickable(false);

        holderChild.read.setChecked(child.read);
        holderChild.write.setChecked(child.write);

        holderChild.name.setText(child.name);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.listDataVisibility.get(this.listDataPin.get(groupPosition).getObjectId()).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.listDataPin.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.listDataPin.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final ParseObject group = (ParseObject) getGroup(groupPosition);
        final Holder holder;


        if (convertView == null) {
            holder = new Holder();
            convertView = inflater.inflate(R.layout.pin_setting_adapter_view_expand, parent, false);
            holder.expand = convertView.findViewById(R.id.expand);
            holder.image = convertView.findViewById(R.id.pin_image);
            holder.modify = convertView.findViewById(R.id.modify);
            holder.delete = convertView.findViewById(R.id.delete);
            holder.name = convertView.findViewById(R.id.name);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // An empty child list hides the arrow but keeps its space (INVISIBLE, not GONE), so the
        // rows stay aligned.
        if (getChildrenCount(groupPosition) == 0) {
            holder.expand.setVisibility(View.INVISIBLE);
        } else {
            holder.expand.setVisibility(View.VISIBLE);
        }

        // The arrow points up when the group is open and down when it is closed.
        if (isExpanded) {
            holder.expand.setImageResource(R.drawable.baseline_expand_less_black_24);
        } else {
            holder.expand.setImageResource(R.drawable.baseline_expand_more_black_24);
        }

        holder.modify.setVisibility(View.VISIBLE);
        // The pin rides in the view tag and is read back in the handler, so a recycled row reports
        // the pin it currently shows.
        holder.modify.setTag(group);
        holder.modify.setOnClickListener(v -> {
            ParseObject item = (ParseObject)v.getTag();
            if (listener != null){
                // The action strings are lowercase "modify" and "delete", and the listener must
                // match them exactly.
                listener.onClickItem(item, "modify");
            }
        });

        holder.delete.setVisibility(View.VISIBLE);
        holder.delete.setTag(group);
        holder.delete.setOnClickListener(v -> {
            ParseObject item = (ParseObject)v.getTag();
            if (listener != null){
                listener.onClickItem(item, "delete");
            }
        });


        // Color is a hex string with an optional 0x prefix, parsed as a long and narrowed to an
        // ARGB int: "0xFF00FF00" → 4278255360 → -16711936, which is opaque green. Alpha comes from
        // the top two of eight digits, so "0x00FF00" gives alpha 0. A null field or non-hex text
        // throws.
        int color = (int)Long.parseLong(group.getString("Color").replace("0x", ""), 16);

        holder.name.setText(group.getString("Name"));
        // ImageType is shown as text, tinted with the pin's colour.
        holder.image.setText(group.getString("ImageType"));
        holder.image.setTextColor(color);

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
     * View lookups for a group row, cached in the row's tag so findViewById runs only when the row
     * is first inflated.
     */
    public static class Holder {
        ImageView expand;
        TextView image;
        TextView name;
        ImageView modify;
        ImageView delete;
    }

    public static class HolderChild {
        TextView name;
        CheckBox read;
        CheckBox write;
    }

}
