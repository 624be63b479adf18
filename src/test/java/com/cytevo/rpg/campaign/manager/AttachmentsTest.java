/*
 * Tests the files tab of MarkerActivity against the Parse server. campaign() saves a Master's
 * campaign as plain rows into the shared fields that every helper reads, so each test calls it
 * first. open() loads the app's group and pin-setting caches, as MapActivity would, then launches
 * the marker screen and taps the files tab. The helpers then act as the user, uploading through
 * the speed dial and a picker, tapping grid rows and choosing from popup menus and dialogs, while
 * server rows are read over REST to check what was stored. files() writes Attachments rows
 * directly for tests that start from existing uploads, and native graphics mode lets real PNGs be
 * encoded and decoded.
 */
package com.cytevo.rpg.campaign.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.cytevo.framework.listeners.OnParseObjectsLoaded;
import com.cytevo.rpg.campaign.manager.activities.MarkerActivity;
import com.cytevo.rpg.campaign.manager.items.GroupItem;
import com.leinardi.android.speeddial.FabWithLabelView;
import com.leinardi.android.speeddial.SpeedDialView;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static com.cytevo.rpg.campaign.manager.Host.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Marker attachments: uploads, list and open, tags and search, properties, cover, delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttachmentsTest {

    /**
     * Both users share one password, so a test can switch to the player with ParseUser.logIn.
     */
    private static final String PASSWORD = "secret-pw1";
    /**
     * Set again by campaign() in each test.
     */
    private ParseUser master, player;
    /**
     * group is Scouts, which has the player as a member; otherGroup is Spies, which has none.
     */
    private ParseObject setting, subMapPins, group, otherGroup, marker;

    @Test
    public void uploadsSaveFileThumbAndRowAndTheFirstPartyImageBecomesCover() throws Exception {
        campaign();
        // With the caches loaded and no uploads yet, the tab must first show zero rows.
        MarkerActivity activity = open("Master", true, 0);

        // The Master's uploads are the Master's alone, so neither becomes the cover.
        upload(activity, R.id.upload_photo_m, 9004, picked("dragon.png", png(800, 600)));
        upload(activity, R.id.upload_file_m, 9009, picked("notes.txt", "The dragon sleeps.".getBytes(StandardCharsets.UTF_8)));

        JSONObject photo = attachment("dragon.png"), file = attachment("notes.txt");
        assertEquals("Image", photo.getString("Type"));
        // A file that is not an image gets an empty Type string, not a missing field.
        assertEquals("", file.getString("Type"));
        for (JSONObject row : new JSONObject[]{photo, file}) {
            assertEquals(setting.getObjectId(), row.getString("Setting"));
            assertEquals(master.getObjectId(), row.getString("Owner"));
            // The Master's uploads are saved with a Visibility holding only Master.
            assertEquals("[\"Master\"]", row.getJSONArray("Visibility").toString());
        }
        // Only the image gets a thumbnail row field.
        assertTrue(photo.has("Thumb") && !file.has("Thumb"));
        // The stored file is downloaded from its url and must hold exactly the picked bytes.
        assertEquals("The dragon sleeps.", new String(download(file.getJSONObject("File").getString("url")), StandardCharsets.UTF_8));
        // The grid shows both names in upload order.
        assertEquals(Arrays.asList("dragon.png", "notes.txt"), names(activity));

        // A player may write on this pin too: the first party image, its name in capitals, becomes the cover, and a
        // later one leaves the cover as it is.
        ParseUser.logIn(player.getUsername(), PASSWORD);
        activity = open("Party", true, 0);
        upload(activity, R.id.upload_photo_p, 9004, picked("CAMP.PNG", png(800, 600)));
        JSONObject camp = attachment("CAMP.PNG");
        assertEquals(player.getObjectId(), camp.getString("Owner"));
        assertEquals("[\"Party\"]", camp.getJSONArray("Visibility").toString());
        assertTrue("Image".equals(camp.getString("Type")) && camp.has("Thumb"));
        String thumb = camp.getJSONObject("Thumb").getString("url");
        // The marker row's coverImage must become the thumbnail's url, not the full file's.
        assertTrue(Host.idleUntil(() -> thumb.equals(pin().optString("coverImage")), 15));
        upload(activity, R.id.upload_photo_p, 9004, picked("cave.png", png(800, 600)));
        // The second party image leaves coverImage as it was.
        assertEquals(thumb, pin().getString("coverImage"));
        // The order of the player's rows is not checked, so the names are sorted.
        assertEquals(Arrays.asList("CAMP.PNG", "cave.png"), sorted(names(activity)));
    }

    @Test
    public void eachSeesTheFilesTheyMayAndATapOpensOne() throws Exception {
        campaign();
        // Five rows: lost.txt with no Visibility, one for Party, one for Master only, one for
        // Scouts plus Master and one for Spies plus Master.
        files("lost.txt", null, "party-map.png", list("Party"), "plans.txt", list("Master"),
                "scouts.txt", list(group.getObjectId(), "Master"), "spies.txt", list(otherGroup.getObjectId(), "Master"));
        // The marker is moved to the sub-map pin setting, whose WritePermission holds only Master.
        save(marker, "PinSetting", subMapPins.getObjectId());

        // The Master, arriving with no groups loaded yet: the tab loads them behind its progress, then lists every
        // file with a Visibility (the one without is skipped, not the end of the list).
        MarkerActivity activity = open("Master", false, 4);
        // Four rows: every file except lost.txt.
        assertEquals(Arrays.asList("party-map.png", "plans.txt", "scouts.txt", "spies.txt"), sorted(names(activity)));

        ParseUser.logIn(player.getUsername(), PASSWORD);
        // The player, a Scouts member under the Party role, gets two rows: the Party file and the
        // Scouts file.
        activity = open("Party", true, 2);
        assertEquals(Arrays.asList("party-map.png", "scouts.txt"), sorted(names(activity)));
        View scouts = row(activity, "scouts.txt");
        // 0xFF00AA00 is the Color saved for Scouts in campaign(), drawn behind the row's tag.
        assertEquals(0xFF00AA00, ((ColorDrawable) scouts.findViewById(R.id.tag_layout).getBackground()).getColor());
        // This pin's files are written by the Master only: no upload dial and no item menu for the player.
        assertTrue(!((SpeedDialView) activity.findViewById(R.id.speedDial)).isShown());
        // The item menu button is GONE, not just empty.
        assertEquals(View.GONE, scouts.findViewById(R.id.item_menu).getVisibility());
        ImageView picture = row(activity, "party-map.png").findViewById(R.id.picture);
        // Thumbnails load asynchronously, and a BitmapDrawable shows that this one has arrived.
        assertTrue(Host.idleUntil(() -> picture.getDrawable() instanceof BitmapDrawable, 15));

        // Tapping the picture must start ACTION_VIEW on the full file's url, not on the
        // thumbnail's.
        picture.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(attachment("party-map.png").getJSONObject("File").getString("url"), opened.getDataString());
    }

    @Test
    public void playerTagsAFileAndFindsItByTagOrName() throws Exception {
        campaign();
        files("camp.png", list("Party"), "scouts.txt", list(group.getObjectId(), "Master"));
        ParseObject camp = new ParseQuery<>("Attachments").whereEqualTo("FileName", "camp.png").whereEqualTo("Parent", marker.getObjectId()).getFirst();
        save(camp, "Tags", list("#old"));
        ParseUser.logIn(player.getUsername(), PASSWORD);
        MarkerActivity activity = open("Party", true, 2);

        ListView menu = menu(activity, "camp.png");
        // The player may write on the Note pin, so the menu offers Tags, Set as cover and Delete
        // but not Properties.
        assertEquals(Arrays.asList("Tags", "Set as cover", "Delete"), titles(menu));
        choose(menu, "Tags");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        AutoCompleteTextView tagEdit = dialog.findViewById(R.id.tagEdit);
        // forest is typed and confirmed with the IME done action; it is saved below as #forest.
        tagEdit.setText("forest");
        tagEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        RecyclerView tags = dialog.findViewById(R.id.tag_recycler);
        // Laying out the recycler creates its child views so that the chips can be read and
        // tapped.
        layout(tags);
        assertEquals("#old", ((TextView) tags.getChildAt(0)).getText().toString());
        // The first chip is #old, and tapping it drops it, so only the new tag is saved.
        tags.getChildAt(0).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The Tags array is compared as its JSON text, so it must be exactly ["#forest"].
        assertTrue(Host.idleUntil(() -> "[\"#forest\"]".equals(row("Attachments", camp.getObjectId()).optJSONArray("Tags") + ""), 15));
        // The setting's Tags are filled in separately, so they are waited for apart from the
        // file's.
        assertTrue(Host.idleUntil(() -> row("Settings", setting.getObjectId()).optJSONArray("Tags") != null, 15));
        JSONArray settingTags = row("Settings", setting.getObjectId()).getJSONArray("Tags");
        // The setting holds both the #forest and forest forms, exactly two entries, in either
        // order.
        assertEquals(Arrays.asList("#forest", "forest"), sorted(Arrays.asList(settingTags.getString(0), settingTags.getString(1))));
        assertEquals(2, settingTags.length());
        // The loading dialog must close before searching, so names reads a settled list.
        assertTrue(Host.idleUntil(() -> !loading(), 15));

        SearchView search = activity.findViewById(R.id.searchView);
        // FOREST finds camp.png, whose only link to it is its tag, so the search ignores case and
        // looks at tags.
        search.setQuery("FOREST", false);
        assertEquals(Arrays.asList("camp.png"), names(activity));
        // scout matches scouts.txt by its name.
        search.setQuery("scout", false);
        assertEquals(Arrays.asList("scouts.txt"), names(activity));
    }

    @Test
    public void masterLimitsAFileToAGroupMakesItTheCoverHidesItAndDeletesIt() throws Exception {
        campaign();
        files("camp.png", list("Party"));
        String id = new ParseQuery<>("Attachments").whereEqualTo("Parent", marker.getObjectId()).getFirst().getObjectId();
        MarkerActivity activity = open("Master", true, 1);

        // The offered groups are Everyone plus both groups; tapping Everyone and Scouts changes
        // Party into the Scouts group.
        assertEquals(Arrays.asList("Everyone", "Scouts", "Spies"), sorted(toggle(activity, "camp.png", "Everyone", "Scouts")));
        // The saved Visibility becomes the Scouts group's id followed by Master.
        assertTrue(Host.idleUntil(() -> ("[\"" + group.getObjectId() + "\",\"Master\"]").equals(row("Attachments", id).optJSONArray("Visibility") + ""), 15));
        assertTrue(Host.idleUntil(() -> !loading(), 15));

        // The Master can make this Scouts-visible image the cover.
        choose(menu(activity, "camp.png"), "Set as cover");
        String thumb = row("Attachments", id).getJSONObject("Thumb").getString("url");
        assertTrue(Host.idleUntil(() -> thumb.equals(pin().optString("coverImage")), 15));

        // Hidden from the players again, the image stops being the cover and is no longer offered as one.
        toggle(activity, "camp.png", "Scouts");
        // Toggling Scouts off leaves Visibility holding only Master.
        assertTrue(Host.idleUntil(() -> "[\"Master\"]".equals(row("Attachments", id).optJSONArray("Visibility") + ""), 15));
        // The coverImage field is removed from the marker row, not just emptied.
        assertTrue(Host.idleUntil(() -> !pin().has("coverImage"), 15));
        ListView menu = menu(activity, "camp.png");
        // With the file hidden from players, Set as cover drops out of the Master's menu and
        // Properties stays.
        assertEquals(Arrays.asList("Tags", "Properties", "Delete"), titles(menu));

        // Delete asks first; the positive button confirms it.
        choose(menu, "Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once the row is gone, the REST read gives an error object.
        assertTrue(Host.idleUntil(() -> row("Attachments", id).has("error"), 15));
        // The grid must also drop the deleted row.
        assertTrue(Host.idleUntil(() -> names(activity).isEmpty(), 15));
    }

    // ---- the campaign, as CreateSettingsActivity, GroupsActivity and MapActivity leave it ----

    /** A Master's campaign with a root map, its pin settings, two groups (the player in one) and a note marker. */
    private void campaign() throws Exception {
        player = Backend.newVerifiedUser("Player", PASSWORD);
        master = Backend.newVerifiedUser("Master", PASSWORD);
        // Colors are saved as hex strings, and AdvancedMode is off.
        setting = save(new ParseObject("Settings"), "Name", "Ashen Vale", "Owner", master.getObjectId(), "Color", "0xFF388E3C", "AdvancedMode", false);
        ParseObject root = save(new ParseObject("Marker"), "Name", "Ashen Vale", "Hidden", false, "Owner", master.getObjectId(),
                "PinSetting", "Root", "IsMap", true, "ParentSetting", setting.getObjectId(), "Parent", setting.getObjectId());
        // QueryString needs the root's objectId, so it is saved after the first save has assigned
        // that id.
        save(root, "QueryString", setting.getObjectId() + "|" + root.getObjectId());
        save(setting, "RootMap", root.getObjectId());
        // The role row lists the setting's id under the key Master; the player's role uses the key
        // Party.
        ParseObject masterRole = save(new ParseObject("RPGRole"), "Owner", master.getObjectId(), "Master", list(setting.getObjectId()));
        save(master, "RoleId", masterRole.getObjectId());
        ParseObject playerRole = save(new ParseObject("RPGRole"), "Owner", player.getObjectId(), "Party", list(setting.getObjectId()));
        // The player's RoleId is written over REST, not through the ParseUser object as for the
        // master.
        Backend.rest("PUT", "/users/" + player.getObjectId(), new JSONObject().put("RoleId", playerRole.getObjectId()));
        // The sub-map pin setting is visible to Party, and only Master may write on it.
        subMapPins = save(new ParseObject("PinSetting"), "Setting", setting.getObjectId(), "Visibility", list("Party"), "WritePermission", list("Master"),
                "IsMap", true, "Color", "0xFF0288D1", "ImageType", "z", "FontName", "pinfont.ttf", "Owner", master.getObjectId(), "Name", "Sub map");
        // The Note pin setting lets both Master and Party write, which gives the player the upload
        // dial and item menus.
        ParseObject note = save(new ParseObject("PinSetting"), "Setting", setting.getObjectId(), "Visibility", list("Party"),
                "WritePermission", list("Master", "Party"), "IsMap", false, "Color", "0xFF0288D1", "ImageType", "x",
                "FontName", "pinfont.ttf", "Owner", master.getObjectId(), "Name", "Note");
        // Scouts holds the player, so the player sees files limited to this group.
        group = save(new ParseObject("Group"), "Name", "Scouts", "Color", "0xFF00AA00", "Setting", setting.getObjectId(),
                "Owner", master.getObjectId(), "Members", list(player.getObjectId()));
        otherGroup = save(new ParseObject("Group"), "Name", "Spies", "Color", "0xFFAA0000", "Setting", setting.getObjectId(),
                "Owner", master.getObjectId(), "Members", list());
        // The test's marker sits under the root map on the Note pin setting and shares the root's
        // QueryString.
        marker = save(new ParseObject("Marker"), "Name", "Old Tower", "Coordinates", "10|20", "IsMap", false, "PinSetting", note.getObjectId(),
                "Parent", root.getObjectId(), "ParentSetting", setting.getObjectId(), "QueryString", root.getString("QueryString"),
                "Owner", master.getObjectId(), "Desc", "", "Hidden", false);
    }

    /**
     * Opens the marker as MapActivity does for the logged-in user: MapActivity has loaded the setting's groups and
     * pin settings into the app's caches and starts MarkerActivity with these extras; then the user taps the files tab.
     */
    private MarkerActivity open(String roleId, boolean cachesLoaded, int shown) throws Exception {
        // Host.newProcess is called before the caches are filled for this user and role.
        Host.newProcess();
        // When the caches are not to be loaded, the flag starts true and the wait passes at once.
        boolean[] loaded = {!cachesLoaded};
        // Groups load first, then the pin settings from inside the groups' callback; the flag is
        // set only after both finish.
        if (cachesLoaded) RPGCampaignManagerApp.app.loadGroups(setting.getObjectId(), roleId, null, loader(() ->
                RPGCampaignManagerApp.app.loadPinSettings(setting.getObjectId(), null, loader(() -> loaded[0] = true))));
        assertTrue(Host.idleUntil(() -> loaded[0], 15));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MarkerActivity.class);
        intent.putExtra("pinId", marker.getObjectId());
        intent.putExtra("roleId", roleId);
        intent.putExtra("setting", setting);
        intent.putExtra("settingId", setting.getObjectId());
        MarkerActivity activity = (MarkerActivity) Host.launch(intent);
        BottomNavigationBar navigation = activity.findViewById(R.id.navigation);
        // The bottom bar builds its tabs asynchronously, so the test waits for all three.
        assertTrue(Host.idleUntil(() -> tabs(navigation).size() == 3, 15));
        // The second tab is the files tab.
        tabs(navigation).get(1).performClick();
        // With the groups cached no progress shows, so the list's load is seen by the count of its rows.
        assertTrue(Host.idleUntil(() -> recycler(activity) != null && !loading() && recycler(activity).getAdapter() != null
                && recycler(activity).getAdapter().getItemCount() == shown, 15));
        return activity;
    }

    private static OnParseObjectsLoaded loader(Runnable then) {
        return new OnParseObjectsLoaded() {
            @Override public void onLoaded(HashMap<String, Object> params) { then.run(); }
            // A failed load throws AssertionError, failing the test inside the callback.
            @Override public void onFailed(HashMap<String, Object> params) { throw new AssertionError("load failed"); }
        };
    }

    // ---- the user's side ----

    /** Picks a file as the user would: the dial's action, the storage permission allowed, the picker's answer. */
    private void upload(MarkerActivity activity, int action, int requestCode, Uri picked) {
        SpeedDialView dial = activity.findViewById(R.id.speedDial);
        // The main fab opens the dial, and the action's inner fab is tapped after that.
        dial.getMainFab().performClick();
        ((FabWithLabelView) dial.findViewById(action)).getFab().performClick();
        ShadowActivity shadow = shadowOf(activity);
        // If the action asked for permissions, every one requested is granted both in the app and
        // through the activity's callback; without a request the picker is expected straight away.
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        // The picker must have been started with the expected request code and ACTION_GET_CONTENT.
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(requestCode, picker.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // The progress view is fetched before the result arrives, so its return to GONE marks the
        // end of the upload.
        View progress = activity.findViewById(R.id.progress);
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(Host.idleUntil(() -> progress.getVisibility() == View.GONE, 30));
    }

    /** The bottom bar's tab views, as the user sees them. */
    private static List<View> tabs(View v) {
        List<View> out = new ArrayList<>();
        // A view whose direct superclass is named BottomNavigationTab counts as a tab; other view
        // groups are walked depth-first, so tabs come out in child order.
        if (v.getClass().getSuperclass().getSimpleName().equals("BottomNavigationTab")) out.add(v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(tabs(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    private static RecyclerView recycler(Activity activity) {
        return activity.findViewById(R.id.recycler_view);
    }

    /** True while a loading dialog (one with a progress bar) blocks the screen. */
    private static boolean loading() {
        // A shown dialog counts as loading if a ProgressBar is found anywhere in its window.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && find(d.getWindow().getDecorView(), ProgressBar.class) != null) return true;
        return false;
    }

    /** The file names shown in the grid, in order. */
    private static List<String> names(Activity activity) {
        RecyclerView list = recycler(activity);
        // The layout binds the visible children first; only rows that fit in the 4000-pixel height
        // are read.
        layout(list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        return out;
    }

    /** The grid row that shows this file. */
    private static View row(Activity activity, String fileName) {
        // The index among the laid-out children is also the child index used by
        // recycler().getChildAt.
        int i = names(activity).indexOf(fileName);
        assertTrue(fileName, i >= 0);
        return recycler(activity).getChildAt(i);
    }

    /** Taps the row's menu button; returns the list of the popup menu shown. */
    private static ListView menu(Activity activity, String fileName) {
        row(activity, fileName).findViewById(R.id.item_menu).performClick();
        // The item menu shows as a popup window, and the newest one is taken.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // find looks inside the popup's content for the menu's ListView.
        return find(popup.getContentView(), ListView.class);
    }

    private static List<String> titles(ListView menu) {
        List<String> out = new ArrayList<>();
        // Each adapter item is a MenuItem, read by its title.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) out.add(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString());
        return out;
    }

    private static void choose(ListView menu, String title) {
        int i = titles(menu).indexOf(title);
        assertTrue(title, i >= 0);
        // performItemClick is given the adapter's view for that row, as a tap on the popup list
        // would.
        menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, menu.getAdapter().getItemId(i));
    }

    /** In the file's properties, taps these groups in the visibility list and saves; returns the groups offered. */
    private static List<String> toggle(Activity activity, String fileName, String... groups) {
        choose(menu(activity, fileName), "Properties");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner access = dialog.findViewById(R.id.access_spinner);
        List<String> offered = new ArrayList<>();
        // The spinner's items are GroupItems, listed by groupName in adapter order.
        for (int i = 0; i < access.getAdapter().getCount(); i++) offered.add(((GroupItem) access.getAdapter().getItem(i)).groupName);
        // Each named group is toggled by clicking its drop-down row view; a name that is not
        // offered gives index -1.
        for (String g : groups) access.getAdapter().getDropDownView(offered.indexOf(g), null, access).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return offered;
    }

    private static void layout(View v) {
        // Exact specs of 1080 by 4000 pixels give the list room to bind every row these tests
        // create.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 4000);
    }

    private static List<String> sorted(List<String> names) {
        // Sorts a copy and leaves the caller's list unchanged.
        List<String> out = new ArrayList<>(names);
        Collections.sort(out);
        return out;
    }

    // ---- files and rows ----

    /**
     * The marker's Attachments rows as uploads leave them (name, Visibility pairs; null: none): images with a
     * thumbnail, the others with the file only.
     */
    private void files(Object... pairs) throws Exception {
        for (int i = 0; i < pairs.length; i += 2) {
            String name = (String) pairs[i];
            // Names ending in .png count as images and get Type Image and a thumbnail.
            boolean isImage = name.endsWith(".png");
            ParseObject row = new ParseObject("Attachments");
            // Images get a 64 by 48 PNG; other files get the text About followed by the name.
            byte[] data = isImage ? png(64, 48) : ("About " + name).getBytes(StandardCharsets.UTF_8);
            ParseFile file = new ParseFile(name, data);
            file.save();
            if (isImage) {
                // The thumbnail reuses the image's bytes with an image/png content type.
                ParseFile thumb = new ParseFile(name, data, "image/png");
                thumb.save();
                row.put("Thumb", thumb);
            }
            // Each row is saved once with its fixed fields before Visibility is considered.
            save(row, "Parent", marker.getObjectId(), "Type", isImage ? "Image" : "", "Setting", setting.getObjectId(),
                    "File", file, "FileName", name, "Owner", master.getObjectId());
            // A null Visibility leaves the field absent, as for lost.txt.
            if (pairs[i + 1] != null) save(row, "Visibility", pairs[i + 1]);
        }
    }

    private static byte[] png(int width, int height) {
        // Produces a solid green image of the given size.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 120, 40));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 does not affect the bytes.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A row read with the master key ({"error": ...} once it is gone). */
    private static JSONObject row(String className, String id) {
        try {
            return Backend.rest("GET", "/classes/" + className + "/" + id, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject pin() {
        // The test's marker row is where coverImage is stored.
        return row("Marker", marker.getObjectId());
    }

    private static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // Reads the whole response body into memory.
            return in.readAllBytes();
        }
    }

    /**
     * Writes the file and returns the content:// Uri a picker hands back for it: its name comes from the provider's
     * query; its bytes are served as a plain stream (Robolectric's descriptor-backed streams fail to close without
     * --add-opens java.base/java.io).
     */
    private static Uri picked(String name, byte[] content) throws Exception {
        // The file goes into the app's files directory so the FileProvider authority can map it to
        // a content Uri.
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(f.toPath(), content);
        Uri uri = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.cytevo.rpg.campaign.manager.fileprovider", f);
        // The content resolver's shadow serves a fresh FileInputStream of the file each time the
        // Uri is opened.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(f);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        return uri;
    }

    /** The marker's Attachments row with this file name, read with the master key. */
    private JSONObject attachment(String fileName) throws Exception {
        // Rows are matched on both the marker's id as Parent and the file name.
        String where = new JSONObject().put("Parent", marker.getObjectId()).put("FileName", fileName).toString();
        JSONArray rows = Backend.rest("GET", "/classes/Attachments?where=" + URLEncoder.encode(where, "UTF-8"), null).getJSONArray("results");
        // Exactly one row must match; a second upload of the same name would fail here.
        assertEquals(1, rows.length());
        return rows.getJSONObject(0);
    }

    private static ParseObject save(ParseObject o, Object... pairs) throws Exception {
        // Keys and values alternate and are all put before one save; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
        o.save();
        return o;
    }

    private static List<String> list(String... values) {
        // Returns a growable ArrayList instead of the fixed-size view that Arrays.asList gives.
        return new ArrayList<>(Arrays.asList(values));
    }
}
