/*
 * Lists map pin ParseObjects for picking. Each row shows the pin's name, the ImageType text and
 * color from its pin setting, an eye icon for the Hidden flag, and a highlight on the selected
 * row. Pin settings are looked up by the pin's PinSetting value in the app-wide
 * RPGCampaignManagerApp.pinSettingList map. setList keeps the selection only if it is still in the
 * list, and taps notify the listener before moving the highlight when isSelectable is true.
 */
package com.cytevo.rpg.campaign.manager.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.framework.listeners.OnClickListenerAdapterItem;
import com.cytevo.framework.utils.Utils;
import com.cytevo.rpg.campaign.manager.R;
import com.cytevo.rpg.campaign.manager.RPGCampaignManagerApp;
import com.parse.ParseObject;

import java.util.List;

/**
 * Adapter for showing a list of linkable pins
 */
public class LinkablePinAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
	
	private Context mContext;
	private List<ParseObject> listItems;
	private OnClickListenerAdapterItem listener;
	/**
	 * Compared by reference in onBindViewHolder to choose the highlighted row.
	 */
	private ParseObject selected = null;
	private boolean isSelectable;
	/**
	 * Initialize data
	 */
	public LinkablePinAdapter(Context mContext) {
		isSelectable = true;
		this.mContext = mContext;
	}
	/**
	 * Initialize data
	 */
	public LinkablePinAdapter(Context mContext, boolean isSelectable) {
		this.isSelectable = isSelectable;
		this.mContext = mContext;
	}

	/**
	 * Set new list values
	 */
	public void setList(List<ParseObject> listItems){
		this.listItems = listItems;
		// Clears the selection when the new list no longer contains it by equals.
		if(selected == null || !listItems.contains(selected))
			selected = null;
		notifyDataSetChanged();
	}

	public void setSelected(ParseObject selected){
		this.selected = selected;
		notifyDataSetChanged();
	}

	//Set click listener
	public void setListener(OnClickListenerAdapterItem listener) {
		this.listener = listener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {		
		View mCard = LayoutInflater.from(parent.getContext())
			.inflate(R.layout.linkable_pin_adapter_view, parent, false);
		return new ViewHolder(mCard);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		ParseObject item = listItems.get(position);
		// Rows whose PinSetting is unknown, or bound before the pin setting map is loaded, are
		// bound without a pin image.
		ParseObject pin = null;
		if(RPGCampaignManagerApp.pinSettingList != null &&
				RPGCampaignManagerApp.pinSettingList.containsKey(item.getString("PinSetting")))
			pin = (RPGCampaignManagerApp.pinSettingList.get(item.getString("PinSetting")));
		// Color is a hex string whose 0x prefix is stripped. It is parsed as a long so values
		// above 7FFFFFFF do not overflow, then narrowed to an ARGB int: for example "0xFF00FF00"
		// becomes FF00FF00, which is 4278255360, which narrows to opaque green.
		int pinColor = pin == null ? 0 : (int) Long.parseLong(pin.getString("Color").replace("0x", ""), 16);
		
		((ViewHolder)holder).name.setText(Utils.getInstance().getHtmlString(item.getString("Name").trim()));
		((ViewHolder) holder).image.setText(pin == null ? "" : pin.getString("ImageType"));
		// The glyph's text color is set only when a pin setting was found.
		if(pin != null) ((ViewHolder) holder).image.setTextColor(pinColor);
		((ViewHolder) holder).item = item;

		if(selected == item)
			((ViewHolder) holder).selector.setBackgroundColor(ContextCompat.getColor(mContext, R.color.selected));
		else
			((ViewHolder) holder).selector.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white));

		// The Hidden flag picks both the eye icon and the tooltip that says whether the party can
		// see the pin.
		if(item.getBoolean("Hidden")) {
			((ViewHolder) holder).visibility.setImageResource(R.drawable.baseline_visibility_off_black_24);
			TooltipCompat.setTooltipText(((ViewHolder) holder).visibility,  mContext.getResources().getString(R.string.hidden_to_party));
		} else {
			((ViewHolder) holder).visibility.setImageResource(R.drawable.baseline_visibility_black_24);
			TooltipCompat.setTooltipText(((ViewHolder) holder).visibility, mContext.getResources().getString(R.string.visible_to_party));
		}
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
		LinearLayout selector;
		int position;
		ImageView visibility;

		ViewHolder(View v) {
			super(v);
			
			// The listener gets the bound pin first; then, if the list is selectable, the tapped
			// pin becomes the selection and every row rebinds.
			v.setOnClickListener(view -> {
				if(listener != null) listener.onClickItem(item, "");
				if(isSelectable){
					selected = item;
					notifyDataSetChanged();
				}
			});
			name = (TextView) v.findViewById(R.id.name);
			selector = (LinearLayout) v.findViewById(R.id.selector);
			// Shows the pin setting's ImageType string, colored with the setting's color.
			image = (TextView) v.findViewById(R.id.pin_image);
			visibility = (ImageView) v.findViewById(R.id.visibility);
		}
	}

}
