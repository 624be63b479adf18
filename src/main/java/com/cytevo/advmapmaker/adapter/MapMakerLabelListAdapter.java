/*
 * Shows label items in an editable RecyclerView list: each row shows the label id followed by a
 * period, an editable title and the party and master descriptions. Typing in the title, party or
 * master field writes the text straight into the bound item and stores it back at the row's
 * position. Any such edit sets a flag that callers read through wasModified. setList must run
 * before rows bind, and its isMaster flag decides whether the party description can be edited and
 * whether the master description is shown at all. getList returns the same list object the adapter
 * edits.
 */
package com.cytevo.advmapmaker.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.advmapmaker.R;
import com.cytevo.advmapmaker.items.MapMakerLabelItem;

import java.util.ArrayList;

public class MapMakerLabelListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private Context mContext;
	private ArrayList<MapMakerLabelItem> listItems;
	/**
	 * When true, rows alternate between two background colors by even and odd position. When
	 * false, the background is never touched.
	 */
	private boolean useColor = false;
	/**
	 * Set by every edit that reaches updateText and never cleared in this class, so it stays true
	 * after the first change.
	 */
	private boolean modified = false;
	/**
	 * Master mode shows an editable party field and the master field; otherwise the party text is
	 * read-only and the master field is hidden.
	 */
	private boolean isMaster = true;
	
	public MapMakerLabelListAdapter(Context mContext, boolean useColor) {
		this.mContext = mContext;
		this.useColor = useColor;
	}
	
	/**
	 * The list is kept by reference, so text edits land in the caller's list. All rows rebind so
	 * the new mode takes effect at once.
	 */
	public void setList(ArrayList<MapMakerLabelItem> list, boolean isMaster) {
		listItems = list;
		this.isMaster = isMaster;
		notifyDataSetChanged();
	}
	
	public ArrayList<MapMakerLabelItem> getList() {
		return listItems;
	}
	
	public boolean wasModified() {
		return modified;
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.adv_map_maker_adapter_label_list, parent, false);
		
		return new ViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Only reached for positions below getItemCount, which is 0 while the list is null.
		MapMakerLabelItem item = listItems.get(position);
		
		ViewHolder vh = (ViewHolder)holder;
		vh.item = item;
		// The text watchers ignore changes while position is -1, so it is held at -1 while the
		// texts are set and the bound position is stored once they are in place.
		vh.position = -1;
		if (useColor) {
			// Even positions get the e color and odd ones the o color; for example, position 3
			// gets the o color.
			if (position % 2 == 0)
				vh.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.adv_map_maker_row_color_e));
			else
				vh.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.adv_map_maker_row_color_o));
		}
		
		// For example, an id of "4" is shown as "4.".
		vh.label_number.setText(item.id.concat("."));
		vh.label_name.setText(item.title);
		// Both the editable and the read-only party views hold the same partyDesc text; only the
		// one that fits the mode is visible.
		if (isMaster) {
			vh.label_party.setText(item.partyDesc);
			vh.label_party.setVisibility(View.VISIBLE);
			vh.label_party_text.setVisibility(View.GONE);
		}else {
			vh.label_party.setVisibility(View.GONE);
			vh.label_party_text.setVisibility(View.VISIBLE);
			vh.label_party_text.setText(item.partyDesc);
		}
		if (isMaster) {
			vh.label_master.setVisibility(View.VISIBLE);
			vh.label_master.setText(item.masterDesc);
		}else {
			// When hidden, the master field's text is not reset, but it cannot be typed into, so
			// its watcher gets no user edits.
			vh.label_master.setVisibility(View.GONE);
		}
		vh.position = position;
	}

	@Override
	public int getItemCount() {
		if (listItems == null)
			return 0;
		
		return listItems.size();
	}
	
	public class ViewHolder extends RecyclerView.ViewHolder {
		
		TextView label_number;
		EditText label_name;
		TextView label_party_text;
		EditText label_party;
		EditText label_master;
		
		MapMakerLabelItem item;
		/**
		 * Stays -1 until a bind finishes. All three watchers skip changes while it is negative, so
		 * text set by the adapter is not treated as an edit.
		 */
		int position = -1;
		
		ViewHolder(View itemView) {
			super(itemView);
			
			label_number = itemView.findViewById(R.id.adv_map_maker_label_number);
			label_name = itemView.findViewById(R.id.adv_map_maker_label_title);
			label_party_text = itemView.findViewById(R.id.adv_map_maker_label_party_desc_party);
			label_party = itemView.findViewById(R.id.adv_map_maker_label_party_desc);
			label_master = itemView.findViewById(R.id.adv_map_maker_label_master_desc);
			
			// Each watcher reads the holder's current item and position at the time of the change,
			// so a recycled holder writes into whatever item it was last bound to.
			label_name.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (item != null && position >= 0) {
						item.title = s.toString();
						updateText(item, position);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void afterTextChanged(Editable s) {}
			});
			
			label_party.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (item != null && position >= 0) {
						item.partyDesc = s.toString();
						updateText(item, position);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void afterTextChanged(Editable s) {}
			});
			
			label_master.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (item != null && position >= 0) {
						item.masterDesc = s.toString();
						updateText(item, position);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void afterTextChanged(Editable s) {}
			});
		}
	}

	/**
	 * Marks the list as modified even when the position is out of range. For example, with 3 items
	 * and position 5, modified becomes true but the list is left unchanged.
	 */
	private void updateText(MapMakerLabelItem item, int position) {
		modified = true;
		if (listItems != null && listItems.size() > position) {
			// The watchers have already changed the item object in place; this puts that same
			// object back into the list slot.
			listItems.set(position, item);
		}
	}
}
