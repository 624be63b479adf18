/*
 * Lists the forums of one setting in a sticky-header list, grouped into sections that depend on
 * the viewer's role. onCreate reads the setting, role and personal flag from saved state or the
 * launching intent, wires the adapter and its click listener, then calls preparePage. preparePage
 * rebuilds the section headers and a Parse query for the current mode, and hands the query result
 * to prepareAdapter. prepareAdapter turns each ParseObject into a ForumItem, sorts headers and
 * items by section and gives the flat list to the adapter. Deleting a forum, or a successful
 * return from the create screen, calls preparePage again, which clears and rebuilds everything.
 */
package com.cytevo.rpg.campaign.manager.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.framework.utils.AzaProgressBar;
import com.cytevo.framework.utils.ParseUtils;
import com.cytevo.rpg.campaign.manager.R;
import com.cytevo.rpg.campaign.manager.adapters.ForumAdapter;
import com.cytevo.rpg.campaign.manager.items.ForumHeaderItem;
import com.cytevo.rpg.campaign.manager.items.ForumItem;
import com.cytevo.rpg.campaign.manager.items.Section;
import com.cytevo.rpg.campaign.manager.util.Utils;
import com.cytevo.rpg.campaign.manager.util.Const;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.shuhart.stickyheader.StickyHeaderItemDecorator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ForumActivity extends AppCompatActivity {

    /**
     * These six values come either from the launching intent or from saved state. They are written
     * back in onSaveInstanceState under the same keys.
     */
    private String settingId;
    private String visibility;
    /**
     * Compared against "Master" in onCreate, preparePage and prepareAdapter, so a null value here
     * would throw on those equals calls.
     */
    private String roleId;
    private String title;
    private String subtitle;
    /**
     * When true, the personal branch wins even for a Master, because both preparePage and
     * prepareAdapter test isPersonal before the plain Master case.
     */
    private boolean isPersonal;

    private RecyclerView mRecyclerView;
    private ForumAdapter mAdapter;

    /**
     * Cleared and refilled on every preparePage. prepareAdapter reads index 0, and in Master view
     * index 1, by position, then appends one header per forum owner.
     */
    private ArrayList<ForumHeaderItem> forumHeaderItems = new ArrayList<>();

    /**
     * Blocking spinner used only around the delete cloud call; page loads use the R.id.progress
     * view instead.
     */
    private AzaProgressBar progressDialog;

    /**
     * Orders headers and forums by section number, ascending; Integer.compare is used rather than
     * subtraction, so large values cannot overflow.
     */
    public static class sectionComparator implements Comparator<Section> {

        @Override
        public int compare(Section a, Section b) {
            int f = a.sectionPosition();
            int s = b.sectionPosition();
            return Integer.compare(f, s);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before any view exists so the delete callback can show and dismiss it at any
        // time.
        progressDialog = AzaProgressBar.createProgressBar(this, getResources().getString(R.string.loading));

        // Saved state takes precedence over the intent, so values restored after recreation win
        // over the original extras.
        if (savedInstanceState != null) {

            settingId = savedInstanceState.getString("settingId", null);

            subtitle = savedInstanceState.getString("subtitle", null);
            visibility = savedInstanceState.getString("visibility", null);
            roleId = savedInstanceState.getString("roleId", null);
            title = savedInstanceState.getString("title", null);
            isPersonal = savedInstanceState.getBoolean("isPersonal", false);

        } else {

            settingId = getIntent().getStringExtra("settingId");

            subtitle = getIntent().getStringExtra("subtitle");
            visibility = getIntent().getStringExtra("visibility");
            roleId = getIntent().getStringExtra("roleId");
            title = getIntent().getStringExtra("title");
            isPersonal = getIntent().getBooleanExtra("isPersonal", false);

        }

        setContentView(R.layout.activity_forum);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(title);
        }


        mRecyclerView = findViewById(R.id.my_recycler_view);

        if (mRecyclerView != null) {

            // mAdapter is always null on a fresh onCreate. The adapter is told whether the viewer
            // is the Master, which is the only role check made when building it.
            if (mAdapter == null) {
                boolean isMaster = false;
                if (roleId.equals("Master")) {
                    isMaster = true;
                }
                mAdapter = new ForumAdapter(ForumActivity.this, isMaster);
            }


            LinearLayoutManager layoutManager = new LinearLayoutManager(ForumActivity.this);

            mRecyclerView.setLayoutManager(layoutManager);
            mRecyclerView.setAdapter(mAdapter);

            // The decorator reads header information from the adapter, so it is attached after the
            // adapter is set on the RecyclerView.
            final StickyHeaderItemDecorator decorator = new StickyHeaderItemDecorator(mAdapter);
            decorator.attachToRecyclerView(mRecyclerView);
        }


        // The adapter calls back with the clicked item, an action tag and the clicked view.
        // "itemView" opens the forum, and "item_menu" opens a delete popup anchored to that view.
        mAdapter.setListener(((o, s, v) -> {

            ForumItem item = (ForumItem) o;

            if (s.equals("itemView")) {
                Intent intent = new Intent(ForumActivity.this, SubForumActivity.class);
                intent.putExtra("settingId", settingId);
                intent.putExtra("parentId", item.objectId);
                intent.putExtra("title", item.title);
                intent.putExtra("subtitle", item.subtitle);
                intent.putExtra("roleId", roleId);
                // The forum's own visibility is passed on, not this screen's visibility field.
                intent.putExtra("visibility", item.visibility);
                startActivity(intent);
            } else if (s.equals("item_menu")) {
                PopupMenu popup = new PopupMenu(ForumActivity.this, v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.delete_menu_popup, popup.getMenu());
                // Returning true marks every menu click as handled, including items other than
                // delete.
                popup.setOnMenuItemClickListener((menuItem -> {
                    if (menuItem.getItemId() == R.id.delete) {
                        MaterialAlertDialogBuilder deleteDialog = new MaterialAlertDialogBuilder(this);
                        deleteDialog.setTitle(R.string.warning);
                        deleteDialog.setMessage(getResources().getString(R.string.delete_forum_msg).replace("**VAR**", item.title));
                        // Only the Yes button sends the request. The reply is expected as
                        // "code|message": code "200" reloads the list, and any other code shows
                        // the text after the bar.
                        deleteDialog.setPositiveButton(R.string.yes, (dialogInterface, i) -> {
                            progressDialog.show();
                            HashMap<String, Object> params = new HashMap<>();
                            params.put("objectId", item.objectId);
                            params.put("deleteType", 5);
                            ParseCloud.callFunctionInBackground("deleteObjects", params, new FunctionCallback<String>() {
                                @Override
                                public void done(String object, ParseException e) {
                                    progressDialog.dismiss();
                                    if (e == null) {
                                        // A null reply with no exception dismisses the spinner and
                                        // shows nothing.
                                        if (object != null) {
                                            String[] split = object.split("\\|");
                                            if (split[0].equals("200")) {
                                                preparePage();
                                            } else {
                                                MaterialAlertDialogBuilder errorDialog = new MaterialAlertDialogBuilder(ForumActivity.this);
                                                errorDialog.setMessage(split[1]);
                                                errorDialog.setPositiveButton(R.string.ok, (dialogInterface, i1) -> { });
                                                errorDialog.show();
                                            }
                                        }
                                    } else {
                                        MaterialAlertDialogBuilder errorDialog = new MaterialAlertDialogBuilder(ForumActivity.this);
                                        errorDialog.setMessage(R.string.something_wrong);
                                        errorDialog.setPositiveButton(R.string.ok, (dialogInterface, i12) -> { });
                                        errorDialog.show();
                                    }
                                }
                            });
                        });
                        deleteDialog.setNegativeButton(R.string.no, (dialogInterface, i) -> { });
                        deleteDialog.show();
                    }
                    return true;
                }));
                popup.show();
            }

        }));


        // The create screen gets this activity's visibility and role. onActivityResult reloads the
        // list only when it finishes with RESULT_OK.
        FloatingActionButton add_btn = findViewById(R.id.fabadd);
        add_btn.setOnClickListener((view -> {
            Intent intent = new Intent(ForumActivity.this, CreateForumActivity.class);
            intent.putExtra("settingId", settingId);
            intent.putExtra("roleId", roleId);
            intent.putExtra("visibility", visibility);
            startActivityForResult(intent, Const.UPDATE);
        }));


        // The first load; every later reload goes through the same method.
        preparePage();
    }

    @Override
    public void onBackPressed() {
        // The interstitial is requested before the normal back handling finishes the activity.
        Utils.getInstance().showInterstitial(this);
        super.onBackPressed();
    }

    private void preparePage() {

        // Shows the loading view and empties the adapter first, so stale forums are not shown
        // while the query runs.
        findViewById(R.id.progress).setVisibility(View.VISIBLE);

        mAdapter.setList(null);
        forumHeaderItems.clear();


        ParseQuery<ParseObject> query = ParseQuery.getQuery("Forum");
        query.whereEqualTo("Setting", settingId);
        query.include("Owner");

        // Three modes follow. Personal filters on the current user's id as Visibility, with one
        // header. Master has no visibility filter and two fixed headers. Everyone else sees only
        // "Party" forums, with one header.
        if (roleId.equals("Master") || isPersonal) {
            if (isPersonal) {
                ForumHeaderItem forumHeaderItem = new ForumHeaderItem(0);
                forumHeaderItem.name = getResources().getString(R.string.player_forum);
                query.whereEqualTo("Visibility", ParseUser.getCurrentUser().getObjectId());
                forumHeaderItems.add(forumHeaderItem);
            } else {
                // Master mode adds the party header at index 1, and prepareAdapter relies on that
                // position.
                ForumHeaderItem forumHeaderItem = new ForumHeaderItem(0);
                forumHeaderItem.name = getResources().getString(R.string.master_forum);
                forumHeaderItems.add(forumHeaderItem);

                forumHeaderItem = new ForumHeaderItem(1);
                forumHeaderItem.name = getResources().getString(R.string.party_forum);
                forumHeaderItems.add(forumHeaderItem);
            }
        } else {
            ForumHeaderItem forumHeaderItem = new ForumHeaderItem(0);
            forumHeaderItem.name = getResources().getString(R.string.party_forum);
            query.whereEqualTo("Visibility", "Party");
            forumHeaderItems.add(forumHeaderItem);
        }

        // prepareAdapter runs only from the success callback. A query error offers a Retry that
        // calls preparePage again, and a connection error does nothing here.
        ParseUtils.getInstance().FindQueryAndPin(ForumActivity.this, query, null, new ParseUtils.OnQueryAndPinListener() {
            @Override
            public void onQueryCorrectly(Object obj, HashMap<String, Object> params, boolean isOnline) {
                ArrayList<ParseObject> list = (ArrayList<ParseObject>) obj;
                prepareAdapter(list);
            }

            @Override
            public void onQueryError(ParseException e, HashMap<String, Object> params, boolean isOnline) {
                e.printStackTrace();
                MaterialAlertDialogBuilder deleteDialog = new MaterialAlertDialogBuilder(ForumActivity.this);
                deleteDialog.setTitle(R.string.warning);
                deleteDialog.setMessage(R.string.framework_something_retry);
                deleteDialog.setPositiveButton(R.string.framework_retry, (dialogInterface, i) -> preparePage());
                deleteDialog.setNegativeButton(R.string.no, (dialogInterface, i) -> { });
                deleteDialog.show();
            }

            @Override
            public void onQueryConnectionError(HashMap<String, Object> params) {

            }
        }, false);

    }

    private void prepareAdapter(ArrayList<ParseObject> list) {

        List<Section> dummyList = new ArrayList<>();

        // This test matches the last branch of preparePage, so the single header at index 0 always
        // fits the query that produced the list.
        if (!roleId.equals("Master") && !isPersonal) {

            ForumHeaderItem forumHeaderItem = forumHeaderItems.get(0);
            dummyList.add(forumHeaderItem);
            for (ParseObject parseObject : list) {
                ForumItem item = new ForumItem(0);
                // The stored colour is hex text with an optional "0x". It is parsed as a long and
                // then cast, so an ARGB value above 0x7FFFFFFF still parses. For example,
                // "0xFF336699" gives 4281558681, which becomes -13408615 as an int.
                item.color = (int) Long.parseLong(parseObject.getString("Color").replace("0x", ""), 16);
                item.title = checkString(parseObject.getString("Title"));
                item.subtitle = checkString(parseObject.getString("SubTitle"));
                item.visibility = parseObject.getString("Visibility");
                item.objectId = parseObject.getObjectId();
                item.owner = parseObject.getParseUser("Owner").getObjectId();
                dummyList.add(item);
            }
        } else if (isPersonal) {
            ForumHeaderItem forumHeaderItem = forumHeaderItems.get(0);
            dummyList.add(forumHeaderItem);
            for (ParseObject parseObject : list) {
                ForumItem item = new ForumItem(0);
                item.color = (int) Long.parseLong(parseObject.getString("Color").replace("0x", ""), 16);
                item.title = checkString(parseObject.getString("Title"));
                item.subtitle = checkString(parseObject.getString("SubTitle"));
                item.visibility = parseObject.getString("Visibility");
                item.objectId = parseObject.getObjectId();
                item.owner = parseObject.getParseUser("Owner").getObjectId();
                dummyList.add(item);
            }
        } else

        {
            // Master view: master forums, party forums, then one section per player's personal forums
            ArrayList<ParseObject> masterlist = new ArrayList<>();
            ArrayList<ParseObject> playerList = new ArrayList<>();
            ArrayList<ParseObject> userList = new ArrayList<>();

            for (ParseObject parseObject : list) {
                // Forums are split by Visibility. Anything that is neither "Master" nor "Party",
                // including a null value, is treated as a personal forum of its owner.
                if (parseObject.getString("Visibility") != null && parseObject.getString("Visibility").equals("Master")) {
                    masterlist.add(parseObject);
                } else if (parseObject.getString("Visibility") != null && parseObject.getString("Visibility").equals("Party")) {
                    playerList.add(parseObject);
                } else {
                    // Only one header is created per owner. A second forum by the same owner finds
                    // the header already present and is not given another.
                    boolean insert = true;
                    for (ForumHeaderItem item : forumHeaderItems) {
                        if (item.objectId != null) {
                            if (item.objectId.equals(parseObject.getParseUser("Owner").getObjectId())) {
                                insert = false;
                                break;
                            }
                        }
                    }
                    if (insert) {
                        ForumHeaderItem userItem = new ForumHeaderItem(0);
                        userItem.name = parseObject.getParseUser("Owner").getString("name");
                        userItem.objectId = parseObject.getParseUser("Owner").getObjectId();
                        forumHeaderItems.add(userItem);
                    }
                    userList.add(parseObject);
                }
            }

            // The master header keeps section 0, and every master forum below is built with
            // ForumItem(0).
            ForumHeaderItem pItem = forumHeaderItems.get(0);

            dummyList.add(pItem);

            // i counts the entries added so far, so it is always the index the next entry will
            // get. With two master forums, i is 3 when the party header is placed, and the party
            // header's section becomes 3.
            int i = 1;
            for (ParseObject parseObject : masterlist) {
                ForumItem item = new ForumItem(0);
                item.color = (int) Long.parseLong(parseObject.getString("Color").replace("0x", ""), 16);
                item.title = checkString(parseObject.getString("Title"));
                item.subtitle = checkString(parseObject.getString("SubTitle"));
                item.visibility = parseObject.getString("Visibility");
                item.objectId = parseObject.getObjectId();
                item.owner = parseObject.getParseUser("Owner").getObjectId();
                dummyList.add(item);
                i++;
            }

            // The party header is placed even when there are no party forums, so it always shows
            // in Master view.
            ForumHeaderItem pplayer = forumHeaderItems.get(1);
            pplayer.setSection(i);
            dummyList.add(pplayer);
            i++;
            for (ParseObject parseObject : playerList) {
                ForumItem item = new ForumItem(pplayer.sectionPosition());
                item.color = (int) Long.parseLong(parseObject.getString("Color").replace("0x", ""), 16);
                item.title = checkString(parseObject.getString("Title"));
                item.subtitle = checkString(parseObject.getString("SubTitle"));
                item.visibility = parseObject.getString("Visibility");
                item.objectId = parseObject.getObjectId();
                item.owner = parseObject.getParseUser("Owner").getObjectId();
                dummyList.add(item);
                i++;
            }

            // Each player's forums go in one after another, so that every header's section stays
            // its index in the sorted list.
            Collections.sort(userList, (a, b) -> a.getParseUser("Owner").getObjectId().compareTo(b.getParseUser("Owner").getObjectId()));
            for (ParseObject parseObject : userList) {

                ForumItem item = null;
                // Finds the owner's header. The first forum of each owner inserts that header,
                // giving it the current index as its section, and every forum of that owner then
                // uses that section.
                for (ForumHeaderItem headerItem : forumHeaderItems) {
                    if (headerItem.objectId != null && headerItem.objectId.equals(parseObject.getParseUser("Owner").getObjectId())) {
                        if (!dummyList.contains(headerItem)) {
                            dummyList.add(headerItem);
                            headerItem.setSection(i);
                            i++;
                        }
                        item = new ForumItem(headerItem.sectionPosition());
                        break;
                    }
                }
                item.color = (int) Long.parseLong(parseObject.getString("Color").replace("0x", ""), 16);
                item.title = checkString(parseObject.getString("Title"));
                item.subtitle = checkString(parseObject.getString("SubTitle"));
                item.visibility = parseObject.getString("Visibility");
                item.objectId = parseObject.getObjectId();
                item.owner = parseObject.getParseUser("Owner").getObjectId();
                dummyList.add(item);
                i++;

            }

        }

        // Collections.sort is stable, so entries with equal sectionPosition keep their insertion
        // order. Each header goes in before its forums, so it stays on top.
        Collections.sort(dummyList, new sectionComparator());


        // The loading view is hidden only on success; on a query error it stays visible while the
        // retry dialog shows.
        findViewById(R.id.progress).setVisibility(View.GONE);
        mAdapter.setList(dummyList);
    }

    // Values prefixed with "string|" name a string resource; resolve it when it exists
    private String checkString(String value) {
        // Example: "string|foo" becomes "foo", which is looked up as a string resource. If it
        // exists its text is returned; if the id is 0 or less, the original "string|foo" is kept.
        if (value == null)
            return null;
        if (value.startsWith("string|")) {
            String key = value.replace("string|", "");
            int stringID = com.cytevo.framework.utils.Utils.getInstance().getResourceId(ForumActivity.this, key, "string");
            if (stringID > 0)
                value = getResources().getString(stringID);
        }
        return value;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);

        // A new sticky-header decorator is attached to the same RecyclerView on each landscape or
        // portrait change.
        if (newConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            final StickyHeaderItemDecorator decorator = new StickyHeaderItemDecorator(mAdapter);
            decorator.attachToRecyclerView(mRecyclerView);

        } else if (newConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            final StickyHeaderItemDecorator decorator = new StickyHeaderItemDecorator(mAdapter);
            decorator.attachToRecyclerView(mRecyclerView);
        }

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Up navigation reports RESULT_CANCELED, then still passes the item on to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                Utils.getInstance().showInterstitial(this);
                setResult(RESULT_CANCELED, new Intent());
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply to the create request reloads; any other request or result is
        // ignored.
        if (requestCode == Const.UPDATE) {
            if (resultCode == RESULT_OK) {
                preparePage();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Writes the same keys that onCreate and onRestoreInstanceState read back. The defaults
        // there are null, or false for isPersonal.
        outState.putString("settingId", settingId);
        outState.putString("roleId", roleId);
        outState.putString("title", title);
        outState.putBoolean("isPersonal", isPersonal);

        outState.putString("subtitle", subtitle);
        outState.putString("visibility", visibility);


        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // This runs after onCreate has already restored these fields from the same bundle and
        // started a load. It sets the same values again and does not reload the page.
        super.onRestoreInstanceState(savedInstanceState);

        settingId = savedInstanceState.getString("settingId", null);
        roleId = savedInstanceState.getString("roleId", null);
        title = savedInstanceState.getString("title", null);
        subtitle = savedInstanceState.getString("subtitle", null);
        isPersonal = savedInstanceState.getBoolean("isPersonal", false);
        visibility = savedInstanceState.getString("visibility", null);

    }

}
