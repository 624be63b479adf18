/*
 * Shows level names as an editable RecyclerView list. Each row is titled with a hint string in
 * which the token "**AZA**" is replaced by the one-based level number. Typing in a row's name
 * field replaces the string at that row's bound position, so the list given to setList and
 * returned by getList holds the edits directly.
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

import java.util.ArrayList;

public class MapMakerLevelNameAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private Context mContext;
	private ArrayList<String> listItems;
	private boolean useColor = false;
	/**
	 * Read once from resources in the constructor. If it contains no "**AZA**" token, every row
	 * shows the hint unchanged.
	 */
	private String levelHint;
	
	public MapMakerLevelNameAdapter(Context mContext, boolean useColor) {
		this.mContext = mContext;
		this.useColor = useColor;
		levelHint = mContext.getResources().getString(R.string.adv_map_maker_level_hint);
	}
	
	/**
	 * The list is kept by reference rather than copied, so watcher edits change the caller's list.
	 */
	public void setList(ArrayList<String> list) {
		listItems = list;
		notifyDataSetChanged();
	}
	
	public ArrayList<String> getList() {
		return listItems;
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.adv_map_maker_adapter_level_title, parent, false);
		
		return new ViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		String itemName = listItems.get(position);
		if (useColor) {
			if (position % 2 == 0)
				((ViewHolder)holder).itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.adv_map_maker_row_color_e));
			else
				((ViewHolder)holder).itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.adv_map_maker_row_color_o));
		}
		
		ViewHolder nameHolder = (ViewHolder)holder;
		// Set before the text, so the watcher writes a recycled row's text to its new position.
		nameHolder.position = position;
		nameHolder.level_name.setText(itemName);
		// Numbering is one-based; for example, position 0 is shown as level "1" and position 4 as
		// level "5".
		nameHolder.level_title.setText(levelHint.replace("**AZA**", "" + (position + 1)));
	}

	@Override
	public int getItemCount() {
		if (listItems == null)
			return 0;
		
		return listItems.size();
	}
	
	public class ViewHolder extends RecyclerView.ViewHolder {
		
		TextView level_title;
		EditText level_name;
		
		/**
		 * While it is -1 (before the first bind), the watcher ignores changes.
		 */
		int position = -1;
		
		ViewHolder(View itemView) {
			super(itemView);
			level_title = itemView.findViewById(R.id.adv_map_maker_level_title);
			level_name = itemView.findViewById(R.id.adv_map_maker_level_name);
			
			// Every change, including the setText during a bind, writes the field's full text back
			// to the list. During a bind that text equals what is already stored.
			level_name.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (position >= 0)
						updateText(s.toString(), position);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void afterTextChanged(Editable s) {}
			});
		}
	}

	/**
	 * The position must still lie inside the list, since ArrayList.set throws
	 * IndexOutOfBoundsException otherwise.
	 */
	private void updateText(String itemName, int position) {
		listItems.set(position, itemName);
	}
}
