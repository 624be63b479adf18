/*
 * Offers every marker glyph from Const.getPinIcons for picking, all tinted with one shared color.
 * The constructor flattens the icon table into MarkerItems once. The selection is kept as a
 * position in selectedPos; setSelected and row taps set it, and getSelected reads an item back by
 * position.
 */
package com.cytevo.rpg.campaign.manager.adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.framework.listeners.OnClickListenerAdapterItem;
import com.cytevo.framework.view.FontableTextView;
import com.cytevo.rpg.campaign.manager.R;
import com.cytevo.rpg.campaign.manager.items.MarkerItem;
import com.cytevo.rpg.campaign.manager.util.Const;

import java.util.ArrayList;

/**
 * Adapter for show a marker list
 */
public class MarkerSelectorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

	private Context mContext;
	private OnClickListenerAdapterItem listener;
	private ArrayList<MarkerItem> list;
	/**
	 * -1 means no row is highlighted.
	 */
	private int selectedPos = -1;
	/**
	 * Applied as the text color of every glyph; it stays 0 until setMarkerColor is called.
	 */
	private int markerColor = 0;

	/**
	 * Initialize data
	 */
	public MarkerSelectorAdapter(Context mContext) {
		this.mContext = mContext;

		String marker[][] = Const.getPinIcons();
		list = new ArrayList<>();
		// The first entry of each row is a font name and the rest are markers in that font; for
		// example, a row {fontA, x, y} yields (fontA, x) and (fontA, y).
		for (String[] strings : marker) {
			for (int j = 1; j < strings.length; j++) {
				MarkerItem item = new MarkerItem();
				item.font = strings[0];
				item.marker = strings[j];
				list.add(item);
			}
		}
	}

	public void setMarkerColor(int color){
		markerColor = color;
		notifyDataSetChanged();
	}

	//Set click listener
	public void setListener(OnClickListenerAdapterItem listener) {
		this.listener = listener;
	}

	/**
	 * Set the selected marker
	 */
	public void setSelected(MarkerItem item){
		if(list == null) return;
		// Matches on both marker and font. With no match, selectedPos keeps its old value; a null
		// item selects position 0.
		if(item != null){
			for(MarkerItem i : list) {
				if (i.marker.equals(item.marker) && i.font.equals(item.font)) {
					selectedPos = list.indexOf(i);
					break;
				}
			}
		}else
			selectedPos = 0;
		notifyDataSetChanged();
	}

	public MarkerItem getSelected(int position){
		if(list == null) return null;
		// Returns null for any position outside the list, such as the -1 default.
		return position < 0 | position >= list.size() ? null : list.get(position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.adapter_view_marker_selection, parent, false);
		return new ViewHolders(v);
	}

	public class ViewHolders extends RecyclerView.ViewHolder {

		MarkerItem item;
		int position = -1;
		RelativeLayout color;
		FontableTextView font;

		public ViewHolders(View itemView) {
			super(itemView);

			color = (RelativeLayout) itemView;
			font = (FontableTextView) itemView.findViewById(R.id.pin_image);

			itemView.setOnClickListener(view -> {
				// Uses the position saved at the last bind and updates selectedPos before
				// notifying the listener, then rebinds all rows to move the highlight.
				selectedPos = position;
				if (listener != null) listener.onClickItem(item, "marker");
				notifyDataSetChanged();
			});

		}
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

		((ViewHolders)holder).item = list.get(position);

		// The row's background must be a GradientDrawable; its fill color is changed in place to
		// show whether the row is selected.
		GradientDrawable drawable = (GradientDrawable)((ViewHolders)holder).color.getBackground();
		if(selectedPos == position)
			drawable.setColor(ContextCompat.getColor(mContext, R.color.selected));
		else
			drawable.setColor(ContextCompat.getColor(mContext, R.color.gray_light));

		((ViewHolders)holder).font.setFontName(((ViewHolders)holder).item.font);
		((ViewHolders)holder).font.setText(((ViewHolders)holder).item.marker);
		((ViewHolders)holder).font.setTextColor(markerColor);

		//save element position
		((ViewHolders)holder).position = position;
	}

	@Override
	public int getItemCount() {
		if(list == null) return 0;
		return list.size();
	}

}
