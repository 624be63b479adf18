/*
 * Lists forum board ParseObjects so the user can pick one, highlights the picked row, and shows
 * who each board is visible to. setList supplies the boards. setMembers supplies the party members
 * used to turn a user id in a board's Visibility field into a name. setSelected or a row tap sets
 * the highlighted board. Each of these calls rebinds every row, and taps are also reported to the
 * registered listener with the tapped board.
 */
package com.cytevo.rpg.campaign.manager.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.framework.listeners.OnClickListenerAdapterItem;
import com.cytevo.framework.utils.Utils;
import com.cytevo.rpg.campaign.manager.R;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.List;

/**
 * Adapter for showing a list of linkable forum boards
 */
public class LinkableBoardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private Context mContext;
	private List<ParseObject> listItems;
	private OnClickListenerAdapterItem listener;
	private List<ParseUser> members;
	/**
	 * Compared by reference when rows are bound, but setList keeps it only when the new list
	 * contains it by equals.
	 */
	private ParseObject selected = null;
	private boolean isSelectable;

	/**
	 * Initialize data
	 */
	public LinkableBoardAdapter(Context mContext) {
		isSelectable = true;
		this.mContext = mContext;
	}

	/**
	 * Initialize data
	 */
	public LinkableBoardAdapter(Context mContext, boolean isSelectable) {
		this.isSelectable = isSelectable;
		this.mContext = mContext;
	}

	/**
	 * Set new list values
	 */
	public void setList(List<ParseObject> listItems) {
		this.listItems = listItems;
		// Drops the selection when the new list no longer holds it, so a reload never highlights a
		// board that is gone.
		if (selected == null || !listItems.contains(selected))
			selected = null;
		notifyDataSetChanged();
	}

	//Set click listener
	public void setListener(OnClickListenerAdapterItem listener) {
		this.listener = listener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View mCard = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.linkable_board_adapter_view, parent, false);
		return new ViewHolder(mCard);
	}

	public void setSelected(ParseObject selected) {
		this.selected = selected;
		notifyDataSetChanged();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		ParseObject item = listItems.get(position);
		ParseObject parent = item.getParseObject("ParentForum");
		// A board with a parent shows "Parent > Board", trimmed and passed through getHtmlString;
		// a board without a parent shows only its own title.
		if(parent != null){
			// A title containing string| has every occurrence of that tag removed, and the rest is
			// looked up as a string resource name; a positive id replaces the title with the
			// localized text, otherwise the title is used as it is.
			String pTitle = parent.getString("Title");
			if(pTitle.startsWith("string|")){
				String key = pTitle.replace("string|", "");
				int res = Utils.getInstance().getResourceId(mContext, key, "string");
				if(res > 0)
					pTitle = mContext.getResources().getString(res);
			}
			((ViewHolder) holder).name.setText(Utils.getInstance().getHtmlString(pTitle.concat(" > ").concat(item.getString("Title")).trim()));
		}else
			((ViewHolder) holder).name.setText(Utils.getInstance().getHtmlString(item.getString("Title").trim()));
		((ViewHolder) holder).item = item;

		if (selected == item)
			((ViewHolder) holder).selector.setBackgroundColor(ContextCompat.getColor(mContext, R.color.selected));
		else
			((ViewHolder) holder).selector.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white));

		String visibleTo = item.getString("Visibility");

		// The label is hidden when Visibility is empty or missing, and also when no members are
		// loaded. Master and Party map to localized names. Any other value is treated as a user
		// object id, and the label is hidden when no member or current user matches it.
		if (visibleTo == null || visibleTo.isEmpty())
			((ViewHolder) holder).visibility.setVisibility(View.GONE);
		else if (members != null && !members.isEmpty()) {
			((ViewHolder) holder).visibility.setVisibility(View.VISIBLE);
			// The **VAR** placeholder in the visible_to string is replaced with the resolved name.
			String message = mContext.getResources().getString(R.string.visible_to);
			if (visibleTo.equals("Master")) {
				((ViewHolder) holder).visibility.setText(message.replace("**VAR**", mContext.getResources().getString(R.string.master)));
			} else if (visibleTo.equals("Party")) {
				((ViewHolder) holder).visibility.setText(message.replace("**VAR**", mContext.getResources().getString(R.string.party)));
			} else {
				ParseUser user = getOwner(visibleTo);
				if (user != null) {
					((ViewHolder) holder).visibility.setText(message.replace("**VAR**", user.getString("name")));
				} else {
					((ViewHolder) holder).visibility.setVisibility(View.GONE);
				}
			}
		} else
			((ViewHolder) holder).visibility.setVisibility(View.GONE);

		((ViewHolder) holder).position = position;
	}

	/**
	 * Find a party member by his id
	 */
	private ParseUser getOwner(String owner) {
		// Called only after members has been checked to be non-null and non-empty. Party members
		// are searched first, then the logged-in user, who may not be in the members list.
		for (ParseUser u : members) {
			if (u.getObjectId().equals(owner))
				return u;
		}

		ParseUser u = ParseUser.getCurrentUser();
		if (u != null && owner.equals(u.getObjectId()))
			return u;
		return null;
	}

	@Override
	public int getItemCount() {
		if (listItems == null) return 0;
		return listItems.size();
	}

	public class ViewHolder extends RecyclerView.ViewHolder {

		ParseObject item;
		TextView name;
		LinearLayout selector;
		int position;
		TextView visibility;

		ViewHolder(View v) {
			super(v);

			// The listener is told first, then the selection moves and every row rebinds to update
			// the highlight; when isSelectable is false, taps never change the highlight.
			v.setOnClickListener(view -> {
				if (listener != null) listener.onClickItem(item, "");
				if (isSelectable) {
					selected = item;
					notifyDataSetChanged();
				}
			});
			name = (TextView) v.findViewById(R.id.name);

			selector = (LinearLayout) v.findViewById(R.id.selector);

			visibility = (TextView) v.findViewById(R.id.visibility);
		}
	}

	/**
	 * Sets party members
	 */
	public void setMembers(List<ParseUser> users) {
		// Rebinds all rows because the visibility labels depend on this list.
		members = users;
		notifyDataSetChanged();
	}
}
