/*
 * Shows the pin settings of one setting as an expandable list, each pin type with the groups that
 * may read or write it, and lets the user add, edit or soft-delete them. onCreate gets the setting
 * id and wires the adapter's click listener, then starts a load chain. getPinType's success calls
 * getGroups, whose success calls prepareView, which rebuilds groupItems and ends in
 * prepareExpandable, reading the app-wide pinSettingList and groupsList maps. groupItems and the
 * modified id list are shared by these steps, the delete handler and the bottom sheet callback.
 * Leaving by back or Up returns the collected ids as the activity result.
 */
package com.cytevo.rpg.campaign.manager.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.cytevo.framework.listeners.OnParseObjectsLoaded;
import com.cytevo.framework.utils.ParseUtils;
import com.cytevo.rpg.campaign.manager.R;
import com.cytevo.rpg.campaign.manager.RPGCampaignManagerApp;
import com.cytevo.rpg.campaign.manager.adapters.ExpandablePinSettingistViewAdapter;
import com.cytevo.rpg.campaign.manager.fragments.CreatePinSettingBottomSheet;
import com.cytevo.rpg.campaign.manager.items.GroupItem;
import com.cytevo.rpg.campaign.manager.items.MarkerItem;
import com.cytevo.rpg.campaign.manager.items.VisibilityItem;
import com.cytevo.rpg.campaign.manager.util.Utils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class PinSettingActivity extends AppCompatActivity {

    /**
     * Master and Party first, then one entry per loaded group. It resolves group ids to names and
     * is handed to the bottom sheet. It stays empty until prepareView runs.
     */
    private ArrayList<GroupItem> groupItems = new ArrayList<>();
    /**
     * Ids of pin settings changed on this screen, each kept once. It is returned as the "modified"
     * extra when the screen closes.
     */
    private ArrayList<String> modified = new ArrayList<>();
    private ExpandablePinSettingistViewAdapter expandablePinSettingistViewAdapter;
    private String settingId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the saved id wins over the launching intent's extra.
        if (savedInstanceState != null) {
            settingId = savedInstanceState.getString("settingId", null);
        } else {
            settingId = getIntent().getStringExtra("settingId");
        }

        setContentView(R.layout.activity_pin_settings);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        ExpandableListView expandableList = findViewById(R.id.expandable);

        if (expandableList != null) {
            expandableList.setGroupIndicator(null);
            expandableList.setDividerHeight(0);

            // Always null on the first onCreate; the check keeps a single adapter that
            // prepareExpandable later fills.
            if (expandablePinSettingistViewAdapter == null) {
                expandablePinSettingistViewAdapter = new ExpandablePinSettingistViewAdapter(PinSettingActivity.this);
            }
            expandableList.setAdapter(expandablePinSettingistViewAdapter);
        }

        // The adapter reports the row's object plus an action name. Only "modify" and "delete" are
        // handled; any other name does nothing.
        expandablePinSettingistViewAdapter.setClickListener((object, name) -> {
            ParseObject pinSetting = (ParseObject) object;
            if (name.equals("modify")) {
                createModifyPinSetting(pinSetting);

            } else if (name.equals("delete")) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(PinSettingActivity.this);
                builder.setTitle(R.string.delete_marker_type);
                // The **VAR** placeholder in the message is replaced by the pin's current name.
                builder.setMessage(getResources().getString(R.string.delete_marker_type_msg).replace("**VAR**", pinSetting.getString("Name")));
                builder.setPositiveButton(R.string.delete, (dialogInterface, i) -> {
                    ParseUtils parseUtils = ParseUtils.getInstance();

                    // Deletion is soft: the object keeps its id, is flagged Deleted and is reset
                    // to a default look and permissions. Note pins (IsMap false) stay writable by
                    // Master and Party, sub-map pins by Master only.
                    pinSetting.put("Deleted", true);

                    ArrayList<String> writeGroups = new ArrayList<>();
                    writeGroups.add("Master");
                    if (!pinSetting.getBoolean("IsMap")) {
                        writeGroups.add("Party");
                        pinSetting.put("ImageType", "x");
                        pinSetting.put("Name", getResources().getString(R.string.note_pin));
                    } else {
                        pinSetting.put("ImageType", "z");
                        pinSetting.put("Name", getResources().getString(R.string.sub_map_pin));
                    }
                    // Colors are stored as hex strings with a 0x prefix, the format parsed back
                    // when editing and in prepareView.
                    pinSetting.put("Color", "0xFF0288D1");
                    pinSetting.put("FontName", "pinfont.ttf");

                    ArrayList<String> read = new ArrayList<>();
                    read.add("Party");
                    pinSetting.put("Visibility", read);
                    pinSetting.put("WritePermission", writeGroups);
                    // The id is recorded once so the calling screen learns of the change even
                    // though the pin now looks deleted.
                    if (!modified.contains(pinSetting.getObjectId())) modified.add(pinSetting.getObjectId());
                    parseUtils.PinAndSave(this, pinSetting, null, null, false);
                    // Rebuilds the list at once instead of waiting for the save. prepareExpandable
                    // skips Deleted entries in the cached map.
                    prepareExpandable();
                });
                builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> {

                });
                builder.show();
            }
        });

        getPinType();

        FloatingActionButton add = findViewById(R.id.fabAddPinSetting);

        // Passing null opens the sheet in create mode with no old values.
        add.setOnClickListener(view -> createModifyPinSetting(null));

        Utils.getInstance().showTutorial(PinSettingActivity.this, 15);
    }


    /**
     * Packs everything the bottom sheet needs into its arguments. For an edit it adds the old
     * marker, color, name, object and the old read and write groups. The sheet's callback may add
     * to modified and refresh the list.
     */
    private void createModifyPinSetting(ParseObject pinSetting) {
        CreatePinSettingBottomSheet pinSet = new CreatePinSettingBottomSheet();
        Bundle bundle = new Bundle();
        bundle.putString("settingId", settingId);
        bundle.putParcelableArrayList("groups", groupItems);

        if (pinSetting != null) {
            MarkerItem marker = new MarkerItem();
            marker.font = pinSetting.getString("FontName");
            marker.marker = pinSetting.getString("ImageType");
            bundle.putParcelable("oldMarkerType", marker);
            bundle.putBoolean("modify", true);
            bundle.putBoolean("oldSubMap", pinSetting.getBoolean("IsMap"));
            // The long parse lets values above 0x7FFFFFFF fit before the int cast. For example,
            // "0xFF0288D1" becomes FF0288D1 = 4278356177, which casts to the ARGB int -16611119.
            bundle.putInt("oldMarkerColor", (int) Long.parseLong(pinSetting.getString("Color").replace("0x", ""), 16));
            bundle.putString("oldMarkerName", pinSetting.getString("Name"));
            bundle.putParcelable("oldObj", pinSetting);

            ArrayList<GroupItem> oldRead = new ArrayList<>();
            ArrayList<GroupItem> oldWrite = new ArrayList<>();

            List<String> visibility = pinSetting.getList("Visibility");
            List<String> writePermission = pinSetting.getList("WritePermission");
            // Old groups are collected in groupItems order. Ids that match no known group are
            // dropped, and contains prevents duplicates.
            for (GroupItem g : groupItems) {

                if (visibility != null) {
                    for (String visible : visibility) {
                        if (g.groupId.equals(visible) && !oldRead.contains(g)) oldRead.add(g);
                    }
                }
                if (writePermission != null) {
                    for (String visible : writePermission) {
                        if (g.groupId.equals(visible) && !oldWrite.contains(g)) oldWrite.add(g);
                    }
                }
            }
            bundle.putParcelableArrayList("oldWrite", oldWrite);
            bundle.putParcelableArrayList("oldRead", oldRead);
        }

        pinSet.setArguments(bundle);
        pinSet.show(getSupportFragmentManager(), "CreatePinSettingBottomSheet");
        // The listener is set just after show. A null bundle or one without "success" is ignored,
        // and the list is only rebuilt when success is true.
        pinSet.setOnFragmentDataExchange(bundle1 -> {
            if (bundle1 == null) return;
            if (bundle1.containsKey("success")) {
                boolean updateView = bundle1.getBoolean("success");

                if (bundle1.containsKey("modified")) {
                    String id = bundle1.getString("modified");
                    if (modified != null && !modified.contains(id)) modified.add(id);
                }
                if (updateView)
                    prepareExpandable();
            }
        });
    }

    /**
     * First step of the load chain. On failure nothing happens, so groups are never loaded and the
     * list stays empty.
     */
    private void getPinType() {

        HashMap<String, Object> params = new HashMap<>();
        params.put("settingId", settingId);
        RPGCampaignManagerApp.app.loadPinSettings(settingId, params, new OnParseObjectsLoaded() {
            @Override
            public void onLoaded(HashMap<String, Object> loadedObj) {
                getGroups(loadedObj);
            }

            @Override
            public void onFailed(HashMap<String, Object> errorObj) {
            }
        });
    }

    private void getGroups(HashMap<String, Object> params) {

        // The pin-load result map is passed on as this call's params, and success moves on to
        // building the view.
        RPGCampaignManagerApp.app.loadGroups(settingId, "Master", params, new OnParseObjectsLoaded() {
            @Override
            public void onLoaded(HashMap<String, Object> loadedObj) {
                prepareView();
            }

            @Override
            public void onFailed(HashMap<String, Object> errorObj) {
            }
        });
    }

    /**
     * Clearing first keeps repeated loads from stacking duplicate groups.
     */
    private void prepareView() {
        groupItems.clear();
        GroupItem master = new GroupItem();
        // The resource is parsed as bare hex digits. Unlike stored group colors, no 0x prefix is
        // stripped here.
        master.color = (int) Long.parseLong(getResources().getString(R.string.MasterColor), 16);
        master.groupName = getResources().getString(R.string.master);
        master.groupId = "Master";
        groupItems.add(master);
        GroupItem party = new GroupItem();
        party.color = (int) Long.parseLong(getResources().getString(R.string.PartyColor), 16);
        party.groupName = getResources().getString(R.string.party);
        party.groupId = "Party";
        groupItems.add(party);
        // Custom groups follow Master and Party in the iteration order of groupsList, keyed by
        // their object id.
        for (ParseObject parseObject : RPGCampaignManagerApp.groupsList.values()) {
            GroupItem group = new GroupItem();
            group.color = (int) Long.parseLong(parseObject.getString("Color").replace("0x", ""), 16);
            group.groupName = parseObject.getString("Name");
            group.groupId = parseObject.getObjectId();
            group.members = parseObject.getList("Members");

            groupItems.add(group);
        }
        prepareExpandable();
    }

    /**
     * Builds the adapter content from the cached pin settings. Each non-deleted pin maps its
     * object id to a list of group labels with read and write flags.
     */
    private void prepareExpandable() {

        ArrayList<ParseObject> pinTypes = new ArrayList<>();
        LinkedHashMap<String, List<VisibilityItem>> visibilityItemLinkedHashMap = new LinkedHashMap<>();


        for (ParseObject pin : RPGCampaignManagerApp.pinSettingList.values()) {
            if (!pin.getBoolean("Deleted")) {
                pinTypes.add(pin);
                List<VisibilityItem> visibilityItems = new ArrayList<>();
                List<String> write = pin.getList("WritePermission");
                List<String> read = pin.getList("Visibility");
                // A pin missing either list gets an empty group list but still appears.
                if (write != null && read != null) {
                    // A copy, so that the removals below leave the cached pin setting intact
                    read = new ArrayList<>(read);
                    // Groups with write access are listed once, as read and write
                    for (String w : write) {
                        // Example: write [Master], read [Party, Master] gives Master as
                        // read+write, then Party as read only.
                        read.remove(w);
                        VisibilityItem visibilityItem = new VisibilityItem();
                        boolean isExists = false;
                        for (GroupItem g : groupItems) {
                            if (g.groupId.equals(w)) {
                                visibilityItem.name = g.groupName;
                                isExists = true;
                                break;
                            }
                        }
                        // Ids not in groupItems are skipped, so before prepareView has run no
                        // group labels appear.
                        if (!isExists) continue;
                        visibilityItem.read = true;
                        visibilityItem.write = true;
                        visibilityItems.add(visibilityItem);
                    }
                    for (String r : read) {
                        boolean isExists = false;
                        VisibilityItem visibilityItem = new VisibilityItem();
                        for (GroupItem g : groupItems) {
                            if (g.groupId.equals(r)) {
                                visibilityItem.name = g.groupName;
                                isExists = true;
                                break;
                            }
                        }
                        if (!isExists) continue;
                        visibilityItem.read = true;
                        visibilityItem.write = false;
                        visibilityItems.add(visibilityItem);
                    }
                }

                // LinkedHashMap keeps pins in the same order as pinTypes for the adapter.
                visibilityItemLinkedHashMap.put(pin.getObjectId(), visibilityItems);
            }
        }
        if (expandablePinSettingistViewAdapter == null) {
            expandablePinSettingistViewAdapter = new ExpandablePinSettingistViewAdapter(PinSettingActivity.this);
        }
        expandablePinSettingistViewAdapter.setContent(pinTypes, visibilityItemLinkedHashMap);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Keeps the setting id across recreation so the reloads target the same setting.
        outState.putString("settingId", settingId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Sets the same value onCreate already read from the saved state.
        settingId = savedInstanceState.getString("settingId", null);
    }

    @Override
    public void onBackPressed() {
        // An interstitial is shown before leaving. RESULT_OK carries the ids only if something
        // changed; otherwise the empty intent goes back with RESULT_CANCELED.
        Utils.getInstance().showInterstitial(PinSettingActivity.this);
        Intent intent = new Intent();
        if (!modified.isEmpty()) {
            intent.putExtra("modified", modified);
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED, intent);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        int itemId = item.getItemId();
        // The Up button mirrors the back handling but ends the activity with finish().
        if (itemId == android.R.id.home) {
            Utils.getInstance().showInterstitial(PinSettingActivity.this);
            Intent intent = new Intent();
            if (!modified.isEmpty()) {
                intent.putExtra("modified", modified);
                setResult(RESULT_OK, intent);
            } else {
                setResult(RESULT_CANCELED, intent);
            }
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
