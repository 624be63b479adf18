/*
 * Shows one campaign marker (a Parse "Marker" object) in three bottom tabs for info text,
 * attachments and maps, and runs the map and attachment workflows those tabs start. onCreate takes
 * the ids from saved state or the intent, then loads whatever is missing along loadSetting →
 * loadPin → getPinSetting → completePinView → prepareNavigation, and the last of these builds the
 * tabs. Map actions store their target in mapObj and go through checkPermission →
 * continuePermission → saveMapEdit → handleMapType, which downloads the map file and launches an
 * editor, viewer, share or language screen; results return through onActivityResult. Map uploads
 * chain createNewObj or updateObj → upLoadMap → proceedUpload, and every step reads and writes one
 * shared params map keyed "tmm", "mapFile", "parentMap", "parentedMap" and "imported". Failures
 * end in parseFailed, or in onUpdateFailed while a legacy pin is being migrated.
 */
package com.cytevo.rpg.campaign.manager.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;
import com.cytevo.advmapmaker.activities.MapMakerCreateMapActivity;
import com.cytevo.advmapmaker.activities.MapMakerSelectLanguage;
import com.cytevo.advmapmaker.activities.MapMakerTextEditorActivity;
import com.cytevo.advmapmaker.items.MapMakerMapFile;
import com.cytevo.framework.listeners.OnParseObjectsLoaded;
import com.cytevo.framework.utils.AzaProgressBar;
import com.cytevo.framework.utils.InappHandler;
import com.cytevo.framework.utils.ParseFileUtils;
import com.cytevo.framework.utils.ParseUtils;
import com.cytevo.rpg.campaign.manager.R;
import com.cytevo.rpg.campaign.manager.RPGCampaignManagerApp;
import com.cytevo.rpg.campaign.manager.config.StoreConfig;
import com.cytevo.rpg.campaign.manager.fragments.MarkerAttachmentsFragment;
import com.cytevo.rpg.campaign.manager.fragments.MarkerInfoFragment;
import com.cytevo.rpg.campaign.manager.fragments.MarkerMapsFragment;
import com.cytevo.rpg.campaign.manager.items.AttachmentItem;
import com.cytevo.rpg.campaign.manager.util.MediaHandler;
import com.cytevo.rpg.campaign.manager.util.Utils;
import com.cytevo.rpg.campaign.manager.util.Const;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialView;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class MarkerActivity extends AppCompatActivity {

    /**
     * Action codes for checkPermission. The chosen code is kept in permissionCall so the action
     * can resume after the runtime permission dialog, and handleMapType switches on the same
     * values.
     */
    private static final int PERMISSION_UPLOAD_FILE = 0;
    private static final int PERMISSION_UPLOAD_PIC = 1;
    private static final int PERMISSION_EDIT_MAP = 2;
    private static final int PERMISSION_EDIT_TEXT = 3;
    private static final int PERMISSION_SHARE_OFFLINE = 4;
    private static final int PERMISSION_SHARE_ONLINE = 5;
    private static final int PERMISSION_VIEW_MAP = 6;
    private static final int PERMISSION_CREATE_MAP = 7;
    private static final int PERMISSION_EDIT_MAP_PDF = 8;

    /**
     * Request codes for startActivityForResult. onActivityResult dispatches on them together with
     * Const.PREPARE_SHARE, Const.PICK_IMAGE and Const.PICK_FILE.
     */
    private static final int CREATE_MAP = 1000;
    private static final int PICK_MAP = 1001;
    private static final int UPDATE_SINGLE_MAP = 1002;
    private static final int UPDATE_MAPS = 1003;

    /**
     * Visibility choice for a new attachment. onBeforeSave turns PARTY into the "Party" tag and
     * turns any other value into "Master".
     */
    private static final int ATTACHMENT_TYPE_PARTY = 0;
    private static final int ATTACHMENT_TYPE_MASTER = 1;

    private BottomNavigationBar navigation;

    /**
     * The Marker object being shown. It stays null until loadPin succeeds, and prepareNavigation,
     * checkMenu and the map flows all read it.
     */
    private ParseObject currentPin;
    /**
     * These ids survive recreation through onSaveInstanceState. roleId is compared with "Master"
     * throughout, so it has to be set before the tabs are built.
     */
    private String roleId, settingId, pinId;

    /**
     * -1 means no action is pending. No case in continuePermission matches it, so a stray
     * permission result does nothing.
     */
    private int permissionCall = -1;
    /**
     * Set when a speed-dial upload item is chosen and read later, when the picked file is saved,
     * to decide the attachment's visibility.
     */
    private int attachmentSelect = -1;

    private View rootView;
    private SpeedDialView speedDialView;
    private ParseObject currentSetting;
    private MarkerInfoFragment infoFragment;
    private MarkerMapsFragment mapsFragment;
    private MarkerAttachmentsFragment attachmentsFragment;

    /**
     * The TiledMaps object that the latest map action targets. Async callbacks read this field
     * rather than a captured copy, so starting a second action before the first finishes changes
     * what the first one works on.
     */
    ParseObject mapObj;

    /**
     * Found in RPGCampaignManagerApp.pinSettingList by the pin's "PinSetting" id. canWrite reads
     * its WritePermission list.
     */
    private ParseObject currentPinSetting;
    private Toolbar toolbar;
    /**
     * Set in onCreateOptionsMenu. checkMenu and textFocused return early while it is still null.
     */
    private Menu menu;
    private int previousHeightDiff = 0;

    /**
     * One dialog shared by the load, delete and upload flows. It is created in onCreate or
     * deletePin, or lazily by showProgress.
     */
    private AzaProgressBar progressDialog;

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Only ids are saved. After recreation currentSetting is null and settingId is set, so
        // onCreate refetches the setting and then the pin.
        bundle.putString("pinId", pinId);
        bundle.putString("roleId", roleId);
        bundle.putString("settingId", settingId);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Runs after onCreate has already read the same three keys from this bundle, so the values
        // match.
        pinId = state.getString("pinId");
        roleId = state.getString("roleId");
        settingId = state.getString("settingId");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Billing is prepared before any UI is built, using the app's store configuration.
        InappHandler.getInstance().prepareBilling(this, new StoreConfig());

        // Saved state takes priority over the intent. Only a fresh start can also receive the
        // Settings object as a parcelable extra, which lets it skip the setting fetch.
        if (savedInstanceState != null) {
            pinId = savedInstanceState.getString("pinId");
            roleId = savedInstanceState.getString("roleId");
            settingId = savedInstanceState.getString("settingId");
        } else {
            pinId = getIntent().getStringExtra("pinId");
            roleId = getIntent().getStringExtra("roleId");
            settingId = getIntent().getStringExtra("settingId");
            currentSetting = getIntent().getParcelableExtra("setting");
        }

        setContentView(R.layout.activity_pin);

        rootView = findViewById(R.id.coordinator);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        speedDialView = findViewById(R.id.speedDial);

        // One listener covers every action id that prepareNavigation can add. The item set changes
        // per tab, so the ids here must stay in sync with the ones added there.
        speedDialView.setOnActionSelectedListener(actionItem -> {
            int id = actionItem.getId();

            switch (id) {
                case R.id.create_map:
                    // Creating a map reads and writes the external "RPGCM" folder, so it goes
                    // through the storage permission check first.
                    checkPermission(PERMISSION_CREATE_MAP);
                    break;
                case R.id.import_map_online:
                    // The store screen gets the pin id. An OK result comes back as UPDATE_MAPS and
                    // refreshes the whole maps list.
                    Intent intent2 = new Intent(MarkerActivity.this, MapStoreActivity.class);
                    intent2.putExtra("pinObjId", pinId);
                    startActivityForResult(intent2, UPDATE_MAPS);
                    break;
                case R.id.import_map:
                    Intent intent3 = new Intent();
                    intent3.putExtra(Intent.EXTRA_MIME_TYPES, new String[]
                            {"application/tmm+xml", "application/tmm",
                                    "application/octet-stream"});
                    intent3.setType("*/*");
                    intent3.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent3.setAction(Intent.ACTION_OPEN_DOCUMENT);
                    startActivityForResult(Intent.createChooser(intent3, getString(R.string.load_map)),
                            PICK_MAP);
                    break;
                case R.id.upload_file_m:
                case R.id.upload_file_p:
                    // Party ids map to ATTACHMENT_TYPE_PARTY and master ids to
                    // ATTACHMENT_TYPE_MASTER. For example, upload_file_p stores 0 and
                    // upload_file_m stores 1.
                    attachmentSelect = actionItem.getId() == R.id.upload_file_p ?
                            ATTACHMENT_TYPE_PARTY : ATTACHMENT_TYPE_MASTER;
                    checkPermission(PERMISSION_UPLOAD_FILE);
                    break;
                case R.id.upload_photo_m:
                case R.id.upload_photo_p:
                    attachmentSelect = actionItem.getId() == R.id.upload_photo_p ?
                            ATTACHMENT_TYPE_PARTY : ATTACHMENT_TYPE_MASTER;
                    checkPermission(PERMISSION_UPLOAD_PIC);
                    break;
            }

            // Returning false lets the speed dial close after an action is picked instead of
            // staying open.
            return false;
        });

        // Matches the pin's "PinSetting" id against the app-wide cache of pin settings, keeping
        // the first object whose id is equal.
        if (currentPin != null) {
            for (ParseObject obj : RPGCampaignManagerApp.pinSettingList.values()) {
                if (obj.getObjectId().equals(currentPin.getString("PinSetting"))) {
                    currentPinSetting = obj;
                    break;
                }
            }
        }

        // There are four start paths. With both objects present it goes straight to the pin
        // settings. With the setting missing but its id known, it fetches the setting, which then
        // fetches the pin. With the setting present and a pin id, it fetches the pin. Otherwise
        // there is nothing to show and the activity cancels.
        if (currentPin != null && currentSetting != null) {
            getPinSetting();
        } else if (currentSetting == null && settingId != null) {
            progressDialog = AzaProgressBar.createProgressBar(this, getResources().getString(R.string.loading_pin));
            progressDialog.show();
            loadSetting();
        } else if (currentSetting != null && pinId != null) {
            progressDialog = AzaProgressBar.createProgressBar(this, getResources().getString(R.string.loading_pin));
            progressDialog.show();
            loadPin();
        } else {
            Intent intent = new Intent();
            setResult(Activity.RESULT_CANCELED, intent);
            finish();
        }
    }

    /**
     * Asks for confirmation, then calls the "deleteObjects" cloud function with deleteType 2. The
     * reply is a "code|message" string. Only "200" counts as success: it returns the pin's
     * objectId with RESULT_OK so the caller can drop the pin. Any other code shows the message
     * part.
     */
    public void deletePin() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.delete_pin_msg);

        builder.setPositiveButton(R.string.yes, (dialogInterface, i) -> {
            progressDialog = AzaProgressBar.createProgressBar(this, getResources().getString(R.string.loading));
            progressDialog.show();

            HashMap<String, Object> params = new HashMap<>();
            // The id is captured before the async call so the result intent still has it when the
            // callback runs.
            String pinObjectId = currentPin.getObjectId();
            params.put("objectId", currentPin.getObjectId());
                params.put("deleteType", 2);

                ParseCloud.callFunctionInBackground("deleteObjects", params, (FunctionCallback<String>) (object, e) -> {
                progressDialog.dismiss();

                if (e == null) {
                    if (object != null) {
                        // The pipe has to be escaped because split takes a regex. For example,
                        // "500|No access" splits into "500" and "No access", and the dialog shows
                        // "No access".
                        String[] res = object.split("\\|");
                        if (res[0].equals("200")) {
                            Intent intent = new Intent();
                            intent.putExtra("objectId", pinObjectId);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        } else {
                            MaterialAlertDialogBuilder builder1 = new MaterialAlertDialogBuilder(this);
                            builder1.setMessage(res[1]);

                            builder1.setPositiveButton(R.string.ok, (dialogInterface1, i1) -> {
                            });

                            builder1.show();
                        }
                    }
                } else {
                    // Cloud or network errors show a generic message and leave the activity open.
                    MaterialAlertDialogBuilder builder1 = new MaterialAlertDialogBuilder(this);
                    builder1.setMessage(R.string.something_wrong);

                    builder1.setPositiveButton(R.string.ok, (dialogInterface1, i1) -> {
                    });

                    builder1.show();
                }
            });
        });

        builder.setNegativeButton(R.string.no, (dialogInterface, i) -> {

        });

        builder.show();
    }

    /**
     * Builds the bottom tabs and wires what each one shows. It must run only after currentPin is
     * loaded, because tab handling and the legacy check at the end read it.
     */
    private void prepareNavigation() {
        navigation = findViewById(R.id.navigation);
        navigation.setMode(2);
        navigation.setAutoHideEnabled(false);
        navigation.setBackgroundStyle(2);

        navigation.setTabSelectedListener(new BottomNavigationBar.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int position) {

                // When leaving the info tab, pending edits are saved before the fragment is
                // replaced, because replacement would otherwise drop the unsaved text.
                if (infoFragment != null && infoFragment.isVisible())
                    saveText();
                // Each selection creates a fresh fragment with its own arguments.
                // commitAllowingStateLoss keeps a tab switch from throwing if it arrives after the
                // state has been saved.
                Bundle bundle = new Bundle();
                switch (position) {
                    case 0:
                        if (speedDialView != null) {
                            speedDialView.hide();
                        }
                        bundle.putString("roleId", roleId);
                        bundle.putString("settingId", settingId);
                        infoFragment = new MarkerInfoFragment();
                        infoFragment.setArguments(bundle);
                        getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.pin_fragment_container, infoFragment)
                                .commitAllowingStateLoss();
                        // While an info text field has focus, the bottom bar is hidden and the
                        // formatter is shown. Losing focus reverses both.
                        infoFragment.setOnFocusListener((view, b) -> {
                            if (b) {
                                navigation.setVisibility(View.GONE);
                                infoFragment.showFormatter();
                            } else {
                                navigation.setVisibility(View.VISIBLE);
                                infoFragment.hideFormatter();
                            }
                        });
                        break;
                    case 1:
                        bundle.putString("roleId", roleId);
                        attachmentsFragment = new MarkerAttachmentsFragment();
                        attachmentsFragment.setArguments(bundle);
                        getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.pin_fragment_container, attachmentsFragment)
                                .commitAllowingStateLoss();

                        // The files tab shows upload actions only to users for whom canWrite is
                        // true.
                        if (speedDialView != null) {
                            if (!canWrite()) {
                                speedDialView.hide();
                            } else {
                                speedDialView.show();
                            }

                            // A Master uploads Master-only files, everyone else uploads for the party.
                            speedDialView.clearActionItems();
                            speedDialView.addActionItem(new SpeedDialActionItem.Builder(!roleId.equals("Master") ? R.id.upload_file_p :
                                    R.id.upload_file_m, R.drawable.ic_insert_drive_file_white_24dp)
                                    .setLabel(R.string.takefile)
                                    .create());

                            speedDialView.addActionItem(new SpeedDialActionItem.Builder(!roleId.equals("Master") ? R.id.upload_photo_p :
                                    R.id.upload_photo_m, R.drawable.ic_photo_camera_white_24dp)
                                    .setLabel(R.string.takephoto)
                                    .create());
                        }
                        break;
                    case 2:
                        mapsFragment = new MarkerMapsFragment();
                        bundle.putString("roleId", roleId);
                        mapsFragment.setArguments(bundle);

                        getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.pin_fragment_container, mapsFragment)
                                .commitAllowingStateLoss();

                        if (speedDialView != null) {
                            // The maps tab offers create and import only to the Master or the
                            // pin's owner. Everyone else still sees the list.
                            if (!roleId.equals("Master") && !currentPin.getString("Owner")
                                    .equals(ParseUser.getCurrentUser().getObjectId())) {
                                speedDialView.hide();
                            } else {
                                speedDialView.show();
                            }

                            speedDialView.clearActionItems();
                            // The three map actions are create, import from file and import from
                            // the online store, matching the listener cases in onCreate.
                            speedDialView.addActionItem(new SpeedDialActionItem.Builder(R.id.create_map,
                                    R.drawable.baseline_create_white_24)
                                    .setLabel(R.string.menu_action_create)
                                    .create());

                            speedDialView.addActionItem(new SpeedDialActionItem.Builder(R.id.import_map,
                                    R.drawable.baseline_folder_white_24)
                                    .setLabel(R.string.menu_action_import_file)
                                    .create());

                            speedDialView.addActionItem(new SpeedDialActionItem.Builder(R.id.import_map_online,
                                    R.drawable.baseline_cloud_download_white_24)
                                    .setLabel(R.string.adv_map_maker_menu_action_import_online)
                                    .create());
                        }
                        break;
                }
            }

            @Override
            public void onTabUnselected(int position) {
            }

            @Override
            public void onTabReselected(int position) {
            }
        });

        // The order of addItem calls fixes the positions that onTabSelected switches on: 0 is
        // info, 1 is files, 2 is maps.
        navigation.addItem(new BottomNavigationItem(R.drawable.ic_book_white_24dp, R.string.information)
                .setActiveColor(0xFF388E3C))
                .addItem(new BottomNavigationItem(R.drawable.ic_folder_open_white_24dp, R.string.files)
                        .setActiveColor(0xFF448AFF))
                .addItem(new BottomNavigationItem(R.drawable.ic_map_white_24dp, R.string.dungeons)
                        .setActiveColor(0xFFFF5722))

                .setFirstSelectedPosition(0)
                .initialise();

        // Selecting tab 0 fires the listener, so the info fragment is created right away instead
        // of waiting for a tap.
        navigation.selectTab(0);

        // Legacy migration. A pin whose map is still stored as DungeonData bytes and whose
        // AppVersion is below Const.NEW_MAP_LIST is converted into a TiledMaps object by
        // updatePin. A successful upload later stamps AppVersion with Const.RPG_VERSION.
        if (currentPin.has("DungeonData") && currentPin.getBytes("DungeonData") != null
                && currentPin.getInt("AppVersion") < Const.NEW_MAP_LIST) {
            updatePin();
        }
    }

    /**
     * Fetches the Marker by pinId through ParseUtils. On success it continues with getPinSetting.
     * A query error dismisses the dialog and finishes with RESULT_CANCELED. The connection-error
     * callback has no body.
     */
    private void loadPin() {
        ParseUtils.getInstance().GetQueryAndPin(this, ParseQuery.getQuery("Marker"), pinId, null, new ParseUtils.OnQueryAndPinListener() {
            @Override
            public void onQueryCorrectly(Object object, HashMap<String, Object> params, boolean fromPin) {
                currentPin = (ParseObject) object;
                getPinSetting();
            }

            @Override
            public void onQueryError(ParseException e, HashMap<String, Object> params, boolean fromPin) {
                progressDialog.dismiss();
                Intent intent = new Intent();
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
            }

            @Override
            public void onQueryConnectionError(HashMap<String, Object> params) {

            }
        }, false);
    }

    /**
     * Fetches the Settings object by settingId. On success it either moves on to the pin or
     * cancels if no pin can be found.
     */
    private void loadSetting() {
        ParseUtils.getInstance().GetQueryAndPin(this, ParseQuery.getQuery("Settings"), settingId, null, new ParseUtils.OnQueryAndPinListener() {
            @Override
            public void onQueryCorrectly(Object object, HashMap<String, Object> params, boolean fromPin) {
                currentSetting = (ParseObject) object;

                // If there is no pin yet but an id is known, it loads the pin. With no pin and no
                // id it cancels. If the pin was already present, it continues straight to the pin
                // settings.
                if (currentPin == null && pinId != null) {
                    loadPin();
                } else if (currentPin == null) {
                    Intent intent = new Intent();
                    setResult(Activity.RESULT_CANCELED, intent);
                    finish();
                } else {
                    getPinSetting();
                }
            }

            @Override
            public void onQueryError(ParseException e, HashMap<String, Object> params, boolean fromPin) {
                progressDialog.dismiss();
                Intent intent = new Intent();
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
            }

            @Override
            public void onQueryConnectionError(HashMap<String, Object> params) {

            }
        }, false);
    }

    /**
     * Read-only access to the loaded marker and setting. Both can still be null before loading
     * finishes.
     */
    public ParseObject getCurrentPin() {
        return currentPin;
    }

    public ParseObject getCurrentSetting() {
        return currentSetting;
    }

    /**
     * Creates the dialog on first use with the given message. It shows only if hidden and
     * dismisses only if showing, so repeated calls with the same flag are harmless. For example,
     * showProgress(true, …) twice shows the dialog once.
     */
    public void showProgress(boolean show, int id) {
        if (progressDialog == null)
            progressDialog = AzaProgressBar.createProgressBar(this, getResources().getString(id));

        if (show && !progressDialog.isShowing()) {
            progressDialog.show(getResources().getString(id));
        } else if (!show && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The Master can always write. Anyone else needs a pin setting whose WritePermission list
     * contains "Party", or contains any id that is a key of RPGCampaignManagerApp.groupsList. For
     * example, ["g1"] with g1 in groupsList gives true. With no pin setting the answer is false.
     */
    public boolean canWrite() {
        if (roleId.equals("Master"))
            return true;

        if (currentPinSetting != null) {
            List<String> currentGroups = currentPinSetting.getList("WritePermission");

            if (currentGroups.contains("Party"))
                return true;

            for (String groupObject : currentGroups) {
                if (RPGCampaignManagerApp.groupsList.containsKey(groupObject))
                    return true;
            }
        }

        return false;
    }

    /**
     * Non-Master users without a cached pin setting reload the setting's pin settings from the
     * server and search the cache again. The Master skips this because canWrite returns true for
     * that role before it looks at the pin setting.
     */
    private void getPinSetting() {
        if (currentPinSetting == null && currentPin != null && currentSetting != null &&
                !roleId.equals("Master")) {
            // Load Pin Settings from Server
            RPGCampaignManagerApp.app.loadPinSettings(settingId, null, new OnParseObjectsLoaded() {
                @Override
                public void onLoaded(HashMap<String, Object> params) {
                    if (currentPin != null) {
                        // Same lookup as in onCreate, repeated now that the cache has been
                        // refreshed. If nothing matches, currentPinSetting stays null and canWrite
                        // is false for non-Masters.
                        for (ParseObject obj : RPGCampaignManagerApp.pinSettingList.values()) {
                            if (obj.getObjectId().equals(currentPin.getString("PinSetting"))) {
                                currentPinSetting = obj;
                                break;
                            }
                        }

                        progressDialog.dismiss();
                        completePinView();
                    } else {
                        progressDialog.dismiss();
                        Intent intent = new Intent();
                        setResult(Activity.RESULT_CANCELED, intent);
                        finish();
                    }
                }

                @Override
                public void onFailed(HashMap<String, Object> params) {
                    progressDialog.dismiss();
                    Intent intent = new Intent();
                    setResult(Activity.RESULT_CANCELED, intent);
                    finish();
                }
            });
        } else {
            // Dismisses the loading dialog that a fetch path showed, then builds the view.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            completePinView();
        }
    }

    /**
     * Writers see the tutorial. The up button is enabled, and then the tabs are built, which
     * requires currentPin to be set.
     */
    private void completePinView() {
        if (canWrite()) {
            Utils.getInstance().showTutorial(this, 17);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        prepareNavigation();
    }

    /**
     * Converts a legacy pin. It builds a map file from the old DungeonData, DungeonHiddenData and
     * DungeonLabels values, creates a private TiledMaps row linked to the pin with PinParent,
     * saves it, and then calls upLoadMap with wasUpdatePin true so failures go to onUpdateFailed.
     */
    private void updatePin() {
        showProgress(true, R.string.updating_marker);

        byte[] dungeonData = currentPin.getBytes("DungeonData");
        byte[] dungeonHiddenData = currentPin.getBytes("DungeonHiddenData");

        List<String> pinLabels = new ArrayList<>();

        // Without stored labels, an empty list is passed so createFromOldSystem always receives a
        // non-null list.
        if (currentPin.has("DungeonLabels")) {
            pinLabels = currentPin.getList("DungeonLabels");
        }

        MapMakerMapFile acFile = MapMakerMapFile.
                createFromOldSystem(this, dungeonData, dungeonHiddenData,
                        pinLabels);

        acFile.setParseOwnerObjectId(currentPin.getString("Owner"));
        // The returned bytes are discarded here. proceedUpload calls prepareSaveFileData again to
        // get the data it uploads.
        acFile.prepareSaveFileData();

        ParseObject ptmFile = new ParseObject("TiledMaps");

        ptmFile.put("Owner", ParseUser.getCurrentUser().getObjectId());
        ptmFile.put("Rate", 0.0);
        ptmFile.put("Public", false);
        ptmFile.put("TotalRate", 0);
        ptmFile.put("TotalRated", 0);
        ptmFile.put("DownloadNumber", 0);
        ptmFile.put("PinParent", currentPin.getObjectId());
        ptmFile.put("EditorVersion", acFile.getEditorNumVersion());
        ptmFile.put("EditorVersionString", acFile.getEditorVersion());
        ptmFile.put("MapVersion", acFile.getMapVersion());

        // getList returns null when the key is absent, as on a fresh ParseObject, so addUnique
        // runs. If a list exists, it is reduced to the file's single language.
        List<String> objLng = ptmFile.getList("Languages");

        if (objLng != null) {
            objLng.clear();
            objLng.add(acFile.getLanguage());
            ptmFile.put("Languages", objLng);
        } else {
            ptmFile.addUnique("Languages", acFile.getLanguage());
        }

        ptmFile.put("Language", acFile.getLanguage());
        ptmFile.put("Title", acFile.getName());
        // A missing or empty description is stored as "". A missing or empty author falls back to
        // the localized unknown-author string.
        if (acFile.getShortDesc() != null && !acFile.getShortDesc().isEmpty())
            ptmFile.put("Desc", acFile.getShortDesc());
        else
            ptmFile.put("Desc", "");

        if (acFile.getAuthor() != null && !acFile.getAuthor().isEmpty())
            ptmFile.put("Author", acFile.getAuthor());
        else
            ptmFile.put("Author", getResources().getString(R.string.adv_map_maker_map_unknown));

        ptmFile.put("HiddenData", acFile.getHiddenData());

        // This map is handed through every save callback. upLoadMap and proceedUpload read "tmm"
        // and "mapFile" from it.
        HashMap<String, Object> params = new HashMap<>();
        params.put("tmm", ptmFile);
        params.put("mapFile", acFile);

        ParseUtils.getInstance().Save(this, ptmFile, params, new ParseUtils.OnPinAndSaveListener() {
            @Override
            public void onSavedCorrectly(HashMap<String, Object> params, boolean fromPin) {
                upLoadMap(params, true);
            }

            @Override
            public void onSavedError(ParseException e, HashMap<String, Object> params, boolean fromPin) {
                onUpdateFailed(false);
            }

            @Override
            public void onSavedConnectionError(HashMap<String, Object> params) {
                onUpdateFailed(true);
            }
        }, true);
    }

    /**
     * Failure dialog used only during migration. Retry runs updatePin again from the pin's stored
     * bytes. No closes the activity. offline selects the offline message.
     */
    final void onUpdateFailed(boolean offline) {
        showProgress(false, R.string.loading);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(R.string.warning);
        builder.setMessage(offline ? R.string.unable_to_update_offline : R.string.unable_to_update);

        builder.setPositiveButton(R.string.framework_retry, (dialogInterface, i) -> updatePin());

        builder.setNegativeButton(R.string.no, (dialogInterface, i) -> {
            finish();
        });

        builder.show();
    }

    /**
     * Attaches the map file to a saved TiledMaps row. "parentMap" stamps that id into the file.
     * "parentedMap" marks publishing from sendUpdate: the new public row's id is written into both
     * the file and the original row's PublicMapParent, and the original's file is re-saved.
     * Without "parentedMap" it goes straight to proceedUpload.
     */
    final void upLoadMap(final HashMap<String, Object> params, final boolean wasUpdatePin) {
        ParseObject ptmFile = (ParseObject) params.get("tmm");
        MapMakerMapFile acFile = (MapMakerMapFile) params.get("mapFile");

        // With nothing to upload it returns without a dialog.
        if (acFile == null || ptmFile == null) {
            return;
        }

        String parentObjId = null;
        if (params.containsKey("parentMap"))
            parentObjId = (String) params.get("parentMap");

        if (parentObjId != null) {
            acFile.setParseObjectId(parentObjId);
        }

        if (params.containsKey("parentedMap")) {
            final ParseObject parentedMap = (ParseObject) params.get("parentedMap");
            // ptmFile has already been saved by the caller, so its objectId exists and can be
            // embedded in the public file.
            acFile.setParseObjectId(ptmFile.getObjectId());

            if (parentedMap != null) {
                parentedMap.put("PublicMapParent", ptmFile.getObjectId());

                ParseFile ptmFileO = parentedMap.getParseFile("Map");

                if (ptmFileO != null) {
                    // The original row's file is downloaded so its embedded id can be changed to
                    // the public row's id. If the bytes don't parse, the flow stops with
                    // parseFailed.
                    ptmFileO.getDataInBackground((data, e) -> {
                        MapMakerMapFile originalMapFile = MapMakerMapFile.create(data);
                        if (originalMapFile == null){
                            parseFailed(false);
                            return;
                        }

                        ParseObject publicTmm = (ParseObject) params.get("tmm");
                        MapMakerMapFile publicMapFile = (MapMakerMapFile) params.get("mapFile");

                        if (publicTmm == null || publicMapFile == null) {
                            parseFailed(false);
                            return;
                        }

                        // After this, the private original and the public copy both name the
                        // public row. sendUpdate reads that id on the next publish and updates the
                        // row instead of creating another one.
                        originalMapFile.setParseObjectId(publicTmm.getObjectId());
                        // The original file is re-uploaded as "<fileName>.tmm". Only after its row
                        // is saved does proceedUpload upload the public file, so the link exists
                        // before the public map is complete.
                        ParseFileUtils.getInstance().saveFileData(this, originalMapFile.prepareSaveFileData(), params, originalMapFile.getFileName() + ".tmm", new ParseFileUtils.OnSaveFileDataListener() {
                            @Override
                            public void onSavedCorrectly(ParseFile parseFile, HashMap<String, Object> map) {

                                ParseObject parentedMap = (ParseObject) params.get("parentedMap");
                                if (parentedMap == null) {
                                    parseFailed(false);
                                    return;
                                }
                                parentedMap.put("Map", parseFile);

                                ParseUtils.getInstance().Save(MarkerActivity.this, parentedMap, map, new ParseUtils.OnPinAndSaveListener() {
                                    @Override
                                    public void onSavedCorrectly(HashMap<String, Object> params, boolean fromPin) {
                                        proceedUpload(params, wasUpdatePin);
                                    }

                                    @Override
                                    public void onSavedError(ParseException e, HashMap<String, Object> params, boolean fromPin) {
                                        // wasUpdatePin decides between the migration dialog, which
                                        // offers retry, and the generic error dialog. The same
                                        // rule holds for every failure callback in this chain.
                                        if (wasUpdatePin)
                                            onUpdateFailed(false);
                                        else
                                            parseFailed(false);
                                    }

                                    @Override
                                    public void onSavedConnectionError(HashMap<String, Object> params) {
                                        if (wasUpdatePin)
                                            onUpdateFailed(true);
                                        else
                                            parseFailed(true);
                                    }
                                }, true);
                            }

                            @Override
                            public void onSavedError(Exception e, HashMap<String, Object> params) {
                                if (wasUpdatePin)
                                    onUpdateFailed(false);
                                else
                                    parseFailed(false);
                            }

                            @Override
                            public void onSavedErrorOffline(HashMap<String, Object> params) {
                                if (wasUpdatePin)
                                    onUpdateFailed(true);
                                else
                                    parseFailed(true);
                            }

                            @Override
                            public void onSavedErrorUnknown(HashMap<String, Object> params) {
                                if (wasUpdatePin)
                                    onUpdateFailed(false);
                                else
                                    parseFailed(false);
                            }
                        });
                    });
                }
            }
        } else {
            proceedUpload(params, wasUpdatePin);
        }
    }

    /**
     * Serializes the map file, uploads it as "<fileName>.tmm" (a file named "cave" becomes
     * "cave.tmm"), sets it as the row's "Map" and saves the row. On success it stamps the pin's
     * AppVersion, saves the pin and refreshes the maps tab if it is showing.
     */
    final void proceedUpload(HashMap<String, Object> params, final boolean wasUpdatePin) {
        ParseObject ptmFile = (ParseObject) params.get("tmm");
        MapMakerMapFile acFile = (MapMakerMapFile) params.get("mapFile");

        if (acFile == null || ptmFile == null) {
            parseFailed(false);
            return;
        }

        ParseFileUtils.getInstance().saveFileData(this, acFile.prepareSaveFileData(), params, acFile.getFileName() + ".tmm", new ParseFileUtils.OnSaveFileDataListener() {
            @Override
            public void onSavedCorrectly(ParseFile parseFile, HashMap<String, Object> map) {
                ParseObject ptmFile = (ParseObject) params.get("tmm");

                if (ptmFile == null) return;
                ptmFile.put("Map", parseFile);

                // Imported maps are not linked to the pin in createNewObj, so the PinParent link
                // is added here before the row is saved.
                if (map.containsKey("imported")) {
                    ptmFile.put("PinParent", currentPin.getObjectId());
                }

                ParseUtils.getInstance().Save(MarkerActivity.this, ptmFile, map, new ParseUtils.OnPinAndSaveListener() {
                    @Override
                    public void onSavedCorrectly(HashMap<String, Object> params, boolean fromPin) {
                        showProgress(false, R.string.loading);
                        // Stamping AppVersion on every successful upload is what stops
                        // prepareNavigation from starting the legacy migration again for this pin.
                        currentPin.put("AppVersion", Const.RPG_VERSION);
                        // The pin is saved without a listener, so the outcome of this save is not
                        // observed.
                        ParseUtils.getInstance().PinAndSave(MarkerActivity.this,
                                currentPin, null, null, false);
                        if (mapsFragment != null && mapsFragment.isVisible()) {
                            mapsFragment.update();
                        }
                    }

                    @Override
                    public void onSavedError(ParseException e, HashMap<String, Object> params, boolean fromPin) {
                        if (wasUpdatePin)
                            onUpdateFailed(false);
                        else
                            parseFailed(false);
                    }

                    @Override
                    public void onSavedConnectionError(HashMap<String, Object> params) {
                        if (wasUpdatePin)
                            onUpdateFailed(true);
                        else
                            parseFailed(true);
                    }
                }, true);
            }

            @Override
            public void onSavedError(Exception e, HashMap<String, Object> params) {
                if (wasUpdatePin)
                    onUpdateFailed(false);
                else
                    parseFailed(false);
            }

            @Override
            public void onSavedErrorOffline(HashMap<String, Object> params) {
                if (wasUpdatePin)
                    onUpdateFailed(true);
                else
                    parseFailed(true);
            }

            @Override
            public void onSavedErrorUnknown(HashMap<String, Object> params) {
                if (wasUpdatePin)
                    onUpdateFailed(false);
                else
                    parseFailed(false);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        switch (requestCode) {
            case PICK_MAP:
                if (resultCode == RESULT_OK && imageReturnedIntent != null) {
                    Uri uri = imageReturnedIntent.getData();

                    if (uri != null) {
                        // Reads the whole document into memory in 1 KB chunks. A read error is
                        // printed and whatever was read is still parsed. A null map file makes
                        // createNewObj hide the progress dialog and stop.
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                        try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
                            byte[] data = new byte[1024];
                            int nRead;
                            while (-1 != (nRead = inputStream.read(data))) {
                                buffer.write(data, 0, nRead);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        MapMakerMapFile acFile = MapMakerMapFile.create(buffer.toByteArray());

                        HashMap<String, Object> params = new HashMap<>();
                        params.put("mapFile", acFile);
                        // "imported" makes createNewObj store the row as private, and makes
                        // proceedUpload link it to this pin.
                        params.put("imported", true);

                        createNewObj(params);
                    }
                }
                break;
            case CREATE_MAP:
                if (resultCode == RESULT_OK && imageReturnedIntent != null) {
                    // MapMakerCreateMapActivity returned the new file's name and size. The file is
                    // read back from RPGCM/Maps and handed to the external editor through the
                    // EDIT_MAP action, limited to the editor package. The editor's result returns
                    // as UPDATE_SINGLE_MAP. Width and height default to 20 when missing.
                    String fName = imageReturnedIntent.getStringExtra("fName");
                    String lName = imageReturnedIntent.getStringExtra("lName");

                    // getData returns null when "<fName>.tmm" is not in the Maps folder, and in
                    // that case the fData extra is null.
                    byte[] byteChunk = getData(fName);

                    int lWidth = imageReturnedIntent.getIntExtra("lWidth", 20);
                    int lHeight = imageReturnedIntent.getIntExtra("lHeight", 20);

                    Intent intent = new Intent("com.cytevo.EDIT_MAP");
                    intent.setPackage("com.cytevo.tiledmapmaker");

                    intent.putExtra("fName", fName);
                    intent.putExtra("lName", lName);
                    intent.putExtra("fData", byteChunk);
                    intent.putExtra("lWidth", lWidth);
                    intent.putExtra("lHeight", lHeight);
                    intent.putExtra("owner", ParseUser.getCurrentUser().getObjectId());
                    intent.putExtra("folderName", "RPGCM");
                    intent.putExtra("newMap", true);
                    intent.putExtra("parent", currentPin.getObjectId());
                    intent.putExtra("useParseFile", true);
                    startActivityForResult(intent, UPDATE_SINGLE_MAP);
                }
                break;
            case UPDATE_SINGLE_MAP:
                if (resultCode == RESULT_OK && imageReturnedIntent != null) {
                    // Only the edited map is refreshed, and only while the maps tab is visible.
                    String objectId = imageReturnedIntent.getStringExtra("objId");

                    if (objectId != null)
                        if (mapsFragment != null && mapsFragment.isVisible())
                            mapsFragment.updateSingle(objectId);
                }
                break;
            case UPDATE_MAPS:
                if (resultCode == RESULT_OK && imageReturnedIntent != null) {
                    if (mapsFragment != null && mapsFragment.isVisible())
                        mapsFragment.update();

                }
                break;
            // result of MapMakerSelectLanguage
            case Const.PREPARE_SHARE:
                // The language picker finished. The map row is reloaded through the fragment and
                // then published with sendUpdate. progressBar is false because the dialog was
                // already shown a few steps earlier.
                if (resultCode == RESULT_OK && imageReturnedIntent != null) {
                    String objId = imageReturnedIntent.getStringExtra("objectId");
                    if (objId != null)
                        if (mapsFragment != null && mapsFragment.isVisible()) {
                            showProgress(true, R.string.loading);
                            mapsFragment.updateSingle(objId, new OnParseObjectsLoaded() {
                                @Override
                                public void onLoaded(HashMap<String, Object> params) {
                                    ParseObject mapPObject = (ParseObject) params.get("Map");
                                    if (mapsFragment != null) {
                                        sendUpdate(mapPObject, false);
                                    }
                                }

                                @Override
                                public void onFailed(HashMap<String, Object> params) {
                                    parseFailed(false);
                                }
                            });
                        }
                }
                break;
            case Const.PICK_IMAGE:
            case Const.PICK_FILE:
                if (resultCode == RESULT_OK && imageReturnedIntent != null) {
                    Uri uri = imageReturnedIntent.getData();

                    if (uri != null) {
                        findViewById(R.id.progress).setVisibility(View.VISIBLE);

                        // isImage is a case-insensitive extension check. For example, "Cave.PNG"
                        // gives true and "notes.pdf" gives false. The same test is evaluated
                        // twice: once as the image flag argument and once for the params map that
                        // the callbacks read.
                        String fileName = com.cytevo.framework.utils.Utils.getInstance().getFileName(this, uri);

                        ParseFileUtils.getInstance().
                                saveFileWithAttachment(this,
                                        currentPin,
                                        uri, settingId,
                                        fileName.toLowerCase().endsWith("jpg") || fileName.toLowerCase().endsWith("bmp") ||
                                                fileName.toLowerCase().endsWith("png") || fileName.toLowerCase().endsWith("gif") ||
                                                fileName.toLowerCase().endsWith("tga") || fileName.toLowerCase().endsWith("jpeg") ||
                                                fileName.toLowerCase().endsWith("webp"), new HashMap<String, Object>() {{
                                            // The double-brace map carries the visibility, the pin
                                            // and the image flag to the save callbacks, which read
                                            // them back by key.
                                            put("visibilityType", attachmentSelect);
                                            put("currentPin", currentPin);
                                            put("isImage", fileName.toLowerCase().endsWith("jpg") || fileName.toLowerCase().endsWith("bmp") ||
                                                    fileName.toLowerCase().endsWith("png") || fileName.toLowerCase().endsWith("gif") ||
                                                    fileName.toLowerCase().endsWith("tga") || fileName.toLowerCase().endsWith("jpeg") ||
                                                    fileName.toLowerCase().endsWith("webp"));
                                        }}
                                        , new ParseFileUtils.OnSaveFileListener() {
                                            @Override
                                            public void onSavedCorrectly(ParseFile parseFile, HashMap<String, Object> params) {
                                            }

                                            @Override
                                            public void onSavedThumbCorrectly(ParseFile parseFile, HashMap<String, Object> params) {

                                                ParseObject pinP = (ParseObject) params.get("currentPin");
                                                Integer aOpt = (Integer) params.get("visibilityType");
                                                boolean isImage = (Boolean) params.get("isImage");

                                                // The first Party-visible image on a pin becomes its
                                                // coverImage, using the thumbnail URL. Master-only
                                                // images, non-images and pins that already have a
                                                // cover are left alone.
                                                if (pinP != null &&
                                                        aOpt != null && isImage &&
                                                        !pinP.has("coverImage") &&
                                                        aOpt == ATTACHMENT_TYPE_PARTY) {
                                                    pinP.put("coverImage", parseFile.getUrl());
                                                    ParseUtils.getInstance().PinAndSave(MarkerActivity.this, pinP, null, null, false);
                                                }
                                            }

                                            @Override
                                            public void onBeforeSave(ParseObject object, HashMap<String, Object> params) {
                                                // A null or MASTER choice tags the attachment
                                                // "Master". Only PARTY tags it "Party".
                                                Integer aOpt = (Integer) params.get("visibilityType");

                                                if (aOpt != null && aOpt == ATTACHMENT_TYPE_PARTY) {
                                                    object.addUnique("Visibility", "Party");
                                                } else {
                                                    object.addUnique("Visibility", "Master");
                                                }
                                            }

                                            @Override
                                            public void onSavedThumbError(Exception e, HashMap<String, Object> params) {
                                                findViewById(R.id.progress).setVisibility(View.GONE);
                                                parseFailed(false);
                                            }

                                            @Override
                                            public void onSavedAttachmentCorrectly(ParseObject parseObject, HashMap<String, Object> params) {
                                                // Builds the list item for the new attachment. The
                                                // type comes from the name's extension: pdf gives 1,
                                                // xls/xlsx/ods/csv give 2, txt/doc give 3, common
                                                // image types give 0, and everything else gives 4.
                                                // For example, "loot.xlsx" gives 2.
                                                ParseFile thumb = parseObject.getParseFile("Thumb");
                                                ParseFile file = parseObject.getParseFile("File");

                                                AttachmentItem attachmentItem = new AttachmentItem();
                                                if (file != null) {
                                                    attachmentItem.name = parseObject.getString("FileName");
                                                    if (thumb != null)
                                                        attachmentItem.url = thumb.getUrl();

                                                    attachmentItem.real_url = file.getUrl();

                                                    if (attachmentItem.name.toLowerCase().endsWith("pdf")) {
                                                        attachmentItem.type = 1;
                                                    } else if (attachmentItem.name.toLowerCase().endsWith("xls") ||
                                                            attachmentItem.name.toLowerCase().endsWith("xlsx") ||
                                                            attachmentItem.name.toLowerCase().endsWith("ods") ||
                                                            attachmentItem.name.toLowerCase().endsWith("csv")) {
                                                        attachmentItem.type = 2;
                                                    } else if (attachmentItem.name.toLowerCase().endsWith("txt") ||
                                                            attachmentItem.name.toLowerCase().endsWith("doc")) {
                                                        attachmentItem.type = 3;
                                                    } else if (attachmentItem.name.toLowerCase().endsWith("jpg") ||
                                                            attachmentItem.name.toLowerCase().endsWith("bmp") ||
                                                            attachmentItem.name.toLowerCase().endsWith("png") ||
                                                            attachmentItem.name.toLowerCase().endsWith("gif") ||
                                                            attachmentItem.name.toLowerCase().endsWith("tga") ||
                                                            attachmentItem.name.toLowerCase().endsWith("jpeg") ||
                                                            attachmentItem.name.toLowerCase().endsWith("webp")) {
                                                        attachmentItem.type = 0;
                                                    } else {
                                                        attachmentItem.type = 4;
                                                    }

                                                    attachmentItem.parent = parseObject;

                                                    List<String> aOpt = parseObject.getList("Visibility");
                                                    List<String> attTags = parseObject.getList("Tags");
                                                    if (attTags != null)
                                                        attachmentItem.tags = TextUtils.join(", ", attTags);

                                                    // Colour rule: a list holding only "Master" uses the
                                                    // MasterColor resource, a list containing "Party"
                                                    // uses PartyColor, and otherwise the first entry is
                                                    // looked up as a group id and that group's "Color"
                                                    // is used. Long.parseLong is needed because ARGB
                                                    // values such as FF448AFF (4282682111) exceed int.
                                                    // Casting wraps the value to -12285185.
                                                    if (aOpt != null && aOpt.size() == 1 && aOpt.contains("Master")) {
                                                        attachmentItem.color = (int) Long.parseLong(getResources().getString(R.string.MasterColor), 16);

                                                        if (attachmentsFragment != null && attachmentsFragment.isVisible()) {
                                                            attachmentsFragment.addAttachment(attachmentItem);
                                                        }
                                                    } else if (aOpt != null) {
                                                        if (!aOpt.contains("Party")) {
                                                            for (ParseObject grp : RPGCampaignManagerApp.groupsList.values()) {
                                                                if (grp.getObjectId().equals(aOpt.get(0))) {
                                                                    // "0x" is stripped first because parseLong with
                                                                    // radix 16 rejects that prefix.
                                                                    attachmentItem.color = (int) Long.parseLong(grp.getString("Color").replace("0x", ""), 16);
                                                                    break;
                                                                }
                                                            }
                                                        } else {
                                                            attachmentItem.color = (int) Long.parseLong(getResources().getString(R.string.PartyColor), 16);
                                                        }

                                                        if (attachmentsFragment != null && attachmentsFragment.isVisible()) {
                                                            attachmentsFragment.addAttachment(attachmentItem);
                                                        }
                                                    }

                                                    // The progress bar is hidden here only when the
                                                    // saved attachment has a File. Error paths hide it
                                                    // themselves.
                                                    ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);

                                                    if (progressBar != null) {
                                                        progressBar.setVisibility(View.GONE);
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onSavedAttachmentError(ParseException e, HashMap<String, Object> params) {
                                                findViewById(R.id.progress).setVisibility(View.GONE);
                                                parseFailed(false);
                                            }

                                            @Override
                                            public void onSavedError(Exception e, HashMap<String, Object> params) {
                                                e.printStackTrace();
                                                findViewById(R.id.progress).setVisibility(View.GONE);
                                                parseFailed(false);
                                            }

                                            @Override
                                            public void onSavedErrorOffline(HashMap<String, Object> params) {
                                                findViewById(R.id.progress).setVisibility(View.GONE);
                                                parseFailed(true);
                                            }

                                            @Override
                                            public void onSavedErrorUnknown(HashMap<String, Object> params) {
                                                findViewById(R.id.progress).setVisibility(View.GONE);
                                                parseFailed(false);
                                            }
                                        }, true);

                    }
                }

                break;
        }
    }

    /**
     * Each of these map entry points stores its target in mapObj and passes an action code to
     * checkPermission. The real work happens in handleMapType after the map file has been
     * downloaded.
     */
    public void openMap(ParseObject obj) {
        mapObj = obj;
        checkPermission(PERMISSION_EDIT_MAP);
    }

    public void openMapPDF(ParseObject obj) {
        mapObj = obj;
        checkPermission(PERMISSION_EDIT_MAP_PDF);
    }

    public void editText(ParseObject obj) {
        mapObj = obj;
        checkPermission(PERMISSION_EDIT_TEXT);
    }

    public void shareMap(ParseObject obj) {
        mapObj = obj;
        checkPermission(PERMISSION_SHARE_OFFLINE);
    }

    /**
     * Builds a new TiledMaps row. The owner comes from the map file when the file carries one,
     * otherwise from the current user. Rating counters start at zero, and PublicMapParent is set
     * when "parentMap" is given. Non-imported maps, meaning published ones, become public and
     * owned by the current user. Imported maps stay private.
     */
    private void createNewObj(final HashMap<String, Object> params) {
        ParseObject ptmFile = new ParseObject("TiledMaps");
        MapMakerMapFile acFile = (MapMakerMapFile) params.get("mapFile");

        String parentObj = null;
        if (params.containsKey("parentMap"))
            parentObj = (String) params.get("parentMap");

        // A file that didn't parse stops the flow here and hides any progress dialog.
        if (acFile == null){
            showProgress(false, R.string.loading);
            return;
        }

        if (acFile.getParseOwnerObjectId() != null)
            ptmFile.put("Owner", acFile.getParseOwnerObjectId());
        else
            ptmFile.put("Owner", ParseUser.getCurrentUser().getObjectId());

        ptmFile.put("Rate", 0.0);
        ptmFile.put("TotalRate", 0);
        ptmFile.put("TotalRated", 0);
        ptmFile.put("DownloadNumber", 0);

        if (parentObj != null)
            ptmFile.put("PublicMapParent", parentObj);

        params.put("tmm", ptmFile);

        if (!params.containsKey("imported")) {
            ptmFile.put("Public", true);
            acFile.setParseOwnerObjectId(ParseUser.getCurrentUser().getObjectId());
        } else
            ptmFile.put("Public", false);

        updateObj(params);
    }

    /**
     * Copies the file's versions, language, title, description and author onto the row, stamps
     * UpdateDate, saves it and calls upLoadMap. It serves both new rows from createNewObj and
     * existing public rows found by sendUpdate.
     */
    final void updateObj(HashMap<String, Object> params) {
        ParseObject ptmFile = (ParseObject) params.get("tmm");
        MapMakerMapFile acFile = (MapMakerMapFile) params.get("mapFile");

        if (ptmFile == null || acFile == null) {
            showProgress(false, R.string.loading);
            return;
        }

        ptmFile.put("EditorVersion", acFile.getEditorNumVersion());
        ptmFile.put("EditorVersionString", acFile.getEditorVersion());
        ptmFile.put("MapVersion", acFile.getMapVersion());
        ptmFile.put("UpdateDate", Calendar.getInstance().getTime());

        List<String> objLng = ptmFile.getList("Languages");

        if (objLng != null) {
            objLng.clear();
            objLng.add(acFile.getLanguage());
            ptmFile.put("Languages", objLng);
        } else {
            ptmFile.addUnique("Languages", acFile.getLanguage());
        }

        ptmFile.put("Language", acFile.getLanguage());
        ptmFile.put("Title", acFile.getName());
        if (acFile.getShortDesc() != null && !acFile.getShortDesc().isEmpty())
            ptmFile.put("Desc", acFile.getShortDesc());
        else
            ptmFile.put("Desc", "");

        if (acFile.getAuthor() != null && !acFile.getAuthor().isEmpty())
            ptmFile.put("Author", acFile.getAuthor());
        else
            ptmFile.put("Author", getResources().getString(R.string.adv_map_maker_map_unknown));

        ParseUtils.getInstance().Save(this, ptmFile, params, new ParseUtils.OnPinAndSaveListener() {
            @Override
            public void onSavedCorrectly(HashMap<String, Object> params, boolean fromPin) {
                upLoadMap(params, false);
            }

            @Override
            public void onSavedError(ParseException e, HashMap<String, Object> params, boolean fromPin) {
                parseFailed(false);
            }

            @Override
            public void onSavedConnectionError(HashMap<String, Object> params) {
                parseFailed(true);
            }
        }, true);
    }

    /**
     * Both window callbacks only defer to the superclass.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void viewMap(ParseObject obj) {
        mapObj = obj;
        checkPermission(PERMISSION_VIEW_MAP);
    }

    /**
     * Only the map's owner, or anyone when the map has no Owner, may publish. For example, Owner
     * "u1" with current user "u2" shows the not-author dialog. With no logged-in user nothing
     * happens at all.
     */
    public void shareServer(ParseObject obj) {
        mapObj = obj;
        if (ParseUser.getCurrentUser() == null || mapObj == null || ParseUser.getCurrentUser().getObjectId() == null ||
                !(mapObj.getString("Owner") == null || mapObj.getString("Owner")
                        .equals(ParseUser.getCurrentUser().getObjectId()))) {
            if (ParseUser.getCurrentUser() != null) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                builder.setTitle(R.string.framework_warning);
                builder.setMessage(R.string.not_map_author);

                builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                });

                builder.show();
            }
        } else
            checkPermission(PERMISSION_SHARE_ONLINE);
    }

    /**
     * Publishes a map. The file's embedded object id decides the path: null means the map was
     * never published, so a new public row is created linked to this one through "parentedMap".
     * Otherwise that public row is fetched and updated. If the fetch fails, checkIfValid decides.
     */
    public void sendUpdate(final ParseObject mapPObject, boolean progressBar) {
        if (progressBar)
            showProgress(true, R.string.loading);

        mapObj = mapPObject;

        if (mapObj != null) {
            ParseFile ptmFileO = mapObj.getParseFile("Map");

            if (ptmFileO != null) {
                ptmFileO.getDataInBackground((data, e) -> {
                    MapMakerMapFile acFile = MapMakerMapFile.create(data);

                    // Whether the download failed or the bytes didn't parse, the dialog is hidden
                    // and nothing is published.
                    if (acFile == null || mapObj == null) {
                        showProgress(false, R.string.loading);
                        return;
                    }

                    String mParentObjectId = acFile.getParseObjectId();

                    if (mParentObjectId == null) {
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("mapFile", acFile);
                        params.put("parentedMap", mapObj);

                        createNewObj(params);
                    } else {
                        ParseQuery<ParseObject> qMap = new ParseQuery<>("TiledMaps");
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("mapFile", acFile);

                        ParseUtils.getInstance().GetQuery(MarkerActivity.this, qMap, mParentObjectId, params, new ParseUtils.OnQueryAndPinListener() {
                            @Override
                            public void onQueryCorrectly(Object object, HashMap<String, Object> params, boolean fromPin) {
                                params.put("tmm", (ParseObject) object);

                                updateObj(params);
                            }

                            @Override
                            public void onQueryError(ParseException e, HashMap<String, Object> params, boolean fromPin) {
                                // "parentedMap" is added so that a re-created public row gets
                                // linked back to this map by upLoadMap.
                                params.put("parentedMap", mapObj);

                                checkIfValid(params);
                            }

                            @Override
                            public void onQueryConnectionError(HashMap<String, Object> params) {
                                parseFailed(true);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Counts TiledMaps rows with the embedded id. A count of 0 means the public row is gone, so a
     * new one is created and the ids are re-stamped. Any other count means the earlier fetch
     * failed for another reason, and the generic error is shown.
     */
    final void checkIfValid(HashMap<String, Object> params) {
        MapMakerMapFile acFile = (MapMakerMapFile) params.get("mapFile");

        if (acFile == null) {
            parseFailed(false);
            return;
        }

        String mParentObjectId = acFile.getParseObjectId();

        if (mParentObjectId == null) {
            parseFailed(false);
        } else {
            ParseQuery<ParseObject> qMap = new ParseQuery<>("TiledMaps");

            qMap.whereEqualTo("objectId", mParentObjectId);
            qMap.countInBackground((count, e) -> {
                if (count == 0) {
                    createNewObj(params);
                } else
                    parseFailed(false);
            });
        }
    }

    /**
     * Replaces mapPObject's metadata and file with the contents of mapFPObject's file. The
     * metadata is copied here, and the bytes are uploaded by upLoadMap then proceedUpload. Nothing
     * happens when mapFPObject or its file is null.
     */
    public void updateMap(ParseObject mapPObject, ParseObject mapFPObject) {
        mapObj = mapPObject;

        if (mapFPObject != null) {
            ParseFile ptmFileO = mapFPObject.getParseFile("Map");

            if (ptmFileO != null) {
                showProgress(true, R.string.loading);
                ptmFileO.getDataInBackground((data, e) -> {
                    MapMakerMapFile acFile = MapMakerMapFile.create(data);

                    if (acFile == null || mapObj == null) {
                        showProgress(false, R.string.loading);
                        return;
                    }

                    mapObj.put("EditorVersion", acFile.getEditorNumVersion());
                    mapObj.put("EditorVersionString", acFile.getEditorVersion());
                    mapObj.put("MapVersion", acFile.getMapVersion());

                    List<String> objLng = mapObj.getList("Languages");

                    if (objLng != null) {
                        objLng.clear();
                        objLng.add(acFile.getLanguage());
                        mapObj.put("Languages", objLng);
                    } else {
                        mapObj.addUnique("Languages", acFile.getLanguage());
                    }

                    mapObj.put("Language", acFile.getLanguage());
                    mapObj.put("Title", acFile.getName());
                    if (acFile.getShortDesc() != null && !acFile.getShortDesc().isEmpty())
                        mapObj.put("Desc", acFile.getShortDesc());
                    else
                        mapObj.put("Desc", "");

                    if (acFile.getAuthor() != null && !acFile.getAuthor().isEmpty())
                        mapObj.put("Author", acFile.getAuthor());
                    else
                        mapObj.put("Author", getResources().getString(R.string.adv_map_maker_map_unknown));

                    HashMap<String, Object> params = new HashMap<>();
                    params.put("tmm", mapObj);
                    params.put("mapFile", acFile);

                    // Inside a lambda, "this" is still the activity, so it can be passed as the
                    // context.
                    ParseUtils.getInstance().Save(this, mapObj, params, new ParseUtils.OnPinAndSaveListener() {
                        @Override
                        public void onSavedCorrectly(HashMap<String, Object> params, boolean fromPin) {
                            upLoadMap(params, false);
                        }

                        @Override
                        public void onSavedError(ParseException e, HashMap<String, Object> params, boolean fromPin) {
                            parseFailed(false);
                        }

                        @Override
                        public void onSavedConnectionError(HashMap<String, Object> params) {
                            parseFailed(true);
                        }
                    }, true);
                });
            }
        }
    }

    /**
     * Common error dialog. It dismisses any progress dialog first, then shows the offline or
     * unknown-error message according to offline.
     */
    public void parseFailed(boolean offline) {
        if (progressDialog != null)
            progressDialog.dismiss();
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(R.string.framework_warning);
        if (offline)
            builder.setMessage(R.string.framework_offline_error_msg);
        else
            builder.setMessage(R.string.framework_unknown_error);

        builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
        });

        builder.show();
    }

    /**
     * Asks for confirmation before the private deleteMap runs on the stored mapObj.
     */
    public void deleteMap(ParseObject obj) {
        mapObj = obj;

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(R.string.warning);
        builder.setMessage(getResources().getString(R.string.adv_map_maker_delete_this_dungeon));

        builder.setPositiveButton(R.string.yes, (dialogInterface, i) -> deleteMap());

        builder.setNegativeButton(R.string.no, (dialogInterface, i) -> {
        });

        builder.show();
    }

    /**
     * Removes the map from the visible list first, then unpins and deletes the row. All three
     * callbacks are empty, so a failed delete shows nothing and the list is not restored.
     */
    private void deleteMap() {
        if (mapObj == null) return;
        if (mapsFragment != null && mapsFragment.isVisible())
            mapsFragment.removeMap(mapObj);

        ParseUtils.getInstance().unPinDelete(this, mapObj, null, new ParseUtils.OnUnPinAndDeleteListener() {
            @Override
            public void onDeletedConnectionError(HashMap<String, Object> params) {

            }

            @Override
            public void onDeletedCorrectly(HashMap<String, Object> params, boolean fromPin) {
                //just delete
            }

            @Override
            public void onDeletedError(ParseException e, HashMap<String, Object> params, boolean fromPin) {

            }
        }, true);
    }

    /**
     * Records the action and runs it right away if both storage permissions are granted. Otherwise
     * it requests them, and onRequestPermissionsResult resumes through continuePermission using
     * the stored code.
     */
    private void checkPermission(int i) {
        permissionCall = i;
        int permissionCheckRead = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionCheckWrite = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheckRead == PackageManager.PERMISSION_GRANTED &&
                permissionCheckWrite == PackageManager.PERMISSION_GRANTED) {
            continuePermission();
        } else
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, Const.WRITE_EXTERNAL_STORAGE);
    }


    /**
     * Runs the pending action. Uploads open the file or gallery picker through MediaHandler. Map
     * actions download the map first. Create map opens the creation screen only if the external
     * editor package is installed, and otherwise offers its store page.
     */
    private void continuePermission() {
        switch (permissionCall) {
            case PERMISSION_UPLOAD_FILE:
                MediaHandler.getIstance().call_files(this);
                permissionCall = -1;
                break;
            case PERMISSION_UPLOAD_PIC:
                permissionCall = -1;
                MediaHandler.getIstance().call_gallery(this);
                break;
            case PERMISSION_EDIT_MAP:
            case PERMISSION_EDIT_TEXT:
            case PERMISSION_SHARE_ONLINE:
            case PERMISSION_SHARE_OFFLINE:
            case PERMISSION_VIEW_MAP:
            case PERMISSION_EDIT_MAP_PDF:
                // The code is passed as an argument because permissionCall is reset on the next
                // line, before the async download inside saveMapEdit completes.
                saveMapEdit(permissionCall);
                permissionCall = -1;
                break;
            case PERMISSION_CREATE_MAP:
                if (com.cytevo.framework.utils.Utils.getInstance().isPackageInstalled(getResources().getString(R.string.framework_tmm_pkg), getPackageManager())) {
                    Intent intent = new Intent(this, MapMakerCreateMapActivity.class);
                    intent.putExtra("folderName", "RPGCM");
                    startActivityForResult(intent, CREATE_MAP);
                } else {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                    builder.setTitle(R.string.warning);
                    builder.setMessage(R.string.need_tmm);

                    builder.setPositiveButton(R.string.yes, (dialogInterface, i) -> {
                        Intent intent1 = new Intent(Intent.ACTION_VIEW);
                        intent1.setData(Uri.parse(getResources().getString(R.string.framework_tmm_url)));
                        intent1.setPackage("com.android.vending");
                        startActivity(intent1);
                    });

                    builder.setNegativeButton(R.string.no, (dialogInterface, i) -> {

                    });

                    builder.show();
                }
                break;
        }
    }

    /**
     * Downloads the map row's file and hands the bytes to handleMapType. A download error with
     * code CONNECTION_FAILED shows the offline message, and any other error shows the
     * unknown-error message. With no map or no file it does nothing.
     */
    private void saveMapEdit(final int permissionCall) {
        if (mapObj != null) {
            ParseFile ptmFileO = mapObj.getParseFile("Map");

            if (ptmFileO != null) {
                showProgress(true, R.string.loading);

                ptmFileO.getDataInBackground((data, e) -> {
                    showProgress(false, R.string.loading);

                    if (e == null) {
                        handleMapType(permissionCall, data);
                    } else {
                        e.printStackTrace();
                        parseFailed(e.getCode() == ParseException.CONNECTION_FAILED);
                    }
                });
            }
        }
    }

    /**
     * Branches on the action code. Viewing and editing hand the bytes to the external editor
     * package; sharing and text editing first write a local copy under "RPGCM". Null data returns
     * at once, and a file that doesn't parse makes every branch skip its work.
     */
    private void handleMapType(int permissionCall, byte[] data) {
        if (data == null) {
            return;
        }
        MapMakerMapFile acFile = MapMakerMapFile.create(data);

        switch (permissionCall) {
            case PERMISSION_VIEW_MAP:
                if (acFile != null && mapObj != null) {
                    if (com.cytevo.framework.utils.Utils.getInstance().
                            isPackageInstalled(getResources().getString(R.string.framework_tmm_pkg),
                                    getPackageManager())) {
                        // The viewer receives the map bytes, the optional hidden and token data, a
                        // fog flag and the row id. canWrite is passed as true only for the Master
                        // or the pin's owner.
                        Intent intent = new Intent("com.cytevo.VIEW_MAP");
                        intent.setPackage("com.cytevo.tiledmapmaker");
                        intent.putExtra("fData", data);
                        intent.putExtra("folderName", "RPGCM");
                        if (mapObj.has("HiddenData") && mapObj.getBytes("HiddenData") != null) {
                            intent.putExtra("hiddenData",
                                    mapObj.getBytes("HiddenData"));
                        }
                        if (mapObj.has("TokenData") && mapObj.getBytes("TokenData") != null) {
                            intent.putExtra("tokenData",
                                    mapObj.getBytes("TokenData"));
                        }

                        intent.putExtra("hasFogWar", true);

                        intent.putExtra("parseObjId", mapObj.getObjectId());
                        intent.putExtra("useParseFile", true);

                        intent.putExtra("canWrite", roleId.equals("Master") || currentPin.getString("Owner").equals(ParseUser.getCurrentUser().getObjectId()));
                        startActivityForResult(intent, UPDATE_SINGLE_MAP);
                    } else {
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                        builder.setTitle(R.string.warning);
                        builder.setMessage(R.string.need_tmm);

                        builder.setPositiveButton(R.string.yes, (dialogInterface, i) -> {
                            Intent intent1 = new Intent(Intent.ACTION_VIEW);
                            intent1.setData(Uri.parse(getResources().getString(R.string.framework_tmm_url)));
                            intent1.setPackage("com.android.vending");
                            startActivity(intent1);
                        });

                        builder.setNegativeButton(R.string.no, (dialogInterface, i) -> {

                        });

                        builder.show();
                    }
                }
                break;
            case PERMISSION_SHARE_OFFLINE:
                // Offline share works only when RPGCM/Maps/<fileName>.tmm already exists locally.
                // It re-serializes the map, saves it through saveMapFile, and sends
                // RPGCM/Share/<name>.tmm. The first file is keyed by the file name and the second
                // by the display name.
                if (acFile != null && new File(
                        new File(new File(getExternalFilesDir(null), "RPGCM"), "Maps"),
                        acFile.getFileName() + ".tmm").exists()) {
                    byte[] sendData = acFile.prepareSaveFileData();

                    boolean isSaved = com.cytevo.advmapmaker.util.Utils.getInstance().saveMapFile(this,
                            acFile.getName(), sendData, "RPGCM", true);
                    if (!isSaved) return;

                    File fileToSend = new File(new File(new File(getExternalFilesDir(null), "RPGCM"), "Share"),
                            acFile.getName() + ".tmm");

                    Intent intentSend = new Intent();
                    intentSend.setAction(Intent.ACTION_SEND);
                    intentSend.putExtra(Intent.EXTRA_TEXT,
                            getResources().getString(R.string.share_map_file).replace("**VAR**", acFile.getName()));
                    intentSend.putExtra(Intent.EXTRA_STREAM, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                            ? FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", fileToSend)
                            : Uri.fromFile(fileToSend));

                    intentSend.setType("application/tmm");
                    intentSend.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(intentSend, null));
                }
                break;
            case PERMISSION_SHARE_ONLINE:
                // The downloaded bytes are written locally under the file name so the language
                // picker can open them by "fName". Its result returns as Const.PREPARE_SHARE.
                if (acFile != null && mapObj != null) {
                    com.cytevo.advmapmaker.util.Utils.getInstance().saveMapFile(this,
                            acFile.getFileName(), data, "RPGCM");
                    Intent intent = new Intent(this, MapMakerSelectLanguage.class);
                    intent.putExtra("fName", acFile.getFileName());
                    intent.putExtra("folderName", "RPGCM");
                    intent.putExtra("parseObjId", mapObj.getObjectId());
                    intent.putExtra("useParseFile", true);
                    startActivityForResult(intent, Const.PREPARE_SHARE);
                }
                break;
            case PERMISSION_EDIT_TEXT:
                // The text editor also works on the local copy. Its result returns as
                // UPDATE_SINGLE_MAP, like the map editor's.
                if (acFile != null && mapObj != null) {
                    com.cytevo.advmapmaker.util.Utils.getInstance().saveMapFile(this,
                            acFile.getFileName(), data, "RPGCM");
                    Intent intent = new Intent(this, MapMakerTextEditorActivity.class);
                    intent.putExtra("fName", acFile.getFileName());
                    intent.putExtra("folderName", "RPGCM");
                    intent.putExtra("isEditText", true);

                    intent.putExtra("parseObjId", mapObj.getObjectId());
                    intent.putExtra("useParseFile", true);

                    startActivityForResult(intent, UPDATE_SINGLE_MAP);
                }
                break;
            case PERMISSION_EDIT_MAP_PDF:
            case PERMISSION_EDIT_MAP:
                if (acFile != null && mapObj != null) {
                    if (com.cytevo.framework.utils.Utils.getInstance().
                            isPackageInstalled(getResources().getString(R.string.framework_tmm_pkg),
                                    getPackageManager())) {
                        Intent intent = new Intent("com.cytevo.EDIT_MAP");
                        intent.setPackage("com.cytevo.tiledmapmaker");
                        intent.putExtra("fData", data);
                        intent.putExtra("folderName", "RPGCM");
                        // The PDF variant is the same edit request with "justPDF" added. Both
                        // variants send newMap false and the row id so the editor updates the
                        // existing map.
                        if (permissionCall == PERMISSION_EDIT_MAP_PDF)
                            intent.putExtra("justPDF", true);
                        if (mapObj.has("HiddenData") && mapObj.getBytes("HiddenData") != null) {
                            intent.putExtra("hiddenData",
                                    mapObj.getBytes("HiddenData"));
                        }
                        intent.putExtra("owner", ParseUser.getCurrentUser().getObjectId());
                        intent.putExtra("newMap", false);
                        intent.putExtra("parseObjId", mapObj.getObjectId());
                        intent.putExtra("useParseFile", true);
                        startActivityForResult(intent, UPDATE_SINGLE_MAP);
                    } else {
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                        builder.setTitle(R.string.warning);
                        builder.setMessage(R.string.need_tmm);

                        builder.setPositiveButton(R.string.yes, (dialogInterface, i) -> {
                            Intent intent1 = new Intent(Intent.ACTION_VIEW);
                            intent1.setData(Uri.parse(getResources().getString(R.string.framework_tmm_url)));
                            intent1.setPackage("com.android.vending");
                            startActivity(intent1);
                        });

                        builder.setNegativeButton(R.string.no, (dialogInterface, i) -> {

                        });

                        builder.show();
                    }
                }
                break;
        }
    }

    /**
     * Finds "<fName>.tmm" in RPGCM/Maps and returns its bytes. For example, "cave" matches
     * "cave.tmm". It returns null for a null name, a missing or empty folder, or no match.
     */
    private byte[] getData(String fName) {
        File mapsFolder = new File(new File(getExternalFilesDir(null), "RPGCM"), "Maps");

        if (fName != null) {
            File[] listOfFiles = mapsFolder.listFiles();

            if (listOfFiles == null || listOfFiles.length == 0) {
                return null;
            }

            for (File rawFile : listOfFiles) {
                if (rawFile.isFile() && rawFile.getName().equals(fName + ".tmm")) {
                    Uri fileURI = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                            ? FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", rawFile)
                            : Uri.fromFile(rawFile));

                    // The extension is taken from the file's URI. For "cave.tmm" it is "tmm", so a
                    // file named like the map but with another ending is skipped.
                    String extension = MimeTypeMap.getFileExtensionFromUrl(fileURI.toString());
                    if (extension.equals("tmm")) {

                        // The buffer is sized to the file length and filled with a single read. On
                        // an error the trace is printed and the array is still returned.
                        byte[] bytes = new byte[(int) rawFile.length()];
                        BufferedInputStream buf;
                        try {
                            buf = new BufferedInputStream(new FileInputStream(rawFile));
                            buf.read(bytes, 0, bytes.length);
                            buf.close();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        return bytes;
                    }
                }
            }
        }

        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == Const.WRITE_EXTERNAL_STORAGE) {
            int permissionCheckRead = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            int permissionCheckWrite = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permissionCheckRead != PackageManager.PERMISSION_GRANTED &&
                    permissionCheckWrite != PackageManager.PERMISSION_GRANTED) {
                com.cytevo.framework.utils.Utils.getInstance().showRequestPermissionMessage(this, "com.cytevo.rpg.campaign.manager");
            } else {
                continuePermission();
            }
        }
    }

    /**
     * Delegates to the info fragment while it is visible, passing through whether the bottom bar
     * should be shown again.
     */
    public void clearEditTexts(boolean setNavVisible) {
        if (infoFragment != null && infoFragment.isVisible())
            infoFragment.clearEditTexts(setNavVisible);
    }

    /**
     * Puts the toolbar into editing mode: save is shown, help and delete are hidden, and the home
     * icon becomes a clear (cancel) icon.
     */
    public void textFocused() {
        if (menu == null) return;
        checkMenu(true);
        if (getSupportActionBar() != null)
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
    }

    public boolean isEditTextFocused() {
        return infoFragment != null && infoFragment.isVisible() && infoFragment.isFocused();
    }

    /**
     * Only writers can save. The info fragment's checkSave reports whether the text changed. The
     * title is refreshed from the pin's "Name" and the toolbar returns to normal. The pin is saved
     * only when something changed, and the return value reports that.
     */
    public boolean saveText() {
        if (!canWrite())
            return false;
        boolean editedText = false;
        if (infoFragment != null && infoFragment.isVisible()) {
            editedText = infoFragment.checkSave();

            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(com.cytevo.framework.utils.Utils.getInstance().
                        getHtmlString(currentPin.getString("Name").trim()));
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        checkMenu(false);

        if (editedText) {
            ParseUtils.getInstance().PinAndSave(this, currentPin, null, null, false);
            return true;
        }

        return false;
    }

    /**
     * Save is shown only while editing, and help only when not editing. Delete is hidden without a
     * pin or role and for users who are neither the Master nor the owner. Otherwise it is shown
     * whenever the user is not editing.
     */
    private void checkMenu(boolean editing) {
        if (menu == null) return;
        menu.findItem(R.id.save).setVisible(editing);
        menu.findItem(R.id.help).setVisible(!editing);
        if (currentPin == null || roleId == null) {
            menu.findItem(R.id.delete).setVisible(false);
            return;
        }

        // Ownership is decided by comparing the pin's "Owner" with the current user's object id.
        if (!roleId.equals("Master") && !currentPin.getString("Owner")
                .equals(ParseUser.getCurrentUser().getObjectId())) {
            menu.findItem(R.id.delete).setVisible(false);
        } else {
            menu.findItem(R.id.delete).setVisible(!editing);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.marker_activity_menu, menu);
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // While editing, shown by a "cancel" navigation description or a focused text field,
            // the home button cancels the edit and keeps the activity open. Otherwise it calls
            // Utils.showInterstitial and closes with RESULT_CANCELED.
            if ((toolbar.getNavigationContentDescription() != null &&
                    toolbar.getNavigationContentDescription().equals("cancel")) ||
                    isEditTextFocused()) {
                clearEditTexts(true);

                if (getSupportActionBar() != null) {
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setHomeButtonEnabled(true);
                    getSupportActionBar().setDisplayShowHomeEnabled(true);
                }

                checkMenu(false);
            } else {
                Utils.getInstance().showInterstitial(this);
                Intent intent = new Intent();
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
            }
            return super.onOptionsItemSelected(item);
        }

        // Saving consumes the click. Delete and help fall through to the superclass after acting.
        if (id == R.id.save) {
            saveText();

            return true;
        } else if (id == R.id.delete) {
            deletePin();
        } else if (id == R.id.help) {
            Utils.getInstance().showTutorial(this, 17, true);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back during editing saves the text and clears focus instead of leaving. Otherwise
        // Utils.showInterstitial runs before the normal back handling.
        if (isEditTextFocused()) {
            saveText();
            clearEditTexts(false);
        } else {
            Utils.getInstance().showInterstitial(this);
            super.onBackPressed();
        }
    }
}
