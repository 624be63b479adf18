/*
 * A fragment for picking a marker or map as the target of a link. Search text longer than three
 * characters queries Parse for markers in the current setting, and the results fill a
 * RecyclerView. Tapping a result, editing the link name or resuming sends the host a Bundle
 * through the listener. The Bundle holds type 1 and a valid flag, plus url and name when a marker
 * is selected. For any role other than "Master", the first search loads the visible maps, and
 * results are then filtered by pin-setting visibility, the Hidden flag and the parent map.
 */
package com.cytevo.rpg.campaign.manager.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.framework.listeners.OnFragmentDataExchange;
import com.cytevo.framework.utils.ParseUtils;
import com.cytevo.framework.utils.Utils;
import com.cytevo.rpg.campaign.manager.R;
import com.cytevo.rpg.campaign.manager.RPGCampaignManagerApp;
import com.cytevo.rpg.campaign.manager.adapters.LinkablePinAdapter;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class MarkerLinkFragment extends Fragment
{
	/**
	 * Restored from saved state or from the arguments. A roleId of "Master" adds the DescMaster
	 * search and skips every visibility filter.
	 */
	private String settingId;
	private String roleId;
	private String rootMap;
	
	private LinkablePinAdapter adapter;
	private List<ParseObject> objectList;
	private ParseObject selectedObj;
	private EditText link_name;
	
	/**
	 * Stays null until findVisibleMaps succeeds. Nothing here clears it, so later non-Master
	 * searches skip the map query.
	 */
	private ArrayList<String> visibleMaps = null;
	/**
	 * Latest search text, or null after clearing. performSearch compares against it to drop stale
	 * results.
	 */
	private String currentSearch = null;

	private OnFragmentDataExchange listener;
	/**
	 * One Bundle reused for every report. It is cleared before an invalid report, so an old url or
	 * name is not sent with valid=false.
	 */
	private Bundle data;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.fragment_marker_link, container, false);
		
		// Saved state takes precedence over the arguments, so the ids survive recreation.
		if(savedInstanceState != null)
		{
			this.roleId = savedInstanceState.getString("roleId");
			this.settingId = savedInstanceState.getString("settingId");
			this.rootMap = savedInstanceState.getString("rootMap");
		}
		else if(getArguments() != null)
		{
			this.roleId = getArguments().getString("roleId");
			this.settingId = getArguments().getString("settingId");
			this.rootMap = getArguments().getString("rootMap");
		}
		
		SearchView searchView = view.findViewById(R.id.searchView);
		
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextSubmit(String query) 
			{
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) 
			{
				// Text of four or more characters searches, so "cave" searches. "cav" clears the
				// list and the selection and reports invalid.
				if(newText.length() > 3)
				{
					currentSearch = newText;
					// A non-Master's first search goes through findVisibleMaps, which then calls
					// performSearch itself.
					if(!roleId.equals("Master") && visibleMaps == null)
						findVisibleMaps(newText);
					else
						performSearch(newText);
					
					return true;
				}
				else
				{
					clearSearch();
					return false;
				}
			}
		});
		
		adapter = new LinkablePinAdapter(getContext());
		adapter.setListener((item, info) ->
		{
			// A null item means nothing is selected, and the else branch below then reports
			// valid=false.
			selectedObj = (ParseObject) item;
			
			if(data == null)
				data = new Bundle();
			
			if(listener != null) 
			{
				if(selectedObj != null)
				{
					data.putInt("type", 1);
					data.putBoolean("valid", true);
					// The link url is a prefix plus the object id: "mp:" for a map,
					// "m:" for any other marker. For example, a map with id abc gives "mp:abc".
					data.putString("url", (selectedObj.getBoolean("IsMap")? "mp:" : "m:") + selectedObj.getObjectId());
					// A non-empty typed name wins; otherwise the plain text of the marker's own Name is used.
					if(link_name != null && !link_name.getText().toString().isEmpty())
						data.putString("name", link_name.getText().toString());
					else
						data.putString("name", Utils.getInstance().getHtmlString(selectedObj.getString("Name").trim()).toString().trim());
				}
				else
				{
					data.clear();
					data.putInt("type", 1);
					data.putBoolean("valid", false);
				}
				
				listener.onFragmentData(data);
			}
		});
		
		link_name = view.findViewById(R.id.link_name);
		link_name.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{ }
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{ }
			
			@Override
			public void afterTextChanged(Editable s) 
			{
				if(data == null)
					data = new Bundle();
				
				if(listener != null) 
				{
					if(selectedObj != null)
					{
						data.putInt("type", 1);
						data.putBoolean("valid", true);
						data.putString("url", (selectedObj.getBoolean("IsMap")? "mp:" : "m:") + selectedObj.getObjectId());
						// A non-empty typed name wins; otherwise the plain text of the marker's own Name is used.
						if(!s.toString().isEmpty())
							data.putString("name", s.toString());
						else
							data.putString("name", Utils.getInstance().getHtmlString(selectedObj.getString("Name").trim()).toString().trim());
					}
					else
					{
						data.clear();
						data.putInt("type", 1);
						data.putBoolean("valid", false);
					}
					listener.onFragmentData(data);
				}
			}
		});
		
		RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.setAdapter(adapter);
		
		return view;
	}
	
	/**
	 * Until this is set, selections are still recorded but no Bundle is sent.
	 */
	public void setOnFragmentDataExchange(OnFragmentDataExchange listener)
	{
		this.listener = listener;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putString("settingId", this.settingId);
		outState.putString("roleId", this.roleId);
		outState.putString("rootMap", this.rootMap);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Re-sends the current selection state using the same rules as the tap and text handlers, so
	 * the host can ask for validity at any time.
	 */
	public void validateCheck()
	{
		if(data == null)
			data = new Bundle();
		
		if(listener != null) 
		{
			if(selectedObj != null)
			{
				data.putInt("type", 1);
				data.putBoolean("valid", true);
				data.putString("url", (selectedObj.getBoolean("IsMap")? "mp:" : "m:") + selectedObj.getObjectId());
				if(link_name != null && !link_name.getText().toString().isEmpty())
					data.putString("name", link_name.getText().toString());
				else
					data.putString("name", Utils.getInstance().getHtmlString(selectedObj.getString("Name").trim()).toString().trim());
			}
			else
			{
				data.clear();
				data.putInt("type", 1);
				data.putBoolean("valid", false);
			}
			listener.onFragmentData(data);
		}
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		validateCheck();
		// Re-applies the highlight for the marker kept in selectedObj to the adapter.
		if(adapter != null && selectedObj != null)
		{	
			adapter.setSelected(selectedObj);	
		}
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
	}
	
	/**
	 * Because currentSearch becomes null, results still in flight fail the check in performSearch
	 * and are dropped.
	 */
	private void clearSearch()
	{
		currentSearch = null;
		if(adapter != null)
			adapter.setList(new ArrayList<>());
		
		selectedObj = null;
		
		if(listener != null)
		{
			if(data == null)
				data = new Bundle();
			
			data.clear();
			data.putInt("type", 1);
			data.putBoolean("valid", false);
			listener.onFragmentData(data);
		}
	}
	
	// Collects the root map and the visible maps whose parent is also visible, then runs the search
	private void findVisibleMaps(final String searchString)
	{
		ParseQuery<ParseObject> mapquery = ParseQuery.getQuery("Marker");
		mapquery.whereEqualTo("IsMap", true);
		
		ArrayList<String> pinsettings = new ArrayList<String>();
		
		// Pin settings visible to the party or to any group in groupsList are kept. The contains
		// check prevents duplicate ids.
		for(ParseObject pin : RPGCampaignManagerApp.pinSettingList.values())
		{
			if(pin.getList("Visibility").contains("Party") && !pinsettings.contains(pin.getObjectId()))
				pinsettings.add(pin.getObjectId());
		}
		
		for(ParseObject group : RPGCampaignManagerApp.groupsList.values())
		{
			for(ParseObject pin : RPGCampaignManagerApp.pinSettingList.values())
			{
				if(pin.getList("Visibility").contains(group.getObjectId()) && !pinsettings.contains(pin.getObjectId()))
					pinsettings.add(pin.getObjectId());
			}
		}
		// Only maps whose PinSetting is in this list and whose Hidden flag is false are fetched.
		mapquery.whereContainedIn("PinSetting", pinsettings);
		
		mapquery.whereEqualTo("Hidden", false);
		// Errors are ignored. visibleMaps then stays null and no search runs, so the next text
		// change tries the map query again.
		ParseUtils.getInstance().FindQueryAndPin(getContext(), mapquery, null, new ParseUtils.OnQueryAndPinListener()
		{
			@Override
			public void onQueryError(ParseException e, HashMap<String, Object> params, boolean isCacheData) 
			{ }

			@Override
			public void onQueryCorrectly(Object result, HashMap<String, Object> params, boolean isCacheData) 
			{
				// The list is rebuilt on every success, and the root map is always first. A map is
				// added if it hangs under the root, directly or through other visible maps.
				visibleMaps = com.cytevo.rpg.campaign.manager.util.Utils.getInstance().getVisibleMaps(rootMap, (List<ParseObject>) result);
				performSearch(searchString);
			}

			@Override
			public void onQueryConnectionError(HashMap<String, Object> map) 
			{ }
		}, false);
	}
	
	private void performSearch(String newText)
	{
		ParseQuery<ParseObject> mainquery = null;
		
		// Null or empty text queries all markers in the setting. The text handler only passes
		// strings longer than three characters.
		if(newText != null && !newText.equals(""))
		{
			List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();

			ParseQuery<ParseObject> subquery = ParseQuery.getQuery("Marker");
			// whereMatches takes a regular expression, so the text is quoted to match literally. "i" makes it case-insensitive.
			String pattern = Pattern.quote(newText);
			subquery.whereMatches("Name", pattern, "i");
			queries.add(subquery);

			subquery = ParseQuery.getQuery("Marker");
			subquery.whereMatches("Desc", pattern, "i");
			queries.add(subquery);

			// Master-only descriptions are searched only for the Master role, so other roles
			// cannot find markers through that text.
			if(roleId.equals("Master"))
			{
				subquery = ParseQuery.getQuery("Marker");
				subquery.whereMatches("DescMaster", pattern, "i");
				queries.add(subquery);
			}

			ParseQuery<ParseObject> attachquery = ParseQuery.getQuery("Attachments");
			attachquery.whereMatches("FileName", pattern, "i");

			subquery = ParseQuery.getQuery("Marker");
			// Matches markers whose objectId is the Parent of an attachment with a matching
			// FileName, so a marker can be found by its attachment names.
			subquery.whereMatchesKeyInQuery("objectId", "Parent", attachquery); 
			queries.add(subquery);

			// The subqueries are combined with OR, so a marker that matches any one field is
			// returned.
			if(queries.size() > 0)
				mainquery = ParseQuery.or(queries);
			else
				mainquery = ParseQuery.getQuery("Marker");
		}
		else			
			mainquery = ParseQuery.getQuery("Marker");
		
		// Non-Master results are limited to visible pin settings and non-hidden markers. They are
		// also limited to the visible maps once these are known.
		if(!roleId.equals("Master"))
		{			
			// Built in the same way as in findVisibleMaps, from the same pin-setting and group
			// maps in RPGCampaignManagerApp.
			ArrayList<String> pinsettings = new ArrayList<String>();
			
			for(ParseObject pin : RPGCampaignManagerApp.pinSettingList.values())
			{
				if(pin.getList("Visibility").contains("Party") && !pinsettings.contains(pin.getObjectId()))
					pinsettings.add(pin.getObjectId());
			}
			
			for(ParseObject group : RPGCampaignManagerApp.groupsList.values())
			{
				for(ParseObject pin : RPGCampaignManagerApp.pinSettingList.values())
				{
					if(pin.getList("Visibility").contains(group.getObjectId()) && !pinsettings.contains(pin.getObjectId()))
						pinsettings.add(pin.getObjectId());
				}
			}
			mainquery.whereContainedIn("PinSetting", pinsettings);
			mainquery.whereEqualTo("Hidden", false);
			if(visibleMaps != null)
				mainquery.whereContainedIn("Parent", visibleMaps);
		}
		
		// Every role is restricted to the current setting.
		mainquery.whereEqualTo("ParentSetting", settingId);
		
		ParseUtils.getInstance().FindQueryAndPin(getContext(), mainquery, null, new ParseUtils.OnQueryAndPinListener()
		{
			// Errors leave the current list unchanged.
			@Override
			public void onQueryError(ParseException e, HashMap<String, Object> params, boolean isCacheData) 
			{
				
			}

			@Override
			public void onQueryCorrectly(Object result, HashMap<String, Object> params, boolean isCacheData) 
			{
				// A null result keeps the previous list on screen. Results for text that is no
				// longer current are ignored.
				if(result != null && currentSearch != null && currentSearch.equals(newText))
				{
					objectList = (List<ParseObject>) result;
					if(adapter != null)
						adapter.setList(objectList);
				}
			}

			@Override
			public void onQueryConnectionError(HashMap<String, Object> map)
			{}
		}, false);
	}

}
