/*
 * Shows a paged list of public map records from the Parse class "TiledMaps", ordered by download
 * count, and lets the user download a map or update a copy they already have. The list loads 30
 * records at a time as the user scrolls. The side drawer filters it by language, by the user's own
 * maps and by minimum rating. After each page loads, checkPrivateMaps fetches the private copies
 * tied to pinObjId and pairs them with public maps through "PublicMapParent". The resulting
 * downloadedMaps table decides which item menu is shown. Download and update both fetch the map
 * bytes, fill in a private record, save it, upload the file as ".tmm", then save the record again
 * and call refresh. refresh resets page and arrayList before it queries, and loading stops new
 * page loads until both queries of a page have completed.
 */
package com.cytevo.rpg.campaign.manager.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.advmapmaker.adapter.MapMakerMapListPublicAdapter;
import com.cytevo.advmapmaker.fragments.MapMakerFilterFragment;
import com.cytevo.advmapmaker.items.MapMakerMapFile;
import com.cytevo.framework.utils.AzaProgressBar;
import com.cytevo.framework.utils.FrameworkKotlinMenu;
import com.cytevo.framework.utils.ParseFileUtils;
import com.cytevo.framework.utils.ParseUtils;
import com.cytevo.framework.utils.Utils;
import com.cytevo.rpg.campaign.manager.R;
import com.cytevo.rpg.campaign.manager.util.Const;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MapStoreActivity extends AppCompatActivity {


    /**
     * Object id read from the intent or the saved state. It selects private copies through
     * "PinParent", is written onto each new copy and is passed on to the details page.
     */
    private String pinObjId;

    /**
     * Modal shown while a download or update runs; setLoading and parseFailed both dismiss it.
     */
    private AzaProgressBar progressDialog;

    /**
     * Keys read here are "languages", "ownMap", "ratedMore4" and "ratedMore3". An empty Bundle
     * gives null and false for all of them, so no extra query constraints apply.
     */
    private Bundle filter = new Bundle();

    private MapMakerMapListPublicAdapter adapter;

    private ChipGroup filterChipGroup;

    /**
     * Holds every page fetched so far, in order. It is created on the first result, appended to
     * per page and cleared by refresh.
     */
    private ArrayList<ParseObject> arrayList;
    /**
     * Maps a public map's objectId to the private copy made from it. It is rebuilt after each
     * successful private query and stays null until the first one.
     */
    private HashMap<String, ParseObject> downloadedMaps;


    private LinearLayoutManager mLinearLayoutManager;

    private ProgressBar progress_bar;

    private int totalItemCount = 0;
    private int lastVisibleItem = 0;

    /**
     * Page size, used both as the query limit and to tell whether the last page came back full.
     */
    private int MAX_OBJ_PER_PAGE = 30;

    /**
     * Zero-based page index; the query skips page * MAX_OBJ_PER_PAGE records.
     */
    private int page = 0;

    private int visibleThreshold = 5;
    /**
     * Starts true so scrolling cannot request page 1 before page 0 has finished. The query
     * callbacks reset it to false.
     */
    private boolean loading = true;

    private MapMakerFilterFragment filterFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority over the intent extra, so the id survives recreation.
        if(savedInstanceState != null)
            pinObjId = savedInstanceState.getString("pinObjId");
        else
            pinObjId = getIntent().getStringExtra("pinObjId");

        setContentView(R.layout.activity_map_store);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        NavigationView navigationView2 = findViewById(R.id.filter_view);

        // The filter drawer is optional in the layout. Without it filterFragment stays null and
        // openFilter skips syncing the fragment.
        if (navigationView2 != null) {
            filterFragment = new MapMakerFilterFragment();
            // Applying a filter closes the drawer first; setFilter then rebuilds the chips and
            // reloads from page 0.
            filterFragment.setOnFragmentDataExchange(data -> {
                closeFilter();
                setFilter(data);
            });

            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_filter_container_view,
                    filterFragment, "filter").commitAllowingStateLoss();
        }

        RecyclerView recycler_view = findViewById(R.id.recycler_view);
        mLinearLayoutManager = new LinearLayoutManager(this);
        recycler_view.setLayoutManager(mLinearLayoutManager);
        filterChipGroup = findViewById(R.id.filter_group);
        adapter = new MapMakerMapListPublicAdapter();
        progress_bar = findViewById(R.id.progress_bar);
        recycler_view.setAdapter(adapter);
        // Loads the next page when scrolling stops near the end of the list.
        recycler_view.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                totalItemCount = mLinearLayoutManager.getItemCount();
                lastVisibleItem = mLinearLayoutManager
                        .findLastVisibleItemPosition();
                // All three conditions must hold: nothing is loading, the last visible row is
                // within 5 of the end, and the item count equals a full set of pages. For example,
                // on page 0 with 30 items and row 26 visible, 30 <= 31 and 30 == 30*1, so page
                // becomes 1 and the query skips 30. If page 1 returns only 20 items, the total is
                // 50, not 60, so no further page is requested.
                if (!loading
                        && totalItemCount <= (lastVisibleItem + visibleThreshold)
                        && totalItemCount == MAX_OBJ_PER_PAGE * (page + 1)) {
                    // End has been reached

                    page++;
                    loading = true;
                    searchOnline();
                }
            }
        });

        // The adapter reports two actions: "item_menu" opens the per-map menu and "itemView" opens
        // the details page.
        adapter.setListener((item, action, view) -> {

            ParseObject srcObj = (ParseObject) item;


            if(action.equals("item_menu"))
            {
                int orientation = getResources().getConfiguration().orientation;

                FrameworkKotlinMenu frameworkKotlinMenu = new FrameworkKotlinMenu();
                if(srcObj == null)
                    return;


                // checkMenu picks the menu resource: download, update, or no-update. The last
                // argument tells the menu whether the screen is in portrait.
                frameworkKotlinMenu.setMenu(this, srcObj.getString("Title"), id -> {
                    // Download increments the public map's "DownloadNumber" and saves it in the
                    // background before the file fetch. The count therefore goes up even if the
                    // fetch fails.
                    if (id == R.id.adv_map_maker_download) {
                        setLoading(true);

                        ParseFile mapFile = null;
                        if (srcObj != null)
                            mapFile = srcObj.getParseFile("Map");

                        if (mapFile != null) {
                            srcObj.increment("DownloadNumber");
                            srcObj.saveInBackground();

                            mapFile.getDataInBackground((data, e) -> {
                                if (e != null || data == null) {
                                    // Only ParseException.CONNECTION_FAILED gets the offline
                                    // message; any other error, or null data, gets the generic
                                    // one. parseFailed also dismisses the loading dialog.
                                    parseFailed(e != null && e.getCode() == ParseException.CONNECTION_FAILED);
                                    return;
                                }
                                // The parsed file and the public objectId travel in one map under
                                // "mapFile" and "parentMap". createNewObj adds "tmm" to the same
                                // map.
                                MapMakerMapFile mapFile2
                                        = MapMakerMapFile.create(data);

                                HashMap<String, Object> mapData = new HashMap<>();
                                mapData.put("parentMap", srcObj.getObjectId());
                                mapData.put("mapFile", mapFile2);

                                createNewObj(mapData);

                            });
                        } else {
                            setLoading(false);
                            parseFailed(true);
                        }

                    } else if (id == R.id.adv_map_maker_update) {

                        // Update does not touch the download count. It passes the existing private
                        // copy as "tmm" so updateObj overwrites that record instead of creating a
                        // new one.
                        setLoading(true);

                        ParseFile mapFile = null;
                        if (srcObj != null)
                            mapFile = srcObj.getParseFile("Map");

                        if (mapFile != null) {

                            mapFile.getDataInBackground((data, e) -> {
                                if (e != null || data == null) {
                                    parseFailed(e != null && e.getCode() == ParseException.CONNECTION_FAILED);
                                    return;
                                }
                                MapMakerMapFile mapFile2
                                        = MapMakerMapFile.create(data);

                                HashMap<String, Object> mapData = new HashMap<>();
                                mapData.put("parentMap", srcObj.getObjectId());
                                mapData.put("mapFile", mapFile2);
                                // The update menu is only offered when checkMenu found a private
                                // copy for this objectId in downloadedMaps.
                                mapData.put("tmm", downloadedMaps.get(srcObj.getObjectId()));

                                updateObj(mapData);

                            });
                        } else {
                            setLoading(false);
                            parseFailed(true);
                        }
                    }
                }, checkMenu(srcObj), orientation == Configuration.ORIENTATION_PORTRAIT);



            }
            else if(action.equals("itemView"))
            {
                // Opens the details page with the public id, the private copy's id when one
                // exists, and pinObjId. The result code Const.UPDATE brings control back to
                // onActivityResult.
                Intent intent = new Intent(this, MapDetailsPageActivity.class);
                intent.putExtra("parseObjId", srcObj.getObjectId());
                if(downloadedMaps != null && downloadedMaps.containsKey(srcObj.getObjectId()))
                {
                    intent.putExtra("privateParseObjId", downloadedMaps.get(srcObj.getObjectId())
                            .getObjectId());
                }
                intent.putExtra("pinObjectId", pinObjId);
                startActivityForResult(intent, Const.UPDATE);

            }
        });

        refresh();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads from page 0 whenever the details page returns with this request code, whatever
        // its result code.
        if(requestCode == Const.UPDATE)
            refresh();

    }


    /**
     * Builds the public-map query for the current page and filter. Results go into arrayList, and
     * checkPrivateMaps then hands the list to the adapter.
     */
    private void searchOnline()
    {
        ParseQuery<ParseObject> mapQuery
                = new ParseQuery<>("TiledMaps");

        mapQuery.orderByDescending("DownloadNumber");
        mapQuery.whereEqualTo("Public", true);

        if(filter != null)
        {
            // The filter holds display language names; Utils converts each to the code stored in
            // the "Language" column.
            ArrayList<String> languages = filter.getStringArrayList("languages");
            if(languages != null && !languages.isEmpty())
            {
                ArrayList<String> languageCode = new ArrayList<>();
                for (String language: languages)
                    languageCode.add(Utils.getInstance().getLanguageCode(language));

                mapQuery.whereContainedIn("Language", languageCode);
            }

            boolean ownMap = filter.getBoolean("ownMap");

            // The own-maps filter needs a logged-in user. Without one the list is emptied and no
            // query is sent.
            if(ownMap && ParseUser.getCurrentUser() != null)
                mapQuery.whereEqualTo("Owner", ParseUser.getCurrentUser().getObjectId());
            else if(ownMap)
            {
                loading = false;
                if(progress_bar != null)
                    progress_bar.setVisibility(View.GONE);
                if(adapter != null)
                    adapter.setList(new ArrayList<>());

                return;
            }

            boolean ratedMore4 = filter.getBoolean("ratedMore4");
            boolean ratedMore3 = filter.getBoolean("ratedMore3");

            // ratedMore3 takes precedence when both flags are set. The comparison is strict, so a
            // rating of exactly 3.0 or 4.0 is excluded.
            if(ratedMore3 || ratedMore4)
                mapQuery.whereGreaterThan("Rate", ratedMore3 ? 3.0F : 4.0F);
        }

        mapQuery.setLimit(MAX_OBJ_PER_PAGE);
        mapQuery.setSkip(page * MAX_OBJ_PER_PAGE);
        ParseUtils.getInstance().FindQuery(this, mapQuery
                , null, new ParseUtils.OnQueryAndPinListener() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onQueryCorrectly(Object result, HashMap<String, Object> params, boolean fromPin) {
                        // The new page is added to arrayList but is not displayed until the
                        // private-copy query in checkPrivateMaps completes.
                        List<ParseObject> temp = (List<ParseObject>) result;

                        if(arrayList == null)
                        {
                            arrayList = new ArrayList<>();

                        }

                        arrayList.addAll(temp);
                        checkPrivateMaps();

                    }

                    @Override
                    public void onQueryError(ParseException e, HashMap<String, Object> params, boolean fromPin) {
                        loading = false;
                        // On failure the page index steps back, so the next scroll to the end asks
                        // for the same page again.
                        if(page > 0)
                            page--;
                        if(progress_bar != null)
                            progress_bar.setVisibility(View.GONE);

                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(MapStoreActivity.this);
                        builder.setTitle(R.string.framework_warning);
                        builder.setMessage(R.string.framework_unknown_error);
                        builder.setPositiveButton(R.string.ok, (dialog, which) -> {});

                        builder.show();
                    }

                    @Override
                    public void onQueryConnectionError(HashMap<String, Object> params) {
                        loading = false;
                        if(page > 0)
                            page--;
                        if(progress_bar != null)
                            progress_bar.setVisibility(View.GONE);

                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(MapStoreActivity.this);
                        builder.setTitle(R.string.framework_warning);
                        builder.setMessage(R.string.framework_offline_error_msg);
                        builder.setPositiveButton(R.string.ok, (dialog, which) -> {});

                        builder.show();
                    }
                });
    }

    @Override
    public void onBackPressed() {

        Intent returnIntent = new Intent();
        setResult(RESULT_OK,returnIntent);
        finish();

    }

    /**
     * Compares the private copy's "MapVersion" with the public one. For example, a copy at version
     * 2 and a public map at version 3 gives the update menu; equal or higher versions give the
     * no-update menu; no copy gives the download menu.
     */
    private int checkMenu(ParseObject srcParse)
    {
        if(downloadedMaps == null)
        {
            return R.menu.adv_map_maker_map_download_menu;
        }

        ParseObject editMapObj = downloadedMaps.get(srcParse.getObjectId());
        if(editMapObj == null)
        {
            return R.menu.adv_map_maker_map_download_menu;
        }
        else if(editMapObj.getInt("MapVersion") < srcParse.getInt("MapVersion"))
        {
            return R.menu.adv_map_maker_map_update_menu;
        }
        else
            return R.menu.adv_map_maker_map_list_no_update_menu;
    }

    /**
     * Creates the private record with zeroed rating and download fields and "Public" false, linked
     * through "PublicMapParent" to the public map. It puts the record under "tmm" and delegates
     * the map-derived fields to updateObj.
     */
    private void createNewObj(HashMap<String, Object> data)
    {

        MapMakerMapFile mapFile = (MapMakerMapFile) data.get("mapFile");
        String parentStoreID = null;
        if(data.containsKey("parentMap"))
            parentStoreID = (String) data.get("parentMap");

        if(mapFile == null)
        {
            setLoading(false);
            return;
        }


        // A logged-in user is required because "Owner" stores the current user's objectId; without
        // one the generic error is shown.
        if(ParseUser.getCurrentUser() == null)
        {
            parseFailed(false);
            return;
        }
        ParseObject tempMM = new ParseObject("TiledMaps");
        tempMM.put("Owner", ParseUser.getCurrentUser().getObjectId());
        tempMM.put("Rate", 0.0);
        tempMM.put("TotalRate", 0);
        tempMM.put("TotalRated", 0);
        tempMM.put("DownloadNumber", 0);
        tempMM.put("HiddenData", mapFile.getHiddenData());
        if(parentStoreID != null)
            tempMM.put("PublicMapParent", parentStoreID);
        tempMM.put("Public", false);

        data.put("tmm", tempMM);

        updateObj(data);

    }


    /**
     * Copies version, language, title, description and author from the parsed file onto the record
     * in "tmm", then saves it. Both download and update come through here.
     */
    private void updateObj(HashMap<String, Object> data)
    {
        MapMakerMapFile mapFile = (MapMakerMapFile) data.get("mapFile");
        ParseObject tempMM = (ParseObject) data.get("tmm");
        if(mapFile == null || tempMM == null)
        {
            setLoading(false);
            return;
        }

        tempMM.put("EditorVersion", mapFile.getEditorNumVersion());
        tempMM.put("EditorVersionString", mapFile.getEditorVersion());
        tempMM.put("MapVersion", mapFile.getMapVersion());
        // Any existing "Languages" list is replaced by a single entry, the file's language. When
        // the list is absent, addUnique creates it.
        List<String> languageList = tempMM.getList("Languages");
        if(languageList != null)
        {
            languageList.clear();
            languageList.add(mapFile.getLanguage());
            tempMM.put("Languages", languageList);
        }
        else
            tempMM.addUnique("Languages", mapFile.getLanguage());

        tempMM.put("Language", mapFile.getLanguage());
        tempMM.put("Title", mapFile.getName());

        // A null or empty description is stored as "", and a missing author as the localized
        // "unknown" string.
        if(mapFile.getShortDesc() == null || mapFile.getShortDesc().isEmpty())
            tempMM.put("Desc", "");
        else
            tempMM.put("Desc", mapFile.getShortDesc());
        if(mapFile.getAuthor() == null || mapFile.getAuthor().isEmpty())
            tempMM.put("Author",
                    getResources().getString(R.string.adv_map_maker_map_unknown));
        else
            tempMM.put("Author", mapFile.getAuthor());

        // The same data map is passed as params, so the success callback can hand it straight to
        // upLoadMap.
        ParseUtils.getInstance().Save(this, tempMM, data, new ParseUtils.OnPinAndSaveListener() {

            @Override
            public void onSavedCorrectly(HashMap<String, Object> params, boolean fromPin) {

                upLoadMap(params);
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
     * Serializes the map file, uploads it, then attaches the uploaded file and pinObjId to the
     * record and saves again. If "mapFile" or "tmm" is missing, it returns without hiding the
     * loading dialog.
     */
    private void upLoadMap(HashMap<String, Object> data)
    {
        ParseObject tempMM = (ParseObject) data.get("tmm");
        MapMakerMapFile mapFile = (MapMakerMapFile) data.get("mapFile");

        if(mapFile == null || tempMM == null)
            return;

        String parentStoreID = null;
        if(data.containsKey("parentMap"))
            parentStoreID = (String) data.get("parentMap");
        // The public map's id is set on the file before prepareSaveFileData runs, so it is in
        // place when the bytes are prepared.
        if(parentStoreID != null)
            mapFile.setParseObjectId(parentStoreID);

        byte[] saveFileData = mapFile.prepareSaveFileData();

        ParseFileUtils.getInstance().saveFileData(this, saveFileData, data
                , mapFile.getFileName() + ".tmm", new ParseFileUtils.OnSaveFileDataListener() {
                    @Override
                    public void onSavedCorrectly(ParseFile parseFile, HashMap<String, Object> params) {
                        ParseObject tempMM = (ParseObject) data.get("tmm");

                        if(tempMM == null)
                            return;
                        tempMM.put("Map", parseFile);
                        // "PinParent" is the field checkPrivateMaps filters on. Without it the new
                        // copy would not be paired with its public map.
                        tempMM.put("PinParent", pinObjId);

                        ParseUtils.getInstance().Save(MapStoreActivity.this, tempMM, params,
                                new ParseUtils.OnPinAndSaveListener() {

                                    @Override
                                    public void onSavedCorrectly(HashMap<String, Object> params, boolean fromPin) {
                                        // Refreshing rebuilds downloadedMaps, so this map's menu
                                        // switches from download or update to no-update.
                                        setLoading(false);
                                        refresh();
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

                    @Override
                    public void onSavedError(Exception e, HashMap<String, Object> params) {
                        parseFailed(false);
                    }

                    @Override
                    public void onSavedErrorOffline(HashMap<String, Object> params) {
                        parseFailed(true);
                    }

                    @Override
                    public void onSavedErrorUnknown(HashMap<String, Object> params) {
                        parseFailed(false);
                    }
                });
    }


    /**
     * Queries non-public records whose "PinParent" is pinObjId. Each record is matched to the
     * loaded public map whose objectId equals its "PublicMapParent", and the first match wins.
     * Only maps already in arrayList can be matched, but arrayList holds every page loaded so far.
     */
    private void checkPrivateMaps()
    {
        ParseUtils pu = ParseUtils.getInstance();
        ParseQuery<ParseObject> privateMapQuery = ParseQuery.getQuery("TiledMaps");
        privateMapQuery.whereEqualTo("PinParent", pinObjId);
        privateMapQuery.whereEqualTo("Public", false);

        pu.FindQueryAndPin(this, privateMapQuery, null, new ParseUtils.OnQueryAndPinListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onQueryCorrectly(Object result, HashMap<String, Object> params, boolean fromPin) {

                // loading is cleared only here, after both queries, so a scroll cannot start the
                // next page in between.
                loading = false;
                if(progress_bar != null)
                    progress_bar.setVisibility(View.GONE);

                if(arrayList == null)
                    return;

                List<ParseObject> tempPrivateMaps = (List<ParseObject>) result;
                // A fresh map on each pass, so copies that no longer exist do not linger.
                downloadedMaps = new HashMap<>();
                for(ParseObject srcParse : tempPrivateMaps)
                {
                    for(ParseObject srcParse1 : arrayList)
                    {
                        if(srcParse.has("PublicMapParent")
                                && srcParse.getString("PublicMapParent") != null
                                && srcParse.getString("PublicMapParent")
                                .equals(srcParse1.getObjectId()))
                        {
                            downloadedMaps.put(srcParse1.getObjectId()
                                    , srcParse);
                            break;
                        }

                    }
                }

                if(adapter != null)
                {

                    adapter.setList(arrayList);

                    if(downloadedMaps != null)
                        adapter.setDlList(downloadedMaps);

                }

            }

            @Override
            public void onQueryError(ParseException e, HashMap<String, Object> params, boolean fromPin) {
                loading = false;
                if(progress_bar != null)
                    progress_bar.setVisibility(View.GONE);

                // On failure the list is still shown, but downloadedMaps keeps its previous
                // contents.
                if(adapter != null)
                    adapter.setList(arrayList);
            }

            @Override
            public void onQueryConnectionError(HashMap<String, Object> params) {
                loading = false;
                if(progress_bar != null)
                    progress_bar.setVisibility(View.GONE);

                if(adapter != null)
                    adapter.setList(arrayList);
            }


        }, false);
    }





    /**
     * Dismisses the loading dialog and shows a warning; networkError chooses the offline message
     * over the generic one.
     */
    public void parseFailed(boolean networkError)
    {
        if(progressDialog != null)
            progressDialog.dismiss();

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(MapStoreActivity.this);
        builder.setTitle(R.string.framework_warning);
        if(networkError)
            builder.setMessage(R.string.framework_offline_error_msg);
        else
            builder.setMessage(R.string.framework_unknown_error);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {});

        builder.show();
    }



    /**
     * Shows the dialog only if none is already showing, so repeated calls create no second dialog.
     */
    public void setLoading(boolean loading)
    {

        if (loading)
        {
            if(progressDialog != null && progressDialog.isShowing())
                return;

            String msg = getResources().getString(R.string.adv_map_maker_loading);

            progressDialog = AzaProgressBar.createProgressBar(this, msg);
            progressDialog.show();
        }
        else
        {
            if(progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }

    }


    /**
     * Replaces the whole filter, rebuilds one removable chip per active criterion, then reloads
     * from page 0. Closing a chip edits the current filter Bundle and reloads.
     */
    public void setFilter(Bundle data)
    {
        filter = data;

        if(filterChipGroup != null)
            filterChipGroup.removeAllViews();

        ArrayList<String> languages = data.getStringArrayList("languages");
        boolean ownMap = data.getBoolean("ownMap");
        boolean ratedMore4 = data.getBoolean("ratedMore4");
        boolean ratedMore3 = data.getBoolean("ratedMore3");

        if(languages != null)
        {
            for(String language: languages)
            {
                Chip chip = new Chip(this);
                chip.setText(language);
                chip.setCloseIconVisible(true);
                chip.setOnCloseIconClickListener(v -> {
                    if(filterChipGroup != null)
                    {
                        // The chip's text is the language name, so it removes the matching entry
                        // from the filter list.
                        String chipLanguage = ((Chip)v).getText().toString();

                        ArrayList<String> temp = filter.getStringArrayList("languages");
                        if(temp != null)
                        {
                            temp.remove(chipLanguage);
                            filter.putStringArrayList("languages", temp);
                        }

                        // Delete the associated view from filterChip.

                        filterChipGroup.removeView(v);
                        refresh();
                    }
                });

                if(filterChipGroup != null)
                    filterChipGroup.addView(chip);

            }

        }

        if(ownMap)
        {

            Chip chip = new Chip(this);
            chip.setText(getString(R.string.adv_map_maker_own_map));
            chip.setCloseIconVisible(true);
            chip.setOnCloseIconClickListener(v -> {
                if(filterChipGroup != null)
                {
                    filter.putBoolean("ownMap", false);

                    // Delete the associated view from filterChip.

                    filterChipGroup.removeView(v);
                    refresh();
                }
            });

            if(filterChipGroup != null)
                filterChipGroup.addView(chip);

        }

        // A single rating chip is shown, labeled by ratedMore3 when both flags are set.
        if(ratedMore3 || ratedMore4)
        {

            Chip chip = new Chip(this);
            chip.setText(getString(ratedMore3 ? R.string.adv_old_map_maker_3_more :
                        R.string.adv_old_map_maker_4_more));
            chip.setCloseIconVisible(true);
            // Closing the chip clears only the flag that chose its label.
            if(ratedMore3)
                chip.setOnCloseIconClickListener(v -> {
                    if(filterChipGroup != null)
                    {
                        filter.putBoolean("ratedMore3", false);

                        filterChipGroup.removeView(v);
                        refresh();
                    }
                });
            else
                chip.setOnCloseIconClickListener(v -> {
                    if(filterChipGroup != null)
                    {
                        filter.putBoolean("ratedMore4", false);

                        filterChipGroup.removeView(v);
                        refresh();
                    }
                });

            if(filterChipGroup != null)
                filterChipGroup.addView(chip);

        }

        refresh();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.filter_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button and the back press both finish with RESULT_OK and an empty intent.
        int id = item.getItemId();

        if (id == R.id.action_filter) {
            openFilter();
            return true;
        }
        else if(id == android.R.id.home)
        {
            Intent returnIntent = new Intent();
            setResult(RESULT_OK,returnIntent);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    public void openFilter()
    {
        // Syncs the fragment with the current filter, including criteria removed through chips,
        // before the drawer opens.
        if(filterFragment != null)
            filterFragment.refreshFilter(filter);

        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout_right);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
        drawerLayout.openDrawer(GravityCompat.END);

    }

    public void refresh()
    {
        // Resets paging and empties the accumulated list, so searchOnline starts from the first
        // page.
        page = 0;
        if(arrayList != null)
            arrayList.clear();

        searchOnline();
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

        // Saves pinObjId so onCreate and onRestoreInstanceState can restore it after recreation.
        outState.putString("pinObjId", pinObjId);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        pinObjId = savedInstanceState.getString("pinObjId");
    }

    public void closeFilter()
    {
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout_right);
        drawerLayout.closeDrawer(GravityCompat.END);
    }
}
