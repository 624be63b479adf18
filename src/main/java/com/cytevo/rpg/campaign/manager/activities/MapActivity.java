/*
 * Shows one map image of a campaign setting, draws its child markers over it, and lets the user
 * open, create, drag and restyle those markers. Startup reads ids from the saved bundle or the
 * intent and walks a fixed chain: fetch the Settings row if needed, fetch the Marker row that is
 * the map, then loadMap. loadMap starts a Picasso disk fetch of the image and, in parallel, loads
 * groups, then pin settings, then the child markers. Markers that arrive before the image is set
 * wait in tempMarkerList until MyCallback.onSuccess adds them. Visibility and write permission
 * come from the app-wide pinSettingList and groupsList, which checkShowSettings clears when
 * leaving the root map or logging out.
 */
package com.cytevo.rpg.campaign.manager.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.cytevo.framework.activities.AboutUsActivity;
import com.cytevo.framework.config.AboutUsConfig;
import com.cytevo.framework.listeners.OnItemActionClick;
import com.cytevo.framework.listeners.OnLiveQueryStateChange;
import com.cytevo.framework.listeners.OnParseObjectsLoaded;
import com.cytevo.framework.utils.AzaProgressBar;
import com.cytevo.framework.utils.FrameworkKotlinMenu;
import com.cytevo.framework.utils.InappHandler;
import com.cytevo.framework.utils.LogHandler;
import com.cytevo.framework.utils.ParseUtils;
import com.cytevo.rpg.campaign.manager.R;
import com.cytevo.rpg.campaign.manager.RPGCampaignManagerApp;
import com.cytevo.rpg.campaign.manager.config.StoreConfig;
import com.cytevo.rpg.campaign.manager.fragments.AddMarkerFragment;
import com.cytevo.rpg.campaign.manager.util.Const;
import com.cytevo.rpg.campaign.manager.util.MarkerClass;
import com.cytevo.rpg.campaign.manager.util.Utils;
import com.cytevo.rpg.campaign.manager.view.PinImage;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Map screen for one Marker row that carries a map file. The role "Master" sees and may create
 * with every pin setting. Any other role is filtered by each pin setting's Visibility and
 * WritePermission lists, matched against "Party" and the ids in RPGCampaignManagerApp.groupsList.
 */
public class MapActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        OnItemActionClick {

    /**
     * objectId of the Settings row. It is saved across recreation and passed to every child
     * screen.
     */
    private String settingId;
    private String roleId;
    /**
     * Only copied into the intent of child maps; nothing in this class reads its value.
     */
    private String settingType;
    /**
     * objectId of the Marker row shown as the map. When it is null, loadMapFromParse falls back to
     * the setting's RootMap. loadMap keeps it in step with currentMarker so onSaveInstanceState
     * stores the map actually on screen.
     */
    private String markerId;
    /**
     * Used only around the deleteObjects cloud call; every other load shows the layout's
     * R.id.progress bar instead.
     */
    private AzaProgressBar progressDialog;
    /**
     * Zoomable image that holds the markers. Marker positions are kept in image pixel coordinates,
     * so screen touches go through viewToSourceCoord first.
     */
    private PinImage photoView;
    /**
     * Credits handed to AboutUsConfig. Each entry is "label|extra", where extra is "bold", a link
     * or a blank, and MARGIN and SMALL_MARGIN appear as labels of their own.
     */
    private  String[] mebmerList = { "Co-Founders|bold", "Alex Rowan| ", "Blake Carter| "
            , "Casey Morgan| ", "MARGIN| "
            , "Crew|bold"
            , "Alex Rowan - Lead Programmer|https://profiles.example/alex-rowan", "SMALL_MARGIN| "
            , "Blake Carter - Lead Designer| ", "Dana Ellis - Designer & 2D Artist| ", "Erin Foster - Web Programmer| ", "Casey Morgan - Tester Leader| "
            , "Frankie Hale - Tester| ", "Gray Irwin - Tester| ", "Harper Lane - Tester| "
            , "Jamie Knox - Tester| ", "SMALL_MARGIN| ", "Support us on Patreon!|https://support.studio.example", "MARGIN| "
            , "A big thanks to:|bold", "Forgotten Adventures|https://www.patreon.com/forgottenadventures"
            , "Icons by Icons8|https://icons8.com", "MARGIN| "
            };
    /**
     * Panel for naming and styling a marker while it is being placed. The gesture handlers treat
     * its view being VISIBLE as "a placement is in progress", and showCreateMarker hides or shows
     * it.
     */
    private AddMarkerFragment addMarkerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        LogHandler.getInstance().showLog(this, Const.getLogList(this));

        progressDialog = AzaProgressBar.createProgressBar(this, getResources().getString(R.string.loading));

        InappHandler.getInstance().prepareBilling(this, new StoreConfig());

        setContentView(R.layout.activity_main);

        photoView = (PinImage) findViewById(R.id.iv_photo);
        // Lets the map be zoomed in up to seven times.
        photoView.setMaxScale(7.0f);
        photoView.setMinimumScaleType(2);
        // Stays false until the first marker query succeeds. The live-query handlers in onResume
        // use it to ignore updates that arrive before the map has any markers.
        markerLoaded = false;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Takes the ids and title from a setting object that is already set. When it is not,
        // loadMap sets the title later from the map marker's Name.
        if(mainSettingParse != null) {
            settingId = mainSettingParse.getObjectId();
            settingType = mainSettingParse.getString("SettingType");
            if(getSupportActionBar() != null) {
                getSupportActionBar().setTitle(mainSettingParse.getString("Name"));
            }
        }
        if(currentMarker != null) {
            markerId = currentMarker.getObjectId();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        View headerview = navigationView.getHeaderView(0);

        // The drawer header expects a logged-in Parse user. The name and picture are shown only
        // when the user row has them, while the email is always written.
        if(ParseUser.getCurrentUser().has("name")) {
            TextView txtDisplayName = (TextView) headerview.findViewById(R.id.name);
            txtDisplayName.setText(ParseUser.getCurrentUser().getString("name"));
        }
        TextView txtdetails = (TextView) headerview.findViewById(R.id.mail);
        txtdetails.setText(ParseUser.getCurrentUser().getEmail());

        if(ParseUser.getCurrentUser().has("picture")) {
            Target headerTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    ImageView specialProfileImage = (ImageView) ((NavigationView) findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.profileImage);
                    RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                    // A radius of half the longer side turns a square bitmap into a circle. For
                    // example, 200x200 gives a radius of 100.
                    roundedBitmapDrawable.setCornerRadius(Math.max(bitmap.getWidth(), bitmap.getHeight()) / 2.0f);
                    specialProfileImage.setImageDrawable(roundedBitmapDrawable);
                }
                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {}
                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) { }
            };
            ImageView profileImage = (ImageView) headerview.findViewById(R.id.profileImage);
            // Picasso holds its Target weakly, so keeping the anonymous target as a view tag stops
            // it from being collected before the picture arrives.
            profileImage.setTag(headerTarget);
            Picasso.get().load(ParseUser.getCurrentUser().getString("picture")).into(headerTarget);
        }

        // After recreation, the bundle's ids take priority over the intent. The ParseObjects are
        // not stored in the bundle, so when the setting object is missing it is fetched again by
        // id.
        if(savedInstanceState != null) {
            settingId = savedInstanceState.getString("settingId", null);
            settingType = savedInstanceState.getString("settingType", null);
            markerId = savedInstanceState.getString("markerId", null);
            roleId = savedInstanceState.getString("roleId", null);

            // Without a setting object or a setting id there is nothing to load, so the activity
            // closes itself and skips the rest of setup.
            if(mainSettingParse == null && settingId == null) {
                checkShowSettings(false);
                finish();
                return;
            }
            // Picks the first missing step of the load chain. No setting object means fetch the
            // setting, then the map. A setting but no map marker means fetch the marker. Both
            // present means draw at once.
            if(mainSettingParse == null) {
                loadSettingAndMap();
            } else {
                if(currentMarker == null) {
                    loadMapFromParse();
                } else {
                    loadMap(currentMarker);
                }
            }
        } else {// no bundle here we get from itents
            settingId = getIntent().getStringExtra("settingId");
            settingType = getIntent().getStringExtra("settingType");
            markerId = getIntent().getStringExtra("markerId");
            roleId = getIntent().getStringExtra("roleId");

            // The "mainsetting" extra can carry the whole Settings object, which skips the network
            // fetch of the setting.
            mainSettingParse = getIntent().getParcelableExtra("mainsetting");
            if(mainSettingParse == null && settingId == null) {
                checkShowSettings(false);
                finish();
                return;
            }
            if(mainSettingParse == null) {
                loadSettingAndMap();
            } else {
                if(currentMarker == null) {
                    loadMapFromParse();
                } else {
                    loadMap(currentMarker);
                }
            }
        }
        addMarkerFragment = (AddMarkerFragment)getSupportFragmentManager()
                .findFragmentById(R.id.add_marker_fragment);

        // roleId must be supplied by the bundle or the intent, because it is compared here without
        // a null check. Non-Master users get the reduced drawer menu, and onResume applies it
        // again.
        if(!roleId.equals("Master")){
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.activity_player_drawer_nosheet);
        }

        Utils.getInstance().showTutorial(this, 11);

        FloatingActionButton fab = findViewById(R.id.fabAddMap);
        // The button places a new marker at the centre of the view, for example (540, 960) on a
        // 1080x1920 view. It does nothing until the image is ready, because the point has to be
        // converted to image coordinates.
        fab.setOnClickListener(v -> {
            if (photoView == null || !photoView.isReady()) {
                return;
            }
            showCreateMarker(photoView.getWidth() / 2f, photoView.getHeight() / 2f, null);
        });
    }

    /**
     * Opens CreateMapActivity to edit the current map (createPin false). No result is awaited, and
     * currentMarker must already be loaded.
     */
    private void editMap(){
        Intent intent = new Intent(MapActivity.this, CreateMapActivity.class);
        intent.putExtra("settingId", settingId);
        intent.putExtra("roleId", roleId);
        intent.putExtra("markerId", currentMarker.getObjectId());
        intent.putExtra("createPin", false);
        intent.putExtra("mainsetting", mainSettingParse);
        startActivity(intent);
    }

    /**
     * Only the four id strings survive recreation. The setting and marker objects are rebuilt from
     * settingId and markerId by the load chain.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("settingId", settingId);
        outState.putString("settingType", settingType);
        outState.putString("markerId", markerId);
        outState.putString("roleId", roleId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs after onCreate whenever a bundle exists, restoring the same ids and making the same
     * load decision as onCreate.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        settingId = savedInstanceState.getString("settingId", null);
        settingType = savedInstanceState.getString("settingType", null);
        markerId = savedInstanceState.getString("markerId", null);
        roleId = savedInstanceState.getString("roleId", null);

        if(mainSettingParse == null && settingId == null) {
            checkShowSettings(false);
            finish();
        } else {
            if(mainSettingParse == null) {
                loadSettingAndMap();
            } else {
                if(currentMarker == null) {
                    loadMapFromParse();
                } else {
                    loadMap(currentMarker);
                }
            }
        }
    }

    /**
     * Asks for confirmation, then calls the "deleteObjects" cloud function with the map's
     * QueryString and deleteType 3. The reply is a "code|message" string. "200" closes this screen
     * with RESULT_OK, and any other code shows the message part in a dialog.
     */
    private void deleteThisMap(){
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.delete_map_msg);
        builder.setPositiveButton(R.string.yes, (dialog, which) -> {
            progressDialog.show();
            HashMap<String, Object> params = new HashMap<>();
            params.put("queryString", currentMarker.getString("QueryString"));
            params.put("deleteType", 3);
            ParseCloud.callFunctionInBackground("deleteObjects", params, (FunctionCallback<String>) (object, e) -> {
                progressDialog.dismiss();
                if (e == null) {
                    if (object == null) {
                        return;
                    }
                    // For example, "500|Not allowed" splits into ["500", "Not allowed"], so the
                    // dialog shows "Not allowed".
                    String[] result = object.split("\\|");
                    if (result[0].equals("200")) {
                        checkShowSettings(false);
                        // The parent MapActivity opened this screen with Const.DELETE_PIN, so it
                        // receives this objectId and removes the pin of the deleted map from its
                        // own view.
                        Intent marginIntent = new Intent();
                        marginIntent.putExtra("objectId", markerId);
                        setResult(RESULT_OK, marginIntent);
                        finish();
                    } else {
                        MaterialAlertDialogBuilder builder1 = new MaterialAlertDialogBuilder(this);
                        builder1.setMessage(result[1]);
                        builder1.setPositiveButton(R.string.ok, (dialog1, which1) -> {
                        });
                        builder1.show();
                    }
                } else {
                    MaterialAlertDialogBuilder builder1 = new MaterialAlertDialogBuilder(this);
                    builder1.setMessage(R.string.something_wrong);
                    builder1.setPositiveButton(R.string.ok, (dialog1, which1) -> {

                    });
                    builder1.show();
                }
            });

        });
        builder.setNegativeButton(R.string.no, (dialog, which) -> {

        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each request code matches one way this screen launches others. UPDATE comes from the
        // groups screen, UPDATE_PIN from pin options, UPDATE_MAP_CREATE from creating a child map,
        // and DELETE_PIN from a child map or marker screen that may have deleted its object.
        switch (requestCode) {
            case Const.UPDATE:
                if(resultCode == RESULT_OK) {
                    // Group membership changes which pin settings are visible, so the markers are
                    // queried again.
                    loadMarkers();
                }
                break;
            case Const.UPDATE_PIN:
                if(resultCode == RESULT_OK) {
                    // I need to refresh all the markers icons
                    ArrayList<String> modifiedList = data.getStringArrayListExtra("modified");
                    // Restyles only markers whose PinSetting id appears in "modified", using the
                    // cached pin setting. For example, with modified = ["a"], markers on setting
                    // "a" get the new image type, colour and font, and the rest stay as they are.
                    for (MarkerClass marker : photoView.getMarkers()) {
                        if(modifiedList.contains(marker.parentObj.getString("PinSetting"))) {
                            ParseObject pinSettingParse = com.cytevo.rpg.campaign.manager.RPGCampaignManagerApp.pinSettingList.get(marker.parentObj.getString("PinSetting"));
                            marker.changeSetting(this, pinSettingParse.getString("ImageType")
                                    , pinSettingParse.getString("Color")
                                    , pinSettingParse.getString("FontName"));
                        }
                    }
                    photoView.invalidate();
                }
                break;
            case Const.UPDATE_MAP_CREATE:
                if(resultCode == RESULT_OK) {
                    // CreateMapActivity returns the saved child map marker. It is styled from the
                    // cached pin setting and added to the view, since createMap already removed
                    // the pending placeholder.
                    ParseObject markerParse =  data.getParcelableExtra("currentMarker");
                    if(markerParse != null) {
                        ParseObject pinSettingObj = com.cytevo.rpg.campaign.manager.RPGCampaignManagerApp.pinSettingList.get(markerParse.get("PinSetting"));

                        MarkerClass markerClass = new MarkerClass(this, markerParse
                                , pinSettingObj.getString("ImageType")
                                , pinSettingObj.getString("Color")
                                , pinSettingObj.getString("FontName"));
                        photoView.addMarker(markerClass);
                        photoView.invalidate();
                    }
                }
                break;
            case Const.DELETE_PIN:
                if(resultCode == RESULT_OK) {
                    // The objectId is set only when the child screen deleted something, so a plain
                    // back press adds no extra and nothing is removed.
                    String markerIdFromResult = data.getStringExtra("objectId");
                    if(markerIdFromResult != null) {
                        MarkerClass marker = photoView.getMarkerById(markerIdFromResult);
                        photoView.removeMarker(marker);
                        photoView.invalidate();
                    }
                }
                break;
        }
    }

   /**
    * First step of the chain when only settingId is known. It shows the spinner, clears the
    * markers, and marks the image as not ready so later markers are queued. Then it fetches the
    * Settings row by id and continues with loadMapFromParse. The error callbacks are empty, so the
    * spinner stays visible on failure.
    */
   public void loadSettingAndMap() {
       ProgressBar progressBar = (ProgressBar)findViewById(R.id.progress);
       if(progressBar != null) {
           progressBar.setVisibility(View.VISIBLE);
       }

       if(photoView != null) {
           photoView.clearMarks();
           photoViewIsReady = false;
       }

       ParseQuery<ParseObject> settingQuery = ParseQuery.getQuery("Settings");
       ParseUtils.getInstance().GetQueryAndPin(this, settingQuery, settingId, null,  new ParseUtils.OnQueryAndPinListener() {
           @Override
           public void onQueryCorrectly(Object value, HashMap<String, Object> params, boolean isCache) {
               mainSettingParse = (ParseObject) value;
               loadMapFromParse();
           }

           @Override
           public void onQueryConnectionError(HashMap<String, Object> params) {
           }

           @Override
           public void onQueryError(ParseException exception, HashMap<String, Object> params, boolean isCache) {

           }
       }, false);
    }

    /**
     * Second step of the chain: resolve which Marker row is the map, fetch it, and hand it to
     * loadMap. Requires mainSettingParse when markerId is null.
     */
    public void loadMapFromParse() {
       ProgressBar progressBar = (ProgressBar)findViewById(R.id.progress);
       if(progressBar != null) {
           progressBar.setVisibility(View.VISIBLE);
       }

       if(photoView != null) {
           photoView.clearMarks();
           photoViewIsReady = false;
       }
       // No particular map was asked for, so the setting's top-level map (RootMap) is opened.
       if(markerId == null) {
           markerId = mainSettingParse.getString("RootMap");
       }

       ParseQuery<ParseObject> markerQuery = ParseQuery.getQuery("Marker");
       ParseUtils.getInstance().GetQueryAndPin(this, markerQuery, markerId, null, new ParseUtils.OnQueryAndPinListener() {
           @Override
           public void onQueryCorrectly(Object value, HashMap<String, Object> params, boolean isCache) {
               currentMarker = (ParseObject) value;
               loadMap(currentMarker);
           }

           @Override
           public void onQueryConnectionError(HashMap<String, Object> params) {
           }

           @Override
           public void onQueryError(ParseException exception, HashMap<String, Object> params, boolean isCache) {

           }
       }, false);
    }

    /**
     * Reloads the app-wide pin settings for this setting and then the markers. The refresh menu
     * item and the group listener also use it, and the failure callback leaves the spinner
     * showing.
     */
    private void loadPinSettings(){
        ProgressBar progressBar = (ProgressBar)findViewById(R.id.progress);
        if(progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        com.cytevo.rpg.campaign.manager.RPGCampaignManagerApp.app.loadPinSettings(settingId, null, new OnParseObjectsLoaded() {
            @Override
            public void onLoaded(HashMap<String, Object> params) {

                loadMarkers();
            }

            @Override
            public void onFailed(HashMap<String, Object> params) {

            }
        });
    }

    /**
     * Queries every child Marker of the current map. For non-Master users the query is limited to
     * non-hidden markers whose PinSetting is visible. A pin setting is visible when its Visibility
     * list contains "Party" or the id of any group in groupsList. For example, A ["Party"], B
     * ["g1"] and C ["g2"] with groups {g1} allow [A, B], so markers on C are not returned.
     */
    private void loadMarkers(){
        checkFab();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Marker");
        query.whereEqualTo("Parent", currentMarker.getObjectId());
        if (!roleId.equals("Master")) {

            ArrayList<String> allVisibilities = new ArrayList<>();
            for (ParseObject currentPinSetting : RPGCampaignManagerApp.pinSettingList.values()) {
                List<String> currPinSettingVisibilities = currentPinSetting.getList("Visibility");
                if (currPinSettingVisibilities.contains("Party")) {
                    // The contains check keeps each pin setting id once even when several groups
                    // match it.
                    if (!allVisibilities.contains(currentPinSetting.getObjectId())) {
                        allVisibilities.add(currentPinSetting.getObjectId());
                    }
                }
            }
            for (ParseObject currentGroup : RPGCampaignManagerApp.groupsList.values()) {

                for (ParseObject currentPinSetting : RPGCampaignManagerApp.pinSettingList.values()) {
                    List<String> currPinSettingVisibilities = currentPinSetting.getList("Visibility");
                    if (currPinSettingVisibilities.contains(currentGroup.getObjectId())) {
                        if (!allVisibilities.contains(currentPinSetting.getObjectId())) {
                            allVisibilities.add(currentPinSetting.getObjectId());
                        }
                    }
                }
            }
            query.whereContainedIn("PinSetting", allVisibilities);
            query.whereEqualTo("Hidden", false);
        }

        // We don't want to limit the query results
        query.setLimit(-1);

        ParseUtils.getInstance().FindQueryAndPin(this, query, null, new ParseUtils.OnQueryAndPinListener() {
            @Override
            public void onQueryCorrectly(Object value, HashMap<String, Object> params, boolean isCache) {
                // Set on any successful reply, empty or not, so live updates are accepted from
                // then on.
                markerLoaded = true;

                if(value == null) {
                    if (photoView != null) {
                        photoView.clearMarks();
                    }
                } else {
                    if (photoView != null) {
                        photoView.clearMarks();
                    }
                    // Drops markers queued by an earlier load, so they are not added again when
                    // the image arrives.
                    tempMarkerList.clear();
                    // I need retrieve list of pinSettings from main setting Settings and set it in the marker
                    for(ParseObject markerParse: ((List<ParseObject>)value)) {
                        if (com.cytevo.rpg.campaign.manager.RPGCampaignManagerApp.pinSettingList == null) {
                            continue;
                        }
                        if (markerParse == null || markerParse.get("PinSetting") == null) {
                            continue;
                        }

                        // Markers are keyed to pin settings only through the cache, so pin
                        // settings must be loaded before this runs. loadPinSettings guarantees
                        // that by calling loadMarkers from its callback.
                        ParseObject pinSettingObj = com.cytevo.rpg.campaign.manager.RPGCampaignManagerApp.pinSettingList.get(markerParse.get("PinSetting"));
                        if (pinSettingObj == null) {
                            // A marker whose pin setting is not cached is skipped.
                            continue;
                        }

                        MarkerClass markerClass = new MarkerClass(MapActivity.this, markerParse
                                , pinSettingObj.getString("ImageType")
                                , pinSettingObj.getString("Color")
                                , pinSettingObj.getString("FontName"));
                        // nasty bug here sometime the map is not ready, so I can't add markes to it
                        if(photoViewIsReady) {
                            photoView.addMarker(markerClass);
                        } else {
                            // MyCallback.onSuccess adds these queued markers once the image has
                            // been set and then empties the list.
                            tempMarkerList.add(markerClass);
                        }
                    }
                    photoView.invalidate();

                    ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onQueryConnectionError(HashMap<String, Object> params) {

            }

            @Override
            public void onQueryError(ParseException exception, HashMap<String, Object> params, boolean isCache) {

            }
        }, false);
    }

    /**
     * Makes rootMarker the shown map. It publishes the setting's AdvancedMode flag app-wide, sets
     * the title, and starts the image download. It then loads groups, pin settings and markers,
     * and installs the tap, long-press and drag handling. Each call replaces the previous gesture
     * detector and touch listener.
     */
    public void loadMap(ParseObject rootMarker) {
        if(mainSettingParse != null) {
            com.cytevo.rpg.campaign.manager.RPGCampaignManagerApp.isAdvancedMode = mainSettingParse.getBoolean("AdvancedMode");
        }
        ProgressBar progressBar = (ProgressBar)findViewById(R.id.progress);
        if(progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        currentMarker = rootMarker;
        getSupportActionBar().setTitle(currentMarker.getString("Name"));
        markerId = currentMarker.getObjectId();

        // A marker without a Map file shows no image. photoViewIsReady then stays false, and any
        // loaded markers remain queued.
        ParseFile file = currentMarker.getParseFile("Map");
        if(file != null) {
            if (photoView != null) {
                photoView.clearMarks();
                photoViewIsReady = false;
            }

            // loadCachedImage is one shared callback, so the last file set here is the one looked
            // up when a download finishes. Picasso's fetch only fills the disk cache and hands no
            // bitmap back.
            loadCachedImage.setFile(file);
            // on completion MyCallback shows the cached image
            Picasso.get()
                    .load(file.getUrl())
                    .fetch(loadCachedImage);

        } else {
            if (photoView != null) {
                photoView.clearMarks();
                photoViewIsReady = false;
            }
        }
        // I need to load group and pin settings
        if(com.cytevo.rpg.campaign.manager.RPGCampaignManagerApp.groupsList == null) {
            com.cytevo.rpg.campaign.manager.RPGCampaignManagerApp.app.loadGroups(settingId, roleId, null, new OnParseObjectsLoaded() {
                @Override
                public void onLoaded(HashMap<String, Object> params) {
                    loadPinSettings();
                }

                @Override
                public void onFailed(HashMap<String, Object> params) {

                }
            });
        } else {
            loadPinSettings();
        }

        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (!photoView.isReady()) {
                    return true;
                }
                if(addMarkerFragment.getView().getVisibility() == View.VISIBLE) {
                    ParseObject pinSetting = null;
                    if (createMarker != null) {
                        pinSetting = createMarker.getParentSetting();
                    }
                    showCreateMarker(e.getX(), e.getY(), pinSetting);
                    return true;
                }

                // Converts screen pixels to image pixels, the space where markers live. It returns
                // null when the view cannot map the point yet, and the tap is then ignored.
                PointF point = photoView.viewToSourceCoord(e.getX(), e.getY());
                if (point == null) {
                    return true;
                }

                MarkerClass marker = photoView.checkMarkers(point.x, point.y);

                if (marker != null) {
                    // Zooms to three times and centres on the marker before leaving, so the view
                    // is in that state on return.
                    photoView.setScaleAndCenter(3f, point);
                    if (marker.parentObj.getBoolean("IsMap")) {
                        Intent intentMap = new Intent(MapActivity.this, MapActivity.class);
                        intentMap.putExtra("settingId", settingId);
                        intentMap.putExtra("settingType", settingType);
                        intentMap.putExtra("roleId", roleId);
                        intentMap.putExtra("mainsetting", mainSettingParse);
                        intentMap.putExtra("markerId", marker.parentObj.getObjectId());
                        startActivityForResult(intentMap, Const.DELETE_PIN);
                    } else {
                        Intent intentMarker = new Intent(MapActivity.this, MarkerActivity.class);
                        intentMarker.putExtra("pinId", marker.parentObj.getObjectId());
                        intentMarker.putExtra("roleId", roleId);
                        intentMarker.putExtra("setting", mainSettingParse);
                        intentMarker.putExtra("settingId", settingId);
                        startActivityForResult(intentMarker, Const.DELETE_PIN);
                    }
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (!photoView.isReady()) {
                    return;
                }

                PointF point = photoView.viewToSourceCoord(e.getX(), e.getY());
                if (point == null) {
                    return;
                }

                if(addMarkerFragment.getView().getVisibility() == View.VISIBLE) {
                    return;
                }

                MarkerClass marker = photoView.checkMarkers(point.x, point.y);
                if(marker != null){
                    createMarker = marker;
                    isDragging = true;

                } else {
                    showCreateMarker(e.getX(), e.getY(), null);
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Returning false leaves scroll gestures to the image view, so panning still
                // works.
                return false;
            }
        });

        // Completes drags. On ACTION_MOVE during a drag, the marker's Coordinates follow the
        // finger in image pixels. On ACTION_UP the dragged marker is saved and the drag ends. If
        // the placement panel is open, both events instead move the pending marker. Every other
        // event goes to the gesture detector.
        photoView.setOnTouchListener((v, event) -> {

            if (event.getAction() == MotionEvent.ACTION_UP && isDragging) {

                if(addMarkerFragment.getView().getVisibility() == View.VISIBLE) {
                    ParseObject pinSetting = null;
                    if (createMarker != null) {
                        pinSetting = createMarker.getParentSetting();
                    }
                    showCreateMarker(event.getX(), event.getY(), pinSetting);
                    return true;
                }
                // The result callbacks are empty. The marker on screen already shows the new
                // position whether or not the save succeeds.
                ParseUtils.getInstance().PinAndSave(this, createMarker.parentObj, null, new ParseUtils.OnPinAndSaveListener() {
                    @Override
                    public void onSavedCorrectly(HashMap<String, Object> params, boolean isCache) {

                    }

                    @Override
                    public void onSavedError(ParseException exception, HashMap<String, Object> params, boolean isCache) {

                    }

                    @Override
                    public void onSavedConnectionError(HashMap<String, Object> params) {

                    }
                }, false);

                // Clearing both fields ends the drag, so the next ACTION_MOVE goes to the gesture
                // detector again.
                createMarker = null;
                isDragging = false;
                photoView.invalidate();

                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {

                if (createMarker == null || !isDragging) {
                    return gestureDetector.onTouchEvent(event);
                }
                PointF point = photoView.viewToSourceCoord(event.getX(), event.getY());

                if (point == null) {
                    return false;
                }

                if(addMarkerFragment.getView().getVisibility() == View.VISIBLE) {
                    ParseObject pinSetting = null;
                    if (createMarker != null) {
                        pinSetting = createMarker.getParentSetting();
                    }
                    showCreateMarker(event.getX(), event.getY(), pinSetting);
                    return true;
                }

                // Coordinates are stored as "x|y" in image pixels; for example, a finger over
                // image point (812.5, 304.0) stores "812.5|304.0". mapChanger parses this format
                // back by splitting on "|".
                createMarker.parentObj.put("Coordinates", point.x + "|" + point.y);
                photoView.invalidate();
                return true;
            }
            return gestureDetector.onTouchEvent(event);
        });

    }

    /**
     * Shows the add button only when the user may create with at least one pin setting. Master may
     * use any of them. Others need "Party" or one of their group ids in the pin setting's
     * WritePermission list. A pin setting can be counted twice, but only emptiness matters.
     * pinSettingList must already be loaded, and unlike showCreateMarker this does not skip pin
     * settings marked Deleted.
     */
    private void checkFab(){
        Object[] pinsettingsArr = com.cytevo.rpg.campaign.manager.RPGCampaignManagerApp.pinSettingList.values().toArray();

        List<ParseObject> allPinsettings = new ArrayList<>();

        if(!roleId.equals("Master")) {
            //ctrl the pinSettingList
            for(Object pinsetting: pinsettingsArr) {
                ParseObject pinsettingParseObject = (ParseObject)pinsetting;
                if(pinsettingParseObject == null) {
                    continue;
                }
                List<String> currPinSettingCreatePermissions = pinsettingParseObject.getList("WritePermission");
                if(currPinSettingCreatePermissions.contains("Party")) {
                    allPinsettings.add(pinsettingParseObject);
                }
                for(String currGroup : currPinSettingCreatePermissions) {
                    if (com.cytevo.rpg.campaign.manager.RPGCampaignManagerApp.groupsList.containsKey(currGroup)) {
                        allPinsettings.add(pinsettingParseObject);
                    }
                }
            }
        } else {
            for(Object pinsetting: pinsettingsArr) {
                allPinsettings.add((ParseObject) pinsetting);
            }
        }
        FloatingActionButton fab = findViewById(R.id.fabAddMap);

        if(!allPinsettings.isEmpty()) {
            fab.show();
        } else {
            fab.hide();
        }
    }

    /**
     * Starts or moves the pending marker at view point (xView, yView). It builds the list of pin
     * settings the user may create with, leaving out those marked Deleted, and returns if the list
     * is empty. It then shows the panel and wires its callback. The pin setting used is the one
     * passed in, or otherwise the first allowed one. The marker is placed in image coordinates and
     * zoomed to.
     */
    private void showCreateMarker(float xView, float yView, ParseObject pinsetting) {

        if (RPGCampaignManagerApp.pinSettingList == null) {
            return;
        }
        Object[] pinsettingsArr = RPGCampaignManagerApp.pinSettingList.values().toArray();

        List<ParseObject> allPinsettings = new ArrayList<>();

        if(!roleId.equals("Master")) {
            for(Object pinsetting1: pinsettingsArr) {
                ParseObject pinsettingParseObject = (ParseObject)pinsetting1;
                if(pinsettingParseObject == null || pinsettingParseObject.getBoolean("Deleted")) {
                    continue;
                }
                List<String> currPinSettingCreatePermissions = pinsettingParseObject.getList("WritePermission");
                if(currPinSettingCreatePermissions.contains("Party")) {
                    allPinsettings.add(pinsettingParseObject);
                }
                for(String currGroup : currPinSettingCreatePermissions) {
                    if (RPGCampaignManagerApp.groupsList.containsKey(currGroup)) {
                        allPinsettings.add(pinsettingParseObject);
                    }
                }
            }
        } else {
            for(Object pinsetting1: pinsettingsArr) {
                ParseObject pinsettingParseObject = (ParseObject)pinsetting1;
                if(!pinsettingParseObject.getBoolean("Deleted")) {
                    allPinsettings.add(pinsettingParseObject);
                }
            }
        }
        if(allPinsettings.isEmpty()) {
            return;
        }

        FloatingActionButton fab = findViewById(R.id.fabAddMap);
        fab.hide();

        PointF point = photoView.viewToSourceCoord(xView, yView);
        if (point == null) {
            return;
        }

        addMarkerFragment.getView().setVisibility(View.VISIBLE);
        addMarkerFragment.refresh(roleId);
        // After a successfull SAVE I need to redraw the marker list :(
        addMarkerFragment.setOnFragmentDataExchange(message -> {
            if (message != null && message.containsKey("create") && message.getBoolean("create")) {
                checkFab();

                if(createMarker == null || createMarker.parentObj == null) {
                    return;
                }
                String markerName = message.getString("name");
                ParseObject markerParse = createMarker.parentObj;
                markerParse.put("Name", markerName);

                HashMap<String, Object> params = new HashMap<>();
                params.put("fakeMarker", markerParse);
                // Map markers still need an image, so they go to CreateMapActivity. Plain pins are
                // saved at once.
                if(markerParse.getBoolean("IsMap")) {
                    createMap(params);
                } else {
                    createPinMarker(params);
                }
                if(addMarkerFragment.getView().getVisibility() == View.VISIBLE) {
                    addMarkerFragment.getView().setVisibility(View.GONE);
                }
            } else if (message != null && message.containsKey("change") && message.getBoolean("change")) {

                ParseObject pinsettingParse = message.getParcelable("setting");
                createMarker.setParentSetting(pinsettingParse);
                createMarker.changeSetting(this, pinsettingParse.getString("ImageType")
                        , pinsettingParse.getString("Color")
                        , pinsettingParse.getString("FontName"));
                // IsMap and PinSetting are updated together with the style, so a later "create"
                // routes the marker by the newly chosen setting.
                createMarker.parentObj.put("IsMap", pinsettingParse.getBoolean("IsMap"));
                createMarker.parentObj.put("PinSetting", pinsettingParse.getObjectId());
                if (photoView != null) {
                    photoView.invalidate();
                }
            } else {
                checkFab();
                if (addMarkerFragment.getView().getVisibility() == View.VISIBLE) {
                    addMarkerFragment.getView().setVisibility(View.GONE);

                    if (photoView != null) {
                        photoView.removeMarker(createMarker);
                        photoView.invalidate();
                    }
                }
            }
        });
        if(com.cytevo.rpg.campaign.manager.RPGCampaignManagerApp.pinSettingList == null) {
            return;
        }
        ParseObject pinsettingParse = pinsetting;
        if(pinsetting == null) {
            // Takes the first allowed pin setting, in the order the cache's values come out, when
            // the caller gave none, as with the FAB and a long press on empty map.
            pinsettingParse = allPinsettings.get(0);
        }
        if(createMarker == null) {
            ParseObject markerParse = new ParseObject("Marker");
            markerParse.put("Coordinates", point.x + "|" + point.y);
            markerParse.put("IsMap", pinsettingParse.getBoolean("IsMap"));
            markerParse.put("PinSetting", pinsettingParse.getObjectId());

            // Markers created by Master start hidden. Player markers are saved with Hidden false,
            // which is the value the non-Master marker query requires, so other players can see
            // them.
            if(roleId.equals("Master")) {
                markerParse.put("Hidden", true);
            } else {
                markerParse.put("Hidden", false);
            }

            createMarker = new MarkerClass(this, markerParse, pinsettingParse.getString("ImageType")
                    , pinsettingParse.getString("Color")
                    , pinsettingParse.getString("FontName"));
            createMarker.setParentSetting(pinsettingParse);
        } else {
            createMarker.parentObj.put("Coordinates", point.x + "|" + point.y);
            createMarker.parentObj.put("IsMap", pinsettingParse.getBoolean("IsMap"));
            createMarker.parentObj.put("PinSetting", pinsettingParse.getObjectId());
            createMarker.changeSetting(this, pinsettingParse.getString("ImageType")
                    , pinsettingParse.getString("Color")
                    , pinsettingParse.getString("FontName"));
            createMarker.setParentSetting(pinsettingParse);
        }

        // A new marker inherits ParentSetting and QueryString from the map it sits on. QueryString
        // is also what deleteThisMap sends to the cloud function.
        createMarker.parentObj.put("ParentSetting", currentMarker.getString("ParentSetting"));
        createMarker.parentObj.put("QueryString", currentMarker.getString("QueryString"));
        createMarker.parentObj.put("Owner", ParseUser.getCurrentUser().getObjectId());

        if (photoView != null) {
            // Removing before adding keeps a reused pending marker from being drawn twice.
            photoView.removeMarker(createMarker);
            photoView.addMarker(createMarker);
            photoView.setScaleAndCenter(3f, point);
            photoView.invalidate();
            // The panel appearing changes the layout. mapChanger re-centres on the marker once
            // that layout pass is done and then unregisters itself.
            photoView.addOnLayoutChangeListener(mapChanger);
        }
    }

    /**
     * Hands a new map marker to CreateMapActivity, which still needs its image. The placeholder is
     * removed here, and the saved marker comes back through the UPDATE_MAP_CREATE branch of
     * onActivityResult.
     */
    private void createMap(HashMap<String, Object> params) {
        ParseObject markerParse = (ParseObject) params.get("fakeMarker");
        if(markerParse == null) {
            return;
        }
        photoView.removeMarker(createMarker);
        photoView.invalidate();
        createMarker = null;

        markerParse.put("Parent", currentMarker.getObjectId());
        markerParse.put("ParentSetting", currentMarker.getString("ParentSetting"));

        markerParse.put("Owner", ParseUser.getCurrentUser().getObjectId());
        markerParse.put("Desc", "");

        if(roleId.equals("Master")) {
            markerParse.put("Hidden", true);
        } else {
            markerParse.put("Hidden", false);
        }

        Intent intent = new Intent(MapActivity.this, CreateMapActivity.class);
        intent.putExtra("settingId", settingId);
        intent.putExtra("roleId", roleId);
        intent.putExtra("marker", markerParse);
        intent.putExtra("createPin", true);
        intent.putExtra("QueryString", currentMarker.getString("QueryString"));
        intent.putExtra("mainsetting", mainSettingParse);
        startActivityForResult(intent, Const.UPDATE_MAP_CREATE);
    }

    /**
     * Fills in the remaining fields of a new pin and saves it. params carries the marker, setting
     * and settingId into the callbacks. On success the placeholder is swapped for a marker built
     * from the saved row, and MarkerActivity opens with DELETE_PIN. A save or connection error
     * offers a retry with the same params, or removes the placeholder.
     */
    private void createPinMarker(HashMap<String, Object> params) {
        ParseObject markerParse = (ParseObject) params.get("fakeMarker");
        if(markerParse == null) {
            return;
        }

        markerParse.put("Parent", currentMarker.getObjectId());
        markerParse.put("ParentSetting", currentMarker.getString("ParentSetting"));
        markerParse.put("QueryString", currentMarker.getString("QueryString"));
        markerParse.put("Owner", ParseUser.getCurrentUser().getObjectId());
        markerParse.put("Desc", "");

        if(roleId.equals("Master")) {
            markerParse.put("Hidden", true);
        } else {
            markerParse.put("Hidden", false);
        }

        params.put("realMarker", markerParse);
        params.put("setting", mainSettingParse);
        params.put("settingId", settingId);
        ParseUtils.getInstance().PinAndSave(this, markerParse, params, new ParseUtils.OnPinAndSaveListener() {
            @Override
            public void onSavedCorrectly(HashMap<String, Object> params, boolean isCache) {
                if(params == null) {
                    return;
                }
                // These come from params, not from the fields; this settingId shadows the field of
                // the same name.
                String settingId = (String)params.get("settingId");
                ParseObject setting = (ParseObject) params.get("setting");
                if(settingId == null || setting == null) {
                    return;
                }
                if (photoView == null || createMarker == null) {
                    return;
                }
                photoView.removeMarker(createMarker);
                photoView.invalidate();
                createMarker = null;

                ParseObject markerParse = (ParseObject) params.get("realMarker");
                if(markerParse == null) {
                    return;
                }
                if (com.cytevo.rpg.campaign.manager.RPGCampaignManagerApp.pinSettingList == null) {
                    return;
                }
                ParseObject pinSettingObj = com.cytevo.rpg.campaign.manager.RPGCampaignManagerApp.pinSettingList.get(markerParse.get("PinSetting"));
                if (pinSettingObj == null) {
                    return;
                }
                MarkerClass markerClass = new MarkerClass(MapActivity.this, markerParse
                        , pinSettingObj.getString("ImageType")
                        , pinSettingObj.getString("Color")
                        , pinSettingObj.getString("FontName"));
                photoView.addMarker(markerClass);
                photoView.invalidate();

                Intent intentMarker = new Intent(MapActivity.this, MarkerActivity.class);
                intentMarker.putExtra("pinId", markerParse.getObjectId());
                intentMarker.putExtra("marker", markerParse);
                intentMarker.putExtra("roleId", roleId);
                intentMarker.putExtra("setting", setting);
                intentMarker.putExtra("settingId", settingId);
                startActivityForResult(intentMarker, Const.DELETE_PIN);
            }

            @Override
            public void onSavedError(ParseException exception, HashMap<String, Object> params, boolean isCache) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(MapActivity.this);
                builder.setTitle(R.string.warning);
                builder.setMessage(R.string.framework_something_retry);
                builder.setPositiveButton(R.string.framework_retry, (dialog, which) -> {
                 // Retrying passes the same params map back in. createPinMarker writes the same
                 // keys again, so nothing piles up.
                 createPinMarker(params);
                });
                builder.setNegativeButton(R.string.no, (dialog, which) -> {
                    if (photoView == null || createMarker == null) {
                        return;
                    }
                    photoView.removeMarker(createMarker);
                    photoView.invalidate();
                });
                builder.show();
            }

            @Override
            public void onSavedConnectionError(HashMap<String, Object> params) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(MapActivity.this);
                builder.setTitle(R.string.warning);
                builder.setMessage(R.string.framework_connection_error_retry);
                builder.setPositiveButton(R.string.framework_retry, (dialog, which) -> {
                    createPinMarker(params);
                });
                builder.setNegativeButton(R.string.no, (dialog, which) -> {
                    if (photoView == null || createMarker == null) {
                        return;
                    }
                    photoView.removeMarker(createMarker);
                    photoView.invalidate();
                });
                builder.show();
            }
        }, true);

        if (photoView != null) {
            photoView.invalidate();
        }
    }

    /**
     * Picasso fetch callback for the map image. setFile must be called before the fetch starts. On
     * success it finds the downloaded file in the disk cache, shows it, marks the view ready and
     * flushes the queued markers. Failures show a generic error.
     */
    public class MyCallback implements Callback {

        ParseFile file;

        public void setFile(ParseFile file) {
            this.file = file;
        }

        @Override
        public void onSuccess() {
            File imageFile = getImageFile(file.getUrl());
            if (imageFile == null) {
                showMapLoadError();
                return;
            }
            // Set before the queued markers are flushed, so markers that arrive from this point
            // are added directly instead of queued.
            photoViewIsReady = true;
            photoView.setImage(ImageSource.uri(imageFile.getPath()));
            if(!tempMarkerList.isEmpty()) {
                for (MarkerClass markerClass : tempMarkerList) {
                    photoView.addMarker(markerClass);
                }

                photoView.invalidate();
                tempMarkerList.clear();
            }

        }

        @Override
        public void onError(Exception e) {
            e.printStackTrace();
            showMapLoadError();
        }
    }

    /**
     * Finds the cached response body for targetUrl in the "picasso-cache" folder under the cache
     * dir. Each cache entry is a pair of files: "key.0" starts with the request URL and "key.1"
     * holds the body. For example, if "abc.0" begins with targetUrl, "abc.1" is returned when it
     * exists. It returns null when the folder is missing or no entry matches.
     */
    public File getImageFile(String targetUrl) {

        final String cacheKeyPrefix = getCacheDir().getAbsolutePath();
        String path = cacheKeyPrefix + "/picasso-cache/";
        File[] files = new File(path).listFiles();
        if (files == null) {
            return null;
        }
        for (File file : files) {
            String name = file.getName();
            if(name.contains(".")) {
                String ext = name.substring(name.lastIndexOf("."));
                if (ext.equals(".0")) {
                    try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                        String firstLine = reader.readLine();
                        if(firstLine.equals(targetUrl)) {
                            File imageFile = new File(path + name.replace(".0", ".1"));
                            if(imageFile.exists()) {
                                return imageFile;
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        }

        return null;
    }

    private void showMapLoadError() {
        // Showing a dialog on a finishing or destroyed activity fails, so load errors arriving
        // late are dropped.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setMessage(R.string.something_wrong);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
        });
        builder.show();
    }

    /**
     * Back first closes an open drawer. Otherwise the app-wide caches are cleared if this is the
     * root map, and then the activity goes back.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            checkShowSettings(false);
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Checks whether the user may create with the current map's own pin setting. The rules match
     * checkFab: Master always, others through "Party" or one of their groups in WritePermission.
     */
    private boolean canAddPin(){
        String pinSettingId = currentMarker.getString("PinSetting");
        if(roleId.equals("Master")) {
            return true;
        }
        //ctrl the pinSettingList
        ParseObject pinSettingObj = com.cytevo.rpg.campaign.manager.RPGCampaignManagerApp.pinSettingList.get(pinSettingId);

        if(pinSettingObj != null) {
            List<String> currPinSettingCreatePermissions = pinSettingObj.getList("WritePermission");
            if(currPinSettingCreatePermissions.contains("Party")) {
                return true;
            }
            for(String currGroup : currPinSettingCreatePermissions) {
                if (com.cytevo.rpg.campaign.manager.RPGCampaignManagerApp.groupsList.containsKey(currGroup)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Decides whether the current map may be edited or deleted. A missing map, or a pin setting
     * that is null or "Root", gives false. After that Master is always allowed, and others need
     * "Party" or one of their groups in WritePermission.
     */
    private boolean canIWrite(){
        if(currentMarker == null) {
            return false;
        }
        String pinSettingId = currentMarker.getString("PinSetting");
        if(pinSettingId == null || pinSettingId.equals("Root")) {
            return false;
        }
        if(roleId.equals("Master")) {
            return true;
        }
        //ctrl the pinSettingList
        ParseObject pinSettingObj = com.cytevo.rpg.campaign.manager.RPGCampaignManagerApp.pinSettingList.get(pinSettingId);

        if(pinSettingObj != null) {
            List<String> currPinSettingCreatePermissions = pinSettingObj.getList("WritePermission");
            if(currPinSettingCreatePermissions == null) {
                return false;
            }
            if(currPinSettingCreatePermissions.contains("Party")) {
                return true;
            }
            for(String currGroup : currPinSettingCreatePermissions) {
                if (com.cytevo.rpg.campaign.manager.RPGCampaignManagerApp.groupsList.containsKey(currGroup)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void onItemActionClick(int i) { // for my bloody actionsheet
        if(i == R.id.previous_map) {
            checkShowSettings(false);
            finish();
        } else if(i == R.id.refresh_map) {
            loadPinSettings();
        } else if(i == R.id.edit_map_details) {
            editMap();
        } else if(i == R.id.delete_map) {
            deleteThisMap();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        boolean canIBeWrite = false;

        canIBeWrite = canIWrite();

        if(currentMarker == null || currentMarker.getString("PinSetting") == null) {
            return super.onOptionsItemSelected(item);
        }
        // Despite its name, isRoot is true when the current map's pin setting is not "Root", that
        // is, for a child map.
        boolean isRoot = !currentMarker.getString("PinSetting").equals("Root");

        if (id == R.id.action_move_up) {
            int orientation = getResources().getConfiguration().orientation;

            FrameworkKotlinMenu menu = new FrameworkKotlinMenu();

            // Four menu layouts, chosen by write access and isRoot. Both give menu_m_u_s_d, write
            // alone gives menu_u_s, isRoot alone gives menu_m_u, and neither gives menu_u. The
            // portrait flag tells FrameworkKotlinMenu the screen orientation.
            if(canIBeWrite && isRoot) {
                menu.setMenu(this, getString(R.string.map_menu_title), this
                        , R.menu.menu_m_u_s_d,
                        orientation == Configuration.ORIENTATION_PORTRAIT);
            } else {
                if(canIBeWrite) {
                    menu.setMenu(this, getString(R.string.map_menu_title), this
                            , R.menu.menu_u_s,
                            orientation == Configuration.ORIENTATION_PORTRAIT);
                } else {
                    if(isRoot) {
                        menu.setMenu(this, getString(R.string.map_menu_title), this
                                , R.menu.menu_m_u,
                                orientation == Configuration.ORIENTATION_PORTRAIT);
                    } else {
                        menu.setMenu(this, getString(R.string.map_menu_title), this
                                , R.menu.menu_u,
                                orientation == Configuration.ORIENTATION_PORTRAIT);
                    }
                }
            }

        } else if(id == R.id.action_search) {
            Intent intentSearch = new Intent(MapActivity.this, SearchActivity.class);
            intentSearch.putExtra("queryString", currentMarker.getString("QueryString"));
            intentSearch.putExtra("roleId", roleId);
            intentSearch.putExtra("setting", mainSettingParse);
            intentSearch.putExtra("settingId", settingId);
            // Search is scoped by the map's QueryString and also receives the setting's root map
            // id.
            intentSearch.putExtra("rootMap", mainSettingParse.getString("RootMap"));
            startActivity(intentSearch);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The Marker row shown as the map; its objectId is the Parent of every marker loaded onto it.
     */
    private ParseObject currentMarker;
    private ParseObject mainSettingParse;
    private GestureDetector gestureDetector;
    private boolean isDragging = false;
    /**
     * Either the new marker being placed or the existing marker being dragged. isDragging tells
     * the two apart during touch handling.
     */
    private MarkerClass createMarker = null;

    /**
     * True once the image has been set by MyCallback. While false, loaded markers go to
     * tempMarkerList.
     */
    private boolean photoViewIsReady = false;

    private boolean markerLoaded = false;

    // markers waiting until the map image is ready
    private ArrayList<MarkerClass> tempMarkerList = new ArrayList<>();

    /**
     * Adds markers that became visible through a live-query addition. The query takes non-hidden
     * children whose pin setting's Visibility contains pinsettingId. For example, if pin setting C
     * lists ["g2"] and an object with id "g2" arrives, C's markers are fetched. Markers already on
     * the view, matched by objectId, are skipped, and the rest are added or queued.
     */
    private void addMarkers(String pinsettingId) {
        ParseQuery<ParseObject> query;
        query = ParseQuery.getQuery("Marker");
        query.whereEqualTo("Parent", currentMarker.getObjectId());
        ArrayList<String> allVisibilities = new ArrayList<>();

        for (ParseObject currentPinSetting: com.cytevo.rpg.campaign.manager.RPGCampaignManagerApp.pinSettingList.values()) {
            List<String> currPinSettingVisibilities = currentPinSetting.getList("Visibility");
            if (currPinSettingVisibilities.contains(pinsettingId)) {
                if (!allVisibilities.contains(currentPinSetting.getObjectId())) {
                    allVisibilities.add(currentPinSetting.getObjectId());
                }
            }
        }
        query.whereContainedIn("PinSetting", allVisibilities);
        query.whereEqualTo("Hidden", false);

        ParseUtils.getInstance().FindQueryAndPin(this, query, null, new ParseUtils.OnQueryAndPinListener() {
            @Override
            public void onQueryCorrectly(Object value, HashMap<String, Object> params, boolean isCache) {
                if(value != null) {
                    for (ParseObject marker : (List<ParseObject>) value) {
                        boolean found = false;
                        // The loop variable shadows the currentMarker field inside this loop only.
                        for (MarkerClass currentMarker : photoView.getMarkers()) {
                            if (marker.getObjectId().equals(currentMarker.parentObj.getObjectId())) {
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            continue;
                        }
                        ParseObject pinSettingObj = com.cytevo.rpg.campaign.manager.RPGCampaignManagerApp.pinSettingList.get(marker.get("PinSetting"));
                        if (pinSettingObj == null) {
                            continue;
                        }
                        MarkerClass markerClass = new MarkerClass(MapActivity.this, marker
                                , pinSettingObj.getString("ImageType")
                                , pinSettingObj.getString("Color")
                                , pinSettingObj.getString("FontName"));

                        if (photoViewIsReady) {
                            photoView.addMarker(markerClass);
                        } else {
                            tempMarkerList.add(markerClass);
                        }
                    }
                    photoView.invalidate();
                }
            }

            @Override
            public void onQueryConnectionError(HashMap<String, Object> params) {

            }

            @Override
            public void onQueryError(ParseException exception, HashMap<String, Object> params, boolean isCache) {

            }
        }, false);
    }

    /**
     * Registers the live-query and group listeners with the app while this screen is in front.
     * onPause removes them, so only the visible map reacts. Master ignores additions and removals
     * because its query already shows everything.
     */
    @Override
    protected void onResume() {
        super.onResume();
        NavigationView navView = (NavigationView)findViewById(R.id.nav_view);
        if(navView != null) {
            if (!roleId.equals("Master")) {
                navView.getMenu().clear();
                navView.inflateMenu(R.menu.activity_player_drawer_nosheet);
            }
        }

        com.cytevo.rpg.campaign.manager.RPGCampaignManagerApp.app.setOnLiveQueryStateChange(new OnLiveQueryStateChange() {
            @Override
            public void onAdd(ParseObject parseObject) {
                if(roleId.equals("Master")) {
                    return;
                }
                if(markerLoaded && photoView != null ) {
                    addMarkers(parseObject.getObjectId());
                }
            }

            // Rebuilds the set of visible IDs ("Party" plus the current groups). It removes every
            // shown marker whose PinSetting's Visibility list shares none of them.
            @Override
            public void onRemove(ParseObject parseObject) {
                if(roleId.equals("Master")) {
                    return;
                }
                // The removal touches views, so the whole pass runs on the UI thread.
                runOnUiThread(() -> {
                if(markerLoaded && photoView != null ) {
                    ArrayList<MarkerClass> markerList = photoView.getMarkers();

                    ArrayList<String> groupList = new ArrayList<>();
                    groupList.add("Party");
                    for (ParseObject currentGroup : com.cytevo.rpg.campaign.manager.RPGCampaignManagerApp.groupsList.values()) {
                        groupList.add(currentGroup.getObjectId());
                    }

                    ArrayList<MarkerClass> markerToRemove = new ArrayList<>();

                    // A marker stays when its pin setting's Visibility shares any id with
                    // groupList. For example, with groups {g1}, groupList is ["Party", "g1"]: a
                    // marker on ["g2"] is removed, and one on ["Party"] stays.
                    for (MarkerClass currentMarker : markerList) {
                        boolean needToBeRemoved = true;
                        for(String currentGroup: com.cytevo.rpg.campaign.manager.RPGCampaignManagerApp.pinSettingList.get(currentMarker.parentObj.getString("PinSetting")).<String>getList("Visibility")) {
                            if(groupList.contains(currentGroup)) {
                                needToBeRemoved = false;
                                break;
                            }
                        }
                        if(needToBeRemoved) {
                            markerToRemove.add(currentMarker);
                        }
                    }
                    // Removal happens in a second pass, so the marker list is not changed while it
                    // is being iterated.
                    for(MarkerClass markerClass : markerToRemove) {
                        photoView.removeMarker(markerClass);
                    }
                    runOnUiThread(() -> photoView.invalidate());
                }
                });
            }

            @Override
            public void onUpdate(ParseObject parseObject) {
                if(markerLoaded && photoView == null ) {
                }
            }
        });
        // A change in the user's groups can change which pin settings are visible, so pin settings
        // and markers are reloaded.
        com.cytevo.rpg.campaign.manager.RPGCampaignManagerApp.app.setOnGroupListener(new OnParseObjectsLoaded() {
            @Override
            public void onLoaded(HashMap<String, Object> map) {
                loadPinSettings();
            }

            @Override
            public void onFailed(HashMap<String, Object> map) {

            }
        });
    }

    @Override
    protected void onPause() {
        // Clearing both listeners before pausing stops the app from calling into this screen while
        // it is in the background.
        com.cytevo.rpg.campaign.manager.RPGCampaignManagerApp.app.setOnLiveQueryStateChange(null);
        com.cytevo.rpg.campaign.manager.RPGCampaignManagerApp.app.setOnGroupListener(null);

        super.onPause();
    }

    /**
     * Clears the app-wide groups, pin settings, current role and current setting, and unsubscribes
     * from group updates. This happens on logout or when leaving a map whose pin setting is
     * "Root". Leaving a child map keeps the caches for the map below it.
     */
    private void checkShowSettings(boolean isLoggingOut) {
        String pinSettingId = null;
        if(currentMarker != null) {
            pinSettingId = currentMarker.getString("PinSetting");
        }

        if(isLoggingOut || (pinSettingId != null && pinSettingId.equals("Root") ) ) {
            if(com.cytevo.rpg.campaign.manager.RPGCampaignManagerApp.app != null && settingId != null) {
                com.cytevo.rpg.campaign.manager.RPGCampaignManagerApp.app.unSubscribeGroups(settingId);
            }
            com.cytevo.rpg.campaign.manager.RPGCampaignManagerApp.groupsList = null;
            com.cytevo.rpg.campaign.manager.RPGCampaignManagerApp.pinSettingList = null;
            com.cytevo.rpg.campaign.manager.RPGCampaignManagerApp.currentRoleId = null;
            com.cytevo.rpg.campaign.manager.RPGCampaignManagerApp.currentSetting = null;
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        if (id == R.id.shop) {
            Intent intent = new Intent(MapActivity.this, ShopActivity.class);
            startActivity(intent);
            return true;
        } else if(id == R.id.forums) {
            Intent intent = new Intent(MapActivity.this, ForumActivity.class);
            intent.putExtra("settingId", settingId);
            intent.putExtra("roleId", roleId);
            // The party forum uses the role id as its visibility key. The personal forum below
            // uses the user's objectId instead.
            intent.putExtra("visibility", roleId);
            if(roleId.equals("Master")) {
                intent.putExtra("title", getResources().getString(R.string.forums));
            } else {
                intent.putExtra("title", getResources().getString(R.string.party_forum));
            }
            intent.putExtra("subtitle", "");
            intent.putExtra("isPersonal", false);
            startActivity(intent);
            return true;
        } else if(id == R.id.personal_forums) {
            Intent intent = new Intent(MapActivity.this, ForumActivity.class);
            intent.putExtra("settingId", settingId);
            intent.putExtra("roleId", roleId);
            intent.putExtra("visibility", ParseUser.getCurrentUser().getObjectId());
            intent.putExtra("title", getResources().getString(R.string.player_forum));
            intent.putExtra("subtitle", "");
            intent.putExtra("isPersonal", true);
            startActivity(intent);
            return true;
        } else if(id == R.id.partymembers) {
            Intent intent = new Intent(MapActivity.this, PartyMembersActivity.class);
            intent.putExtra("settingId", settingId);
            intent.putExtra("settingName", mainSettingParse.getString("Name"));
            intent.putExtra("roleId", roleId);
            startActivity(intent);
            return true;
        } else if (id == R.id.about_us) {
            // Builds the about text by replacing the "**VAR**" placeholder in the framework
            // version string with a fixed version.
            String version = getResources().getString(R.string.app_name).concat(" ").concat(getResources().getString(R.string.framework_version)).replace("**VAR**", "1.0.8");
            AboutUsConfig cfg = new AboutUsConfig(version, mebmerList, Const.getLogList(this));
            Intent intent = new Intent(MapActivity.this, AboutUsActivity.class);
            intent.putExtra("cfg", cfg);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.patreon) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://support.studio.example"));
            startActivity(intent);
        } else if (item.getItemId() == R.id.dice_roller) {
            if(com.cytevo.framework.utils.Utils.getInstance().isPackageInstalled(getResources().getString(R.string.framework_dice_pkg), getPackageManager())) {
                try {
                    String roomName = mainSettingParse.getString("Name");
                    try {
                        // The setting name becomes the room parameter. For example, URLEncoder
                        // turns "Dark Woods" into "Dark+Woods". If encoding fails, the raw name is
                        // used.
                        roomName = URLEncoder.encode(roomName, "UTF-8");
                    } catch (Throwable ignore) {
                        ignore.printStackTrace();
                    }
                    Intent viewIntent = Intent.parseUri("intent://dice.studio.example/dice_roller/join/?r="+roomName+"#Intent;scheme=https;package="+ getResources().getString(R.string.framework_dice_pkg) +";end", Intent.URI_INTENT_SCHEME);
                    // When no activity resolves the intent, or the URI cannot be parsed, the
                    // handler falls through to closing the drawer.
                    if (viewIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(viewIntent);
                        return true;
                    }
                } catch (URISyntaxException e) {//ok never mind
                }
            } else {
                 // Without the dice app installed, the user is offered a link to get it.
                 MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                 builder.setTitle(R.string.framework_try_dice_title);
                 builder.setMessage(R.string.framework_try_dice_message);
                 builder.setPositiveButton(R.string.yes, (dialog, which) -> {
                     Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                     viewIntent.setData(Uri.parse(getResources().getString(R.string.framework_dice_url)));
                     startActivity(viewIntent);
                     return;
                 });
                 builder.setNegativeButton(R.string.no, (dialog, which) -> {

                     return;
                 });
                 builder.show();
            }
        } else if (item.getItemId() == R.id.discord) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://chat.studio.example/invite"));
            startActivity(intent);
        }
        if (id == R.id.logout) {

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            builder.setTitle(R.string.logout);
            builder.setMessage(R.string.logout_msg);
            builder.setPositiveButton(R.string.yes, (dialog, which) -> {
                // Logging out clears the app-wide caches, ends the Parse session, and opens the
                // login screen. finishAffinity then closes every activity of this task, so back
                // cannot return to a map.
                checkShowSettings(true);
                ParseUser.logOut();
                Intent appIntent = new Intent(getApplicationContext(), LoginMainPageActivity.class);
                startActivity(appIntent);
                ActivityCompat.finishAffinity(MapActivity.this);
                return;
            });
            builder.setNegativeButton(R.string.no, (dialog, which) -> {

            });
            builder.show();

        } else if(id == R.id.charactersheet_player) {
            // Handle the charactersheet action
            return true;
        } else if(id == R.id.charactersheet_chooser) {
            // Handle the charactersheet action
            return true;
        } else if(id == R.id.charactersheet_create) {
            // Handle the charactersheet action
            return true;
        } else if(id == R.id.groups) {
            Intent intent = new Intent(MapActivity.this, GroupsActivity.class);
            intent.putExtra("settingId", settingId);
            intent.putExtra("roleId", roleId);
            intent.putExtra("settingName", mainSettingParse.getString("Name"));
            startActivityForResult(intent, Const.UPDATE);

            return true;
        } else if(id == R.id.pinOptions) {
            Intent intent = new Intent(MapActivity.this, PinSettingActivity.class);
            intent.putExtra("settingId", settingId);
            intent.putExtra("settingName", mainSettingParse.getString("Name"));
            startActivityForResult(intent, Const.UPDATE_PIN);

            return true;
        }

        // Items that did not return above, such as the external links, logout and an unresolved
        // dice intent, end by closing the drawer.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * One callback instance shared by all map loads; loadMap sets its file before each fetch.
     */
    final MyCallback loadCachedImage = new MyCallback();

    private View.OnLayoutChangeListener mapChanger = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // centers the map on the marker being created once the layout is done
            if(createMarker == null || photoView == null ) {
                return;
            }
            String markerCoordinates = createMarker.parentObj.getString("Coordinates");
            String[] coord = markerCoordinates.split("\\|");

            double xDouble = Double.parseDouble(coord[0]);
            double yDouble = Double.parseDouble(coord[1]);

            PointF point = new PointF((float)xDouble,(float) yDouble);
            photoView.setScaleAndCenter(3f, point);

            photoView.removeOnLayoutChangeListener(mapChanger);
        }
    };

}
