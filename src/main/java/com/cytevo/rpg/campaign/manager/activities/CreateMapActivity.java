/*
 * Lets the user either finalize a new map marker or edit an existing one: its name, description,
 * hidden flag and, when creating, a map image picked from the gallery. Start-up takes ids and
 * optionally a parceled marker from the intent, fetches the marker by markerId when editing
 * without one, then fills the form in prepareView. Saving runs as a chain of asynchronous steps:
 * validate, saveMapPicture (optional image upload), savePin (write fields and save), saveQuery
 * (create mode only), and goToMap, which sets the result and finishes. A HashMap built once in
 * saveMapPicture carries the form values and context through every step, so each retry dialog can
 * rerun its own step with the same data. The progressDialog field is shared across the chain and
 * is dismissed either by goToMap or by whichever step reports an error.
 */
package com.cytevo.rpg.campaign.manager.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cytevo.framework.utils.AzaProgressBar;
import com.cytevo.framework.utils.ParseFileUtils;
import com.cytevo.framework.utils.ParseUtils;
import com.cytevo.rpg.campaign.manager.R;
import com.cytevo.rpg.campaign.manager.util.MediaHandler;
import com.cytevo.rpg.campaign.manager.util.Utils;
import com.cytevo.rpg.campaign.manager.util.Const;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

/**
 * Works in one of two modes chosen by createPin. True finalizes a marker the caller passes in the
 * intent, and the map image is required. False edits a marker, which is loaded by markerId if the
 * intent does not carry it.
 */
public class CreateMapActivity extends AppCompatActivity
{
    
    /**
     * The marker being shown and saved, taken from the intent's "marker" extra or from loadMarker.
     * It is not written to the instance state, so after recreation it is null again: edit mode
     * then reloads it, and create mode finishes at once.
     */
    ParseObject currentMarker;
    /**
     * Switches the title, the button label, whether the image can be picked, whether an image is
     * required, and whether saveQuery runs after savePin.
     */
    boolean createPin;
    /**
     * These strings survive recreation through onSaveInstanceState. QueryString is the prefix that
     * saveQuery extends with the marker's object id, settingId is handed to the file upload, and
     * roleId is only carried along in the save data.
     */
    String settingId, markerId, roleId, QueryString;
    /**
     * Read only from the intent and only copied into the save data. It is not part of the saved
     * instance state, so it is null after recreation.
     */
    ParseObject mainSettingParse;
    /**
     * URI of the image picked in onActivityResult. Null means no new image: saving then skips the
     * upload, and create mode refuses to save at all.
     */
    Uri imageUri  = null;
    /**
     * One dialog reference shared by loadMarker and the whole save chain. Each of those starts a
     * fresh dialog and overwrites this field, and later callbacks dismiss whatever it currently
     * holds.
     */
    AzaProgressBar progressDialog;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The bundle holds only the ids and the mode. The parceled marker and main setting are
        // never saved, so they stay null on this path.
        if (savedInstanceState != null)
        {
            settingId = savedInstanceState.getString("settingId", null);
            markerId = savedInstanceState.getString("markerId", null);
            roleId = savedInstanceState.getString("roleId", null);
            QueryString = savedInstanceState.getString("QueryString", null);
            createPin = savedInstanceState.getBoolean("createPin");
        } else
        {
            settingId = getIntent().getStringExtra("settingId");
            markerId = getIntent().getStringExtra("markerId");
            currentMarker = getIntent().getParcelableExtra("marker");
            roleId = getIntent().getStringExtra("roleId");
            QueryString = getIntent().getStringExtra("QueryString");
            mainSettingParse = getIntent().getParcelableExtra("mainsetting");
            
            // Defaults to false, so a launch without the extra opens in edit mode.
            createPin = getIntent().getBooleanExtra("createPin", false);
        }
        
        
        setContentView(R.layout.activity_create_map);
        
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            // Create mode keeps the layout's button text. Edit mode relabels the button to "save"
            // to match the edit title.
            if (createPin)
                getSupportActionBar().setTitle(R.string.finalize_map);
            else
            {
                getSupportActionBar().setTitle(R.string.edit_map);
                ((TextView) findViewById(R.id.create)).setText(R.string.save);
            }
        }
        // Performs the same check as the save menu item. The name must be non-empty, and in create
        // mode an image must have been picked. The warning dialog only informs the user and starts
        // nothing.
        findViewById(R.id.create).setOnClickListener(view ->
        {
            if (validate())
            {
                if (createPin && imageUri == null)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CreateMapActivity.this);
                    builder.setTitle(R.string.warning);
                    builder.setMessage(R.string.campaign_map_nost_setted);
                    builder.setPositiveButton(R.string.ok, (dialog, which) ->
                    {
                    });
                    builder.show();
            
                }
                else
                    saveMapPicture();
            }
        });
        
        // Three cases. Editing without a marker fetches it by markerId. Creating without a marker
        // closes the screen, since there is nothing to load. Otherwise the marker at hand fills
        // the form directly; for example, an edit launched with the "marker" extra skips the
        // network fetch.
        if (currentMarker == null && !createPin)
        {
            loadMarker();
        }
        else if (createPin && currentMarker == null)
            finish();
            
        else
            prepareView();
        
        Utils.getInstance().showTutorial(this, 16);
        
    }
    
    
    /**
     * Stores only the ids and the mode. The marker object, the main setting and a picked but
     * unsaved image URI are lost when the activity is recreated.
     */
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putString("settingId", settingId);
        outState.putString("markerId", markerId);
        outState.putString("roleId", roleId);
        outState.putString("QueryString", QueryString);
        outState.putBoolean("createPin", createPin);
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Reads the same keys that onCreate already read from the bundle. It runs after onCreate, so
     * the fields end up with the same values.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        settingId = savedInstanceState.getString("settingId", null);
        markerId = savedInstanceState.getString("markerId", null);
        roleId = savedInstanceState.getString("roleId", null);
        QueryString = savedInstanceState.getString("QueryString", null);
        createPin = savedInstanceState.getBoolean("createPin");
    }
    
    /**
     * Needs currentMarker to be non-null. Only create mode wires the image tap; edit mode hides
     * the hint, so imageUri stays null there and an edit never replaces the stored image.
     */
    private void prepareView()
    {
        if (createPin)
        {
            findViewById(R.id.add_image).setOnClickListener(v -> checkPermission());
        }
        else
            findViewById(R.id.add_image_txt).setVisibility(View.INVISIBLE);
        
        
        EditText name = findViewById(R.id.name);
        EditText description = findViewById(R.id.description);
        
        // A null or empty stored value leaves the field as the layout defines it, instead of
        // writing an empty string over any hint.
        if (currentMarker.getString("Name") != null && !currentMarker.getString("Name").isEmpty())
        {
            name.setText(currentMarker.getString("Name"));
        }
        if (currentMarker.getString("Desc") != null && !currentMarker.getString("Desc").isEmpty())
        {
            description.setText(currentMarker.getString("Desc"));
        }
        // Shows the thumbnail file rather than the full "Map" file. Picasso fetches it from the
        // file URL asynchronously, so the image may appear after the rest of the form.
        ParseFile mapPic = currentMarker.getParseFile("ThumbMap");
        if (mapPic != null)
        {
            ImageView iw = findViewById(R.id.backdrop);
            Picasso.get().load(mapPic.getUrl()).into(iw);
        }
        
        ((SwitchCompat) findViewById(R.id.visibility)).setChecked(currentMarker.getBoolean("Hidden"));
        
    }
    
    
    /**
     * Fetches the Marker by markerId and fills the view once it arrives; the progress dialog is
     * dismissed when the query returns, successfully or not.
     */
    private void loadMarker()
    {
        
        progressDialog = AzaProgressBar.createProgressBar(CreateMapActivity.this,
                                                          getResources().getString(R.string.loading));
        progressDialog.show();
        // Queries the "Marker" class for markerId. On success the result is cast to ParseObject,
        // stored as the current marker, and used to fill the form.
        ParseUtils.getInstance().GetQueryAndPin(this, ParseQuery.getQuery("Marker"), markerId, null, new ParseUtils.OnQueryAndPinListener()
        {
            @Override
            public void onQueryCorrectly(Object results, HashMap<String, Object> mapdata, boolean comesFromPin)
            {
                progressDialog.dismiss();
                currentMarker = (ParseObject) results;
                prepareView();
                
            }
            
            @Override
            public void onQueryError(ParseException e, HashMap<String, Object> mapdata, boolean comesFromPin)
            {
                // The dialog cannot be cancelled, so the user must choose. Retry calls loadMarker
                // again, which builds a new progress dialog; "No" closes the activity.
                if (e != null)
                    e.printStackTrace();
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(CreateMapActivity.this);
                alertDialog.setTitle(R.string.warning);
                alertDialog.setMessage(R.string.framework_something_retry);
                alertDialog.setCancelable(false);
                alertDialog.setPositiveButton(R.string.framework_retry, (dialog, which) -> loadMarker());
                alertDialog.setNegativeButton(R.string.no, (dialog, which) -> finish());
                alertDialog.show();
            }
            
            @Override
            public void onQueryConnectionError(HashMap<String, Object> mapdata)
            {
            }
            
            
        }, false);
    }
    
    
    /**
     * When the permission is already held, this opens the gallery directly. Otherwise it requests
     * the permission with code Const.READ_EXTERNAL_STORAGE, and the gallery opens from
     * onRequestPermissionsResult once the user grants it.
     */
    private void checkPermission()
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(CreateMapActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, Const.READ_EXTERNAL_STORAGE);
        }
        else
        {
            MediaHandler.getIstance().call_gallery(CreateMapActivity.this);
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == Const.READ_EXTERNAL_STORAGE)
        {
            // An empty grantResults array, as Android returns when the request is interrupted,
            // counts as a denial and shows the permission message.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                MediaHandler.getIstance().call_gallery(CreateMapActivity.this);
            }
            else
                com.cytevo.framework.utils.Utils.getInstance().showRequestPermissionMessage(this, "com.cytevo.rpg.campaign.manager");
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Accepts only a successful Const.PICK_IMAGE result that carries data. A cancelled pick
        // leaves any earlier imageUri unchanged, while a new pick replaces it.
        if (requestCode == Const.PICK_IMAGE && resultCode == RESULT_OK && data != null)
        {
            // Let's read picked image data - its URI
            imageUri = data.getData();
            // Resizes to the view's current width and height with centerInside, so the preview
            // fits the backdrop without being cropped.
            ImageView v = findViewById(R.id.backdrop);
            // Picked image to imageView using it's URI by Picasso
            Picasso.get().load(imageUri).resize(v.getWidth(), v.getHeight()).centerInside().into(v);
        }
        
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        
        // The save item is made visible explicitly after inflation, so the menu always offers it
        // here.
        getMenuInflater().inflate(R.menu.savemenu, menu);
        menu.findItem(R.id.save).setVisible(true);
        return true;
    }
    
    
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // This case has no break, so it falls into default and then reaches
            // super.onOptionsItemSelected after finish(). It returns RESULT_CANCELED but still
            // hands back the marker, which may carry edits made on this screen.
            case android.R.id.home:
                Intent returnIntent = new Intent();
                returnIntent.putExtra("currentMarker", currentMarker);
                setResult(Activity.RESULT_CANCELED, returnIntent);
                finish();
            default:
                break;
            // Repeats the create button's check. It returns true, consuming the item, whether or
            // not validation passed.
            case R.id.save:
                if (validate())
                    if (createPin && imageUri == null)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(CreateMapActivity.this);
                        builder.setTitle(R.string.warning);
                        builder.setMessage(R.string.campaign_map_nost_setted);
                        builder.setPositiveButton(R.string.ok, (dialog, which) ->
                        {
                        });
                        builder.show();
                
                    }
                    else
                        saveMapPicture();
                
                
                
                return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    
    /**
     * Reads the form when called, so a retry from an error dialog picks up any edits made in the
     * meantime. All later steps read from mapdata rather than from the views.
     */
    private void saveMapPicture()
    {
        progressDialog = AzaProgressBar.createProgressBar(CreateMapActivity.this,
                                                          getResources().getString(R.string.loading));
        progressDialog.show();
        
        final HashMap<String, Object> mapdata = new HashMap<>();
        
        EditText name = findViewById(R.id.name);
        EditText description = findViewById(R.id.description);
        SwitchCompat visibility = findViewById(R.id.visibility);
        
        mapdata.put("name", name.getText().toString());
        mapdata.put("description", description.getText().toString());
        mapdata.put("visibility", visibility.isChecked());
        
        mapdata.put("currentMarker", currentMarker);
        // Both currentMarkerID and markerId hold the marker's object id as it is at this moment,
        // before any save in this chain runs. The markerId field is not used here.
        mapdata.put("currentMarkerID", currentMarker.getObjectId());
        mapdata.put("createPin", createPin);
        mapdata.put("settingId", settingId);
        mapdata.put("QueryString", QueryString);
        mapdata.put("roleId", roleId);
        mapdata.put("mainSettingParse", mainSettingParse);
        mapdata.put("markerId", currentMarker.getObjectId());
        // With a picked image, the file and its thumbnail are uploaded first and savePin runs from
        // the success callback. Without one, savePin runs immediately.
        if (imageUri != null)
        {
            
            ParseFileUtils.getInstance().saveFile(CreateMapActivity.this, null, imageUri, settingId, true, mapdata,
                                                                      new ParseFileUtils.OnSaveFileListener()
                                                                      {
                                                                          @Override
                                                                          public void onBeforeSave(ParseObject parseObject, HashMap<String, Object> mapData)
                                                                          {
                                                                              
                                                                          }
                                                                      
                                                                          @Override
                                                                          public void onSavedAttachmentCorrectly(ParseObject parseObject, HashMap<String, Object> mapData)
                                                                          {
                                                                          }
                                                                      
                                                                          @Override
                                                                          public void onSavedAttachmentError(ParseException e, HashMap<String, Object> mapData)
                                                                          {
                                                                          }
                                                                      
                                                                          @Override
                                                                          public void onSavedCorrectly(ParseFile parseFile, HashMap<String, Object> mapData)
                                                                          {
                                                                              // The map file and thumbnail are attached only if
                                                                              // onSavedThumbCorrectly has already stored the thumb
                                                                              // in mapData. Without the thumb, neither field
                                                                              // changes, but savePin still saves the text fields.
                                                                              ParseObject record = (ParseObject) mapData.get("currentMarker");
                                                                              ParseFile thumb = (ParseFile) mapData.get("thumb");
                                                                              if (record != null && thumb != null)
                                                                              {
                                                                                  record.put("Map", parseFile);
                                                                                  record.put("ThumbMap", thumb);
                                                                              }
                                                                              savePin(mapData);
                                                                          }
                                                                      
                                                                          @Override
                                                                          public void onSavedError(Exception e, HashMap<String, Object> mapdata)
                                                                          {
                                                                              // Each upload error dismisses the progress dialog
                                                                              // and offers a retry that reruns saveMapPicture from
                                                                              // the start, including a fresh upload and form read.
                                                                              // "No" only closes the dialog and leaves the screen
                                                                              // open for further edits.
                                                                              e.printStackTrace();
                                                                              if (CreateMapActivity.this.progressDialog != null && CreateMapActivity.this.progressDialog.isShowing())
                                                                                  CreateMapActivity.this.progressDialog.dismiss();
                                                                              MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(CreateMapActivity.this);
                                                                              alertDialog.setTitle(R.string.warning);
                                                                              alertDialog.setMessage(R.string.framework_something_retry);
                                                                              alertDialog.setPositiveButton(R.string.framework_retry, (dialog1, which) ->
                                                                                      saveMapPicture());
                                                                              alertDialog.setNegativeButton(R.string.no, (dialog12, which) ->
                                                                              {
                                                                              
                                                                              });
                                                                              alertDialog.show();
                                                                          }
                                                                      
                                                                          @Override
                                                                          public void onSavedErrorOffline(HashMap<String, Object> mapdata)
                                                                          {
                                                                              // Same handling as the generic error, with a
                                                                              // connection-specific message.
                                                                              if (CreateMapActivity.this.progressDialog != null && CreateMapActivity.this.progressDialog.isShowing())
                                                                                  CreateMapActivity.this.progressDialog.dismiss();
                                                                              MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(CreateMapActivity.this);
                                                                              alertDialog.setTitle(R.string.warning);
                                                                              alertDialog.setMessage(R.string.framework_connection_error_retry);
                                                                              alertDialog.setPositiveButton(R.string.framework_retry, (dialog, which) ->
                                                                                      saveMapPicture());
                                                                              alertDialog.setNegativeButton(R.string.no, (dialog12, which) ->
                                                                              {
                                                                              });
                                                                              alertDialog.show();
                                                                          }
                                                                      
                                                                          @Override
                                                                          public void onSavedErrorUnknown(HashMap<String, Object> mapdata)
                                                                          {
                                                                              if (CreateMapActivity.this.progressDialog != null && CreateMapActivity.this.progressDialog.isShowing())
                                                                                  CreateMapActivity.this.progressDialog.dismiss();
                                                                              MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(CreateMapActivity.this);
                                                                              alertDialog.setTitle(R.string.warning);
                                                                              alertDialog.setMessage(R.string.framework_something_retry);
                                                                              alertDialog.setPositiveButton(R.string.framework_retry, (dialog, which) ->
                                                                                      saveMapPicture());
                                                                              alertDialog.setNegativeButton(R.string.no, (dialog12, which) ->
                                                                              {
                                                                              });
                                                                              alertDialog.show();
                                                                          }
                                                                      
                                                                          @Override
                                                                          public void onSavedThumbCorrectly(ParseFile thumb, HashMap<String, Object> mapData)
                                                                          {
                                                                              // Hands the thumbnail to onSavedCorrectly through
                                                                              // the shared map, since that callback receives only
                                                                              // the main file.
                                                                              mapData.put("thumb", thumb);
                                                                          }
                                                                      
                                                                          @Override
                                                                          public void onSavedThumbError(Exception e, HashMap<String, Object> mapdata)
                                                                          {
                                                                          }
                                                                      }, true);
        }
        else
            savePin(mapdata);
        
    }
    
    
    /**
     * Runs only in create mode, after savePin's save has reported success, and writes the extended
     * QueryString before saving the marker a second time.
     */
    private void saveQuery(HashMap<String, Object> mapData)
    {
        ParseObject record = (ParseObject) mapData.get("currentMarker");
        String QueryString = (String) mapData.get("QueryString");
        if (record != null && QueryString != null)
        {
            // For example, a QueryString of "a|b" and an object id of "X" give "a|b|X". Because
            // the prefix comes from mapData rather than the record, a retry rebuilds the same
            // value instead of appending the id twice. A null prefix leaves the field untouched.
            record.put("QueryString", QueryString + "|" + record.getObjectId());
        }
        
        
        // Success finishes through goToMap. Failure offers a retry of saveQuery alone, so the
        // upload and the first save are not repeated.
        ParseUtils.getInstance().PinAndSave(CreateMapActivity.this, record, mapData, new ParseUtils.OnPinAndSaveListener()
        {
            @Override
            public void onSavedCorrectly(HashMap<String, Object> mapData, boolean comesFromPin)
            {
                goToMap(mapData);
            }
            
            @Override
            public void onSavedError(ParseException e, HashMap<String, Object> mapdata, boolean comesFromPin)
            {
                e.printStackTrace();
                if (CreateMapActivity.this.progressDialog != null && CreateMapActivity.this.progressDialog.isShowing())
                    CreateMapActivity.this.progressDialog.dismiss();
                MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(CreateMapActivity.this);
                alertDialog.setTitle(R.string.warning);
                alertDialog.setMessage(R.string.framework_something_retry);
                alertDialog.setPositiveButton(R.string.framework_retry, (dialog, which) ->
                        saveQuery(mapdata));
                alertDialog.setNegativeButton(R.string.no, (dialog, which) ->
                {
                
                });
                alertDialog.show();
            }
            
            @Override
            public void onSavedConnectionError(HashMap<String, Object> mapdata)
            {
            
            }
        }, false);
    }
    
    
    /**
     * Copies the form values from mapdata onto the marker, then pins and saves currentMarker. That
     * is the same object saveMapPicture put into mapdata, so the fields written here are the ones
     * saved.
     */
    private void savePin(HashMap<String, Object> mapdata)
    {
        ParseObject record = (ParseObject) mapdata.get("currentMarker");
        String name = (String) mapdata.get("name");
        
        // saveMapPicture always stores name as the field's string, so the guard passes whenever a
        // marker is present. The switch value goes straight into "Hidden".
        if (record != null && name != null)
        {
            record.put("Name", name);
            String desc = (String) mapdata.get("description");
            if (desc != null)
                record.put("Desc", desc);
            Boolean hidden = (Boolean) mapdata.get("visibility");
            if (hidden != null)
                record.put("Hidden", hidden);
        }
        
        ParseUtils.getInstance().PinAndSave(CreateMapActivity.this, CreateMapActivity.this.currentMarker, mapdata,
                                            new ParseUtils.OnPinAndSaveListener()
                                            {
                                                @Override
                                                public void onSavedCorrectly(HashMap<String, Object> mapData, boolean comesFromPin)
                                                {
                                                    if (mapData != null)
                                                    {
                                                        // The mode comes from the data captured at save time
                                                        // rather than the field. Create mode continues to
                                                        // saveQuery; edit mode finishes right away.
                                                        Boolean createPinFromSave = (Boolean) mapData.get("createPin");
                                                        if (createPinFromSave != null && createPinFromSave)
                                                            saveQuery(mapData);
                                                        else
                                                            goToMap(mapData);
                                                
                                                    }
                                                }
                                            
                                                @Override
                                                public void onSavedError(ParseException e, HashMap<String, Object> mapdata, boolean comesFromPin)
                                                {
                                                    e.printStackTrace();
                                                    if (CreateMapActivity.this.progressDialog != null && CreateMapActivity.this.progressDialog
                                                            .isShowing())
                                                        CreateMapActivity.this.progressDialog.dismiss();
                                                    MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(CreateMapActivity.this);
                                                    alertDialog.setTitle(R.string.warning);
                                                    alertDialog.setMessage(R.string.framework_something_retry);
                                                    // Retry reruns only savePin with the same map, so an
                                                    // image already attached to the marker is saved
                                                    // again without a new upload.
                                                    alertDialog.setPositiveButton(R.string.framework_retry, (dialog, which) ->
                                                            savePin(mapdata));
                                                    alertDialog.setNegativeButton(R.string.no, (dialog, which) ->
                                                    {
                                                    
                                                    });
                                                    alertDialog.show();
                                                }
                                            
                                                @Override
                                                public void onSavedConnectionError(HashMap<String, Object> mapdata)
                                                {
                                                
                                                }
                                            }, false);
        
        
    }
    
    /**
     * Expects the progress dialog created by saveMapPicture and a "createPin" entry in mapData,
     * which saveMapPicture always puts there. In edit mode no result is set, so the caller
     * receives Android's default RESULT_CANCELED with no data.
     */
    private void goToMap(HashMap<String, Object> mapData)
    {
        CreateMapActivity.this.progressDialog.dismiss();
        boolean createPin = (boolean) mapData.get("createPin");
        if (createPin)
        {
            ParseObject newMarker = (ParseObject) mapData.get("currentMarker");
            // This id was read in saveMapPicture before any save in this chain, not re-read from
            // the marker after saving.
            String currentMarkerID = (String) mapData.get("currentMarkerID");
            Intent returnIntent = new Intent();
            returnIntent.putExtra("currentMarkerID", currentMarkerID);
            returnIntent.putExtra("currentMarker", newMarker);
            setResult(Activity.RESULT_OK, returnIntent);
        }
        finish();
    }
    
    /**
     * Like the home button, this returns RESULT_CANCELED together with the current marker object
     * before the normal back handling closes the screen.
     */
    @Override
    public void onBackPressed()
    {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("currentMarker", currentMarker);
        setResult(Activity.RESULT_CANCELED, returnIntent);
        super.onBackPressed();
    }
    
    /**
     * Checks only that the name is non-empty, and a name of just spaces passes. A valid name
     * clears any earlier error, so a stale message does not stay on the field.
     */
    private boolean validate()
    {
        boolean valid = true;
        EditText name = findViewById(R.id.name);
        
        
        String resultname = name.getText().toString();
        
        if (resultname.isEmpty())
        {
            valid = false;
            name.setError(getResources().getString(R.string.setting_name_missing));
        }
        else
        {
            name.setError(null);
        }
        
        return valid;
    }
}
