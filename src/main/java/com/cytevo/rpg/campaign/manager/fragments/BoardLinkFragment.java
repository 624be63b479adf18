/*
 * Lets the user pick a forum board to link to by searching the setting's ForumContent, and reports
 * the choice to a listener as a Bundle. The setting and role ids come from saved state or
 * arguments. Typing more than three characters in the search view runs an OR query over board
 * titles, board texts and comment messages; shorter text empties the list and reports an invalid
 * link. Selecting a row, editing the link name and resuming all rebuild the same Bundle shape:
 * type 2, valid, url and name. Separately, party roles are loaded to find the setting's member
 * users, and these are handed to the adapter.
 */
package com.cytevo.rpg.campaign.manager.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.framework.listeners.OnFragmentDataExchange;
import com.cytevo.framework.utils.ParseUtils;
import com.cytevo.framework.utils.Utils;
import com.cytevo.rpg.campaign.manager.R;
import com.cytevo.rpg.campaign.manager.adapters.LinkableBoardAdapter;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class BoardLinkFragment extends Fragment {

    private OnFragmentDataExchange listener;
    /**
     * Result Bundle reused for every report to the listener. Whichever callback runs first creates
     * it, and it is cleared before an invalid result so stale url and name keys do not linger.
     */
    private Bundle data;
    private EditText link_name;
    private List<ParseObject> objectList;
    /**
     * Board currently chosen in the adapter, or null; it decides whether a reported link is valid.
     */
    private ParseObject selectedObj;
    private LinkableBoardAdapter adapter;
    /**
     * Users whose roles include this setting. It is null until findPlayers runs, and holds the
     * current user first when that user is present.
     */
    private List<ParseUser> members;
    private String settingId, roleId;
    /**
     * Counter bumped by every search and every clear. A search callback applies its results only
     * when its captured value still matches, so a slower, older query cannot overwrite newer
     * results or a cleared list.
     */
    private int searchGeneration;

    public BoardLinkFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_board_link, container, false);

        // Saved state wins over arguments, so a recreated fragment keeps the ids it had; if
        // neither exists, both ids stay null.
        if (savedInstanceState != null) {
            settingId = savedInstanceState.getString("settingId");
            roleId = savedInstanceState.getString("roleId");
        } else if (getArguments() != null) {
            settingId = getArguments().getString("settingId");
            roleId = getArguments().getString("roleId");
        }

        SearchView searchView = v.findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Only text longer than three characters searches. "drag" (4) queries, while "dra"
                // (3) or an emptied box clears the list and reports an invalid link.
                if (newText.length() > 3) {
                    performSearch(newText);
                    return true;
                } else {
                    clearSearch();
                }
                return false;
            }
        });

        adapter = new LinkableBoardAdapter(getContext());
        // On selection, publishes a valid link whose url is "b:" plus the board id. Its name is
        // the typed link name, or else the board's Title passed through getHtmlString and trimmed.
        // A null selection clears the Bundle and publishes valid=false.
        adapter.setListener((object, type) -> {
            selectedObj = (ParseObject) object;
            if (data == null) {
                data = new Bundle();
            }
            if (listener != null) {
                if (selectedObj != null) {
                    data.putInt("type", 2);
                    data.putBoolean("valid", true);
                    data.putString("url", "b:" + selectedObj.getObjectId());
                    if (link_name != null && !link_name.getText().toString().isEmpty()) {
                        data.putString("name", link_name.getText().toString());
                    } else {
                        data.putString("name", Utils.getInstance().getHtmlString(selectedObj.getString("Title").trim()).toString().trim());
                    }
                } else {
                    data.clear();
                    data.putInt("type", 2);
                    data.putBoolean("valid", false);
                }
                listener.onFragmentData(data);
            }
        });
        // members is normally still null here because the role lookup below has not finished;
        // findPlayers hands the list to the adapter again once it exists.
        adapter.setMembers(members);

        link_name = v.findViewById(R.id.link_name);
        link_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (data == null) {
                    data = new Bundle();
                }
                if (listener != null) {
                    if (selectedObj != null) {
                        data.putInt("type", 2);
                        data.putBoolean("valid", true);
                        data.putString("url", "b:" + selectedObj.getObjectId());
                        if (!s.toString().isEmpty())
                            data.putString("name", s.toString());
                        else
                            data.putString("name", Utils.getInstance().getHtmlString(selectedObj.getString("Title").trim()).toString().trim());
                    } else {
                        data.clear();
                        data.putInt("type", 2);
                        data.putBoolean("valid", false);
                    }
                    listener.onFragmentData(data);
                }
            }
        });

        // Starts the asynchronous chain, a role query followed by a user query, that fills
        // members.
        getPartyRoles();

        RecyclerView recyclerView = v.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        return v;
    }

    /**
     * Queries RPGRole rows for this setting and forwards them to findPlayers, with settingId in
     * the params map. Errors are ignored, so members stays unset.
     */
    private void getPartyRoles() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("RPGRole");
        query.whereEqualTo("Party", settingId);
        HashMap<String, Object> map = new HashMap<>();
        map.put("settingId", settingId);
        ParseUtils.getInstance().FindQueryAndPin(getContext(), query, map, new ParseUtils.OnQueryAndPinListener() {
            @Override
            public void onQueryCorrectly(Object obj_result, HashMap<String, Object> params, boolean fromLocalDatastore) {
                List<ParseObject> objectList = (List<ParseObject>) obj_result;
                params.put("roles", objectList);
                findPlayers(params);
            }

            @Override
            public void onQueryError(ParseException e, HashMap<String, Object> params, boolean fromLocalDatastore) {

            }

            @Override
            public void onQueryConnectionError(HashMap<String, Object> params) {

            }
        }, false);
    }

    /**
     * Collects distinct Owner ids from roles whose Party list contains the setting; roles owned by
     * u1, u2 and u1 give [u1, u2]. If the current user is among them, that user is added directly
     * and removed from the id list, so only the other owners are fetched. Their users are appended
     * when the second query returns.
     */
    private void findPlayers(HashMap<String, Object> params) {
        List<ParseObject> roles = (List<ParseObject>) params.get("roles");
        ArrayList<String> users = new ArrayList<>();
        String setting = (String) params.get("settingId");
        if (roles != null) {
            for (ParseObject role : roles) {
                List<String> party = role.getList("Party");
                if (party != null && party.contains(setting)) {
                    if (!users.contains(role.getString("Owner"))) {
                        users.add(role.getString("Owner"));
                    }
                }
            }
        }
        // A fresh list on each run. The adapter gets it now, so the current user shows before the
        // remote users arrive.
        members = new ArrayList<>();
        if (users.contains(ParseUser.getCurrentUser().getObjectId())) {
            members.add(ParseUser.getCurrentUser());
            users.remove(ParseUser.getCurrentUser().getObjectId());
        }
        if (adapter != null) {
            adapter.setMembers(members);
        }

        // Skips the user query when no one, or only the current user, was found.
        if (!users.isEmpty()) {
            ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
            userQuery.whereContainedIn("objectId", users);

            ParseUtils.getInstance().FindQueryAndPin(getContext(), userQuery, params, new ParseUtils.OnQueryAndPinListener() {
                @Override
                public void onQueryCorrectly(Object obj_result, HashMap<String, Object> params, boolean fromLocalDatastore) {
                    List<ParseUser> playerList = (List<ParseUser>) obj_result;
                    members.addAll(playerList);
                    if (adapter != null) {
                        adapter.setMembers(members);
                    }
                }

                @Override
                public void onQueryError(ParseException e, HashMap<String, Object> params, boolean fromLocalDatastore) {

                }

                @Override
                public void onQueryConnectionError(HashMap<String, Object> params) {

                }
            }, false);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString("settingId", settingId);
        outState.putString("roleId", roleId);
        super.onSaveInstanceState(outState);
    }

    public void setOnFragmentDataExchange(OnFragmentDataExchange listener) {
        this.listener = listener;
    }

    /**
     * Publishes the current link state to the listener. Without a listener nothing is sent, though
     * the Bundle is still created.
     */
    public void validateCheck() {
        if (data == null) {
            data = new Bundle();
        }
        if (listener != null) {
            if (selectedObj != null) {
                data.putInt("type", 2);
                data.putBoolean("valid", true);
                data.putString("url", "b:" + selectedObj.getObjectId());
                if (link_name != null && !link_name.getText().toString().isEmpty()) {
                    data.putString("name", link_name.getText().toString());
                } else {
                    data.putString("name", Utils.getInstance().getHtmlString(selectedObj.getString("Title").trim()).toString().trim());
                }
            } else {
                data.clear();
                data.putInt("type", 2);
                data.putBoolean("valid", false);
            }
            listener.onFragmentData(data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Republishes on resume so the host sees the current selection, then asks the adapter to
        // mark that board as selected again.
        validateCheck();
        if (adapter != null && selectedObj != null) {
            adapter.setSelected(selectedObj);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void clearSearch() {
        // Incrementing here invalidates any search still running, so its late results cannot
        // refill the emptied list.
        searchGeneration++;
        if (adapter != null) {
            adapter.setList(new ArrayList<>());
        }
        selectedObj = null;
        if (listener != null) {
            if (data == null) {
                data = new Bundle();
            }
            data.clear();
            data.putInt("type", 2);
            data.putBoolean("valid", false);
            listener.onFragmentData(data);
        }
    }

    private void performSearch(String text) {
        // Captures this search's number for the stale-result check in the callback.
        final int generation = ++searchGeneration;
        // Matches boards whose Title or Text contains the text, or that are the Parent of a
        // comment whose Msg matches, ignoring case ("i"). The text is quoted, so characters
        // like "." or "(" are matched literally.
        String pattern = Pattern.quote(text);
        List<ParseQuery<ParseObject>> queries = new ArrayList<>();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("ForumContent");
        query.whereMatches("Title", pattern, "i");

        ParseQuery<ParseObject> query2 = ParseQuery.getQuery("ForumContent");
        query2.whereMatches("Text", pattern, "i");

        // query3 is not added to the OR list itself; it only feeds query4.
        ParseQuery<ParseObject> query3 = ParseQuery.getQuery("Comments");
        query3.whereMatches("Msg", pattern, "i");

        ParseQuery<ParseObject> query4 = ParseQuery.getQuery("ForumContent");
        query4.whereMatchesKeyInQuery("objectId", "Parent", query3);

        queries.add(query);
        queries.add(query2);
        queries.add(query4);

        ParseQuery<ParseObject> allQueries = ParseQuery.or(queries);
        // The Setting and Visibility constraints sit on the combined query, so they hold for all
        // three branches.
        allQueries.whereEqualTo("Setting", settingId);
        // Non-Master roles see only entries visible to "Party" or to their own user id. Master sees
        // everything in the setting.
        if (!roleId.equals("Master")) {
            ArrayList<String> visibility = new ArrayList<>();
            visibility.add("Party");
            visibility.add(ParseUser.getCurrentUser().getObjectId());
            allQueries.whereContainedIn("Visibility", visibility);
        }
        // Fetches each result's ParentForum object along with it.
        allQueries.include("ParentForum");

        ParseUtils.getInstance().FindQueryAndPin(getContext(), allQueries, null, new ParseUtils.OnQueryAndPinListener() {
            @Override
            public void onQueryCorrectly(Object results, HashMap<String, Object> params, boolean fromCache) {
                // A null result leaves the previous list on screen. Results of an older search are ignored.
                if (results != null && generation == searchGeneration) {
                    objectList = (List<ParseObject>) results;
                    if (adapter != null) {
                        adapter.setList(objectList);
                    }
                }
            }

            @Override
            public void onQueryError(ParseException e, HashMap<String, Object> params, boolean fromCache) {

            }

            @Override
            public void onQueryConnectionError(HashMap<String, Object> params) {

            }
        }, false);
    }
}
