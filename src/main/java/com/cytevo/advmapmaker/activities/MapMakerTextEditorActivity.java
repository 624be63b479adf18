/*
 * Hosts a three-tab editor for one map file: the map's details (name, long and short description,
 * author, language), its level names and its labels. The map is loaded from a file name and
 * folder. Each page is a fragment in one container, tagged "PdfChild_" plus its tab position.
 * Leaving a tab copies that page's edits into activity fields, and saving merges all collected
 * fields into the map and writes it locally. When the Parse flag is set, the saved map is also
 * uploaded and attached to a "TiledMaps" object before the result is returned. Back and toolbar
 * navigation cancel without saving.
 */
package com.cytevo.advmapmaker.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.cytevo.advmapmaker.R;
import com.cytevo.advmapmaker.fragments.MapMakerLabelListFragment;
import com.cytevo.advmapmaker.fragments.MapMakerLevelNameFragment;
import com.cytevo.advmapmaker.fragments.MapMakerMapDetailsFragment;
import com.cytevo.advmapmaker.items.MapMakerLabelItem;
import com.cytevo.advmapmaker.items.MapMakerMapFile;
import com.cytevo.advmapmaker.listeners.MapMakerOnLabelListProviderListener;
import com.cytevo.advmapmaker.util.MapMakerHelper;
import com.cytevo.advmapmaker.util.Utils;
import com.cytevo.framework.utils.AzaProgressBar;
import com.cytevo.framework.utils.ParseFileUtils;
import com.cytevo.framework.utils.ParseUtils;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MapMakerTextEditorActivity extends AppCompatActivity implements MapMakerOnLabelListProviderListener {

    /**
     * Five entries in the order name, long description, short description, author, language,
     * matching both the updateMapInfo arguments and the keys given to the details fragment; null
     * until the details page is first read or built.
     */
    private String[] mapDetailsArray;
    /**
     * Level names collected from the level page; while null the map's own level names are left
     * untouched on save.
     */
    private ArrayList<String> levelList;
    /**
     * Labels collected from the label page, or taken from the map when that page is first built;
     * null means the map's labels are not replaced on save.
     */
    private ArrayList<MapMakerLabelItem> labelList;
    private MapMakerMapDetailsFragment mapDetails;
    private MapMakerLevelNameFragment levelNameFragment;
    private MapMakerLabelListFragment labelListFragment;
    /**
     * The map being edited; checkSave merges every collected field into it before serializing and
     * writing it.
     */
    private MapMakerMapFile mapFile;
    private String folderName;
    /**
     * Chooses the toolbar menu, the title and the text of the create button.
     */
    private boolean isEditText;
    /**
     * When true, a successful local save is followed by an upload through saveParseObject before
     * the activity returns.
     */
    private boolean useParseFile;
    /**
     * Id of the remote object to fetch when none is held yet; it is also returned to the caller as
     * the "objId" extra.
     */
    private String parseObjId;

    /**
     * Tag of the page on screen, "PdfChild_" plus the tab position; checkChange and checkSave use
     * it to decide which fragment to read.
     */
    private String currentTag;
    private TabLayout tabLayout;
    private AzaProgressBar progressDialog;
    /**
     * Fetched once by loadParseFile, then reused by later uploads from this instance.
     */
    private ParseObject currentParseObject;
    /**
     * Starts true; checkSave sets it false, and a completed upload, returnFile or an exit from
     * some error dialogs sets it true again, so the save handlers upload only while it is false.
     */
    private boolean savedObject;

    public MapMakerTextEditorActivity() {
        folderName = null;
        mapFile = null;
        isEditText = false;
        useParseFile = false;
        currentParseObject = null;
        savedObject = true;
    }

    /**
     * Loads the map, or closes the activity if loading yields null; with no result set, the caller
     * receives Android's default RESULT_CANCELED. It then applies the restored edits, builds the
     * tabs, shows the page for the selected tab and wires the menu and the create button to the
     * same save path.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adv_map_maker_activity_text_editor);
        String fileName = null;

        // Intent extras are read only on first creation. A recreated instance takes its fields,
        // the file name included, from the bundle written in onSaveInstanceState.
        if (savedInstanceState != null) {
            fileName = savedInstanceState.getString("fName");
            folderName = savedInstanceState.getString("folderName");
            isEditText = savedInstanceState.getBoolean("isEditText");
            parseObjId = savedInstanceState.getString("parseObjId");
            useParseFile = savedInstanceState.getBoolean("useParseFile");
            mapDetailsArray = savedInstanceState.getStringArray("mapDetailsArray");
            levelList = savedInstanceState.getStringArrayList("levelList");
            if (savedInstanceState.getByteArray("labelList") != null)
                labelList = MapMakerHelper.getLabelList(savedInstanceState.getByteArray("labelList"));
        } else if (getIntent() != null && getIntent().getExtras() != null) {
            fileName = getIntent().getStringExtra("fName");
            folderName = getIntent().getStringExtra("folderName");
            isEditText = getIntent().getBooleanExtra("isEditText", false);
            useParseFile = getIntent().getBooleanExtra("useParseFile", false);
            parseObjId = getIntent().getStringExtra("parseObjId");
        }

        mapFile = Utils.getInstance().loadMapFile(this, fileName, folderName);
        if (mapFile == null) {
            finish();
            return;
        }
        // Edits collected from the pages before a recreation go back into the map read from disk,
        // so the pages built from it show them again.
        if (mapDetailsArray != null)
            mapFile.updateMapInfo(mapDetailsArray[0], mapDetailsArray[1], mapDetailsArray[2],
                    mapDetailsArray[3], mapDetailsArray[4]);
        if (levelList != null)
            mapFile.updateLevelNames(levelList);
        if (labelList != null)
            mapFile.updateLabels(labelList);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> dismiss());
        tabLayout = findViewById(R.id.adv_map_maker_tab_layout);

        tabLayout.addTab(tabLayout.newTab().setText(R.string.adv_map_maker_map_description));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.adv_map_maker_level_descriptions));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.adv_map_maker_labels));
        // A level or label page restored by the manager keeps its edits and is shown again on its
        // tab, selected here before the listener below is registered.
        levelNameFragment = (MapMakerLevelNameFragment) getSupportFragmentManager().findFragmentByTag("PdfChild_1");
        labelListFragment = (MapMakerLabelListFragment) getSupportFragmentManager().findFragmentByTag("PdfChild_2");
        // The label page takes priority over the level page. If both were restored, tab 2 is
        // selected; if neither was, tab 0 is.
        tabLayout.getTabAt(labelListFragment != null ? 2 : levelNameFragment != null ? 1 : 0).select();

        // The tabs were added and selected before this listener was registered, so the selection
        // never reached it. The selected tab's page is shown directly further down.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(final TabLayout.Tab tab) {
                // Reads the page being left. If the details page fails its error check, the new
                // page is not shown and currentTag keeps the details tag, so a later save still
                // reads the details page.
                if (!checkChange(currentTag))
                    return;

                currentTag = "PdfChild_" + tabLayout.getSelectedTabPosition();
                FragmentManager fragmentManager = getSupportFragmentManager();
                switch (tabLayout.getSelectedTabPosition()) {
                    case 0: {
                        if (mapDetails == null) {
                            // Earlier edits held in mapDetailsArray take precedence over the map's
                            // stored values, so a rebuilt details page shows what the user last
                            // entered.
                            if (mapDetailsArray == null) {
                                mapDetailsArray = new String[5];
                                mapDetailsArray[0] = mapFile.getName();
                                mapDetailsArray[1] = mapFile.getLongDesc();
                                mapDetailsArray[2] = mapFile.getShortDesc();
                                mapDetailsArray[3] = mapFile.getAuthor();
                                mapDetailsArray[4] = mapFile.getLanguage();
                            }
                            Bundle arguments = new Bundle();
                            arguments.putString("mName", mapDetailsArray[0]);
                            arguments.putString("lDesc", mapDetailsArray[1]);
                            arguments.putString("sDesc", mapDetailsArray[2]);
                            arguments.putString("author", mapDetailsArray[3]);
                            arguments.putString("lang", mapDetailsArray[4]);
                            if (mapFile.getParseOwnerObjectId() != null)
                                arguments.putString("ownerId", mapFile.getParseOwnerObjectId());
                            mapDetails = new MapMakerMapDetailsFragment();
                            mapDetails.setArguments(arguments);
                        }
                        fragmentManager.beginTransaction()
                                .replace(R.id.adv_map_maker_container, mapDetails, currentTag)
                                .commit();
                        break;
                    }
                    case 1: {
                        if (levelNameFragment == null) {
                            // Falls back to the map's names only when no edited list has been
                            // collected yet.
                            if (levelList == null)
                                levelList = mapFile.getLevelNames();
                            Bundle arguments = new Bundle();
                            arguments.putStringArrayList("lName", levelList);
                            levelNameFragment = new MapMakerLevelNameFragment();
                            levelNameFragment.setArguments(arguments);
                        }
                        fragmentManager.beginTransaction()
                                .replace(R.id.adv_map_maker_container, levelNameFragment, currentTag)
                                .commit();
                        break;
                    }
                    case 2: {
                        if (labelListFragment == null) {
                            // getLabelList is this activity's own listener method; it reads the
                            // labels from the loaded map.
                            if (labelList == null)
                                labelList = getLabelList();
                            ArrayList<String> sList = new ArrayList<>();
                            for (MapMakerLabelItem item : labelList) {
                                // Each label is flattened to "id|title|partyDesc|masterDesc", with
                                // a single space standing in for a null field. For example, id
                                // "L1", title null, party text "A" and master text null give "L1|
                                // |A| ".
                                sList.add(item.id.concat("|")
                                        .concat(item.title != null ? item.title : " ").concat("|")
                                        .concat(item.partyDesc != null ? item.partyDesc : " ").concat("|")
                                        .concat(item.masterDesc != null ? item.masterDesc : " "));
                            }
                            labelListFragment = new MapMakerLabelListFragment();
                            Bundle arguments = new Bundle();
                            arguments.putStringArrayList("lList", sList);
                            labelListFragment.setArguments(arguments);
                        }
                        fragmentManager.beginTransaction()
                                .replace(R.id.adv_map_maker_container, labelListFragment, currentTag)
                                .commit();
                        break;
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Matches the tab selected above, since the listener did not run for that selection.
        currentTag = "PdfChild_" + tabLayout.getSelectedTabPosition();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A details fragment restored by the manager keeps the user's unsaved edits.
        if (mapDetails == null)
            mapDetails = (MapMakerMapDetailsFragment) fragmentManager.findFragmentByTag("PdfChild_0");
        // A details fragment is always created here, even when another page is shown, so it is
        // ready when the user switches to tab 0.
        if (mapDetails == null) {
            Bundle arguments = new Bundle();
            arguments.putString("mName", mapFile.getName());
            arguments.putString("lDesc", mapFile.getLongDesc());
            arguments.putString("sDesc", mapFile.getShortDesc());
            arguments.putString("author", mapFile.getAuthor());
            arguments.putString("lang", mapFile.getLanguage());
            if (mapFile.getParseOwnerObjectId() != null)
                arguments.putString("ownerId", mapFile.getParseOwnerObjectId());
            mapDetails = new MapMakerMapDetailsFragment();
            mapDetails.setArguments(arguments);
        }
        // Uses the same priority as the tab selection above (labels, then levels, then details),
        // so the page shown matches the selected tab and currentTag.
        fragmentManager.beginTransaction()
                .replace(R.id.adv_map_maker_container, labelListFragment != null ? labelListFragment
                        : levelNameFragment != null ? levelNameFragment : mapDetails, currentTag)
                .commit();

        if (isEditText)
            toolbar.inflateMenu(R.menu.adv_map_maker_save);
        else
            toolbar.inflateMenu(R.menu.adv_map_maker_create_menu);

        // Any menu item triggers a save. If the local save fails, the handler returns false and
        // the activity stays open.
        toolbar.setOnMenuItemClickListener(item -> {
            if (checkSave(currentTag)) {
                // Uploads only while an upload is still pending. Otherwise the file written by
                // checkSave is returned at once.
                if (useParseFile && !savedObject)
                    checkParseObject(true);
                else
                    returnFile();
                return true;
            }
            return false;
        });

        TextView create = findViewById(R.id.create);
        if (isEditText) {
            setTitle(R.string.adv_map_maker_edit_text);
            create.setText(R.string.adv_map_maker_save);
        } else {
            setTitle(R.string.adv_map_maker_preview_pdf);
        }
        // Follows the same save path as the toolbar menu.
        create.setOnClickListener(v -> {
            if (checkSave(currentTag)) {
                if (useParseFile && !savedObject)
                    checkParseObject(true);
                else
                    returnFile();
            }
        });
    }

    /**
     * Cancels without writing anything, so edits collected from the pages are dropped.
     */
    private void dismiss() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        dismiss();
    }

    /**
     * Copies the visible page's edits into the matching field without touching the map or the
     * file. Only the details page can refuse, through its error check. An unknown tag or a page
     * that was never created returns true.
     */
    private boolean checkChange(String tag) {
        if (tag.equals("PdfChild_0") && mapDetails != null) {
            if (mapDetails.checkErrors())
                mapDetailsArray = mapDetails.updateArguments();
            else
                return false;
        } else if (tag.equals("PdfChild_1") && levelNameFragment != null) {
            levelList = levelNameFragment.updateArguments();
        } else if (tag.equals("PdfChild_2") && labelListFragment != null) {
            labelList = labelListFragment.updateArguments();
        }
        return true;
    }

    /**
     * Reads the visible page, merges every collected field into the map, writes the map to the
     * folder and returns whether that write succeeded. Pages never opened leave their part of the
     * map unchanged because their fields stay null.
     */
    private boolean checkSave(String tag) {
        if (tag.equals("PdfChild_0") && mapDetails != null) {
            if (mapDetails.checkErrors())
                mapDetailsArray = mapDetails.getDetails();
            else
                return false;
        } else if (tag.equals("PdfChild_1") && levelNameFragment != null) {
            levelList = levelNameFragment.getLevelList();
        } else if (tag.equals("PdfChild_2") && labelListFragment != null) {
            labelList = labelListFragment.getLabelList();
        }
        if (mapDetailsArray != null) {
            mapFile.updateMapInfo(mapDetailsArray[0], mapDetailsArray[1], mapDetailsArray[2],
                    mapDetailsArray[3], mapDetailsArray[4]);
            // The author name is kept only when the map has no owner, or when the signed-in user's
            // id equals the owner id.
            if (mapFile.getParseOwnerObjectId() == null || (ParseUser.getCurrentUser() != null &&
                    ParseUser.getCurrentUser().getObjectId().equals(mapFile.getParseOwnerObjectId()))) {
                // A user with either verified flag has the trimmed author saved on the account in
                // the background. Otherwise it goes to the private "ADV_TILE_MAP" preferences
                // under "Author".
                if (ParseUser.getCurrentUser() != null && (ParseUser.getCurrentUser().getBoolean("emailVerified") ||
                        ParseUser.getCurrentUser().getBoolean("customEmailVerified"))) {
                    ParseUser.getCurrentUser().put("Author", mapDetailsArray[3].trim());
                    ParseUser.getCurrentUser().saveInBackground();
                } else {
                    getSharedPreferences("ADV_TILE_MAP", Context.MODE_PRIVATE).edit()
                            .putString("Author", mapDetailsArray[3].trim()).apply();
                }
            }
        }
        if (levelList != null)
            mapFile.updateLevelNames(levelList);
        if (labelList != null)
            mapFile.updateLabels(labelList);

        mapFile.progressUpdate();

        // Set before writing, so an upload is pending whenever the write returns true, which is
        // the only case in which the callers go on to upload.
        savedObject = false;
        byte[] saveFileData = mapFile.prepareSaveFileData();
        return Utils.getInstance().saveMapFile(this, mapFile.getFileName(), saveFileData, folderName);
    }

    /**
     * Reuses the object fetched earlier, or fetches it by id first. With neither, no upload starts
     * and the activity stays open.
     */
    private void checkParseObject(boolean returnFile) {
        if (currentParseObject != null) {
            saveParseObject(true, returnFile);
        } else if (parseObjId != null) {
            loadParseFile(returnFile);
        }
    }

    /**
     * Uploads the serialized map as a file named after the map with ".tmm" appended. On success it
     * copies version, language, title, description and author onto the held object and hands it to
     * PinAndSave. It closes the progress dialog and, if asked, returns the result. Failures show a
     * retry dialog. updateProgress is false when loadParseFile has already shown a progress
     * dialog.
     */
    private void saveParseObject(boolean updateProgress, final boolean returnFile) {
        if (mapFile == null)
            return;

        if (updateProgress) {
            progressDialog = AzaProgressBar.createProgressBar(this,
                    getResources().getString(R.string.adv_map_maker_uploading_save));
            progressDialog.show();
        }
        ParseFileUtils.getInstance().saveFileData(this, mapFile.prepareSaveFileData(),
                mapFile.getFileName() + ".tmm", new ParseFileUtils.OnSaveFileDataListener() {
                    @Override
                    public void onSavedCorrectly(ParseFile pFile, HashMap<String, Object> dataMap) {
                        // The file upload succeeded, so a later save will not upload it again even
                        // if the object fields below are not stored.
                        savedObject = true;
                        if (currentParseObject != null) {
                            currentParseObject.put("Map", pFile);
                            currentParseObject.put("MapVersion", mapFile.getMapVersion());
                            if (mapFile != null) {
                                currentParseObject.put("EditorVersion", mapFile.getEditorNumVersion());
                                currentParseObject.put("EditorVersionString", mapFile.getEditorVersion());
                                currentParseObject.put("MapVersion", mapFile.getMapVersion());
                                // An existing language list is emptied and refilled with the
                                // single current language. If none exists, addUnique creates it
                                // with that language.
                                List<String> languages = currentParseObject.getList("Languages");
                                if (languages != null) {
                                    languages.clear();
                                    languages.add(mapFile.getLanguage());
                                    currentParseObject.put("Languages", languages);
                                } else {
                                    currentParseObject.addUnique("Languages", mapFile.getLanguage());
                                }
                                currentParseObject.put("Language", mapFile.getLanguage());
                                currentParseObject.put("Title", mapFile.getName());
                                // An empty or missing short description is stored as an empty
                                // string, and an empty author falls back to the localized unknown
                                // text.
                                if (mapFile.getShortDesc() != null && !mapFile.getShortDesc().isEmpty())
                                    currentParseObject.put("Desc", mapFile.getShortDesc());
                                else
                                    currentParseObject.put("Desc", "");
                                if (mapFile.getAuthor() != null && !mapFile.getAuthor().isEmpty())
                                    currentParseObject.put("Author", mapFile.getAuthor());
                                else
                                    currentParseObject.put("Author", getResources().getString(R.string.adv_map_maker_map_unknown));
                            }
                            ParseUtils.getInstance().PinAndSave(MapMakerTextEditorActivity.this,
                                    currentParseObject, null, null, false);
                        }
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                        if (returnFile)
                            returnFile();
                    }

                    @Override
                    public void onSavedError(Exception e, HashMap<String, Object> dataMap) {
                        e.printStackTrace();
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(MapMakerTextEditorActivity.this);
                        dialog.setTitle(R.string.framework_warning);
                        if (returnFile)
                            dialog.setMessage(R.string.framework_something_retry_no_save);
                        else
                            dialog.setMessage(R.string.framework_something_retry);
                        // Retrying re-runs the whole upload with a fresh progress dialog and the
                        // same returnFile choice.
                        dialog.setPositiveButton(R.string.framework_retry, (dialog1, which) -> saveParseObject(true, returnFile));
                        if (returnFile)
                            dialog.setNegativeButton(R.string.framework_exit, (dialog12, which) -> {
                                savedObject = true;
                                setResult(Activity.RESULT_CANCELED);
                                finish();
                            });
                        else
                            dialog.setNegativeButton(R.string.framework_no, (dialog1, which) -> {

                            });
                        dialog.show();
                    }

                    @Override
                    public void onSavedErrorUnknown(HashMap<String, Object> dataMap) {
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(MapMakerTextEditorActivity.this);
                        dialog.setTitle(R.string.framework_warning);
                        if (returnFile)
                            dialog.setMessage(R.string.framework_something_retry_no_save);
                        else
                            dialog.setMessage(R.string.framework_something_retry);
                        dialog.setPositiveButton(R.string.framework_retry, (dialog1, which) -> saveParseObject(true, returnFile));
                        // Same choices as onSavedError, but the exit here does not reset
                        // savedObject before finishing.
                        if (returnFile)
                            dialog.setNegativeButton(R.string.framework_exit, (dialog12, which) -> {
                                setResult(Activity.RESULT_CANCELED);
                                finish();
                            });
                        else
                            dialog.setNegativeButton(R.string.framework_no, (dialog1, which) -> {

                            });
                        dialog.show();
                    }

                    @Override
                    public void onSavedErrorOffline(HashMap<String, Object> dataMap) {
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(MapMakerTextEditorActivity.this);
                        dialog.setTitle(R.string.framework_warning);
                        if (returnFile)
                            dialog.setMessage(R.string.framework_connection_error_no_save);
                        else
                            dialog.setMessage(R.string.framework_connection_error_retry);
                        // For the offline case the message differs, but the retry and exit behave
                        // as in onSavedError.
                        dialog.setPositiveButton(R.string.framework_retry, (dialog1, which) -> saveParseObject(true, returnFile));
                        if (returnFile)
                            dialog.setNegativeButton(R.string.framework_exit, (dialog12, which) -> {
                                savedObject = true;
                                setResult(Activity.RESULT_CANCELED);
                                finish();
                            });
                        else
                            dialog.setNegativeButton(R.string.framework_no, (dialog1, which) -> {

                            });
                        dialog.show();
                    }
                });
    }

    /**
     * Fetches the object with id parseObjId from the "TiledMaps" class. On success it stores the
     * object and uploads without opening a second progress dialog, since this method already
     * showed one.
     */
    private void loadParseFile(boolean returnFile) {
        progressDialog = AzaProgressBar.createProgressBar(this,
                getResources().getString(R.string.adv_map_maker_uploading_save));
        progressDialog.show();

        ParseQuery<ParseObject> pQuery = ParseQuery.getQuery("TiledMaps");
        ParseUtils.getInstance().GetQueryAndPin(this, pQuery, parseObjId, null,
                new ParseUtils.OnQueryAndPinListener() {
                    @Override
                    public void onQueryCorrectly(Object obj, HashMap<String, Object> dataMap, boolean pinFound) {
                        currentParseObject = (ParseObject) obj;
                        saveParseObject(false, returnFile);
                    }

                    @Override
                    public void onQueryError(ParseException e, HashMap<String, Object> dataMap, boolean pinFound) {
                        e.printStackTrace();
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(MapMakerTextEditorActivity.this);
                        dialog.setTitle(R.string.framework_warning);
                        dialog.setMessage(R.string.framework_something_retry);
                        // Retrying repeats the fetch. Declining closes only the dialog and leaves
                        // the upload pending.
                        dialog.setPositiveButton(R.string.framework_retry, (dialog1, which) -> loadParseFile(returnFile));
                        dialog.setNegativeButton(R.string.framework_no, (dialog1, which) -> {

                        });
                        dialog.show();
                    }

                    @Override
                    public void onQueryConnectionError(HashMap<String, Object> dataMap) {

                    }
                }, false);
    }

    /**
     * Marks nothing pending and returns RESULT_OK. The "objId" extra is added only when a remote
     * id is known, so a purely local edit returns an intent without extras.
     */
    private void returnFile() {
        savedObject = true;
        Intent returnIntent = new Intent();
        if (parseObjId != null)
            returnIntent.putExtra("objId", parseObjId);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Uses the same menu resource that onCreate inflated on the toolbar, chosen by isEditText.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isEditText)
            getMenuInflater().inflate(R.menu.adv_map_maker_save, menu);
        else
            getMenuInflater().inflate(R.menu.adv_map_maker_create_menu, menu);
        return true;
    }

    /**
     * Supplies the labels stored in the loaded map, or null if no map is loaded yet. It is used
     * when the label page is first built without collected edits.
     */
    @Override
    public ArrayList<MapMakerLabelItem> getLabelList() {
        if (mapFile == null)
            return null;
        return mapFile.getLabelList();
    }

    /**
     * Stores the same keys that onCreate reads back. The map's own file name is saved, so a
     * recreated instance reloads the same file and then reapplies the collected edits. Labels are
     * stored as a byte array built by MapMakerHelper and are omitted while null, which onCreate
     * checks before decoding.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("fName", mapFile.getFileName());
        outState.putString("folderName", folderName);
        outState.putBoolean("isEditText", isEditText);
        outState.putString("parseObjId", parseObjId);
        outState.putBoolean("useParseFile", useParseFile);
        outState.putStringArray("mapDetailsArray", mapDetailsArray);
        outState.putStringArrayList("levelList", levelList);
        if (labelList != null)
            outState.putByteArray("labelList", MapMakerHelper.setLabelList(labelList));
        super.onSaveInstanceState(outState);
    }
}
