/*
 * Creates a new campaign setting from a name the user types and a map image picked from the
 * gallery, then opens it in MapActivity. Pressing create or save checks the name and the image,
 * then runs a chain of asynchronous saves through ParseUtils and ParseFileUtils. The chain saves a
 * Settings object, the image file, a "Marker" root map, the RootMap link, the marker's
 * QueryString, the user's RPGRole entry and two PinSetting objects. Each step starts the next one
 * only from its success callback. All steps share one HashMap that carries objects forward under
 * fixed keys ("objSet", "name", "thumb", "currentMap", "obj", "RPGRole"). Failure callbacks that
 * have a body dismiss the progress dialog and offer a retry dialog that reruns that same step with
 * the same map.
 */
package com.cytevo.rpg.campaign.manager.activities;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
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
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Random;

public class CreateSettingsActivity extends AppCompatActivity {
    /**
     * Set only by a gallery pick accepted in onActivityResult. While it is null, creation is
     * blocked with a warning dialog. Once set, it is the source that saveMapPicture uploads.
     */
    private Uri imageUri = null;
    /**
     * Created anew by each createSetting call, so it is null until the first creation attempt. The
     * failure callbacks check for null before dismissing it.
     */
    private AzaProgressBar progressDialog;
    /**
     * Comes from the saved state or the "adv" intent extra, and is written to the new Settings
     * object as "AdvancedMode".
     */
    private boolean adv=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_settings);
        // A saved state takes precedence, so a recreated activity keeps the value it had instead
        // of reading the launching intent again. A missing extra defaults to false.
        if (savedInstanceState!=null){
            adv= savedInstanceState.getBoolean("adv");
        }else {
            adv=getIntent().getBooleanExtra("adv",false);

        }

        // Set up the toolbar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Goes through checkPermission, which either asks for storage permission first or opens
        // the gallery at once.
        findViewById(R.id.add_image).setOnClickListener(v-> checkPermission());

        Utils.getInstance().showTutorial(this,10);

        // The toolbar save item repeats this gate. The name must pass validate, and an image must
        // have been picked, before createSetting starts the save chain.
        findViewById(R.id.create).setOnClickListener(v->{
            if (validate()){
                if (imageUri==null){
                    MaterialAlertDialogBuilder materialAlertDialogBuilder=new MaterialAlertDialogBuilder(this);
                    materialAlertDialogBuilder.setTitle(com.cytevo.rpg.campaign.manager.R.string.warning);
                    materialAlertDialogBuilder.setMessage(com.cytevo.rpg.campaign.manager.R.string.campaign_map_nost_setted);
                    // The only button just closes the warning. The user stays on the form to pick
                    // an image.
                    materialAlertDialogBuilder.setPositiveButton(com.cytevo.rpg.campaign.manager.R.string.ok,(dialog, which) -> {
                    });
                    materialAlertDialogBuilder.show();
                }else {
                    createSetting();
                }
            }
        });

    }

    /**
     * Stores adv under the same "adv" key that onCreate reads, so the flag survives recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("adv", adv);
        super.onSaveInstanceState(outState);
    }

    /**
     * When permission is missing, the request is sent with Const.READ_EXTERNAL_STORAGE as its
     * request code, and the answer arrives in onRequestPermissionsResult. When permission is
     * already granted, the gallery opens directly and its result comes back through
     * onActivityResult.
     */
    private void checkPermission() {
        if (ContextCompat.checkSelfPermission(this,READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,new String[]{READ_EXTERNAL_STORAGE},Const.READ_EXTERNAL_STORAGE);
        }else{
            MediaHandler.getIstance().call_gallery(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the storage request code is handled here. Results for any other code are left to
        // the superclass call above.
        switch (requestCode){
            case Const.READ_EXTERNAL_STORAGE:{
                // An empty grantResults array, as delivered when the request is interrupted,
                // counts as a denial. A denial shows the framework's permission message for this
                // package instead of the gallery.
                if (grantResults.length>0&&grantResults[0]== PackageManager.PERMISSION_GRANTED){
                    MediaHandler.getIstance().call_gallery(this);
                }else{
                    com.cytevo.framework.utils.Utils.getInstance().showRequestPermissionMessage(this,"com.cytevo.rpg.campaign.manager");
                }
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode,int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a null result leaves any earlier imageUri and preview as they were.
        // Only a result under Const.PICK_IMAGE replaces the chosen image.
        if (resultCode==RESULT_OK&&data!=null){
            if (requestCode==Const.PICK_IMAGE){
                imageUri=data.getData();
                ImageView image=findViewById(R.id.backdrop);
                // The preview is scaled to the backdrop view's current measured size and centred
                // inside it, keeping the image's proportions.
                Picasso.get().load(imageUri).resize(image.getWidth(),image.getHeight()).centerInside().into(image);
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The save item is made visible explicitly, so it shows on this screen.
        getMenuInflater().inflate(R.menu.done_menu,menu);
        menu.findItem(R.id.save).setVisible(true);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The up button leaves without saving anything.
            case android.R.id.home:
                finish();
                break;

            case R.id.save:
                // Same name and image gate as the create button. The item is reported as handled
                // either way, so the superclass never sees the save item.
                if (validate()){
                    if (imageUri==null){
                        MaterialAlertDialogBuilder materialAlertDialogBuilder=new MaterialAlertDialogBuilder(this);
                        materialAlertDialogBuilder.setTitle(com.cytevo.rpg.campaign.manager.R.string.warning);
                        materialAlertDialogBuilder.setMessage(com.cytevo.rpg.campaign.manager.R.string.campaign_map_nost_setted);
                        materialAlertDialogBuilder.setPositiveButton(com.cytevo.rpg.campaign.manager.R.string.ok,(dialog, which) -> {

                        });
                        materialAlertDialogBuilder.show();
                    }else {
                        createSetting();
                    }
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Second step of the chain, called once the Settings object is saved. It uploads the picked
     * image through ParseFileUtils, filed under the setting's objectId. The "name" entry it adds
     * is later used as the marker's Name.
     */
    private void saveMapPicture(HashMap<String,Object> params){
        if (imageUri!=null){
            // objSet is the Settings object placed in the map by createSetting. Without it there
            // is no id to file the image under, so nothing is uploaded.
            ParseObject objSet=(ParseObject)params.get("objSet");
            EditText name=findViewById(R.id.name);
            // The name is reread from the field on every call, including retries. An edit made
            // while the dialog was open would reach the marker.
            params.put("name",name.getText().toString());
            if (objSet==null){
                return;
            }
            ParseFileUtils.getInstance().saveFile(this, null, imageUri, objSet.getObjectId(), true,params,new ParseFileUtils.OnSaveFileListener() {
                @Override
                public void onBeforeSave(ParseObject object, HashMap<String,Object> params) {

                }


                @Override
                public void onSavedCorrectly(ParseFile f,HashMap<String,Object> params) {
                    //crea il rp file map
                    saveParseObject(f,params);
                }

                @Override
                public void onSavedAttachmentCorrectly(ParseObject image, HashMap<String, Object> params) {

                }

                @Override
                public void onSavedAttachmentError(ParseException e, HashMap<String, Object> params) {

                }

                @Override
                public void onSavedThumbCorrectly(ParseFile f,HashMap<String,Object> params) {
                    // saveParseObject reads "thumb" from this same map. The marker gets a ThumbMap
                    // only if this callback ran before onSavedCorrectly.
                    params.put("thumb",f);
                }

                @Override
                public void onSavedThumbError(Exception e, HashMap<String, Object> params) {

                }

                @Override
                public void onSavedError(Exception e,HashMap<String,Object> params) {
                    e.printStackTrace();
                    if (progressDialog!=null&&progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                    MaterialAlertDialogBuilder materialAlertDialogBuilder=new MaterialAlertDialogBuilder(CreateSettingsActivity.this);
                    materialAlertDialogBuilder.setTitle(com.cytevo.rpg.campaign.manager.R.string.warning);
                    materialAlertDialogBuilder.setMessage(R.string.framework_something_retry);
                    // Retry repeats the whole upload with the same map, so the already-saved
                    // Settings object is reused and not created again.
                    materialAlertDialogBuilder.setPositiveButton(R.string.framework_retry,(dialog, which) -> {
                        saveMapPicture(params);
                    });
                    materialAlertDialogBuilder.setNegativeButton(R.string.no,(dialog, which) -> {
                    });
                    materialAlertDialogBuilder.show();
                }

                @Override
                public void onSavedErrorOffline(HashMap<String,Object> params) {
                    if (progressDialog!=null&&progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                    MaterialAlertDialogBuilder materialAlertDialogBuilder=new MaterialAlertDialogBuilder(CreateSettingsActivity.this);
                    materialAlertDialogBuilder.setTitle(com.cytevo.rpg.campaign.manager.R.string.warning);
                    materialAlertDialogBuilder.setMessage(R.string.framework_connection_error_retry);
                    materialAlertDialogBuilder.setPositiveButton(R.string.framework_retry,(dialog, which) -> {
                        saveMapPicture(params);

                    });
                    materialAlertDialogBuilder.setNegativeButton(R.string.no,(dialog, which) -> {
                    });
                    materialAlertDialogBuilder.show();
                }

                @Override
                public void onSavedErrorUnknown(HashMap<String,Object> params) {
                    if (progressDialog!=null&&progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                    MaterialAlertDialogBuilder materialAlertDialogBuilder=new MaterialAlertDialogBuilder(CreateSettingsActivity.this);
                    materialAlertDialogBuilder.setTitle(com.cytevo.rpg.campaign.manager.R.string.warning);
                    materialAlertDialogBuilder.setMessage(R.string.framework_something_retry);
                    materialAlertDialogBuilder.setPositiveButton(R.string.framework_retry,(dialog, which) -> {
                        saveMapPicture(params);
                    });
                    materialAlertDialogBuilder.setNegativeButton(R.string.no,(dialog, which) -> {
                    });
                    materialAlertDialogBuilder.show();
                }

            },true);
        }
    }



    /**
     * Third step. It builds a "Marker" object that acts as the setting's root map, holding the
     * uploaded file and, when present, its thumbnail. It is stored as "currentMap" so the later
     * steps can link to it. Each call, retries included, builds a fresh object and replaces the
     * previous "currentMap".
     */
    private void saveParseObject(ParseFile f,HashMap<String,Object> saveParams) {
        ParseFile thumb=(ParseFile) saveParams.get("thumb");
        String namepin=(String)saveParams.get("name");
        ParseObject mapObject = new ParseObject("Marker");
        // A missing name only leaves Name unset. The marker is still created.
        if (namepin!=null) {
            mapObject.put("Name", namepin);
        }
        mapObject.put("Hidden", false);
        mapObject.put("Map", f);
        // Needs a logged-in user: getCurrentUser() returns null otherwise and this call would
        // throw. The same holds for every step below that reads the current user.
        mapObject.put("Owner", ParseUser.getCurrentUser().getObjectId());
        // "Root" and IsMap true are plain constants on every marker created here.
        mapObject.put("PinSetting", "Root");
        mapObject.put("IsMap", true);
        if (thumb!=null){
            mapObject.put("ThumbMap",thumb);
        }
        ParseObject getObjSet=(ParseObject)saveParams.get("objSet");
        if (getObjSet!=null){
            // Both fields get the same settings id, so the marker can be found from the setting by
            // either field.
            mapObject.put("ParentSetting",getObjSet.getObjectId());
            mapObject.put("Parent",getObjSet.getObjectId());

        }
        saveParams.put("currentMap",mapObject);
        ParseUtils.getInstance().PinAndSave(this, mapObject, saveParams, new ParseUtils.OnPinAndSaveListener() {
            @Override
            public void onSavedCorrectly(HashMap<String,Object> params,boolean fine) {
                // The marker has now been through its first save, and saveMapId reads its objectId
                // to link it back to the setting.
                saveMapId(params);
            }

            @Override
            public void onSavedError(ParseException e,HashMap<String,Object> params,boolean justpin) {
                e.printStackTrace();
                if (progressDialog!=null&&progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                MaterialAlertDialogBuilder materialAlertDialogBuilder=new MaterialAlertDialogBuilder(CreateSettingsActivity.this);
                materialAlertDialogBuilder.setTitle(com.cytevo.rpg.campaign.manager.R.string.warning);
                materialAlertDialogBuilder.setMessage(R.string.framework_something_retry);
                materialAlertDialogBuilder.setPositiveButton(R.string.framework_retry,(dialog, which) -> {
                    // Retrying passes the same uploaded file f, so the image is not uploaded
                    // again; only the marker is rebuilt.
                    saveParseObject(f,params);
                });
                materialAlertDialogBuilder.setNegativeButton(R.string.no,(dialog, which) -> {
                });
                materialAlertDialogBuilder.show();
            }
            @Override
            public void onSavedConnectionError(HashMap<String,Object> params) {
                if (progressDialog!=null&&progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                MaterialAlertDialogBuilder materialAlertDialogBuilder=new MaterialAlertDialogBuilder(CreateSettingsActivity.this);
                materialAlertDialogBuilder.setTitle(com.cytevo.rpg.campaign.manager.R.string.warning);
                materialAlertDialogBuilder.setMessage(R.string.framework_connection_error_retry);
                materialAlertDialogBuilder.setPositiveButton(R.string.framework_retry,(dialog, which) -> {
                    saveParseObject(f,params);
                });
                materialAlertDialogBuilder.setNegativeButton(R.string.no,(dialog, which) -> {
                });
                materialAlertDialogBuilder.show();
            }
        },true);
    }

    /**
     * Fourth step. It writes the marker's objectId into the setting's "RootMap" field and saves
     * the setting again. moveToSettings later passes that field as the map id.
     */
    private void saveMapId(HashMap<String,Object> params){
        ParseObject currentMap=(ParseObject)params.get("currentMap");
        ParseObject settings=(ParseObject)params.get("objSet");
        if (settings!=null&&currentMap!=null){
            settings.put("RootMap",currentMap.getObjectId());
        }else{
            if (progressDialog!=null&&progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            return;
        }
        ParseUtils.getInstance().PinAndSave(this, settings, params, new ParseUtils.OnPinAndSaveListener() {
            @Override
            public void onSavedConnectionError(HashMap<String,Object> params) {

            }

            @Override
            public void onSavedCorrectly(HashMap<String,Object> params,boolean fine) {
                // Only a successful save moves on to saveQuery.
                saveQuery(params);
            }

            @Override
            public void onSavedError(ParseException e,HashMap<String,Object> params,boolean justpin) {
                e.printStackTrace();
                if (progressDialog!=null&&progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                MaterialAlertDialogBuilder materialAlertDialogBuilder=new MaterialAlertDialogBuilder(CreateSettingsActivity.this);
                materialAlertDialogBuilder.setTitle(com.cytevo.rpg.campaign.manager.R.string.warning);
                materialAlertDialogBuilder.setMessage(R.string.framework_something_retry);
                materialAlertDialogBuilder.setPositiveButton(R.string.framework_retry,(dialog, which) -> {
                    saveMapId(params);

                });
                materialAlertDialogBuilder.setNegativeButton(R.string.no,(dialog, which) -> {
                });
                materialAlertDialogBuilder.show();
            }

        },false);
    }



    /**
     * Fifth step. It stores a lookup key on the marker made from both ids joined by a bar. For
     * example, a setting "S1" and a marker "M9" give "S1|M9", and the marker is saved again with
     * it.
     */
    private void saveQuery(HashMap<String,Object> params){
        ParseObject settings=(ParseObject)params.get("objSet");
        ParseObject currentMap=(ParseObject)params.get("currentMap");
        if (settings!=null&&currentMap!=null){
            currentMap.put("QueryString",(settings.getObjectId()+"|"+currentMap.getObjectId()));
        }else{
            if (progressDialog!=null&&progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            return;
        }

        ParseUtils.getInstance().PinAndSave(this, currentMap, params, new ParseUtils.OnPinAndSaveListener() {
            @Override
            public void onSavedConnectionError(HashMap<String,Object> params) {

            }

            @Override
            public void onSavedCorrectly(HashMap<String,Object> params,boolean fine) {
                // With the map fully linked, findRole grants the user the master entry for this
                // setting.
                findRole(params);
            }

            @Override
            public void onSavedError(ParseException e,HashMap<String,Object> params,boolean justpin) {
                e.printStackTrace();
                if (progressDialog!=null&&progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                MaterialAlertDialogBuilder materialAlertDialogBuilder=new MaterialAlertDialogBuilder(CreateSettingsActivity.this);
                materialAlertDialogBuilder.setTitle(com.cytevo.rpg.campaign.manager.R.string.warning);
                materialAlertDialogBuilder.setMessage(R.string.framework_something_retry);
                materialAlertDialogBuilder.setPositiveButton(R.string.framework_retry,(dialog, which) -> {
                    saveQuery(params);
                });
                materialAlertDialogBuilder.setNegativeButton(R.string.no,(dialog, which) -> {
                });
                materialAlertDialogBuilder.show();
            }

        },false);
    }

    /**
     * Sixth step. It records the new setting in the user's RPGRole, taking one of two paths. A
     * user whose account already has a RoleId gets that role fetched and stored as "obj", and
     * addMasterRole then updates it. Any other user gets a new RPGRole whose Master list holds the
     * setting id. Both paths continue to createSubMapPin.
     */
    private void findRole(HashMap<String,Object> params){
        if (ParseUser.getCurrentUser().has("RoleId")){
            String roleId=ParseUser.getCurrentUser().getString("RoleId");
            ParseQuery<ParseObject> query=ParseQuery.getQuery("RPGRole");
            ParseUtils.getInstance().GetQueryAndPin(this, query, roleId, params, new ParseUtils.OnQueryAndPinListener() {
                @Override
                public void onQueryCorrectly(Object o,HashMap<String,Object> params,boolean fine) {
                    // The fetched role must be stored under "obj" before the next call, because
                    // addMasterRole reads it from that key.
                    params.put("obj",(ParseObject)o);
                    addMasterRole(params);
                }

                @Override
                public void onQueryConnectionError(HashMap<String,Object> params) {
                    if (progressDialog!=null&&progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                    MaterialAlertDialogBuilder materialAlertDialogBuilder=new MaterialAlertDialogBuilder(CreateSettingsActivity.this);
                    materialAlertDialogBuilder.setTitle(com.cytevo.rpg.campaign.manager.R.string.warning);
                    materialAlertDialogBuilder.setMessage(R.string.framework_connection_error_retry);
                    materialAlertDialogBuilder.setPositiveButton(R.string.framework_retry,(dialog, which) -> {
                        // Retry runs findRole from the top, so it checks RoleId again before
                        // querying.
                        findRole(params);
                    });
                    materialAlertDialogBuilder.setNegativeButton(R.string.no,(dialog, which) -> {
                    });
                    materialAlertDialogBuilder.show();
                }

                @Override
                public void onQueryError(ParseException e,HashMap<String,Object> params,boolean justpin) {
                    e.printStackTrace();
                    if (progressDialog!=null&&progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                    MaterialAlertDialogBuilder materialAlertDialogBuilder=new MaterialAlertDialogBuilder(CreateSettingsActivity.this);
                    materialAlertDialogBuilder.setTitle(com.cytevo.rpg.campaign.manager.R.string.warning);
                    materialAlertDialogBuilder.setMessage(R.string.framework_something_retry);
                    materialAlertDialogBuilder.setPositiveButton(R.string.framework_retry,(dialog, which) -> {
                        findRole(params);
                    });
                    materialAlertDialogBuilder.setNegativeButton(R.string.no,(dialog, which) -> {
                    });
                    materialAlertDialogBuilder.show();
                }

            },true);
        }else{
            ParseObject settings=(ParseObject)params.get("objSet");
            // No RoleId yet, so a fresh role is built with the user as Owner. It is kept under
            // "RPGRole" so the success callback can read its new objectId.
            ParseObject Role=new ParseObject("RPGRole");
            Role.put("Owner",ParseUser.getCurrentUser().getObjectId());
            if (settings!=null){
                // addUnique keeps the Master list free of duplicate setting ids.
                Role.addUnique("Master",settings.getObjectId());
            }
            params.put("RPGRole",Role);

            ParseUtils.getInstance().PinAndSave(this, Role, params, new ParseUtils.OnPinAndSaveListener() {
                @Override
                public void onSavedConnectionError(HashMap<String,Object> params) {
                    if (progressDialog!=null&&progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                    MaterialAlertDialogBuilder materialAlertDialogBuilder=new MaterialAlertDialogBuilder(CreateSettingsActivity.this);
                    materialAlertDialogBuilder.setTitle(com.cytevo.rpg.campaign.manager.R.string.warning);
                    materialAlertDialogBuilder.setMessage(R.string.framework_connection_error_retry);
                    materialAlertDialogBuilder.setPositiveButton(R.string.framework_retry,(dialog, which) -> {
                        // A retry on this branch builds another new role object, since RoleId is
                        // still unset on the user at this point.
                        findRole(params);
                    });
                    materialAlertDialogBuilder.setNegativeButton(R.string.no,(dialog, which) -> {
                    });
                    materialAlertDialogBuilder.show();
                }

                @Override
                public void onSavedCorrectly(HashMap<String,Object> params,boolean fine) {
                    ParseObject role=(ParseObject)params.get("RPGRole");
                    if (role!=null){
                        // The new role's id is copied onto the user, so the next setting created
                        // takes the existing-role branch.
                        ParseUser.getCurrentUser().put("RoleId",role.getObjectId());
                    }
                    // The user save runs in the background and is not awaited. The chain continues
                    // to createSubMapPin whatever its outcome.
                    ParseUser.getCurrentUser().saveInBackground();
                    createSubMapPin(params);
                }

                @Override
                public void onSavedError(ParseException e, HashMap<String,Object> params,boolean justpin) {
                    if (progressDialog!=null&&progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                    e.printStackTrace();
                    MaterialAlertDialogBuilder materialAlertDialogBuilder=new MaterialAlertDialogBuilder(CreateSettingsActivity.this);
                    materialAlertDialogBuilder.setTitle(com.cytevo.rpg.campaign.manager.R.string.warning);
                    materialAlertDialogBuilder.setMessage(R.string.framework_something_retry);
                    materialAlertDialogBuilder.setPositiveButton(R.string.framework_retry,(dialog, which) -> {
                        findRole(params);
                    });
                    materialAlertDialogBuilder.setNegativeButton(R.string.no,(dialog, which) -> {
                    });
                    materialAlertDialogBuilder.show();
                }

            },true);
        }


    }

    /**
     * Existing-role path of the sixth step. It adds the setting id to the fetched role's Master
     * list and saves the role.
     */
    private void addMasterRole(HashMap<String,Object> params){
        ParseObject settings=(ParseObject)params.get("objSet");
        ParseObject Role=(ParseObject)params.get("obj");
        if (Role!=null&&settings!=null){
            // addUnique makes a retry or repeated run harmless. For example, Master ["A"] plus
            // setting "B" gives ["A","B"], and a second run with "B" leaves it unchanged.
            Role.addUnique("Master",settings.getObjectId());
        }else{
            // Without the fetched role or the setting, the chain ends here with the progress
            // dialog closed.
            if (progressDialog!=null&&progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            return;
        }
        ParseUtils.getInstance().PinAndSave(this, Role, params, new ParseUtils.OnPinAndSaveListener() {
            @Override
            public void onSavedConnectionError(HashMap<String,Object> params) {

            }

            @Override
            public void onSavedCorrectly(HashMap<String,Object> params,boolean fine) {
                createSubMapPin(params);
            }

            @Override
            public void onSavedError(ParseException e, HashMap<String,Object> params,boolean justpin) {
                if (progressDialog!=null&&progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                e.printStackTrace();
                MaterialAlertDialogBuilder materialAlertDialogBuilder=new MaterialAlertDialogBuilder(CreateSettingsActivity.this);
                materialAlertDialogBuilder.setTitle(com.cytevo.rpg.campaign.manager.R.string.warning);
                materialAlertDialogBuilder.setMessage(R.string.framework_something_retry);
                materialAlertDialogBuilder.setPositiveButton(R.string.framework_retry,(dialog, which) -> {
                    addMasterRole(params);
                });
                materialAlertDialogBuilder.setNegativeButton(R.string.no,(dialog, which) -> {
                });
                materialAlertDialogBuilder.show();
            }
        },false);
    }

    /**
     * Seventh step. It creates the setting's sub-map pin type: a PinSetting with IsMap true,
     * visible to "Party", writable only by "Master", and named by the sub_map_pin string. A retry
     * builds a new object each time.
     */
    private void createSubMapPin(HashMap<String,Object> params){
        ParseObject settings=(ParseObject)params.get("objSet");
        ParseObject PinSetting=new ParseObject("PinSetting");
        if (settings!=null){
            // Links the pin type to the setting by id. With no setting in the map, the field is
            // simply left unset.
            PinSetting.put("Setting",settings.getObjectId());
        }
        PinSetting.addUnique("Visibility","Party");
        PinSetting.addUnique("WritePermission","Master");
        PinSetting.put("IsMap",true);
        PinSetting.put("Color","0xFF0288D1");
        PinSetting.put("ImageType","z");
        PinSetting.put("FontName","pinfont.ttf");
        PinSetting.put("Owner",ParseUser.getCurrentUser().getObjectId());
        PinSetting.put("Name",getResources().getString(R.string.sub_map_pin));

        ParseUtils.getInstance().PinAndSave(this, PinSetting, params, new ParseUtils.OnPinAndSaveListener() {
            @Override
            public void onSavedCorrectly(HashMap<String,Object> params,boolean fine) {
                // Only after this pin type is saved does the note pin get created.
                createNotePin(params);
            }

            @Override
            public void onSavedError(ParseException e, HashMap<String,Object> params,boolean justpin) {
                if (progressDialog!=null&&progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                e.printStackTrace();
                MaterialAlertDialogBuilder materialAlertDialogBuilder=new MaterialAlertDialogBuilder(CreateSettingsActivity.this);
                materialAlertDialogBuilder.setTitle(com.cytevo.rpg.campaign.manager.R.string.warning);
                materialAlertDialogBuilder.setMessage(R.string.framework_something_retry);
                materialAlertDialogBuilder.setPositiveButton(R.string.framework_retry,(dialog, which) -> {
                    createSubMapPin(params);
                });
                materialAlertDialogBuilder.setNegativeButton(R.string.no,(dialog, which) -> {
                });
                materialAlertDialogBuilder.show();
            }

            @Override
            public void onSavedConnectionError(HashMap<String,Object> params) {
                if (progressDialog!=null&&progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                MaterialAlertDialogBuilder materialAlertDialogBuilder=new MaterialAlertDialogBuilder(CreateSettingsActivity.this);
                materialAlertDialogBuilder.setTitle(com.cytevo.rpg.campaign.manager.R.string.warning);
                materialAlertDialogBuilder.setMessage(R.string.framework_connection_error_retry);
                materialAlertDialogBuilder.setPositiveButton(R.string.framework_retry,(dialog, which) -> {
                    createSubMapPin(params);
                });
                materialAlertDialogBuilder.setNegativeButton(R.string.no,(dialog, which) -> {
                });
                materialAlertDialogBuilder.show();
            }
        },true);
    }

    /**
     * Eighth step. It creates the note pin type with the same colour, font, owner and setting link
     * as the sub-map pin. It differs in four ways: IsMap is false, ImageType is "x", the name
     * comes from note_pin, and WritePermission lists both "Master" and "Party".
     */
    private void createNotePin(HashMap<String,Object> params){
        ParseObject settings=(ParseObject)params.get("objSet");
        ParseObject PinSetting=new ParseObject("PinSetting");
        if (settings!=null){
            PinSetting.put("Setting",settings.getObjectId());
        }
        PinSetting.addUnique("Visibility","Party");
        PinSetting.addUnique("WritePermission","Master");
        // A second addUnique appends to the same list, giving WritePermission ["Master","Party"].
        PinSetting.addUnique("WritePermission","Party");
        PinSetting.put("IsMap",false);
        PinSetting.put("Color","0xFF0288D1");
        PinSetting.put("ImageType","x");
        PinSetting.put("FontName","pinfont.ttf");
        PinSetting.put("Owner",ParseUser.getCurrentUser().getObjectId());
        PinSetting.put("Name",getResources().getString(R.string.note_pin));
        ParseUtils.getInstance().PinAndSave(this, PinSetting, params, new ParseUtils.OnPinAndSaveListener() {
            @Override
            public void onSavedCorrectly(HashMap<String,Object> params,boolean fine) {
                // The last save has succeeded, so the chain hands off to the map screen.
                moveToSettings(params);
            }

            @Override
            public void onSavedError(ParseException e, HashMap<String,Object> params,boolean justpin) {
                if (progressDialog!=null&&progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                e.printStackTrace();
                MaterialAlertDialogBuilder materialAlertDialogBuilder=new MaterialAlertDialogBuilder(CreateSettingsActivity.this);
                materialAlertDialogBuilder.setTitle(com.cytevo.rpg.campaign.manager.R.string.warning);
                materialAlertDialogBuilder.setMessage(R.string.framework_something_retry);
                materialAlertDialogBuilder.setPositiveButton(R.string.framework_retry,(dialog, which) -> {
                    createNotePin(params);
                });
                materialAlertDialogBuilder.setNegativeButton(R.string.no,(dialog, which) -> {
                });
                materialAlertDialogBuilder.show();
            }

            @Override
            public void onSavedConnectionError(HashMap<String,Object> params) {
                if (progressDialog!=null&&progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                MaterialAlertDialogBuilder materialAlertDialogBuilder=new MaterialAlertDialogBuilder(CreateSettingsActivity.this);
                materialAlertDialogBuilder.setTitle(com.cytevo.rpg.campaign.manager.R.string.warning);
                materialAlertDialogBuilder.setMessage(R.string.framework_connection_error_retry);
                materialAlertDialogBuilder.setPositiveButton(R.string.framework_retry,(dialog, which) -> {
                    createNotePin(params);
                });
                materialAlertDialogBuilder.setNegativeButton(R.string.no,(dialog, which) -> {
                });
                materialAlertDialogBuilder.show();
            }
        },true);
    }

    /**
     * Final step of the chain. It reaches here only through createNotePin's success callback,
     * after createSetting has created progressDialog.
     */
    private void moveToSettings(HashMap<String,Object> params) {
        progressDialog.dismiss();
        ParseObject settings=(ParseObject)params.get("objSet");

        Intent MapIntent = new Intent(this, MapActivity.class);

        if (settings!=null){
            MapIntent.putExtra("settingId",settings.getObjectId());
            // RootMap was written by saveMapId, so the map screen opens on the marker created for
            // this setting.
            MapIntent.putExtra("mapId",settings.getString("RootMap"));
            // Passes the Settings object itself, alongside its ids, as the "mainsetting" extra.
            MapIntent.putExtra("mainsetting",settings);

        }
        // The creator always enters the new setting with the "Master" role value.
        MapIntent.putExtra("roleId","Master");
        startActivity(MapIntent);

        Intent returnIntent = new Intent();
        // Reports RESULT_OK to the caller and finishes. Leaving the map screen therefore does not
        // return to this form.
        setResult(RESULT_OK,returnIntent);
        finish();
    }

    /**
     * Entry point of the save chain, reached only after the name and image checks pass. It shows a
     * new progress dialog and builds the Settings object. It starts a fresh params map holding
     * that object as "objSet", which every later step reads. A retry from its own error dialogs
     * runs the whole method again with a new object, a new random colour and a new map.
     */
    private void createSetting(){
        progressDialog=AzaProgressBar.createProgressBar(this,getResources().getString(R.string.wait_settings_creation));
        progressDialog.show();
        String[] colors=getResources().getStringArray(R.array.palette);
        // The colour is drawn uniformly from the palette array. For a palette of 6 entries,
        // nextInt(6) yields an index from 0 to 5. The array must not be empty, because nextInt(0)
        // throws IllegalArgumentException.
        String value=colors[new Random().nextInt(colors.length)];
        EditText name=findViewById(R.id.name);

        final ParseObject Settings=new ParseObject("Settings");
        Settings.put("Name",name.getText().toString());
        Settings.put("Owner",ParseUser.getCurrentUser().getObjectId());
        Settings.put("Color",value);
        Settings.put("AdvancedMode",adv);
        HashMap<String,Object> params=new HashMap<>();
        params.put("objSet",Settings);


        ParseUtils.getInstance().PinAndSave(this, Settings, params, new ParseUtils.OnPinAndSaveListener() {
            @Override
            public void onSavedConnectionError(HashMap<String,Object> params) {
                if (progressDialog!=null&&progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                MaterialAlertDialogBuilder materialAlertDialogBuilder=new MaterialAlertDialogBuilder(CreateSettingsActivity.this);
                materialAlertDialogBuilder.setTitle(com.cytevo.rpg.campaign.manager.R.string.warning);
                materialAlertDialogBuilder.setMessage(R.string.framework_connection_error_retry);
                materialAlertDialogBuilder.setPositiveButton(R.string.framework_retry,(dialog, which) -> {
                    createSetting();

                });
                materialAlertDialogBuilder.setNegativeButton(R.string.no,(dialog, which) -> {
                });
                materialAlertDialogBuilder.show();
            }

            @Override
            public void onSavedCorrectly(HashMap<String,Object> params,boolean fine) {
                // With the setting saved, the chain moves on to the image upload.
                saveMapPicture(params);

            }

            @Override
            public void onSavedError(ParseException e,HashMap<String,Object> params,boolean justpin) {
                if (progressDialog!=null&&progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                e.printStackTrace();
                MaterialAlertDialogBuilder materialAlertDialogBuilder=new MaterialAlertDialogBuilder(CreateSettingsActivity.this);
                materialAlertDialogBuilder.setTitle(com.cytevo.rpg.campaign.manager.R.string.warning);
                materialAlertDialogBuilder.setMessage(R.string.framework_something_retry);
                materialAlertDialogBuilder.setPositiveButton(R.string.framework_retry,(dialog, which) -> {
                    createSetting();

                });
                materialAlertDialogBuilder.setNegativeButton(R.string.no,(dialog, which) -> {
                });
                materialAlertDialogBuilder.show();
            }

        },true);

    }



    /**
     * Only an empty name fails. A name made of spaces passes, because the text is not trimmed. A
     * passing check clears any error shown by an earlier failed attempt.
     */
    private boolean validate(){
        EditText name=findViewById(R.id.name);
        if (name.getText().toString().isEmpty()){
            name.setError(getResources().getString(R.string.setting_name_missing));
            return false;
        }else {
            name.setError(null);

            return true;
        }
    }



}
