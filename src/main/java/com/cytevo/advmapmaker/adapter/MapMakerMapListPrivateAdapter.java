/*
 * Lists Parse map objects in a RecyclerView using the same row layout as the other map lists, but
 * shows only one status: an update badge. The badge appears when the matching entry in the map
 * from setUpList, keyed by object id, has a higher MapVersion than the listed object. An adapter
 * built with cannotEdit true hides every row's menu icon. Row and menu clicks go to the listener
 * tagged "itemView" and "item_menu".
 */
package com.cytevo.advmapmaker.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.advmapmaker.R;
import com.cytevo.framework.listeners.OnClickListenerAdapterItemView;
import com.cytevo.framework.view.FontableTextView;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.HashMap;

public class MapMakerMapListPrivateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private ArrayList<ParseObject> listItems;
	
	private OnClickListenerAdapterItemView listener;
	
	/**
	 * Starts empty, so no update badges show until setUpList supplies newer objects by id.
	 */
	private HashMap<String, ParseObject> upListItems = new HashMap<>();
	/**
	 * Fixed at construction, so every row of an adapter is treated alike.
	 */
	private boolean cannotEdit = false;
	
	public MapMakerMapListPrivateAdapter(boolean cannotEdit) {
		this.cannotEdit = cannotEdit;
	}
	
	public void setList(ArrayList<ParseObject> items) {
		listItems = items;
		notifyDataSetChanged();
	}
	
	/**
	 * Replaces the lookup map and rebinds every row so the update badges are recomputed.
	 */
	public void setUpList(HashMap<String, ParseObject> items) {
		upListItems = items;
		notifyDataSetChanged();
	}
	
	public void setListener(OnClickListenerAdapterItemView listener) {
		this.listener = listener;
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.adv_map_maker_adapter_map_list_item, parent, false);
		
		return new ViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		ParseObject item = listItems.get(position);
		ViewHolder vh = (ViewHolder)holder;
		
		vh.name.setText(item.getString("Title"));
		vh.shortDesc.setText(item.getString("Desc"));
		vh.author.setText(item.getString("Author"));
		vh.item = item;
		// The rating, downloads and downloaded views are hidden on every bind and never shown by
		// this adapter; only the update badge can become visible.
		vh.update.setVisibility(View.GONE);
		vh.downloaded.setVisibility(View.GONE);
		vh.rating.setVisibility(View.GONE);
		vh.downloads.setVisibility(View.GONE);
		vh.langText.setText(item.getString("Language"));
		
		ParseObject checkUp = upListItems.get(item.getObjectId());
		// A strictly higher version is required. For example, a newer entry at version 3 against a
		// listed object at version 2 shows the badge, while equal versions leave it hidden.
		if (checkUp != null && checkUp.getInt("MapVersion") > item.getInt("MapVersion"))
			vh.update.setVisibility(View.VISIBLE);

		// The menu is only hidden here and never set visible again in a bind, which holds because
		// cannotEdit never changes.
		if (cannotEdit)
			vh.menu.setVisibility(View.GONE);
	}
	
	@Override
	public int getItemCount() {
		if (listItems == null)
			return 0;
		
		return listItems.size();
	}
	
	public class ViewHolder extends RecyclerView.ViewHolder {
		
		ParseObject item;
		FontableTextView name;
		FontableTextView shortDesc;
		AppCompatImageView menu;
		FontableTextView rating;
		FontableTextView downloads;
		FontableTextView update;
		FontableTextView downloaded;
		FontableTextView author;
		FontableTextView langText;
		
		ViewHolder(View itemView) {
			super(itemView);

			// The listener is read when the click happens, so setListener may be called after rows
			// are bound.
			itemView.setOnClickListener(view -> {
				if (listener != null)
					listener.onClickItem(item, "itemView", view);
			});
			
			name = itemView.findViewById(R.id.adv_map_maker_name);
			shortDesc = itemView.findViewById(R.id.adv_map_maker_shortDesc);
			menu = itemView.findViewById(R.id.adv_map_maker_menu);
			rating = itemView.findViewById(R.id.adv_map_maker_rating);
			downloads = itemView.findViewById(R.id.adv_map_maker_downloads);
			update = itemView.findViewById(R.id.adv_map_maker_update);
			downloaded = itemView.findViewById(R.id.adv_map_maker_downloaded);
			author = itemView.findViewById(R.id.adv_map_maker_author);
			langText = itemView.findViewById(R.id.adv_map_maker_languages);
			
			menu.setOnClickListener(v -> {
				if (listener != null)
					listener.onClickItem(item, "item_menu", v);
			});
		}
	}

	/**
	 * Matching uses equals and returns -1 when the object is absent.
	 */
	public int getItemPosition(ParseObject item) {
		return listItems.indexOf(item);
	}
}
