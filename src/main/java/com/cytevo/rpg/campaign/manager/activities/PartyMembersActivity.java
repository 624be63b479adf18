/*
 * Shows the members of one campaign setting in an expandable list. A viewer whose roleId is
 * "Master" can also invite users by email and remove members. Loading is a chain of Parse calls:
 * getPartyRoles fetches the RPGRole objects that list the setting under "Master" or "Party",
 * findPlayers resolves their owners to users, and findGroups fetches groups. prepareGroups and
 * preparePlayers then build the adapter rows. Inviting runs invitePlayer, findRPGRole, saveRPGRole
 * and createPersonalForum, and ends by rebuilding the rows, while removing a member edits that
 * user's RPGRole and reloads from getPartyRoles. Each chain passes its values in a HashMap of
 * params, and the fields Roles, Members, Groups and groupItems hold the loaded data shared by
 * these steps.
 */
package com.cytevo.rpg.campaign.manager.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.cytevo.framework.utils.AzaProgressBar;
import com.cytevo.framework.utils.ParseUtils;
import com.cytevo.framework.view.NestedScrollViewState;
import com.cytevo.rpg.campaign.manager.R;
import com.cytevo.rpg.campaign.manager.RPGCampaignManagerApp;
import com.cytevo.rpg.campaign.manager.adapters.ExpandablePlayerListViewAdapter;
import com.cytevo.rpg.campaign.manager.fragments.AddMemberBottomFragment;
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
import java.util.List;
import java.util.Random;

public class PartyMembersActivity extends AppCompatActivity {
    private FloatingActionButton fab;
    /**
     * Group rows built by prepareGroups and attached to player rows by preparePlayers.
     * getPartyRoles replaces this list so a reload starts from an empty list.
     */
    private List<GroupItem> groupItems = new ArrayList<>();
    private ExpandablePlayerListViewAdapter playersAdapter;
    /**
     * Identify the setting being shown. They come from the launching intent or from saved state,
     * and settingId is the value every query filters on.
     */
    private String settingId, settingName;
    /**
     * The viewer's own role. The literal "Master" turns on the add button, the scroll listener,
     * the tutorial, group loading and the adapter's edit mode; any other value gives a read-only
     * list.
     */
    private String roleId;
    /**
     * One spinner shared by the invite and delete flows. It is created when a flow starts and
     * dismissed on that flow's final success or on an error, so each callback checks it for null
     * first.
     */
    AzaProgressBar progressDialog;
    /**
     * RPGRole objects from the last load. saveRPGRole appends a newly invited user's role here so
     * preparePlayers can show that user without a full reload.
     */
    private List<ParseObject> Roles;
    /**
     * Users whose rows are shown. findPlayers rebuilds this list on each load, and the invite flow
     * appends to it.
     */
    List<ParseUser> Members;
    /**
     * Raw Group objects for the setting, reset by findPlayers and filled by prepareGroups.
     */
    private List<ParseObject> Groups;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over the intent extras, so a recreated activity keeps
        // showing the same setting and role.
        if (savedInstanceState != null) {
            settingId = savedInstanceState.getString("settingId", null);
            settingName = savedInstanceState.getString("settingName", null);
            roleId = savedInstanceState.getString("roleId", null);

        } else {
            settingId = getIntent().getStringExtra("settingId");
            settingName = getIntent().getStringExtra("settingName");
            roleId = getIntent().getStringExtra("roleId");
        }
        setContentView(R.layout.activity_party_members);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // Starts the load chain before the list view and adapter below are set up. preparePlayers
        // creates the adapter itself if it is still missing when the data arrives.
        getPartyRoles();
        NestedScrollViewState nestedScrollViewState = findViewById(R.id.nested);
        nestedScrollViewState.setNestedScrollingEnabled(true);
        // Only masters get the scroll listener. It hides the add button while the view is scrolled
        // away from the top and shows it again at offset zero. The lambda reads the fab field when
        // it fires, not when it is registered, which is why fab can be assigned further down.
        if (roleId.equals("Master")) {
            nestedScrollViewState.setScrollListener(l -> {
                if (l != 0) {
                    fab.hide();
                } else {
                    fab.show();

                }
            });
        }
        ExpandableListView listView = findViewById(R.id.expandable);
        if (listView != null) {
            listView.setDividerHeight(0);
            listView.setGroupIndicator(null);
            // The same null check appears in preparePlayers, so whichever of the two runs first
            // creates the adapter and the other reuses it.
            if (playersAdapter == null) {
                playersAdapter = new ExpandablePlayerListViewAdapter(this);
            }
            listView.setAdapter(playersAdapter);
        }
        fab = findViewById(R.id.fabAddMembers);
        fab.setOnClickListener(view -> invitePlayer());
        // Non-masters lose the add button and two further blocks of the layout, leaving only the
        // member list.
        if (!roleId.equals("Master")) {
            fab.hide();
            findViewById(R.id.character_block).setVisibility(View.GONE);
            findViewById(R.id.recycler_view).setVisibility(View.GONE);
        } else {

            Utils.getInstance().showTutorial(this, 12);
        }

    }

    /**
     * Opens the add-member sheet for this setting and starts the invite chain when the sheet sends
     * back its data. The chain only starts if the returned bundle contains an "email" key, so
     * closing the sheet without one does nothing.
     */
    final void invitePlayer() {
        AddMemberBottomFragment addMemberBottomFragment = new AddMemberBottomFragment();
        Bundle bundle = new Bundle();
        bundle.putString("settingId", settingId);
        addMemberBottomFragment.setArguments(bundle);
        addMemberBottomFragment.show(getSupportFragmentManager(), "AddMemberBottomFragment");
        addMemberBottomFragment.setOnFragmentDataExchange(arguments -> {
            if (arguments != null && arguments.containsKey("email")) {
                progressDialog = AzaProgressBar.createProgressBar(this, getResources().getString(R.string.loading));
                progressDialog.show();
                String email = arguments.getString("email");
                String roleType = arguments.getString("roleType");
                ParseQuery<ParseUser> query = ParseUser.getQuery();
                query.whereEqualTo("email", email);
                // This map travels through the whole invite chain. Later steps add "obj" (the
                // current query result) and "u" (the matched user) to it, and read roleType,
                // settingId and email from it.
                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("roleType", roleType);
                hashMap.put("settingId", settingId);
                hashMap.put("email", email);
                // Looks up accounts whose email equals the entered address. On success the
                // matching user list is stored under "obj" for findRPGRole.
                ParseUtils.getInstance().FindQueryAndPin(this, query, hashMap, new ParseUtils.OnQueryAndPinListener() {
                    @Override
                    public void onQueryCorrectly(Object result, HashMap<String, Object> params, boolean connected) {
                        params.put("obj", result);
                        findRPGRole(params);
                    }

                    @Override
                    public void onQueryError(ParseException e, HashMap<String, Object> params, boolean connected) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        MaterialAlertDialogBuilder builder1 = new MaterialAlertDialogBuilder(PartyMembersActivity.this);
                        builder1.setTitle(R.string.warning);
                        builder1.setMessage(R.string.framework_something_retry);
                        // Retry reopens the add-member sheet, so the user enters the email again
                        // instead of the lookup being repeated.
                        builder1.setPositiveButton(R.string.framework_retry, (dialog, which) -> invitePlayer());
                        builder1.setNegativeButton(R.string.no, (dialog, which) -> {
                        });
                        builder1.show();
                    }

                    @Override
                    public void onQueryConnectionError(HashMap<String, Object> params) {

                    }
                }, false);
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Shows an interstitial before the normal back handling closes the activity.
        Utils.getInstance().showInterstitial(this);
        super.onBackPressed();
    }

    /**
     * Second step of the invite chain. It reads the user list stored under "obj". When the list is
     * empty, it offers to share an invite link instead of going on. It does nothing when "obj" is
     * null.
     */
    final void findRPGRole(HashMap<String, Object> params) {
        Object obj = params.get("obj");
        if (obj != null) {
            String email = (String) params.get("email");
            String settingId = (String) params.get("settingId");
            String roleType = (String) params.get("roleType");
            List<ParseUser> users = (List<ParseUser>) obj;

            // The first user matching the email is taken. Its "RoleId" string is the object id
            // used to fetch its RPGRole, and the user itself is kept under "u" for
            // createPersonalForum.
            if (!users.isEmpty()) {
                ParseUser u = users.get(0);
                ParseQuery<ParseObject> queryRole = ParseQuery.getQuery("RPGRole");
                params.put("u", u);
                ParseUtils.getInstance().GetQueryAndPin(this, queryRole, u.getString("RoleId"), params, new ParseUtils.OnQueryAndPinListener() {
                    @Override
                    public void onQueryCorrectly(Object result, HashMap<String, Object> params, boolean connected) {
                        // Replaces the user list under "obj" with the fetched role, because
                        // saveRPGRole reads the role from that key.
                        params.put("obj", (ParseObject) result);
                        saveRPGRole(params);
                    }

                    @Override
                    public void onQueryError(ParseException e, HashMap<String, Object> params, boolean connected) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        e.printStackTrace();
                        MaterialAlertDialogBuilder builder1 = new MaterialAlertDialogBuilder(PartyMembersActivity.this);
                        builder1.setTitle(R.string.warning);
                        builder1.setMessage(R.string.framework_something_retry);
                        builder1.setPositiveButton(R.string.framework_retry, (dialog, which) -> findRPGRole(params));
                        builder1.setNegativeButton(R.string.no, (dialog, which) -> {
                        });
                        builder1.show();
                    }

                    @Override
                    public void onQueryConnectionError(HashMap<String, Object> params) {

                    }
                }, false);
            } else {

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(PartyMembersActivity.this);
                builder.setTitle(R.string.invite_party_user);
                if (email != null) {
                    // Without an email the dialog keeps only its title and buttons.
                    builder.setMessage(getResources().getString(R.string.ShareLink).replace("**VAL**", email));
                }
                builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                    try {
                        String shareLink;
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        // The share text gets settingName in place of "**VAL**" and a join link in
                        // place of "**VAL2**". The link carries the settingId and one of two type
                        // codes, chosen by whether roleType equals the localized master string.
                        shareLink = getResources().getString(R.string.ShareLinkText).replace("**VAL**", settingName);
                        shareLink = shareLink.replace("**VAL2**", "https://rpg-invite.example/rpgcm/join/?s=" + settingId + "&t=" + ((roleType != null && roleType.equals(getResources().getString(R.string.master))) ? "33" : "12"));
                        sendIntent.putExtra(Intent.EXTRA_TEXT, shareLink);
                        sendIntent.setType("text/plain");
                        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)));
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
                builder.setNegativeButton(R.string.cancel, (dialog, which) -> {

                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * Warning shown when the chosen role list already holds this setting, which ends the invite
     * without saving.
     */
    private void userAlreadyInvited() {
        MaterialAlertDialogBuilder builder1 = new MaterialAlertDialogBuilder(PartyMembersActivity.this);
        builder1.setTitle(R.string.warning);
        builder1.setMessage(R.string.user_already_invited);
        builder1.setPositiveButton(R.string.ok, null);
        builder1.show();
    }

    /**
     * Third step of the invite chain. roleType decides whether the setting id goes into the role's
     * "Master" array or its "Party" array, and the role is then saved. Nothing happens if
     * roleType, settingId or the role is missing.
     */
    private void saveRPGRole(HashMap<String, Object> params) {
        String roleType = (String) params.get("roleType");
        String settingId = (String) params.get("settingId");
        ParseObject rpgRole = (ParseObject) params.get("obj");
        if (roleType != null && settingId != null && rpgRole != null) {
            List<String> MasterSettings;
            List<String> PartySettings;
            // roleType is compared with the localized master string here, whereas roleId elsewhere
            // is compared with the literal "Master".
            if (roleType.equals(getResources().getString(R.string.master))) {
                MasterSettings = rpgRole.getList("Master");
                // An id already in the list means the user already holds this role in the setting.
                // The method warns and returns before any push or save.
                if (MasterSettings != null && rpgRole.getList("Master").contains(settingId)) {
                    userAlreadyInvited();
                    return;
                } else {
                    rpgRole.addUnique("Master", settingId);
                }

            } else {
                PartySettings = rpgRole.getList("Party");
                if (PartySettings != null && rpgRole.getList("Party").contains(settingId)) {
                    userAlreadyInvited();
                    return;
                }
                // addUnique only adds settingId when the array does not already contain it.
                rpgRole.addUnique("Party", settingId);
            }
            // Notifies the invited user on the channel named "user_" plus the role's Owner id,
            // with settingName placed into the message. The notification is sent before the save
            // below has finished.
            RPGCampaignManagerApp.sendPush("user_".concat(rpgRole.getString("Owner")), getResources().getString(R.string.invited_new_campaign), getResources().getString(R.string.invited_new_campaign_msg).replace("**VAR**", settingName), 2, null, settingId);
            // Adds the role to the loaded roles unless it is already there, so preparePlayers can
            // match the new member to it.
            if (Roles != null && !Roles.contains(rpgRole)) {
                Roles.add(rpgRole);
            }
            // Pins and saves the modified role. Only a successful save leads on to
            // createPersonalForum, and a failure offers to run this method again with the same
            // params.
            ParseUtils.getInstance().PinAndSave(this, rpgRole, params, new ParseUtils.OnPinAndSaveListener() {
                @Override
                public void onSavedCorrectly(HashMap<String, Object> params, boolean connected) {
                    createPersonalForum(params);
                }

                @Override
                public void onSavedError(ParseException e, HashMap<String, Object> params, boolean connected) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    e.printStackTrace();
                    MaterialAlertDialogBuilder builder1 = new MaterialAlertDialogBuilder(PartyMembersActivity.this);
                    builder1.setTitle(R.string.warning);
                    builder1.setMessage(R.string.framework_something_retry);
                    builder1.setPositiveButton(R.string.framework_retry, (dialog, which) -> saveRPGRole(params));
                    builder1.setNegativeButton(R.string.no, (dialog, which) -> {
                    });
                    builder1.show();

                }

                @Override
                public void onSavedConnectionError(HashMap<String, Object> params) {

                }
            }, false);
        }
    }

    // Creates a private forum for the invited user in this setting unless one already exists
    final void createPersonalForum(HashMap<String, Object> params) {
        // "u" is the user matched by email in findRPGRole, and the forum becomes visible to that
        // user's object id.
        ParseUser u = (ParseUser) params.get("u");
        String settingId = (String) params.get("settingId");
        if (u != null && settingId != null) {
            ParseQuery<ParseObject> queryRole = ParseQuery.getQuery("Forum");
            queryRole.whereEqualTo("Visibility", u.getObjectId());
            queryRole.whereEqualTo("Setting", settingId);
            // Counts forums in this setting whose Visibility equals the user's object id. A count
            // of zero means no personal forum exists yet, and any other count skips creation.
            queryRole.countInBackground((count, e) -> {
                if (count == 0) {
                    ParseUser u1 = (ParseUser) params.get("u");
                    String settingId1 = (String) params.get("settingId");
                    final ParseObject forum = new ParseObject("Forum");
                    // The forum's color is a random entry from the palette array resource.
                    String[] palette = getResources().getStringArray(R.array.palette);
                    int index = new Random().nextInt(palette.length);
                    forum.put("Color", palette[index]);
                    if (settingId1 != null) {
                        forum.put("Setting", settingId1);
                    }
                    if (u1 != null) {
                        forum.put("Owner", u1);
                        forum.put("Visibility", u1.getObjectId());
                    }
                    // Title and subtitle are stored as these literal "string|…" texts, not as
                    // resolved resource text.
                    forum.put("Title", "string|forum_description");
                    forum.put("SubTitle", "string|forum_description_subtitle");
                    ParseUtils.getInstance().PinAndSave(this, forum, params, new ParseUtils.OnPinAndSaveListener() {
                        @Override
                        public void onSavedCorrectly(HashMap<String, Object> params, boolean connected) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            ParseUser user = (ParseUser) params.get("u");
                            // After the forum is saved the user is added to Members unless already
                            // present, and the rows are rebuilt, which ends the invite chain.
                            if (Members != null && !Members.contains(user)) {
                                Members.add(user);
                            }
                            preparePlayers();
                        }

                        @Override
                        public void onSavedError(ParseException e, HashMap<String, Object> params, boolean connected) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            e.printStackTrace();
                            MaterialAlertDialogBuilder builder1 = new MaterialAlertDialogBuilder(PartyMembersActivity.this);
                            builder1.setTitle(R.string.warning);
                            builder1.setMessage(R.string.framework_something_retry);
                            builder1.setPositiveButton(R.string.framework_retry, (dialog, which) -> createPersonalForum(params));
                            builder1.setNegativeButton(R.string.no, (dialog, which) -> {
                            });
                            builder1.show();

                        }

                        @Override
                        public void onSavedConnectionError(HashMap<String, Object> params) {

                        }
                    }, true);

                } else {
                    // An existing forum finishes the invite the same way as a newly saved one: the
                    // spinner is dismissed, the user is added and the rows are rebuilt.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    ParseUser user = (ParseUser) params.get("u");
                    if (Members != null && !Members.contains(user)) {
                        Members.add(user);
                    }
                    preparePlayers();
                }
            });

        }

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        // Stores the same three keys that onCreate and onRestoreInstanceState read back.
        savedInstanceState.putString("settingId", settingId);
        savedInstanceState.putString("settingName", settingName);
        savedInstanceState.putString("roleId", roleId);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        // Reassigns the values onCreate already read from this bundle, using the same keys and
        // null defaults.
        super.onRestoreInstanceState(savedInstanceState);
        settingId = savedInstanceState.getString("settingId", null);
        settingName = savedInstanceState.getString("settingName", null);
        roleId = savedInstanceState.getString("roleId", null);
    }

    /**
     * Start of the load chain, also run again after a member is removed. Replacing groupItems here
     * keeps prepareGroups from appending to rows from an earlier load.
     */
    final void getPartyRoles() {
        groupItems = new ArrayList<>();

        // The two queries are combined with OR. On a Parse array field, whereEqualTo matches
        // arrays that contain the value, so any role listing settingId under "Master" or under
        // "Party" is returned.
        List<ParseQuery<ParseObject>> queries = new ArrayList<>();
        ParseQuery<ParseObject> masterQuery = ParseQuery.getQuery("RPGRole");
        masterQuery.whereEqualTo("Master", settingId);
        queries.add(masterQuery);
        ParseQuery<ParseObject> partyQuery = ParseQuery.getQuery("RPGRole");
        partyQuery.whereEqualTo("Party", settingId);
        queries.add(partyQuery);
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("settingId", settingId);

        ParseUtils.getInstance().FindQueryAndPin(this, ParseQuery.or(queries), hashMap, new ParseUtils.OnQueryAndPinListener() {
            @Override
            public void onQueryCorrectly(Object result, HashMap<String, Object> params, boolean connected) {
                params.put("roles", (List<ParseObject>) result);
                findPlayers(params);
            }

            @Override
            public void onQueryError(ParseException e, HashMap<String, Object> params, boolean connected) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                e.printStackTrace();
                MaterialAlertDialogBuilder builder1 = new MaterialAlertDialogBuilder(PartyMembersActivity.this);
                builder1.setTitle(R.string.warning);
                builder1.setMessage(R.string.framework_something_retry);
                builder1.setPositiveButton(R.string.framework_retry, (dialog, which) -> getPartyRoles());
                builder1.setNegativeButton(R.string.no, (dialog, which) -> {
                });
                builder1.show();
            }

            @Override
            public void onQueryConnectionError(HashMap<String, Object> params) {

            }
        }, false);
    }

    /**
     * Turns the loaded roles into the set of owner ids holding either role in the setting. The
     * current user is added straight from the session and only the other ids are queried. An empty
     * or null role list stops the chain with nothing shown or changed.
     */
    private void findPlayers(HashMap<String, Object> params) {
        List<ParseObject> roles = (List<ParseObject>) params.get("roles");
        if (roles != null && !roles.isEmpty()) {
            ArrayList<String> ids = new ArrayList<>();
            String settingId = (String) params.get("settingId");
            for (ParseObject role : roles) {
                List<String> MasterSettings = role.getList("Master");
                List<String> PartySettings = role.getList("Party");
                // The contains checks add each owner once even when one role lists the setting
                // under both arrays.
                if (MasterSettings != null && MasterSettings.contains(settingId) && !ids.contains(role.getString("Owner"))) {
                    ids.add(role.getString("Owner"));
                }
                if (PartySettings != null && PartySettings.contains(settingId) && !ids.contains(role.getString("Owner"))) {
                    ids.add(role.getString("Owner"));
                }
            }
            // Members and Groups are rebuilt and Roles is replaced on each load, so a reload after
            // removing a member shows only the new data.
            Members = new ArrayList<>();
            Groups = new ArrayList<>();
            Roles = roles;
            // Example: roles owned by u1 (Master) and u2 (Party), with the current user being u1.
            // ids starts as [u1, u2]. u1 is added to Members directly and removed from ids, so the
            // query below only asks for [u2].
            if (ids.contains(ParseUser.getCurrentUser().getObjectId())) {
                Members.add(ParseUser.getCurrentUser());
                // remove is called with a String, so it removes that id by value, not by index.
                ids.remove(ParseUser.getCurrentUser().getObjectId());
            }
            if (!ids.isEmpty()) {
                ParseQuery<ParseUser> pUser = ParseUser.getQuery();
                pUser.whereContainedIn("objectId", ids);
                ParseUtils.getInstance().FindQueryAndPin(this, pUser, params, new ParseUtils.OnQueryAndPinListener() {
                    @Override
                    public void onQueryCorrectly(Object result, HashMap<String, Object> params, boolean connected) {
                        List<ParseUser> list = (List<ParseUser>) result;
                        Members.addAll(list);
                        findGroups(params);
                    }

                    @Override
                    public void onQueryError(ParseException e, HashMap<String, Object> params, boolean connected) {

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        e.printStackTrace();
                        MaterialAlertDialogBuilder builder1 = new MaterialAlertDialogBuilder(PartyMembersActivity.this);
                        builder1.setTitle(R.string.warning);
                        builder1.setMessage(R.string.framework_something_retry);
                        builder1.setPositiveButton(R.string.framework_retry, (dialog, which) -> findPlayers(params));
                        builder1.setNegativeButton(R.string.no, (dialog, which) -> {
                        });
                        builder1.show();

                    }

                    @Override
                    public void onQueryConnectionError(HashMap<String, Object> params) {

                    }
                }, false);
            } else if (!Members.isEmpty()) {
                findGroups(params);
            }
        }
    }

    /**
     * Non-masters get an empty group list and no Group query, so their player rows carry no
     * groups. For masters, every Group of the setting is fetched first. In both cases
     * prepareGroups must run before preparePlayers, because the player rows copy from groupItems.
     */
    private void findGroups(HashMap<String, Object> params) {
        if (!roleId.equals("Master")) {
            params.put("groups", new ArrayList<>());
            prepareGroups(params);
            preparePlayers();
        } else {
            String settingId = (String) params.get("settingId");
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Group");
            query.whereEqualTo("Setting", settingId);
            ParseUtils.getInstance().FindQueryAndPin(this, query, params, new ParseUtils.OnQueryAndPinListener() {
                @Override
                public void onQueryCorrectly(Object result, HashMap<String, Object> params, boolean connected) {
                    params.put("groups", (List<ParseObject>) result);
                    prepareGroups(params);
                    preparePlayers();
                }

                @Override
                public void onQueryError(ParseException e, HashMap<String, Object> params, boolean connected) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    e.printStackTrace();
                    MaterialAlertDialogBuilder builder1 = new MaterialAlertDialogBuilder(PartyMembersActivity.this);
                    builder1.setTitle(R.string.warning);
                    builder1.setMessage(R.string.framework_something_retry);
                    builder1.setPositiveButton(R.string.framework_retry, (dialog, which) -> findGroups(params));
                    builder1.setNegativeButton(R.string.no, (dialog, which) -> {
                    });
                    builder1.show();
                }

                @Override
                public void onQueryConnectionError(HashMap<String, Object> params) {

                }
            }, false);

        }
    }

    /**
     * Appends the fetched groups to Groups and turns each one into a GroupItem in groupItems.
     */
    private void prepareGroups(HashMap<String, Object> params) {
        List<ParseObject> groups = (List<ParseObject>) params.get("groups");
        if (groups != null) {
            Groups.addAll(groups);
        }
        for (ParseObject group : Groups) {
            GroupItem groupItem = new GroupItem();
            // The stored color has its "0x" prefix removed and is parsed as base-16 long, then
            // cast to int. For eight hex digits the high bits become the sign: a made-up
            // "0xFF336699" parses to 4281558681, and the cast gives -13408615 with the same ARGB
            // bits.
            groupItem.color = (int) Long.parseLong(group.getString("Color").replace("0x", ""), 16);
            groupItem.groupName = group.getString("Name");
            groupItem.groupId = group.getObjectId();
            // The group's "Members" array is matched against user object ids in preparePlayers.
            groupItem.members = group.getList("Members");
            groupItems.add(groupItem);
        }
    }

    /**
     * Builds one row for each role a member holds in the setting, by pairing each role with the
     * member whose object id equals its Owner. A user who is both master and party gets two rows.
     * It uses Roles, Members and groupItems as they stand, so it must run after prepareGroups in
     * the load chain.
     */
    final void preparePlayers() {
        ArrayList<PlayerItem> playerItems = new ArrayList<>();

        for (ParseObject rpgRole : Roles) {
            List<String> MasterSettings = rpgRole.getList("Master");
            List<String> PartySettings = rpgRole.getList("Party");
            for (ParseUser member : Members) {
                if (rpgRole.getString("Owner").equals(member.getObjectId())) {
                    if (MasterSettings != null && MasterSettings.contains(settingId)) {
                        PlayerItem masterItem = new PlayerItem();
                        masterItem.name = member.getString("name");
                        masterItem.userId = member.getObjectId();
                        masterItem.roleName = getResources().getString(R.string.master);
                        // MasterColor is parsed as base-16 text with no prefix stripping, unlike
                        // the group colors.
                        masterItem.color = (int) Long.parseLong(getResources().getString(R.string.MasterColor), 16);
                        masterItem.roleId = "Master";
                        playerItems.add(masterItem);
                        // A master row receives every group of the setting, not only the groups
                        // that list the user.
                        masterItem.groups.addAll(groupItems);
                    }
                }
                if (rpgRole.getString("Owner").equals(member.getObjectId())) {
                    if (PartySettings != null && PartySettings.contains(settingId)) {
                        PlayerItem playerItem = new PlayerItem();
                        playerItem.name = member.getString("name");
                        playerItem.userId = member.getObjectId();
                        playerItem.roleName = getResources().getString(R.string.party);
                        playerItem.color = (int) Long.parseLong(getResources().getString(R.string.PartyColor), 16);
                        playerItem.roleId = "Party";
                        playerItems.add(playerItem);
                        for (GroupItem groupItem : groupItems) {
                            // A party row only receives groups whose "Members" array contains the
                            // user's object id.
                            if (groupItem.members != null && !groupItem.members.isEmpty() && groupItem.members.contains(member.getObjectId())) {
                                playerItem.groups.add(groupItem);
                            }
                        }

                    }

                }
            }

        }

        if (playersAdapter == null) {
            playersAdapter = new ExpandablePlayerListViewAdapter(this);
        }
        // The second argument turns on the adapter's editing mode only for a master viewer.
        playersAdapter.setContent(playerItems, roleId.equals("Master"));
        // Only the "Delete" action is handled. It confirms, then removes settingId from the
        // matching role array of the user's first RPGRole, saves, and reloads everything.
        playersAdapter.setClickListener((item, action) -> {
            if (action.equals("Delete")) {
                PlayerItem playerItem = (PlayerItem) item;
                // A master may not remove their own master row. Their party row and other users'
                // rows go on to the confirmation dialog.
                if (playerItem.userId.equals(ParseUser.getCurrentUser().getObjectId()) && playerItem.roleId.equals("Master")) {
                    MaterialAlertDialogBuilder builder1 = new MaterialAlertDialogBuilder(PartyMembersActivity.this);
                    builder1.setTitle(R.string.warning);
                    builder1.setMessage(R.string.cannot_remove_self);
                    builder1.setPositiveButton(R.string.ok, (dialog, which) -> {
                    });
                    builder1.show();
                } else {
                    // "**VAL**" in the confirmation text becomes the member's name and "**VAL1**"
                    // the role name.
                    String message = getResources().getString(R.string.delete_members_from_setting).replace("**VAL**", playerItem.name).replace("**VAL1**", playerItem.roleName);
                    MaterialAlertDialogBuilder builder1 = new MaterialAlertDialogBuilder(PartyMembersActivity.this);
                    builder1.setTitle(R.string.warning);
                    builder1.setMessage(message);
                    builder1.setPositiveButton(R.string.yes, (dialog, which) -> {
                        progressDialog = AzaProgressBar.createProgressBar(this, getResources().getString(R.string.loading));
                        progressDialog.show();
                        ParseQuery<ParseObject> query = ParseQuery.getQuery("RPGRole");
                        // Fetches RPGRole objects by Owner and edits only the first result. An
                        // empty result just dismisses the spinner and leaves the list unchanged.
                        query.whereEqualTo("Owner", playerItem.userId);
                        HashMap<String, Object> hashMap = new HashMap<>();
                        hashMap.put("pr", playerItem);
                        hashMap.put("settingId", settingId);
                        ParseUtils.getInstance().FindQueryAndPin(this, query, hashMap, new ParseUtils.OnQueryAndPinListener() {
                            @Override
                            public void onQueryCorrectly(Object result, HashMap<String, Object> params, boolean connected) {
                                PlayerItem prItem = (PlayerItem) params.get("pr");
                                String settId = (String) params.get("settingId");
                                ArrayList<ParseObject> objects = (ArrayList<ParseObject>) result;
                                if (objects.isEmpty()) {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                } else {
                                    ParseObject rpgRole = objects.get(0);
                                    // prItem.roleId is "Master" or "Party", which is also the name
                                    // of the array field to edit, so the same code removes either
                                    // role.
                                    List<String> setts = rpgRole.getList(prItem.roleId);
                                    setts.remove(settId);
                                    // The edited list is put back so the change is recorded on the
                                    // object before PinAndSave.
                                    rpgRole.put(prItem.roleId, setts);
                                    ParseUtils.getInstance().PinAndSave(PartyMembersActivity.this, rpgRole, params, new ParseUtils.OnPinAndSaveListener() {
                                        @Override
                                        public void onSavedCorrectly(HashMap<String, Object> params, boolean connected) {
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                            }
                                            // A successful save reloads from getPartyRoles, which
                                            // rebuilds groups, members and rows so the removed
                                            // role disappears.
                                            getPartyRoles();
                                        }

                                        @Override
                                        public void onSavedError(ParseException e, HashMap<String, Object> params, boolean connected) {
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                            }
                                            e.printStackTrace();
                                            MaterialAlertDialogBuilder builder2 = new MaterialAlertDialogBuilder(PartyMembersActivity.this);
                                            builder2.setTitle(R.string.warning);
                                            builder2.setMessage(R.string.something_wrong);
                                            builder2.setPositiveButton(R.string.ok, null);
                                            builder2.show();
                                        }

                                        @Override
                                        public void onSavedConnectionError(HashMap<String, Object> params) {

                                        }
                                    }, false);
                                }
                            }

                            @Override
                            public void onQueryError(ParseException e, HashMap<String, Object> params, boolean connected) {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                e.printStackTrace();
                                MaterialAlertDialogBuilder builder2 = new MaterialAlertDialogBuilder(PartyMembersActivity.this);
                                builder2.setTitle(R.string.warning);
                                builder2.setMessage(R.string.something_wrong);
                                builder2.setPositiveButton(R.string.ok, null);
                                builder2.show();
                            }

                            @Override
                            public void onQueryConnectionError(HashMap<String, Object> params) {

                            }
                        }, false);
                    });
                    builder1.setNegativeButton(R.string.no, (dialog, which) -> {
                    });
                    builder1.show();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home button shows an interstitial and finishes the activity, then still
        // passes the item on to the default handling.
        if (item.getItemId() == android.R.id.home) {
            Utils.getInstance().showInterstitial(this);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
