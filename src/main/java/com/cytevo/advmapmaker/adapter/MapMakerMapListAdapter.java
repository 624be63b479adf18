/*
 * Lists local map files in a RecyclerView, showing each map's name, short description, author and
 * language. Clicks on a row or on its menu icon go to the listener from setListener, tagged
 * "itemView" or "item_menu". Maps that have a Parse object id and report an update record get a
 * status. If the signed-in Parse user owns the map, the row shows its rating and download count.
 * For any other user it shows either an update badge or a downloaded badge. Every bind first hides
 * all four status views, so a recycled row cannot keep a badge from an earlier map.
 */
package com.cytevo.advmapmaker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.advmapmaker.R;
import com.cytevo.advmapmaker.items.MapMakerMapFile;
import com.cytevo.framework.listeners.OnClickListenerAdapterItemView;
import com.cytevo.framework.view.FontableTextView;
import com.parse.ParseUser;

import java.util.ArrayList;

public class MapMakerMapListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private Context mContest;
	private ArrayList<MapMakerMapFile> listItems;
	
	private ArrayList<MapMakerMapFile> ownedItems;
	
	private OnClickListenerAdapterItemView listener;
	
	public MapMakerMapListAdapter(Context mContest) {
		this.mContest = mContest;
	}
	
	/**
	 * Replaces the list and rebinds every row; a null list shows no rows.
	 */
	public void setList(ArrayList<MapMakerMapFile> items) {
		listItems = items;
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
		MapMakerMapFile item = listItems.get(position);
		ViewHolder vh = (ViewHolder)holder;
		
		vh.name.setText(item.getName());
		vh.shortDesc.setText(item.getShortDesc());
		// A null, empty or whitespace-only author is replaced by the unknown-author string.
		if (item.getAuthor() == null || item.getAuthor().trim().isEmpty())
			vh.author.setText(R.string.adv_map_maker_map_unknown);
		else
			vh.author.setText(item.getAuthor());
		vh.item = item;
		// These four views are reset on every bind because only some of the branches below make
		// them visible again.
		vh.update.setVisibility(View.GONE);
		vh.downloaded.setVisibility(View.GONE);
		vh.rating.setVisibility(View.GONE);
		vh.downloads.setVisibility(View.GONE);
		vh.langText.setText(item.getLanguage());
		
		// A map without a Parse object id, or one whose gotUpdate is false, shows no status view.
		if (item.getParseObjectId() != null && item.gotUpdate()) {
			// This branch is taken only when a user is signed in and their object id equals the
			// map's owner id; every other case, including no user, takes the else branch.
			if (ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().getObjectId().equals(item.getParseOwnerObjectId())) {
				// A zero rating or zero download count stays hidden. For example, a rating of 3.46
				// is shown as "3.5", with the decimal separator of the default locale.
				if (item.getRating() != 0f) {
					vh.rating.setVisibility(View.VISIBLE);
					vh.rating.setText(String.format("%.01f", item.getRating()));
				}
				if (item.getDownloads() != 0) {
					vh.downloads.setVisibility(View.VISIBLE);
					vh.downloads.setText("" + item.getDownloads());
				}
			} else {
				// Not the owner: exactly one of the update or downloaded badges becomes visible.
				if (item.isUpdateAvailable())
					vh.update.setVisibility(View.VISIBLE);
				else
					vh.downloaded.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private MapMakerMapFile isOwned(String parseObjectId) {
		for (MapMakerMapFile item : ownedItems) {
			if (item.getParseObjectId() == null)
				continue;
			
			if (item.getParseObjectId().equals(parseObjectId))
				return item;
		}
		
		return null;
	}

	@Override
	public int getItemCount() {
		if (listItems == null)
			return 0;
		
		return listItems.size();
	}
	
	public class ViewHolder extends RecyclerView.ViewHolder {
		
		MapMakerMapFile item;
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

			// The listener is read at click time, so setListener can be called after rows exist.
			// The item passed is whatever this holder was last bound to.
			itemView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (listener != null)
						listener.onClickItem(item, "itemView", v);
				}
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
			
			menu.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (listener != null)
						listener.onClickItem(item, "item_menu", v);
				}
			});
		}
	}

	/**
	 * Matching uses equals and returns -1 when the item is absent. The list must already be set.
	 */
	public int getItemPosition(MapMakerMapFile item) {
		return listItems.indexOf(item);
	}

}
