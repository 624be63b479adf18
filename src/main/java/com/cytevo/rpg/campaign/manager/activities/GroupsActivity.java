/*
 * Shows a campaign setting's groups and the party players in each, with create, edit and delete
 * actions for the Master role. Loading is a chain of three Parse queries: getPartyRoles finds the
 * roles tied to the setting, findPlayers fetches those roles' owners into members, and findGroups
 * appends the setting's groups. Every change then runs prepareGroups followed by preparePlayers,
 * which rebuild groupItems and playerItems and push them into the expandable list adapter. The
 * fields groups, roles and members are shared across these steps, so each rebuild needs the
 * earlier steps to have filled them.
 */
package com.cytevo.rpg.campaign.manager.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AppCompatActivity;

import com.cytevo.framework.utils.AzaProgressBar;
import com.cytevo.framework.utils.ParseUtils;
import com.cytevo.framework.view.NestedScrollViewState;
import com.cytevo.rpg.campaign.manager.R;
import com.cytevo.rpg.campaign.manager.adapters.ExpandableGroupsListViewAdapter;
import com.cytevo.rpg.campaign.manager.fragments.CreateGroupBottomSheet;
import com.cytevo.rpg.campaign.manager.items.GroupItem;
import com.cytevo.rpg.campaign.manager.items.PlayerItem;
import com.cytevo.rpg.campaign.manager.util.Utils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class GroupsActivity extends AppCompatActivity {
    /**
     * Both ids come from the launching intent or the saved state; roleId is compared to "Master"
     * without a null check, so it must always be present.
     */
    private String settingId,roleId;
    private FloatingActionButton fab;
    /**
     * Rebuilt by preparePlayers and passed, filtered, to the create and modify sheets.
     */
    private ArrayList<PlayerItem> playerItems=new ArrayList<>();
    private List<GroupItem> groupItems =new ArrayList<>();
    /**
     * Raw Parse objects that groupItems is rebuilt from; cleared in findPlayers and appended to by
     * findGroups and by the create sheet's result.
     */
    private List<ParseObject> groups;
    private List<ParseUser> members;
    private List<ParseObject> roles;
    /**
     * Only created by the delete-members flow; the query error handlers dismiss it when it exists.
     */
    AzaProgressBar progressDialog;
    private ExpandableGroupsListViewAdapter expandableGroupsAdapter;
    /**
     * Kept from onCreateOptionsMenu so the delete item can be shown or hidden as edit mode
     * toggles.
     */
    private Menu menu;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state wins over the intent, so a recreated activity keeps the ids it already
        // had.
        if(savedInstanceState!=null) {
            settingId =savedInstanceState.getString("settingId",null);
            roleId=savedInstanceState.getString("roleId",null);
        } else {
            settingId = getIntent().getStringExtra("settingId");
            roleId = getIntent().getStringExtra("roleId");
        }

        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_groups);

        if(getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(v -> {
            ArrayList<PlayerItem> onlyPlayers=new ArrayList<>();
            for (PlayerItem playerItem:playerItems) {
                // Filtering on "Master" keeps only non-Master entries; the sheet receives this
                // list as "onlyPlayer".
                if (!playerItem.roleName.equals("Master")) onlyPlayers.add(playerItem);
            }
            CreateGroupBottomSheet createGroupBottomSheet = new CreateGroupBottomSheet();
            Bundle args = new Bundle();
            args.putString("settingId", settingId);
            args.putParcelableArrayList("onlyPlayer", onlyPlayers);
            createGroupBottomSheet.setArguments(args);
            createGroupBottomSheet.show(getSupportFragmentManager(), "CreateGroupBottomSheet");
            createGroupBottomSheet.setOnFragmentDataExchange(result -> {
                // On a returned group, the new ParseObject is appended locally and both lists are
                // rebuilt without a new query; roles is defaulted to empty so preparePlayers can
                // iterate it if the create happens before loading finished.
                if (result != null && result.containsKey("group")) {
                    ParseObject group=result.getParcelable("group");
                    if (groups == null) groups = new ArrayList<>();
                    if (roles == null) roles = new ArrayList<>();
                    groups.add(group);
                    prepareGroups();
                    preparePlayers();
                }
            });
        });
        // Only the Master role may create groups, so for anyone else the button is hidden and the
        // scroll listener below is not installed.
        if(!roleId.equals("Master")) fab.setVisibility(View.GONE);

        // Starts the asynchronous load; the adapter set up below is filled later when the query
        // chain ends in prepareGroups and preparePlayers.
        getPartyRoles();

        NestedScrollViewState nested=findViewById(R.id.nested);
        if(roleId.equals("Master")) {
            nested.setScrollListener(scrollY -> {
                // The button shows only while the list is scrolled to the very top and hides at
                // any other offset.
                if(scrollY==0) {
                    fab.show();
                } else {
                    fab.hide();
                }
            });
        }
        nested.setNestedScrollingEnabled(true);

        ExpandableListView expandableList=findViewById(R.id.expandable);

        if (expandableList != null) {
            expandableList.setDividerHeight(0);
            expandableList.setGroupIndicator(null);

            // preparePlayers also creates the adapter lazily, so whichever runs first creates it
            // and the other reuses it.
            if(expandableGroupsAdapter==null) expandableGroupsAdapter=new ExpandableGroupsListViewAdapter(GroupsActivity.this);
            expandableList.setAdapter(expandableGroupsAdapter);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.deletemenu, menu);
        this.menu=menu;
        return true;
    }

    private void deleteGroup(GroupItem item) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(R.string.delete_group);
        // The group name is substituted for the **VAR** placeholder in the localized message.
        builder.setMessage(getResources().getString(R.string.delete_group_msg).replace("**VAR**", item.groupName));
        builder.setPositiveButton(R.string.delete, (dialog, which) -> {
            // The group leaves the local list before the unpin and delete call, and the lists are
            // rebuilt immediately without waiting for any result.
            if (groups != null) groups.remove(item.parent);
            ParseUtils.getInstance().unPinDelete(this, item.parent, null, null, false);
            prepareGroups();
            preparePlayers();
        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
        });
        builder.show();
    }

    private void modifyGroup(GroupItem item) {
        ArrayList<PlayerItem> onlyPlayers=new ArrayList<>();
        for (PlayerItem playerItem:playerItems) {
            if (!playerItem.roleName.equals("Master")) onlyPlayers.add(playerItem);
        }
        CreateGroupBottomSheet createGroupBottomSheet = new CreateGroupBottomSheet();
        Bundle args = new Bundle();
        args.putString("settingId", settingId);
        // The modify flag and the existing GroupItem tell the sheet to edit rather than create.
        args.putBoolean("modify",true);
        args.putParcelableArrayList("onlyPlayer", onlyPlayers);
        args.putParcelable("group",item);
        createGroupBottomSheet.setArguments(args);
        createGroupBottomSheet.show(getSupportFragmentManager(), "CreateGroupBottomSheet");
        createGroupBottomSheet.setOnFragmentDataExchange(result -> {
            // Unlike the create path nothing is added to groups here; the lists are just rebuilt
            // from the objects already held.
            if (result != null && result.containsKey("group")) {
                prepareGroups();
                preparePlayers();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("settingId", settingId);
        outState.putString("roleId",roleId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reassigns the same values onCreate already read from the bundle.
        settingId =savedInstanceState.getString("settingId",null);
        roleId=savedInstanceState.getString("roleId",null);
    }


    private void getPartyRoles() {
        List<ParseQuery<ParseObject>> queries = new ArrayList<>();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("RPGRole");
        // On an array field Parse's equality constraint matches when the array contains the value,
        // so the two queries joined with or find every RPGRole whose Master or Party list holds
        // this setting.
        query.whereEqualTo("Master", settingId);
        queries.add(query);
        ParseQuery<ParseObject> query2 = ParseQuery.getQuery("RPGRole");
        query2.whereEqualTo("Party", settingId);
        queries.add(query2);


        HashMap<String, Object> params = new HashMap<>();
        params.put("settingId", settingId);
        // The settingId travels in params so the later steps and their retries read it from there
        // rather than from the field.
        ParseUtils.getInstance().FindQueryAndPin(this, ParseQuery.or(queries), params, new ParseUtils.OnQueryAndPinListener() {
            @Override
            public void onQueryCorrectly(Object value, HashMap<String, Object> params, boolean isFromCache) {
                // The role list is stored in the shared params map under "roles", where
                // findPlayers reads it.
                params.put("roles", (List<ParseObject>) value);
                findPlayers(params);
            }

            @Override
            public void onQueryError(ParseException e, HashMap<String, Object> params, boolean isFromCache) {
                if (progressDialog != null) progressDialog.dismiss();
                e.printStackTrace();
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(GroupsActivity.this);
                builder.setTitle(R.string.warning);
                builder.setMessage(R.string.framework_something_retry);
                builder.setPositiveButton(R.string.framework_retry, (dialog, which) -> {
                    // A retry restarts the whole load chain from the role query.
                    getPartyRoles();
                });
                builder.setNegativeButton(R.string.no, (dialog, which) -> {
                });
                builder.show();
            }

            @Override
            public void onQueryConnectionError(HashMap<String, Object> params) {

            }
        }, false);
    }

    /**
     * Collects the distinct owner ids of roles that list this setting under Master or Party, loads
     * those users into members and then moves on to findGroups. With no roles nothing happens and
     * the list stays empty.
     */
    private void findPlayers(HashMap<String, Object> params) {
        List<ParseObject> playerRoles = (List<ParseObject>) params.get("roles");
        if (playerRoles != null && !playerRoles.isEmpty()) {
            ArrayList<String> ids = new ArrayList<>();
            String settingId = (String) params.get("settingId");
            for (ParseObject role : playerRoles) {
                List<String> Master = role.getList("Master");
                List<String> Party = role.getList("Party");
                // Either list can hold the setting; the contains check before each add keeps each
                // owner id once, e.g. roles owned by A (Master), B (Party) and B again give ids
                // [A, B].
                if (Master != null && Master.contains(settingId)) {
                    if (!ids.contains(role.getString("Owner"))) ids.add(role.getString("Owner"));
                }
                if (Party != null && Party.contains(settingId)) {
                    if (!ids.contains(role.getString("Owner"))) ids.add(role.getString("Owner"));
                }
            }

            // members and groups restart empty here, so findGroups appends to a fresh list and
            // repeated loads do not stack groups.
            members = new ArrayList<>();
            groups=new ArrayList<>();
            roles=playerRoles;
            // The signed-in user is taken from the session instead of being queried: with ids [A,
            // B] and A signed in, members starts as [A] and only B is fetched.
            if (ids.contains(ParseUser.getCurrentUser().getObjectId()))
            {
                members.add(ParseUser.getCurrentUser());
                ids.remove(ParseUser.getCurrentUser().getObjectId());
            }

            // Only the remaining other owners need a user query; its result is appended after the
            // current user.
            if (!ids.isEmpty()) {
                ParseQuery<ParseUser> query = ParseUser.getQuery();
                query.whereContainedIn("objectId", ids);
                ParseUtils.getInstance().FindQueryAndPin(this, query, params, new ParseUtils.OnQueryAndPinListener() {
                    @Override
                    public void onQueryCorrectly(Object value, HashMap<String, Object> params, boolean isFromCache) {
                        List<ParseUser> users= (List<ParseUser>) value;
                        members.addAll(users);
                        findGroups(params);
                    }

                    @Override
                    public void onQueryError(ParseException e, HashMap<String, Object> params, boolean isFromCache) {
                        if (progressDialog != null) progressDialog.dismiss();
                        e.printStackTrace();
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(GroupsActivity.this);
                        builder.setTitle(R.string.warning);
                        builder.setMessage(R.string.framework_something_retry);
                        builder.setPositiveButton(R.string.framework_retry, (dialog, which) -> {
                            // The retry reuses the same params, including "roles", so it repeats
                            // this step without redoing the role query.
                            findPlayers(params);
                        });
                        builder.setNegativeButton(R.string.no, (dialog, which) -> {
                        });
                        builder.show();
                    }

                    @Override
                    public void onQueryConnectionError(HashMap<String, Object> params) {

                    }
                }, false);
            } else {
                // only the current user is involved, no other users to fetch
                if (!members.isEmpty()) {
                    findGroups(params);
                }
            }
        }
    }

    /**
     * Loads the Group objects of the setting into the groups list cleared by findPlayers and then
     * rebuilds both item lists.
     */
    private void findGroups(HashMap<String, Object> params) {
        String settingId = (String) params.get("settingId");
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Group");
        query.whereEqualTo("Setting", settingId);
        // Non-Master users see only groups whose Members array contains their own object id; the
        // Master sees every group of the setting.
        if(!roleId.equals("Master")) query.whereEqualTo("Members",ParseUser.getCurrentUser().getObjectId());
        ParseUtils.getInstance().FindQueryAndPin(this, query, params, new ParseUtils.OnQueryAndPinListener() {
            @Override
            public void onQueryCorrectly(Object value, HashMap<String, Object> params, boolean isFromCache) {
                List<ParseObject> groupList= (List<ParseObject>) value;
                // Results are appended, so this step relies on findPlayers having created and
                // emptied groups first.
                if(groupList!=null) groups.addAll(groupList);
                prepareGroups();
                preparePlayers();
            }

            @Override
            public void onQueryError(ParseException e, HashMap<String, Object> params, boolean isFromCache) {
                if (progressDialog != null) progressDialog.dismiss();
                e.printStackTrace();
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(GroupsActivity.this);
                builder.setTitle(R.string.warning);
                builder.setMessage(R.string.framework_something_retry);
                builder.setPositiveButton(R.string.framework_retry, (dialog, which) -> {
                    findGroups(params);
                });
                builder.setNegativeButton(R.string.no, (dialog, which) -> {
                });
                builder.show();
            }

            @Override
            public void onQueryConnectionError(HashMap<String, Object> params) {

            }
        }, false);
    }

    /**
     * Turns each Parse group into a GroupItem for the adapter; it must run before preparePlayers,
     * which reads groupItems to attach groups to players.
     */
    final void prepareGroups() {
        groupItems.clear();
        for (ParseObject group:groups) {
            GroupItem item=new GroupItem();
            item.parent=group;
            // colour is stored as a hex string like "0xAARRGGBB"
            item.color=(int) Long.parseLong(group.getString("Color").replace("0x",""),16) ;
            item.colorStr=group.getString("Color");
            item.groupName=group.getString("Name");
            item.groupId=group.getObjectId();
            item.members=group.getList("Members");
            groupItems.add(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving by back or by the home button both set RESULT_OK, so the caller sees the same
        // result either way.
        Utils.getInstance().showInterstitial(this);
        setResult(Activity.RESULT_OK, new Intent());
        super.onBackPressed();
    }

    /**
     * Builds one PlayerItem for each pairing of a member with a role they own whose Party list
     * holds the setting, then maps each group id to its players and hands everything to the
     * adapter. roles and members must both be set before this runs.
     */
    final void preparePlayers() {
        playerItems.clear();
        for (ParseObject role : roles) {
            List<String> Master = role.getList("Master");
            List<String> Party = role.getList("Party");
            for (ParseUser user : members) {
                if (role.getString("Owner").equals(user.getObjectId())) {
                    // Roles that list the setting only under Master produce no item, so the Master
                    // does not appear among the players.
                    if (Party != null && Party.contains(settingId)) {
                        PlayerItem item = new PlayerItem();
                        item.name = user.getString("name");
                        item.userId = user.getObjectId();
                        item.roleName = getResources().getString(R.string.party);
                        // The party colour resource is parsed as bare hex digits, so unlike the
                        // group colour it must not carry a 0x prefix.
                        item.color = (int) Long.parseLong(getResources().getString(R.string.PartyColor), 16);
                        playerItems.add(item);
                        // Each player gets every group whose Members list holds their id, so one
                        // player may appear in several groups.
                        for (GroupItem group:groupItems) {
                            if(group.members!=null && !group.members.isEmpty() &&
                                    group.members.contains(user.getObjectId())) {
                                item.groups.add(group);
                            }
                        }
                    }
                }
            }
        }

        // A LinkedHashMap keeps groups in the order of groupItems, which the adapter receives
        // alongside; a group with no members or no matching players maps to an empty list rather
        // than being left out.
        LinkedHashMap<String, List<PlayerItem>> groupedGroups=new LinkedHashMap<>();
        for (GroupItem item:groupItems) {
            List<PlayerItem> list=new ArrayList<>();
            if(item.members!=null) {
                for (PlayerItem player:playerItems) {
                    if(item.members.contains(player.userId)) {
                        list.add(player);
                    }
                }
            }
            groupedGroups.put(item.groupId,list);
        }
        if(expandableGroupsAdapter==null) expandableGroupsAdapter=new ExpandableGroupsListViewAdapter(GroupsActivity.this);
        // The last argument enables the Master-only actions in the adapter.
        expandableGroupsAdapter.setContent(groupItems,groupedGroups,roleId.equals("Master"));
        // The adapter reports which action was chosen by the strings "modify" and "delete"; any
        // other value is ignored.
        expandableGroupsAdapter.setClickListener((item, type) -> {
            GroupItem groupItem= (GroupItem) item;
            if(type.equals("modify")) {
                modifyGroup(groupItem);
            } else if(type.equals("delete")) {
                deleteGroup(groupItem);
            }
        });

        expandableGroupsAdapter.setLongClickListener((item, type) -> {
            if(expandableGroupsAdapter==null) return;
            ExpandableGroupsListViewAdapter.HolderChild holderChild= (ExpandableGroupsListViewAdapter.HolderChild) item;
            // A long press toggles edit mode: it is switched off if on, otherwise switched on for
            // the group that owns the pressed child.
            if(expandableGroupsAdapter.isEditMode()) expandableGroupsAdapter.setEditMode(null);
            else expandableGroupsAdapter.setEditMode(holderChild.parentId);
            // The delete menu item's visibility follows edit mode, and is left alone if the menu
            // has not been created yet.
            if(expandableGroupsAdapter.isEditMode()) {
                if(menu!=null) menu.findItem(R.id.delete).setVisible(true);
            } else if(menu!=null) menu.findItem(R.id.delete).setVisible(false);
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == android.R.id.home) {
            Utils.getInstance().showInterstitial(this);
            setResult(Activity.RESULT_OK, new Intent());
            finish();
        } else if(i==R.id.delete) {
            // Delete acts only while edit mode is on; otherwise the press falls through with
            // nothing done.
            if (expandableGroupsAdapter != null && expandableGroupsAdapter.isEditMode()) {
                String message=getResources().getString(R.string.delete_members_group);
                // The selected group's name replaces the **VAL** placeholder in the confirmation
                // text.
                message=message.replace("**VAL**",expandableGroupsAdapter.getSelectedGroupName());
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                builder.setTitle(R.string.warning);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.yes, (dialog, which) -> {
                    progressDialog=AzaProgressBar.createProgressBar(this,getResources().getString(R.string.loading));
                    progressDialog.show();
                    GroupItem groupItem=expandableGroupsAdapter.getSelectedGroup();
                    // The selected users' ids are removed from the group's Members array in memory
                    // and written back before saving; a group with no Members array is saved
                    // unchanged.
                    List<String> members=groupItem.parent.getList("Members");
                    ArrayList<PlayerItem>items=expandableGroupsAdapter.getSelected();
                    if(members!=null) {
                        for (PlayerItem item1:items) {
                            members.remove(item1.userId);
                        }
                        groupItem.parent.put("Members",members);
                    }
                    // Edit mode and the delete item are cleared before the save starts, so the
                    // selection is gone even if the save fails.
                    menu.findItem(R.id.delete).setVisible(false);
                    expandableGroupsAdapter.setEditMode(null);
                    ParseUtils.getInstance().PinAndSave(this, groupItem.parent, new HashMap<>(), new ParseUtils.OnPinAndSaveListener() {
                        @Override
                        public void onSavedCorrectly(HashMap<String, Object> params, boolean isFromCache) {
                            // On success the lists are rebuilt from the already updated
                            // ParseObject, so the removed players leave the group's list.
                            if (progressDialog != null) progressDialog.dismiss();
                            prepareGroups();
                            preparePlayers();
                        }

                        @Override
                        public void onSavedError(ParseException e, HashMap<String, Object> params, boolean isFromCache) {
                            if (progressDialog != null) progressDialog.dismiss();
                            e.printStackTrace();
                            MaterialAlertDialogBuilder errorBuilder = new MaterialAlertDialogBuilder(GroupsActivity.this);
                            errorBuilder.setTitle(R.string.warning);
                            errorBuilder.setMessage(R.string.framework_something_retry);
                            errorBuilder.setPositiveButton(R.string.framework_retry, (d, w) -> {
                                if (progressDialog != null) progressDialog.show();
                                // The retry passes this same listener again, so a repeated failure
                                // shows this dialog once more and a success rebuilds the lists.
                                ParseUtils.getInstance().PinAndSave(GroupsActivity.this, groupItem.parent, params, this, false);
                            });
                            errorBuilder.setNegativeButton(R.string.no, (d, w) -> {
                            });
                            errorBuilder.show();
                        }

                        @Override
                        public void onSavedConnectionError(HashMap<String, Object> params) {

                        }
                    }, false);
                });
                builder.setNegativeButton(R.string.no, (dialog, which) -> {

                });
                builder.show();

            }
        }
        return super.onOptionsItemSelected(item);
    }
}
