/*
 * Runs a text search over one setting's markers and forum threads, shows the hits in two lists,
 * and opens the matching map, marker or thread screen on tap. For any role other than "Master",
 * onCreate first starts findVisibleMaps, and a submitted search waits until that query answers so
 * the marker query can be limited to visible maps. performSearch sends a marker query and a thread
 * query together, and checkQueries fills the lists only after both have answered. A generation
 * counter drops answers from an older search, and while the member list is unset a background load
 * of the party's members is started for the thread list.
 */
package com.cytevo.rpg.campaign.manager.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.framework.utils.ParseUtils;
import com.cytevo.rpg.campaign.manager.R;
import com.cytevo.rpg.campaign.manager.RPGCampaignManagerApp;
import com.cytevo.rpg.campaign.manager.adapters.LinkableBoardAdapter;
import com.cytevo.rpg.campaign.manager.adapters.LinkablePinAdapter;
import com.cytevo.rpg.campaign.manager.util.Utils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Takes settingId, queryString, roleId and rootMap as intent extras, plus a "setting" ParseObject
 * that it forwards to the map and marker screens.
 */
public class SearchActivity extends AppCompatActivity {

    /**
     * Markers are matched on ParentSetting, threads on Setting and roles on Party against this id.
     */
    private String settingId;
    /**
     * Prefix for each marker's QueryString field: only markers whose value starts with it are
     * found.
     */
    private String queryString;
    /**
     * Compared with "Master": that role skips the map-visibility step and also searches
     * DescMaster, while any other role gets visibility filters.
     */
    private String roleId;
    /**
     * Start point handed to Utils.getVisibleMaps when working out which maps are visible.
     */
    private String rootMap;

    /**
     * Ids of visible maps; null until findVisibleMaps answers, and only read for non-Master roles.
     */
    private ArrayList<String> visibleMaps = null;
    /**
     * Set once the map query has answered, on success or error; a non-Master's submitted search
     * waits on it.
     */
    private boolean mapSearchCompleted = false;

    /**
     * Party members for the thread adapter; null until findPlayers runs, and while null
     * performSearch starts loading them.
     */
    private List<ParseUser> members;

    /**
     * Last submitted text; once non-null, the map callback can start a search that was waiting.
     */
    private String searchString = null;
    /**
     * Mark whether the marker query (1) and the thread query (2) of the current search have
     * answered.
     */
    private boolean query1Completed = false, query2Completed = false;
    /**
     * Bumped by each performSearch. Callbacks holding a lower value belong to an older search and
     * are ignored: after searches 1 and 2 in a row, a late answer for 1 sees 1 != 2 and returns.
     */
    private int searchGeneration = 0;
    /**
     * Hits of the current search; null when cleared or when the query failed.
     */
    private List<ParseObject> markerList;
    private LinkablePinAdapter markerAdapter;
    private List<ParseObject> boardList;
    private LinkableBoardAdapter boardAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        if(savedInstanceState != null) {
            settingId = savedInstanceState.getString("settingId");
            queryString = savedInstanceState.getString("queryString", null);
            roleId = savedInstanceState.getString("roleId");
            rootMap = savedInstanceState.getString("rootMap");
        } else {
            settingId = getIntent().getStringExtra("settingId");
            queryString = getIntent().getStringExtra("queryString");
            roleId = getIntent().getStringExtra("roleId");
            rootMap = getIntent().getStringExtra("rootMap");
        }

        findViewById(R.id.back).setOnClickListener(v -> finish());

        SearchView searchView = (SearchView) findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                findViewById(R.id.search_progress).setVisibility(View.VISIBLE);
                searchString = query;
                // A Master searches at once. Others search now only if the visible maps are known;
                // otherwise findVisibleMaps starts the search with the stored searchString when it
                // answers.
                if (roleId.equals("Master") || mapSearchCompleted)
                    performSearch();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false keeps the default handling for typing, so a search runs only on
                // submit.
                return false;
            }
        });

        ProgressBar searchProgress = (ProgressBar) findViewById(R.id.search_progress);
        // Before Lollipop the spinner drawable is wrapped and tinted with the primary colour;
        // later versions get a light green colour filter instead.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable progressDrawable = DrawableCompat.wrap(searchProgress.getIndeterminateDrawable());
            DrawableCompat.setTint(progressDrawable, ContextCompat.getColor(this, R.color.primary));
            searchProgress.setIndeterminateDrawable(DrawableCompat.unwrap(progressDrawable));
        } else {
            searchProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, android.R.color.holo_green_light), PorterDuff.Mode.SRC_IN);
        }
        // Only non-Master roles need the visible-map list before their marker query.
        if(!roleId.equals("Master"))
            findVisibleMaps();

        RecyclerView markerRecycler = (RecyclerView) findViewById(R.id.marker_list);
        markerRecycler.setLayoutManager(new LinearLayoutManager(this));
        markerAdapter = new LinkablePinAdapter(this, false);
        markerAdapter.setListener((object, tag) -> {
            if(object != null) {
                ParseObject pin = (ParseObject) object;
                // Pins flagged IsMap open in MapActivity and all others in MarkerActivity. This
                // activity's "setting" extra is passed on as "mainsetting" or as "setting".
                if(pin.getBoolean("IsMap")) {
                    Intent map = new Intent(this, MapActivity.class);
                    map.putExtra("settingId", settingId);
                    map.putExtra("roleId", roleId);
                    map.putExtra("mainsetting", (ParseObject) getIntent().getParcelableExtra("setting"));
                    map.putExtra("markerId", pin.getObjectId());
                    startActivity(map);
                } else {
                    Intent marker = new Intent(this, MarkerActivity.class);
                    marker.putExtra("pinId", pin.getObjectId());
                    marker.putExtra("roleId", roleId);
                    marker.putExtra("setting", (ParseObject) getIntent().getParcelableExtra("setting"));
                    marker.putExtra("settingId", settingId);
                    startActivity(marker);
                }
            }
        });
        markerRecycler.setAdapter(markerAdapter);

        RecyclerView boardRecycler = (RecyclerView) findViewById(R.id.board_list);
        boardRecycler.setLayoutManager(new LinearLayoutManager(this));
        boardAdapter = new LinkableBoardAdapter(this, false);
        boardAdapter.setListener((object, tag) -> {
            if(object != null) {
                // Passes the thread's id, Title and Text to the thread screen.
                ParseObject thread = (ParseObject) object;
                Intent board = new Intent(this, ForumContentActivity.class);
                board.putExtra("settingId", settingId);
                board.putExtra("contentId", thread.getObjectId());
                board.putExtra("roleId", roleId);
                board.putExtra("title", thread.getString("Title"));
                board.putExtra("text", thread.getString("Text"));
                startActivity(board);
            }
        });
        // members is still null here; findPlayers hands the adapter the list once it has loaded.
        boardAdapter.setMembers(members);
        boardRecycler.setAdapter(boardAdapter);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the four values onCreate reads back on recreation; the search text and results are
        // not among them.
        outState.putString("queryString", queryString);
        outState.putString("roleId", roleId);
        outState.putString("rootMap", rootMap);
        outState.putString("settingId", settingId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Called after onCreate, so it sets the same fields again from the same bundle.
        queryString = savedInstanceState.getString("queryString", null);
        roleId = savedInstanceState.getString("roleId", null);
        rootMap = savedInstanceState.getString("rootMap", null);
        settingId = savedInstanceState.getString("settingId");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar home button closes the screen, as the back view does.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the maps a non-Master may see, stores them in visibleMaps, then starts a search if one
     * was already submitted.
     */
    private void findVisibleMaps() {
        ParseQuery<ParseObject> mapQuery = ParseQuery.getQuery("Marker");
        mapQuery.whereEqualTo("IsMap", true);

        // Collects, once each, the ids of pin settings whose Visibility list holds "Party" or the
        // id of any group in groupsList. E.g. settings A ["Party"] and B ["g1"] with group g1 give
        // [A, B]; a setting naming both is still added only once.
        ArrayList<String> setting = new ArrayList<>();
        for(ParseObject entry: RPGCampaignManagerApp.pinSettingList.values()) {
            if(entry.getList("Visibility").contains("Party") && !setting.contains(entry.getObjectId()))
                setting.add(entry.getObjectId());
        }
        for(ParseObject group: RPGCampaignManagerApp.groupsList.values()) {
            for(ParseObject entry: RPGCampaignManagerApp.pinSettingList.values()) {
                if(entry.getList("Visibility").contains(group.getObjectId()) && !setting.contains(entry.getObjectId()))
                    setting.add(entry.getObjectId());
            }
        }
        // Only maps that are not hidden and use one of those settings count.
        mapQuery.whereContainedIn("PinSetting", setting);
        mapQuery.whereEqualTo("Hidden", false);

        ParseUtils.getInstance().FindQueryAndPin(this, mapQuery, null, new ParseUtils.OnQueryAndPinListener() {
            @Override
            public void onQueryCorrectly(Object list, HashMap<String, Object> output, boolean cached) {
                // The root map is always visible, even when the query returns nothing. A map is
                // visible if it hangs under the root map, directly or through other visible maps.
                visibleMaps = Utils.getInstance().getVisibleMaps(rootMap, (List<ParseObject>) list);

                mapSearchCompleted = true;
                if(searchString != null)
                    performSearch();
            }

            @Override
            public void onQueryError(ParseException e, HashMap<String, Object> output, boolean cached) {
                // On error the visible maps are computed with no list, so a waiting search can
                // still go ahead.
                visibleMaps = Utils.getInstance().getVisibleMaps(rootMap, null);
                mapSearchCompleted = true;
                if(searchString != null)
                    performSearch();
            }

            @Override
            public void onQueryConnectionError(HashMap<String, Object> output) {

            }
        }, false);
    }

    private void performSearch() {
        // Each query callback below compares against this captured value.
        final int generation = ++searchGeneration;
        // Clearing results and flags keeps hits from an earlier search from being shown alongside
        // this one.
        markerList = null;
        boardList = null;
        query1Completed = false;
        query2Completed = false;
        List<ParseQuery<ParseObject>> qList = new ArrayList<>();
        ParseQuery<ParseObject> pinQuery;
        // With text, a marker matches if its Name, Desc or, for a Master, DescMaster matches, or
        // if it is the Parent of an attachment whose FileName matches; the parts are joined with
        // ParseQuery.or.
        if(searchString != null && !searchString.equals("")) {
            ParseQuery<ParseObject> nameQuery = ParseQuery.getQuery("Marker");
            // whereMatches takes a regular expression, so the text is quoted to match literally.
            // "i" makes it case-insensitive.
            String pattern = Pattern.quote(searchString);
            nameQuery.whereMatches("Name", pattern, "i");
            qList.add(nameQuery);
            ParseQuery<ParseObject> descQuery = ParseQuery.getQuery("Marker");
            descQuery.whereMatches("Desc", pattern, "i");
            qList.add(descQuery);
            if(roleId.equals("Master")) {
                ParseQuery<ParseObject> descMasterQuery = ParseQuery.getQuery("Marker");
                descMasterQuery.whereMatches("DescMaster", pattern, "i");
                qList.add(descMasterQuery);
            }
            ParseQuery<ParseObject> attQuery = ParseQuery.getQuery("Attachments");
            attQuery.whereMatches("FileName", pattern, "i");
            ParseQuery<ParseObject> attMarkerQuery = ParseQuery.getQuery("Marker");
            // Selects markers whose objectId equals the Parent value of some matching attachment.
            attMarkerQuery.whereMatchesKeyInQuery("objectId", "Parent", attQuery);
            qList.add(attMarkerQuery);
            if(qList.size() > 0)
                pinQuery = ParseQuery.or(qList);
            else
                pinQuery = ParseQuery.getQuery("Marker");
        } else {
            pinQuery = ParseQuery.getQuery("Marker");
        }

        // These constraints hold for the whole query, so every hit also needs a QueryString
        // starting with queryString and must belong to this setting.
        pinQuery.whereStartsWith("QueryString", queryString);
        pinQuery.whereEqualTo("ParentSetting", settingId);
        if(!roleId.equals("Master")) {
            // Same setting-visibility list as in findVisibleMaps, rebuilt from the current
            // app-wide maps.
            ArrayList<String> setting = new ArrayList<>();
            for(ParseObject entry: RPGCampaignManagerApp.pinSettingList.values()) {
                if(entry.getList("Visibility").contains("Party") && !setting.contains(entry.getObjectId()))
                    setting.add(entry.getObjectId());
            }
            for(ParseObject group: RPGCampaignManagerApp.groupsList.values()) {
                for(ParseObject entry: RPGCampaignManagerApp.pinSettingList.values()) {
                    if(entry.getList("Visibility").contains(group.getObjectId()) && !setting.contains(entry.getObjectId()))
                        setting.add(entry.getObjectId());
                }
            }
            pinQuery.whereContainedIn("PinSetting", setting);
            pinQuery.whereEqualTo("Hidden", false);

            // Limits hits to pins whose Parent is one of the visible maps.
            if(visibleMaps != null)
                pinQuery.whereContainedIn("Parent", visibleMaps);
        }
        ParseUtils.getInstance().FindQueryAndPin(this, pinQuery, null, new ParseUtils.OnQueryAndPinListener() {
            @Override
            public void onQueryCorrectly(Object list, HashMap<String, Object> output, boolean cached) {
                // Drops an answer that belongs to an older search.
                if(generation != searchGeneration)
                    return;
                query1Completed = true;
                // A null list leaves markerList null, which hides the marker section.
                if(list != null)
                    markerList = (List<ParseObject>) list;
                checkQueries();
            }

            @Override
            public void onQueryError(ParseException e, HashMap<String, Object> output, boolean cached) {
                if(generation != searchGeneration)
                    return;
                // An error still counts as answered, so checkQueries is not left waiting;
                // markerList stays null.
                query1Completed = true;
                checkQueries();
            }

            @Override
            public void onQueryConnectionError(HashMap<String, Object> output) {

            }
        }, false);

        // Member loading runs apart from the result check and does not hold up the lists.
        if (members == null)
            getPartyRoles();

        List<ParseQuery<ParseObject>> queries = new ArrayList<>();
        // Threads are always searched with the quoted text, whichever branch the marker query
        // took.
        String pattern = Pattern.quote(searchString);
        ParseQuery<ParseObject> titleQuery = ParseQuery.getQuery("ForumContent");
        titleQuery.whereMatches("Title", pattern, "i");
        ParseQuery<ParseObject> descQuery = ParseQuery.getQuery("ForumContent");
        descQuery.whereMatches("Text", pattern, "i");
        ParseQuery<ParseObject> commentQuery = ParseQuery.getQuery("Comments");
        commentQuery.whereMatches("Msg", pattern, "i");
        ParseQuery<ParseObject> comDescQuery = ParseQuery.getQuery("ForumContent");
        // Finds threads that are the Parent of a comment whose Msg matches.
        comDescQuery.whereMatchesKeyInQuery("objectId", "Parent", commentQuery);
        queries.add(titleQuery);
        queries.add(descQuery);
        queries.add(comDescQuery);
        ParseQuery<ParseObject> threadQuery = ParseQuery.or(queries);
        // As with markers, this constraint applies to the whole OR query.
        threadQuery.whereEqualTo("Setting", settingId);
        // Non-Master users see threads marked visible to the Party or to their own user id.
        if(!roleId.equals("Master")) {
            ArrayList<String> visiblityList = new ArrayList<>();
            visiblityList.add("Party");
            visiblityList.add(ParseUser.getCurrentUser().getObjectId());
            threadQuery.whereContainedIn("Visibility", visiblityList);
        }
        // Fetches each thread's ParentForum object in the same response.
        threadQuery.include("ParentForum");
        ParseUtils.getInstance().FindQueryAndPin(this, threadQuery, null, new ParseUtils.OnQueryAndPinListener() {
            @Override
            public void onQueryCorrectly(Object list, HashMap<String, Object> output, boolean cached) {
                if(generation != searchGeneration)
                    return;
                // Marks the thread query answered; the results show only when the marker query has
                // also answered.
                query2Completed = true;
                if(list != null)
                    boardList = (List<ParseObject>) list;
                checkQueries();
            }

            @Override
            public void onQueryError(ParseException e, HashMap<String, Object> output, boolean cached) {
                if(generation != searchGeneration)
                    return;
                query2Completed = true;
                checkQueries();
            }

            @Override
            public void onQueryConnectionError(HashMap<String, Object> output) {

            }
        }, false);
    }

    /**
     * Loads the RPGRole objects tied to this setting and passes them to findPlayers. The settingId
     * travels in the output map that the callback gets back.
     */
    private void getPartyRoles() {
        ParseQuery<ParseObject> roleQuery = ParseQuery.getQuery("RPGRole");
        roleQuery.whereEqualTo("Party", settingId);

        HashMap<String, Object> roleOutput = new HashMap<>();
        roleOutput.put("settingId", settingId);

        ParseUtils.getInstance().FindQueryAndPin(this, roleQuery, roleOutput, new ParseUtils.OnQueryAndPinListener() {
            @Override
            public void onQueryCorrectly(Object object, HashMap<String, Object> output, boolean cached) {
                // The roles are added to the same map that already carries settingId, so
                // findPlayers reads both from one place.
                output.put("roles", (List) object);
                findPlayers(output);
            }

            @Override
            public void onQueryError(ParseException e, HashMap<String, Object> output, boolean cached) {

            }

            @Override
            public void onQueryConnectionError(HashMap<String, Object> output) {

            }
        }, false);
    }

    /**
     * Turns the roles into the members list: owners are gathered, the current user is taken from
     * the session, and the other users are fetched.
     */
    private void findPlayers(HashMap<String, Object> output) {
        List<ParseObject> roles = (List<ParseObject>) output.get("roles");
        ArrayList<String> playerList = new ArrayList<>();
        String roleSetting = (String) output.get("settingId");
        if (roles != null) {
            for(ParseObject role: roles) {
                List<String> parties = role.getList("Party");
                // Keeps each Owner id once, and only for roles whose Party list includes the
                // setting.
                if(parties != null && parties.contains(roleSetting) && !playerList.contains(role.getString("Owner")))
                    playerList.add(role.getString("Owner"));
            }
        }

        members = new ArrayList<>();
        // The current user comes straight from the session and is removed from the id list, so the
        // user query fetches only the others. E.g. owners [u1, me, u1] give playerList [u1, me],
        // then members [me] and a query for [u1].
        if(playerList.contains(ParseUser.getCurrentUser().getObjectId())) {
            members.add(ParseUser.getCurrentUser());
            playerList.remove(ParseUser.getCurrentUser().getObjectId());
        }

        // The adapter gets the list before the other users load, and gets it again once they are
        // added.
        if(boardAdapter != null)
            boardAdapter.setMembers(members);
        if(!playerList.isEmpty()) {
            ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
            userQuery.whereContainedIn("objectId", playerList);
            ParseUtils.getInstance().FindQueryAndPin(this, userQuery, output, new ParseUtils.OnQueryAndPinListener() {
                @Override
                public void onQueryCorrectly(Object object, HashMap<String, Object> output, boolean cached) {
                    List<ParseUser> users = (List<ParseUser>) object;
                    // Other members are appended after the current user, who stays first if
                    // present.
                    members.addAll(users);
                    if(boardAdapter != null)
                        boardAdapter.setMembers(members);
                }

                @Override
                public void onQueryError(ParseException e, HashMap<String, Object> output, boolean cached) {

                }

                @Override
                public void onQueryConnectionError(HashMap<String, Object> output) {

                }
            }, false);
        }
    }

    private void checkQueries() {
        // Nothing shows until both the marker and the thread query have answered.
        if(query1Completed && query2Completed) {
            findViewById(R.id.search_progress).setVisibility(View.GONE);
            // A section with no hits, or whose query failed, is hidden entirely.
            if(markerList == null || markerList.isEmpty())
                findViewById(R.id.marker_search).setVisibility(View.GONE);
            else {
                findViewById(R.id.marker_search).setVisibility(View.VISIBLE);
                // Adapters are made in onCreate, so this builds one only if none exists.
                if(markerAdapter == null) {
                    RecyclerView markerRecycler = (RecyclerView) findViewById(R.id.marker_list);
                    markerRecycler.setLayoutManager(new LinearLayoutManager(this));
                    markerAdapter = new LinkablePinAdapter(this);
                    markerRecycler.setAdapter(markerAdapter);
                }

                markerAdapter.setList(markerList);
            }

            // The thread section follows the same rules as the marker section.
            if(boardList == null || boardList.isEmpty())
                findViewById(R.id.board_search).setVisibility(View.GONE);
            else {
                findViewById(R.id.board_search).setVisibility(View.VISIBLE);
                if(boardAdapter == null) {
                    RecyclerView boardRecycler = (RecyclerView) findViewById(R.id.board_list);
                    boardRecycler.setLayoutManager(new LinearLayoutManager(this));
                    boardAdapter = new LinkableBoardAdapter(this);
                    boardAdapter.setMembers(members);
                    boardRecycler.setAdapter(boardAdapter);
                }

                boardAdapter.setList(boardList);
            }
        }
    }

}
