/*
 * Shows the details of one shared map from the TiledMaps class and lets the signed-in user
 * download a personal copy, refresh that copy from the shared map, or push the copy's data back
 * onto the shared map. onCreate takes the ids from saved state or the launching intent,
 * loadParseObjs fetches both objects in one query, getMyRating looks up the user's rating, and
 * prepareView then installs the details fragment and its listener. Every fragment action reads a
 * stored map file, parses it into a MapMakerMapFile and goes through createNewObj, updateObj and
 * upLoadMap, which save metadata, upload the file and save again. A params map carries "mapFile",
 * "parentMap" and "tmm" along that chain, while the loaded objects and ids live in fields shared
 * by all callbacks.
 */
package com.cytevo.rpg.campaign.manager.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.cytevo.advmapmaker.fragments.MapMakerMapDetailsPageFragment;
import com.cytevo.advmapmaker.items.MapMakerMapFile;
import com.cytevo.advmapmaker.listeners.MapMakerOnMapDetailsPageListener;
import com.cytevo.framework.utils.AzaProgressBar;
import com.cytevo.framework.utils.ParseFileUtils;
import com.cytevo.framework.utils.ParseUtils;
import com.cytevo.rpg.campaign.manager.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MapDetailsPageActivity extends AppCompatActivity {

    /**
     * Created only in loadParseObjs, so parseFailed may find it null and then skips the dismiss.
     */
    private AzaProgressBar progressDialog;
    /**
     * Only these three ids are kept in saved state; pinObjectId is copied into the PinParent field
     * of each copy that createNewObj builds.
     */
    private String parseObjId, pinObjectId, privateParseObjId;
    /**
     * rateObj stays null when the user has no rating row or the lookup fails, and the fragment
     * then receives null.
     */
    private ParseObject currentParseObject, currentPrivateParseObject, rateObj;
    /**
     * Created once and kept, so later calls to prepareView reuse the same fragment instance.
     */
    private MapMakerMapDetailsPageFragment pageFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the intent, so a recreated activity keeps a privateParseObjId that
        // was assigned after a copy was saved.
        if(savedInstanceState != null) {
            parseObjId = savedInstanceState.getString("parseObjId");
            pinObjectId = savedInstanceState.getString("pinObjectId");
            privateParseObjId = savedInstanceState.getString("privateParseObjId");
        }
        else if(getIntent() != null && getIntent().getExtras() != null) {
            parseObjId = getIntent().getStringExtra("parseObjId");
            pinObjectId = getIntent().getStringExtra("pinObjectId");
            privateParseObjId = getIntent().getStringExtra("privateParseObjId");
        }

        // On a new instance all object fields are null, so the query runs whenever either id is
        // known. For example, an intent carrying only privateParseObjId still loads, leaving
        // currentParseObject null; with no ids at all the activity finishes.
        if((currentParseObject == null && parseObjId != null) ||
                (currentPrivateParseObject == null && privateParseObjId != null))
            loadParseObjs();
        else if(parseObjId == null && currentParseObject == null)
            finish();
        else if(rateObj == null)
            getMyRating();
        else
            prepareView();
    }

    /**
     * Fetches the shared map and the user's copy in a single query rather than two requests, then
     * continues the startup chain.
     */
    private void loadParseObjs() {
        progressDialog = AzaProgressBar.createProgressBar(this, getResources().getString(R.string.adv_map_maker_loading));
        progressDialog.show();

        ParseQuery<ParseObject> query = new ParseQuery<>("TiledMaps");
        // Only non-null ids are added, so the list holds one or two entries.
        List<String> ids = new ArrayList<>();
        if(parseObjId != null)
            ids.add(parseObjId);
        if(privateParseObjId != null)
            ids.add(privateParseObjId);
        query.whereContainedIn("objectId", ids);

        ParseUtils.getInstance().FindQueryAndPin(this, query, null, new ParseUtils.OnQueryAndPinListener() {
            @Override
            public void onQueryCorrectly(Object result, HashMap<String, Object> paramsPassedInput, boolean comesFromCache) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                // Each result is matched back to its field by objectId. An id the server does not
                // return leaves its field null, and if both ids are equal the first branch wins,
                // so only currentParseObject is set.
                for (ParseObject pO : (List<ParseObject>) result) {
                    if (pO.getObjectId().equals(parseObjId))
                        currentParseObject = pO;
                    else if (pO.getObjectId().equals(privateParseObjId))
                        currentPrivateParseObject = pO;
                }

                // Continues the same chain as onCreate: the rating lookup, which always ends in
                // prepareView.
                if(rateObj == null)
                    getMyRating();
                else
                    prepareView();
            }
            // Both failure callbacks stop the chain after the dialog, so prepareView is not called
            // and no layout is set.
            @Override
            public void onQueryError(ParseException error, HashMap<String, Object> paramsPassedInput, boolean comesFromCache) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                MaterialAlertDialogBuilder materialBuilder = new MaterialAlertDialogBuilder(MapDetailsPageActivity.this);
                materialBuilder.setTitle(R.string.framework_warning);
                materialBuilder.setMessage(R.string.framework_unknown_error);
                materialBuilder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {});
                materialBuilder.show();
            }
            @Override
            public void onQueryConnectionError(HashMap<String, Object> paramsPassedInput) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                MaterialAlertDialogBuilder materialBuilder = new MaterialAlertDialogBuilder(MapDetailsPageActivity.this);
                materialBuilder.setTitle(R.string.framework_warning);
                materialBuilder.setMessage(R.string.framework_offline_error_msg);
                materialBuilder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {});
                materialBuilder.show();
            }
        }, false);
    }

    /**
     * Every path ends in prepareView: no user, no shared map, a query error or a connection error.
     * A failed lookup only leaves rateObj null.
     */
    private void getMyRating() {
        if(ParseUser.getCurrentUser() == null || currentParseObject == null) {
            prepareView();
            return;
        }

        ParseQuery<ParseObject> rateQuery = new ParseQuery<>("TiledMapRating");
        // MapObj and Owner are compared as plain objectId strings, matching how createNewObj
        // stores Owner.
        rateQuery.whereEqualTo("MapObj", currentParseObject.getObjectId());
        rateQuery.whereEqualTo("Owner", ParseUser.getCurrentUser().getObjectId());

        ParseUtils.getInstance().FindQuery(this, rateQuery, null, new ParseUtils.OnQueryAndPinListener() {
            @Override
            public void onQueryCorrectly(Object result, HashMap<String, Object> paramsPassedInput, boolean comesFromCache) {
                if(result != null) {
                    List<ParseObject> rl = (List<ParseObject>) result;
                    // If several rating rows match, only the first one returned is used.
                    if(!rl.isEmpty())
                        rateObj = rl.get(0);
                }

                prepareView();
            }

            @Override
            public void onQueryError(ParseException error, HashMap<String, Object> paramsPassedInput, boolean comesFromCache) {
                prepareView();
            }

            @Override
            public void onQueryConnectionError(HashMap<String, Object> paramsPassedInput) {
                prepareView();
            }
        });
    }

    /**
     * Sets the layout, shows the map's Title in the action bar when the map is loaded, and
     * installs the fragment. The setters run right after commit(), which only schedules the
     * transaction, so the fragment holds its data before it is attached.
     */
    private void prepareView() {
        setContentView(R.layout.activity_map_detail_page);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            if(currentParseObject != null)
                getSupportActionBar().setTitle(currentParseObject.getString("Title"));
        }

        FragmentManager fm = getSupportFragmentManager();
        if (pageFragment == null)
            pageFragment = new MapMakerMapDetailsPageFragment();
        fm.beginTransaction().replace(R.id.container, pageFragment, "page").commit();

        pageFragment.setCurrentParseObject(currentParseObject, rateObj);
        pageFragment.setCurrentMap(currentPrivateParseObject);
        // On each failure path the listener calls clearLoad on the fragment, together with a
        // dialog where parseFailed is also called.
        pageFragment.setMapMakerOnMapDetailsPageListener(new MapMakerOnMapDetailsPageListener() {
            @Override
            public void updateClicked() {
                if(currentPrivateParseObject == null)
                    return;
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(MapDetailsPageActivity.this);
                builder.setTitle(R.string.adv_map_maker_map_update);
                builder.setMessage(R.string.adv_map_maker_map_update_msg);
                builder.setPositiveButton(R.string.adv_map_maker_yes, (dialogInterface, i) -> {
                    // The source is the shared map's file (currentParseObject), not the copy.
                    ParseFile mapFile = currentParseObject.getParseFile("Map");
                    if (mapFile == null) {
                        if (pageFragment != null)
                            pageFragment.clearLoad();
                        parseFailed(true);
                        return;
                    }

                    mapFile.getDataInBackground((data, e) -> {
                        if (e != null) {
                            if (pageFragment != null)
                                pageFragment.clearLoad();
                            parseFailed(true);
                            return;
                        }

                        // A null parse result ends the flow after clearLoad without any dialog,
                        // unlike a failed file read, which shows the offline message.
                        MapMakerMapFile map = MapMakerMapFile.create(data);
                        if (map == null) {
                            if (pageFragment != null)
                                pageFragment.clearLoad();
                            return;
                        }

                        // Checked again because this runs later, inside the download callback.
                        if (currentPrivateParseObject != null) {
                            HashMap<String, Object> params = new HashMap<>();
                            params.put("parentMap", currentParseObject.getObjectId());
                            params.put("mapFile", map);
                            // Passing the existing copy as tmm makes updateObj overwrite that
                            // object in place instead of building a new one.
                            params.put("tmm", currentPrivateParseObject);
                            updateObj(params);
                        } else {
                            HashMap<String, Object> params = new HashMap<>();
                            params.put("parentMap", currentParseObject.getObjectId());
                            params.put("mapFile", map);
                            createNewObj(params);
                        }
                    });
                });
                builder.setNegativeButton(R.string.adv_map_maker_no, (dialogInterface, i) -> {
                    if (pageFragment != null)
                        pageFragment.clearLoad();
                });
                builder.show();
            }

            @Override
            public void openClicked() {
            }

            @Override
            public void downloadClicked() {
                ParseFile mapFile = currentParseObject.getParseFile("Map");
                if (mapFile != null) {
                    currentParseObject.increment("DownloadNumber");
                    currentParseObject.saveInBackground();

                    mapFile.getDataInBackground((data, e) -> {
                        if (e != null) {
                            if (pageFragment != null)
                                pageFragment.clearLoad();
                            return;
                        }

                        MapMakerMapFile map = MapMakerMapFile.create(data);
                        if (map == null) {
                            if (pageFragment != null)
                                pageFragment.clearLoad();
                            return;
                        }
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("parentMap", currentParseObject.getObjectId());
                        params.put("mapFile", map);
                        createNewObj(params);
                    });
                } else {
                    if (pageFragment != null)
                        pageFragment.clearLoad();
                    parseFailed(true);
                }
            }

            @Override
            public void sendUpdateClicked() {
                if(currentPrivateParseObject == null || currentParseObject == null)
                    return;

                ParseFile mapFile = currentPrivateParseObject.getParseFile("Map");
                if (mapFile == null) {
                    if (pageFragment != null)
                        pageFragment.clearLoad();
                    parseFailed(true);
                    return;
                }

                mapFile.getDataInBackground((data, e) -> {
                    if (e != null) {
                        if (pageFragment != null)
                            pageFragment.clearLoad();
                        parseFailed(true);
                        return;
                    }

                    MapMakerMapFile map = MapMakerMapFile.create(data);
                    if (map == null) {
                        if (pageFragment != null)
                            pageFragment.clearLoad();
                        return;
                    }

                    if (currentPrivateParseObject != null && currentParseObject != null) {
                        // The private map's data is written into the public map object
                        HashMap<String, Object> params = new HashMap<>();
                        // parentMap is the shared map's own id here, and upLoadMap stamps it into
                        // the map file before serialising.
                        params.put("parentMap", currentParseObject.getObjectId());
                        params.put("mapFile", map);
                        params.put("tmm", currentParseObject);
                        updateObj(params);
                    } else {
                        if (pageFragment != null)
                            pageFragment.clearLoad();
                    }
                });
            }
        });
    }

    /**
     * pNetwork chooses the offline message when true and the generic error message when false.
     */
    public void parseFailed(boolean pNetwork) {
        if(progressDialog != null)
            progressDialog.dismiss();

        MaterialAlertDialogBuilder materialBuilder = new MaterialAlertDialogBuilder(this);
        materialBuilder.setTitle(R.string.framework_warning);
        if(pNetwork)
            materialBuilder.setMessage(R.string.framework_offline_error_msg);
        else
            materialBuilder.setMessage(R.string.framework_unknown_error);
        materialBuilder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {});
        materialBuilder.show();
    }

    /**
     * Builds an unsaved TiledMaps object with zeroed rating and download counters and Public set
     * to false, then hands it to updateObj. It requires a signed-in user, because Owner is read
     * from the current user.
     */
    private void createNewObj(HashMap<String, Object> params) {
        MapMakerMapFile mapFile = (MapMakerMapFile) params.get("mapFile");
        String parentMap = null;
        if(params.containsKey("parentMap"))
            parentMap = (String) params.get("parentMap");

        if(mapFile == null) {
            parseFailed(false);
            return;
        }

        // Assigned to the field before any save, so the fragment refresh in upLoadMap sees this
        // new copy.
        currentPrivateParseObject = new ParseObject("TiledMaps");
        currentPrivateParseObject.put("Owner", ParseUser.getCurrentUser().getObjectId());
        currentPrivateParseObject.put("Rate", 0.0d);
        currentPrivateParseObject.put("TotalRate", 0);
        currentPrivateParseObject.put("TotalRated", 0);
        currentPrivateParseObject.put("DownloadNumber", 0);
        currentPrivateParseObject.put("PinParent", pinObjectId);
        if (parentMap != null)
            currentPrivateParseObject.put("PublicMapParent", parentMap);
        currentPrivateParseObject.put("HiddenData", mapFile.getHiddenData());
        currentPrivateParseObject.put("Public", false);
        // Putting the object under "tmm" lets updateObj and upLoadMap pick it up from the same
        // params map.
        params.put("tmm", currentPrivateParseObject);

        updateObj(params);
    }

    /**
     * First save phase: copies version, language, title, description and author from the parsed
     * file onto tmm and saves it. Only after that save succeeds does upLoadMap upload the file
     * itself.
     */
    private void updateObj(HashMap<String, Object> params) {
        MapMakerMapFile mapFile = (MapMakerMapFile) params.get("mapFile");
        ParseObject tmm = (ParseObject) params.get("tmm");
        if (mapFile == null || tmm == null) {
            parseFailed(false);
            return;
        }

        tmm.put("EditorVersion", mapFile.getEditorNumVersion());
        tmm.put("EditorVersionString", mapFile.getEditorVersion());
        tmm.put("MapVersion", mapFile.getMapVersion());

        // Replaces Languages with a single entry. For example, ["en","fr"] becomes [language] when
        // the list exists, and addUnique creates the list when it is missing.
        List<String> languages = tmm.getList("Languages");
        if (languages != null) {
            languages.clear();
            languages.add(mapFile.getLanguage());
            tmm.put("Languages", languages);
        } else
            tmm.addUnique("Languages", mapFile.getLanguage());
        tmm.put("Language", mapFile.getLanguage());

        tmm.put("Title", mapFile.getName());

        // A null or empty short description is stored as "", and a missing author falls back to
        // the localized unknown text.
        if (mapFile.getShortDesc() != null && !mapFile.getShortDesc().isEmpty())
            tmm.put("Desc", mapFile.getShortDesc());
        else
            tmm.put("Desc", "");

        if (mapFile.getAuthor() != null && !mapFile.getAuthor().isEmpty())
            tmm.put("Author", mapFile.getAuthor());
        else
            tmm.put("Author", getResources().getString(R.string.adv_map_maker_map_unknown));

        ParseUtils.getInstance().Save(this, tmm, params, new ParseUtils.OnPinAndSaveListener() {
            @Override
            public void onSavedCorrectly(HashMap<String, Object> paramsPassedInput, boolean comesFromCache) {
                // The id is recorded only when the saved object is the copy. In sendUpdateClicked
                // tmm is the shared map, so privateParseObjId is left unchanged.
                if (tmm == currentPrivateParseObject && tmm.getObjectId() != null)
                    privateParseObjId = tmm.getObjectId();
                upLoadMap(paramsPassedInput);
            }

            @Override
            public void onSavedError(ParseException error, HashMap<String, Object> paramsPassedInput, boolean comesFromCache) {
                parseFailed(false);
            }

            @Override
            public void onSavedConnectionError(HashMap<String, Object> paramsPassedInput) {
                parseFailed(true);
            }
        }, true);
    }

    /**
     * Second save phase: serialises the map file, uploads it as getFileName() plus ".tmm",
     * attaches it as Map and saves the object again. It returns silently when the file or the
     * object is missing.
     */
    private void upLoadMap(HashMap<String, Object> params) {
        final ParseObject parseObject = (ParseObject) params.get("tmm");
        MapMakerMapFile mapFile = (MapMakerMapFile) params.get("mapFile");
        if (mapFile == null || parseObject == null)
            return;

        String parentMap = null;
        if(params.containsKey("parentMap"))
            parentMap = (String) params.get("parentMap");

        // Every caller passes the shared map's id as parentMap, so the serialised file carries
        // that id.
        if (parentMap != null)
            mapFile.setParseObjectId(parentMap);

        ParseFileUtils.getInstance().saveFileData(MapDetailsPageActivity.this, mapFile.prepareSaveFileData(), params,
                mapFile.getFileName() + ".tmm", new ParseFileUtils.OnSaveFileDataListener() {
            @Override
            public void onSavedCorrectly(ParseFile parseFile, HashMap<String, Object> paramsPassedInput) {
                // Reads tmm from the outer params captured by the callback rather than from
                // paramsPassedInput.
                final ParseObject parseO = (ParseObject) params.get("tmm");
                if (parseO == null)
                    return;

                parseO.put("Map", parseFile);

                ParseUtils.getInstance().Save(MapDetailsPageActivity.this, parseO, paramsPassedInput, new ParseUtils.OnPinAndSaveListener() {
                    @Override
                    public void onSavedCorrectly(HashMap<String, Object> paramsPassedInput, boolean comesFromCache) {
                        // The fragment is handed both objects again so it redraws with the copy
                        // that was just saved or updated.
                        if (pageFragment != null) {
                            pageFragment.clearLoad();
                            pageFragment.setCurrentParseObject(currentParseObject, rateObj);
                            pageFragment.setCurrentMap(currentPrivateParseObject);
                            pageFragment.prepareView();
                        }
                    }

                    @Override
                    public void onSavedError(ParseException error, HashMap<String, Object> paramsPassedInput, boolean comesFromCache) {
                        parseFailed(false);
                    }

                    @Override
                    public void onSavedConnectionError(HashMap<String, Object> paramsPassedInput) {
                        parseFailed(true);
                    }
                },true);
            }

            @Override
            public void onSavedError(Exception e, HashMap<String, Object> paramsPassedInput) {
                parseFailed(false);
            }

            @Override
            public void onSavedErrorOffline(HashMap<String, Object> paramsPassedInput) {
                parseFailed(true);
            }

            @Override
            public void onSavedErrorUnknown(HashMap<String, Object> paramsPassedInput) {
                parseFailed(false);
            }
        });
    }

    /**
     * Returns the shared map's id to the caller under "objectId" with RESULT_OK, even when
     * parseObjId is null.
     */
    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("objectId", parseObjId);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent returnIntent = new Intent();
                returnIntent.putExtra("objectId", parseObjId);
                setResult(RESULT_OK, returnIntent);
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the ids survive recreation; the objects are fetched again by loadParseObjs in
        // onCreate.
        outState.putString("pinObjectId", pinObjectId);
        outState.putString("parseObjId", parseObjId);
        outState.putString("privateParseObjId", privateParseObjId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, which has already read these same keys, so the fields get the
        // values they already hold.
        super.onRestoreInstanceState(savedInstanceState);
        parseObjId = savedInstanceState.getString("parseObjId");
        pinObjectId = savedInstanceState.getString("pinObjectId");
        privateParseObjId = savedInstanceState.getString("privateParseObjId");
    }
}
