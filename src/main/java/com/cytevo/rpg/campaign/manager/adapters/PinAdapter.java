/*
 * Lists pin setting ParseObjects, showing each one's name and its ImageType text in the setting's
 * own color, and reports row taps to a listener. The list from setList is shown as given, and the
 * adapter keeps no selection.
 */
package com.cytevo.rpg.campaign.manager.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.framework.listeners.OnClickListenerAdapterItem;
import com.cytevo.rpg.campaign.manager.R;
import com.parse.ParseObject;

import java.util.List;

/**
 * Adapter for show a pin list
 */
public class PinAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

	/**
	 * Null until setList is called; getItemCount reports 0 rows until then.
	 */
	private List<ParseObject> listItems;
	private OnClickListenerAdapterItem listener;

	/**
	 * Set new list values
	 */
	public void setList(List<ParseObject> listItems){
		this.listItems = listItems;
		notifyDataSetChanged();
	}

	//Set click listener
	public void setListener(OnClickListenerAdapterItem listener) {
		this.listener = listener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {		
		View mCard = LayoutInflater.from(parent.getContext())
			.inflate(R.layout.pin_setting_adapter_view, parent, false);
		return new ViewHolder(mCard);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		ParseObject item = listItems.get(position);
		
		// Color is a hex string; the 0x prefix is removed and the rest is parsed as a long before
		// narrowing, so an eight-digit value such as FF0000FF fits into an ARGB int.
		int pinColor = (int) Long.parseLong(item.getString("Color").replace("0x", ""), 16);
		
		((ViewHolder)holder).name.setText(item.getString("Name"));
		((ViewHolder) holder).image.setText(item.getString("ImageType"));
		((ViewHolder) holder).image.setTextColor(pinColor);
		((ViewHolder) holder).item = item;
		((ViewHolder) holder).position = position;
	}

	@Override
	public int getItemCount() {
		if(listItems == null) return 0;
		return listItems.size();
	}

	public class ViewHolder extends RecyclerView.ViewHolder {
		
		ParseObject item;
		TextView name;
		TextView image;
		int position;

		ViewHolder(View v) {
			super(v);
			
			v.setOnClickListener(view -> {
				// The row index saved at the last bind is sent as a string; for example, row 3
				// becomes "3".
				if(listener != null) listener.onClickItem(item, ""+position);
			});
			name = (TextView) v.findViewById(R.id.name);
			image = (TextView) v.findViewById(R.id.pin_image);
		}
	}
}
