/*
 * Prepares a locally stored map for publishing. It loads the map file, shows its details in an
 * editable fragment, and on the publish action validates and saves the edits back to disk. When
 * useParseFile is set, it also uploads the file to a Parse "TiledMaps" object, fetching that
 * object by parseObjId on first use, before returning. Every successful path ends in returnFile,
 * which hands fName, folderName and possibly the object id back as RESULT_OK. currentParseObject
 * is not saved with instance state, so a recreated activity fetches it again.
 */
package com.cytevo.advmapmaker.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.cytevo.advmapmaker.R;
import com.cytevo.advmapmaker.fragments.MapMakerMapDetailsFragment;
import com.cytevo.advmapmaker.items.MapMakerMapFile;
import com.cytevo.advmapmaker.util.Utils;
import com.cytevo.framework.utils.AzaProgressBar;
import com.cytevo.framework.utils.ParseFileUtils;
import com.cytevo.framework.utils.ParseUtils;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.HashMap;
import java.util.List;

public class MapMakerSelectLanguage extends AppCompatActivity {

    private String fName = null;
    /**
     * Loaded from disk in every onCreate from fName and folderName; a null load closes the
     * activity at once.
     */
    private MapMakerMapFile mapFile=null;
    /**
     * Selects between only returning the saved file and also uploading it to Parse.
     */
    private boolean useParseFile = false;
    /**
     * Cache of the fetched Parse object; once set, later publishes skip the query and upload
     * directly.
     */
    private ParseObject currentParseObject = null;
    private AzaProgressBar progressDialog;
    private String parseObjId;
    private String folderName = null;

    private MapMakerMapDetailsFragment mapDetails;
    /**
     * Kept between calls: if the fragment is ever null, the last fetched details are applied
     * again.
     */
    private String[] mapDetailsArray;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.adv_map_maker_activity_online_share);
        if (savedInstanceState != null) {
            fName = savedInstanceState.getString("fName");
            folderName = savedInstanceState.getString("folderName");
            parseObjId = savedInstanceState.getString("parseObjId");
            useParseFile = savedInstanceState.getBoolean("useParseFile");
        } else {
            if (getIntent() != null && getIntent().getExtras() != null) {
                fName = getIntent().getStringExtra("fName");
                folderName = getIntent().getStringExtra("folderName");
                useParseFile = getIntent().getBooleanExtra("useParseFile",false);
                parseObjId = getIntent().getStringExtra("parseObjId");
            }
        }
        // Without a readable map there is nothing to publish, so the activity finishes without
        // setting a result.
        mapFile=Utils.getInstance().loadMapFile(this, fName, folderName);
        if (mapFile == null) {
            finish();
            return;
        }
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.adv_map_maker_prepare_publish);
        }
        toolbar.setNavigationOnClickListener(v -> dismiss());

        FragmentManager mFragmentManager= getSupportFragmentManager();
        // A fragment restored by the manager is reused. Otherwise a fresh fragment seeded from the
        // file is placed in the container. ownerId is added only when the file has one.
        mapDetails = (MapMakerMapDetailsFragment) mFragmentManager.findFragmentByTag("PdfChild_0");
        if (mapDetails == null) {
            Bundle args = new Bundle();
            args.putString("mName", mapFile.getName());
            args.putString("lDesc", mapFile.getLongDesc());
            args.putString("sDesc", mapFile.getShortDesc());
            args.putString("author", mapFile.getAuthor());
            args.putString("lang", mapFile.getLanguage());
            if (mapFile.getParseOwnerObjectId() != null) {
                args.putString("ownerId", mapFile.getParseOwnerObjectId());
            }
            mapDetails = new MapMakerMapDetailsFragment();
            mapDetails.setArguments(args);
            mFragmentManager.beginTransaction().replace(R.id.adv_map_maker_container, mapDetails, "PdfChild_0").commit();
        }

        toolbar.inflateMenu(R.menu.adv_map_maker_publish);
        // Publishing only proceeds after checkSave has validated the fields and written the file
        // locally; returning false keeps the screen open.
        toolbar.setOnMenuItemClickListener(item -> {
            if (checkSave()) {
                if (useParseFile) {
                    checkParseObject();
                } else {
                    returnFile();
                }
                return true;
            } else {
                return false;
            }
        });

        TextView tv=findViewById(R.id.share);
        tv.setOnClickListener(v -> {
            if (checkSave()) {
                if (useParseFile) {
                    checkParseObject();
                } else {
                    returnFile();
                }
            }
        });
    }

    private void dismiss() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Without a cached object or an id, nothing happens and the activity stays open.
     */
    private void checkParseObject() {
        if (currentParseObject != null) {
            saveParseObject(false);
        } else if (parseObjId != null){
            loadParseFile();
        }
    }

    /**
     * progressShown is true when the caller already shows a progress bar (after loadParseFile) or
     * on retry, so no new bar is created in those cases.
     */
    private void saveParseObject(boolean progressShown) {
        if (mapFile != null) {
            if (!progressShown) {
                progressDialog = AzaProgressBar.createProgressBar(this, getResources().getString(R.string.adv_map_maker_uploading_save));
                progressDialog.show();
            }
            // The serialized map is uploaded under its file name plus ".tmm"; for example, a file
            // named "castle" is uploaded as "castle.tmm".
            ParseFileUtils.getInstance().saveFileData(this, mapFile.prepareSaveFileData(), mapFile.getFileName() + ".tmm", new ParseFileUtils.OnSaveFileDataListener() {
                @Override
                public void onSavedCorrectly(ParseFile result, HashMap<String, Object> extra) {
                    if (currentParseObject != null) {
                        currentParseObject.put("Map", result);
                        currentParseObject.put("MapVersion", mapFile.getMapVersion());

                        if (mapFile != null) {
                            currentParseObject.put("EditorVersion", mapFile.getEditorNumVersion());
                            currentParseObject.put("EditorVersionString", mapFile.getEditorVersion());
                            currentParseObject.put("MapVersion", mapFile.getMapVersion());

                            // An existing "Languages" list is emptied and reduced to the map's
                            // single language; when the field is absent, addUnique creates it with
                            // that one value.
                            List<String> langs = currentParseObject.getList("Languages");
                            if (langs != null) {
                                langs.clear();
                                langs.add(mapFile.getLanguage());
                                currentParseObject.put("Languages", langs);
                            } else {
                                currentParseObject.addUnique("Languages", mapFile.getLanguage());
                            }
                            currentParseObject.put("Language", mapFile.getLanguage());
                            currentParseObject.put("Title", mapFile.getName());
                            // A missing or empty short description is stored as an empty string
                            // rather than left unchanged.
                            if (mapFile.getShortDesc() != null && !mapFile.getShortDesc().isEmpty()) {
                                currentParseObject.put("Desc", mapFile.getShortDesc());
                            } else {
                                currentParseObject.put("Desc", "");
                            }
                            // A blank author falls back to the localized "unknown" string, so the
                            // field is always filled.
                            if (mapFile.getAuthor() != null && !mapFile.getAuthor().isEmpty()) {
                                currentParseObject.put("Author", mapFile.getAuthor());
                            } else {
                                currentParseObject.put("Author", getResources().getString(R.string.adv_map_maker_map_unknown));
                            }

                        }
                        // The object is saved after the file upload succeeds, so its "Map" field
                        // points at the uploaded file.
                        ParseUtils.getInstance().PinAndSave(MapMakerSelectLanguage.this, currentParseObject, null, null, false);
                    }
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // The result is returned even when no Parse object was cached, in which case
                    // no objectId is included.
                    returnFile();
                }

                @Override
                public void onSavedError(Exception error, HashMap<String, Object> extra) {
                    error.printStackTrace();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    MaterialAlertDialogBuilder builder=new MaterialAlertDialogBuilder(MapMakerSelectLanguage.this);
                    builder.setTitle(R.string.framework_warning);
                    builder.setMessage(R.string.framework_something_retry);
                    // Retry calls saveParseObject(true); declining only closes the dialog and
                    // leaves the activity open.
                    builder.setPositiveButton(R.string.framework_retry, (dialogInterface, i) -> saveParseObject(true));
                    builder.setNegativeButton(R.string.framework_no, (dialogInterface, i) -> {

                    });
                    builder.show();
                }

                @Override
                public void onSavedErrorOffline(HashMap<String, Object> extra) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    MaterialAlertDialogBuilder builder=new MaterialAlertDialogBuilder(MapMakerSelectLanguage.this);
                    builder.setTitle(R.string.framework_warning);
                    builder.setMessage(R.string.framework_connection_error_retry);
                    builder.setPositiveButton(R.string.framework_retry, (dialogInterface, i) -> saveParseObject(true));
                    builder.setNegativeButton(R.string.framework_no, (dialogInterface, i) -> {

                    });
                    builder.show();
                }

                @Override
                public void onSavedErrorUnknown(HashMap<String, Object> extra) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    MaterialAlertDialogBuilder builder=new MaterialAlertDialogBuilder(MapMakerSelectLanguage.this);
                    builder.setTitle(R.string.framework_warning);
                    builder.setMessage(R.string.framework_something_retry);
                    builder.setPositiveButton(R.string.framework_retry, (dialogInterface, i) -> saveParseObject(true));
                    builder.setNegativeButton(R.string.framework_no, (dialogInterface, i) -> {

                    });
                    builder.show();
                }
            });
        }
    }

    /**
     * The progress bar is shown here and stays up through the upload, because the success path
     * calls saveParseObject(true).
     */
    private void loadParseFile() {
        progressDialog = AzaProgressBar.createProgressBar(this, getResources().getString(R.string.adv_map_maker_uploading_save));
        progressDialog.show();
        // The object is queried by id from the "TiledMaps" class and pinned locally.
        ParseUtils.getInstance().GetQueryAndPin(MapMakerSelectLanguage.this, ParseQuery.getQuery("TiledMaps"), parseObjId, null, new ParseUtils.OnQueryAndPinListener() {
            @Override
            public void onQueryCorrectly(Object result, HashMap<String, Object> extra, boolean fromCache) {
                // Caching the result lets a later publish in this activity skip the query.
                currentParseObject = (ParseObject) result;
                saveParseObject(true);
            }

            @Override
            public void onQueryError(ParseException error, HashMap<String, Object> extra, boolean fromCache) {
                progressDialog.dismiss();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                MaterialAlertDialogBuilder builder=new MaterialAlertDialogBuilder(MapMakerSelectLanguage.this);
                builder.setTitle(R.string.framework_warning);
                builder.setMessage(R.string.framework_something_retry);
                builder.setPositiveButton(R.string.framework_retry, (dialogInterface, i) -> loadParseFile());
                builder.setNegativeButton(R.string.framework_no, (dialogInterface, i) -> {

                });
                builder.show();
            }

            @Override
            public void onQueryConnectionError(HashMap<String, Object> extra) {

            }
        }, false);
    }

    @Override
    public void onBackPressed() {
        dismiss();
    }

    /**
     * The fragment's validation runs first, and a failure stops the publish before anything is
     * written.
     */
    private boolean checkSave() {
        if (mapDetails != null) {
            if (!mapDetails.checkErrors()) {
                return false;
            }
        }
        if (mapDetails != null) {
            mapDetailsArray = mapDetails.getDetails();
        }
        if (mapDetailsArray != null) {
            // The details array is read by position: indices 0 to 4 feed updateMapInfo, and index
            // 3 is also used as the author.
            mapFile.updateMapInfo(mapDetailsArray[0], mapDetailsArray[1], mapDetailsArray[2], mapDetailsArray[3], mapDetailsArray[4]);
            // A user with a verified email gets the trimmed author stored on the account, for
            // example "  Rogue  " becomes "Rogue". Otherwise it is kept in local preferences under
            // "ADV_TILE_MAP".
            if (ParseUser.getCurrentUser() != null && (ParseUser.getCurrentUser().getBoolean("emailVerified") || ParseUser.getCurrentUser().getBoolean("customEmailVerified"))) {
                ParseUser.getCurrentUser().put("Author", mapDetailsArray[3].trim());
                ParseUser.getCurrentUser().saveInBackground();
            } else {
                SharedPreferences settings = getSharedPreferences("ADV_TILE_MAP", 0);
                settings.edit().putString("Author", mapDetailsArray[3].trim()).apply();
            }

        }

        // progressUpdate runs before serialization, so its changes are part of the bytes written
        // locally and uploaded later.
        mapFile.progressUpdate();

        byte[] data = mapFile.prepareSaveFileData();
        // The result of the local save decides whether publishing continues.
        return Utils.getInstance().saveMapFile(this, mapFile.getFileName(), data, folderName);
    }

    /**
     * The caller gets back the same fName and folderName it passed in, plus objectId only in Parse
     * mode with a fetched object.
     */
    private void returnFile() {
        Intent data = new Intent();
        data.putExtra("fName", fName);
        data.putExtra("folderName", folderName);
        if (useParseFile) {
            if (currentParseObject != null) {
                data.putExtra("objectId", currentParseObject.getObjectId());
            }
        }
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.adv_map_maker_publish, menu);
        return true;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Only the launch parameters are saved; the map is reloaded from disk and the Parse object
        // is fetched again after recreation.
        outState.putString("fName", fName);
        outState.putString("folderName", folderName);
        outState.putString("parseObjId", parseObjId);
        outState.putBoolean("useParseFile", useParseFile);
        super.onSaveInstanceState(outState);
    }
}
