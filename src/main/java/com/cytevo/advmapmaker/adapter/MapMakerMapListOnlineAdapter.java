/*
 * Lists maps fetched as Parse objects, reading the Title, Desc, Author, Language, MapVersion, Rate
 * and DownloadNumber fields by key. A set of already-downloaded map files, keyed by Parse object
 * id and supplied through setDlList, decides each row's status. For a downloaded map the row shows
 * an update or downloaded badge. For a map not yet downloaded it shows the rating and download
 * count when they are nonzero. Clicks pass the row's Parse object to the listener, tagged
 * "itemView" or "item_menu".
 */
package com.cytevo.advmapmaker.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.advmapmaker.R;
import com.cytevo.advmapmaker.items.MapMakerMapFile;
import com.cytevo.framework.listeners.OnClickListenerAdapterItemView;
import com.cytevo.framework.view.FontableTextView;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class MapMakerMapListOnlineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private ArrayList<ParseObject> listItems;
	
	private OnClickListenerAdapterItemView listener;
	
	/**
	 * Starts empty, so rows bind with no downloaded status before setDlList is called. setDlList
	 * replaces it rather than merging.
	 */
	private HashMap<String, MapMakerMapFile> dlListItems = new HashMap<>();
	
	public void setList(ArrayList<ParseObject> items) {
		listItems = items;
		notifyDataSetChanged();
	}
	
	/**
	 * Rebinds every row so each badge reflects the new downloaded set.
	 */
	public void setDlList(HashMap<String, MapMakerMapFile> items) {
		dlListItems = items;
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
		// All four status views are hidden first so a recycled row never keeps a previous map's
		// badge.
		vh.update.setVisibility(View.GONE);
		vh.downloaded.setVisibility(View.GONE);
		vh.rating.setVisibility(View.GONE);
		vh.downloads.setVisibility(View.GONE);
		vh.langText.setText(item.getString("Language"));
		
		// The lookup key is the server object id, so the downloaded map must be stored under that
		// same id.
		MapMakerMapFile lMapFile = dlListItems.get(item.getObjectId());
		if (lMapFile != null) {
			// Passes the server's MapVersion to the local file. A true result shows the update
			// badge; otherwise the row is marked as downloaded.
			if (lMapFile.checkUpdate(item.getInt("MapVersion")))
				vh.update.setVisibility(View.VISIBLE);
			else
				vh.downloaded.setVisibility(View.VISIBLE);
		} else {
			// The rating and download count appear only for maps not yet downloaded, and only when
			// nonzero.
			if (item.getDouble("Rate") != 0.0) {
				vh.rating.setVisibility(View.VISIBLE);
				// Formatted with one decimal in the default locale; for example, 3.46 is shown as
				// "3.5".
				vh.rating.setText(String.format(Locale.getDefault(), "%.01f", item.getDouble("Rate")));
			}
			if (item.getInt("DownloadNumber") != 0) {
				vh.downloads.setVisibility(View.VISIBLE);
				// The zero test reads the field as an int, but the shown value is read as a long.
				vh.downloads.setText("" + item.getLong("DownloadNumber"));
			}
		}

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

			// The listener is read at click time, so it may be set after the holders are created.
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
	 * Matching uses equals and returns -1 when the object is not in the list.
	 */
	public int getItemPosition(ParseObject item) {
		return listItems.indexOf(item);
	}

}
