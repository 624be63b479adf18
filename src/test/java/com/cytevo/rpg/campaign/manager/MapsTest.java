/*
 * Drives the map screens end to end under Robolectric, as a campaign's Master or as one of its
 * players, against the Parse server. Before each test, campaign() builds a fresh campaign on the
 * server and keeps its rows in static fields that helpers such as marker, pinSetting and tap read.
 * After each test, leave() stops the group polling. Tests open the map through the campaign list,
 * act through touches, menus and forms, and then check both the markers the PinImage holds and the
 * rows read back from the server. Host.idleUntil runs the main looper in real time, because server
 * answers arrive asynchronously.
 */
package com.cytevo.rpg.campaign.manager;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.framework.activities.AboutUsActivity;
import com.cytevo.rpg.campaign.manager.activities.CreateMapActivity;
import com.cytevo.rpg.campaign.manager.activities.ForumActivity;
import com.cytevo.rpg.campaign.manager.activities.MapActivity;
import com.cytevo.rpg.campaign.manager.activities.MarkerActivity;
import com.cytevo.rpg.campaign.manager.activities.SettingsActivity;
import com.cytevo.rpg.campaign.manager.util.MarkerClass;
import com.cytevo.rpg.campaign.manager.view.PinImage;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.navigation.NavigationView;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.cytevo.rpg.campaign.manager.Host.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map's jobs (view, open, add, move, sub-maps) as a Master and as a player of one campaign. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class MapsTest {

    /**
     * One password for both users, reused by openMap to log in.
     */
    private static final String PW = "secret-pw1";
    /**
     * Static so that helpers can reach them; campaign() replaces them all before each test, so
     * they hold only the current test's rows.
     */
    static ParseUser master, player;
    static ParseObject setting, root, subPin, notePin, groupPin, otherPin, group, otherGroup;

    @Before
    public void setUp() throws Exception {
        // A new campaign for every test keeps one test's markers out of another's.
        campaign();
    }

    @After
    public void tearDown() {
        leave();
    }

    /** Stops the group polling of this run's maps, as leaving the root map does, so that no late answer reaches the next test. */
    static void leave() {
        // Uses setting from this test's campaign(); the next test's campaign() replaces it only
        // after this runs.
        RPGCampaignManagerApp.app.setOnLiveQueryStateChange(null);
        RPGCampaignManagerApp.app.unSubscribeGroups(setting.getObjectId());
    }

    /**
     * A campaign as CreateSettingsActivity leaves it (Settings, root map Marker, the Master's RPGRole),
     * with a player in its party, two groups (the player is in Rogues) and four pin settings.
     */
    static void campaign() throws Exception {
        // Clears the app caches and rebinds Picasso and FileProvider before this test starts any
        // activity.
        Host.newProcess();
        player = Backend.newVerifiedUser("Player", PW);
        master = Backend.newVerifiedUser("Master", PW);
        // The name embeds the master's id, so each run's campaign differs and openMap can find its
        // row by text; Color is kept as a string.
        setting = row("Settings", "Name", "Realm " + master.getObjectId(), "Owner", master.getObjectId(), "Color", "0xFF388E3C", "AdvancedMode", false);
        // The root map is saved first because its QueryString, set next, embeds the root's own
        // objectId.
        root = row("Marker", "Name", "World", "Hidden", false, "Map", image("world.png", Color.rgb(70, 110, 60)), "Owner", master.getObjectId(),
                "PinSetting", "Root", "IsMap", true, "ParentSetting", setting.getObjectId(), "Parent", setting.getObjectId());
        // QueryString chains ids with "|": setting|root here, while a sub-map appends its own id,
        // giving setting|root|mine.
        root.put("QueryString", setting.getObjectId() + "|" + root.getObjectId());
        root.save();
        // Links the settings back to its root map, which is saved only now.
        setting.put("RootMap", root.getObjectId());
        setting.save();
        // The Master's role lists this campaign under Master; the player's role below lists it
        // under Party.
        ParseObject masterRole = row("RPGRole", "Owner", master.getObjectId(), "Master", Arrays.asList(setting.getObjectId()));
        master.put("RoleId", masterRole.getObjectId());
        master.save();
        ParseObject playerRole = row("RPGRole", "Owner", player.getObjectId(), "Party", Arrays.asList(setting.getObjectId()));
        Backend.rest("PUT", "/users/" + player.getObjectId(), new JSONObject().put("RoleId", playerRole.getObjectId()));
        // The player is only in Rogues; the first test later moves the player to Mages.
        group = row("Group", "Name", "Rogues", "Setting", setting.getObjectId(), "Color", "0xFF448AFF", "Owner", master.getObjectId(), "Members", Arrays.asList(player.getObjectId()));
        otherGroup = row("Group", "Name", "Mages", "Setting", setting.getObjectId(), "Color", "0xFFFF5722", "Owner", master.getObjectId(), "Members", new ArrayList<String>());
        // Arguments are visibility, then write permission: a sub-map is seen by the Party but made
        // only by the Master.
        subPin = pinSetting("Sub map", true, "z", Arrays.asList("Party"), Arrays.asList("Master"));
        // Note is the only pin whose WritePermission includes Party, so it is the only type a
        // player can add.
        notePin = pinSetting("Note", false, "x", Arrays.asList("Party"), Arrays.asList("Master", "Party"));
        // Group pins are visible only to the members of that group.
        groupPin = pinSetting("Rogue note", false, "x", Arrays.asList(group.getObjectId()), Arrays.asList("Master"));
        otherPin = pinSetting("Mage note", false, "x", Arrays.asList(otherGroup.getObjectId()), Arrays.asList("Master"));
    }

    @Test
    public void masterSeesEveryMarkerAndPlayerOnlyTheVisibleOnes() throws Exception {
        marker("Tavern", notePin, false, "420|250");
        marker("Secret lair", notePin, true, "520|330");
        marker("Guild hall", groupPin, false, "620|420");
        marker("Mage tower", otherPin, false, "380|520");
        marker("Old mine", subPin, false, "560|560");
        // A marker whose pin setting is gone is left out; the others are still shown and loading ends.
        ParseObject gonePin = pinSetting("Gone", false, "x", Arrays.asList("Party"), Arrays.asList("Master"));
        marker("Lost note", gonePin, false, "300|300");
        Backend.rest("DELETE", "/classes/PinSetting/" + gonePin.getObjectId(), null);
        MapActivity map = openMap(master);
        // The Master sees all five remaining markers, including the hidden Secret lair and the
        // Mages' note; Lost note is absent. Names are sorted.
        assertEquals(Arrays.asList("Guild hall", "Mage tower", "Old mine", "Secret lair", "Tavern"), names(map));
        // 1000 is the source width of the 1000×700 picture made by png().
        assertEquals(1000, ((PinImage) map.findViewById(R.id.iv_photo)).getSWidth());
        // Closes the Master's map before the player opens it.
        map.onBackPressed();
        map = openMap(player);
        // Of the six markers, the player loses Secret lair (hidden), Mage tower (Mages only) and
        // Lost note (no pin), leaving three.
        assertEquals(Arrays.asList("Guild hall", "Old mine", "Tavern"), names(map));
        // The Master moves the player from the Rogues to the Mages: the open map follows.
        Backend.rest("PUT", "/classes/Group/" + group.getObjectId(), new JSONObject().put("Members", new JSONArray()));
        Backend.rest("PUT", "/classes/Group/" + otherGroup.getObjectId(), new JSONObject().put("Members", new JSONArray().put(player.getObjectId())));
        // A final copy for the lambda, since map was reassigned above.
        MapActivity shownMap = map;
        // Guild hall goes and Mage tower appears, while the other markers stay.
        assertTrue(Host.idleUntil(() -> names(shownMap).equals(Arrays.asList("Mage tower", "Old mine", "Tavern")), 15));
    }

    @Test
    public void tapOpensMarkerOrSubMapAndDrawerItemsOpenTheirScreens() throws Exception {
        ParseObject tavern = marker("Tavern", notePin, false, "420|250");
        ParseObject mine = marker("Old mine", subPin, false, "560|560");
        MapActivity map = openMap(player);
        Intent opened = tap(map, tavern);
        assertEquals(MarkerActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(tavern.getObjectId(), opened.getStringExtra("pinId"));
        // The player opens a marker with the role Party.
        assertEquals("Party", opened.getStringExtra("roleId"));
        opened = tap(map, mine);
        assertEquals(MapActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(mine.getObjectId(), opened.getStringExtra("markerId"));
        // A sub-map marker opens another MapActivity for that marker; it is launched here to check
        // that it loads and to read its title.
        MapActivity subMap = (MapActivity) Host.launch(opened);
        assertTrue(shown(subMap));
        assertEquals("Old mine", subMap.getSupportActionBar().getTitle().toString());

        NavigationView drawer = map.findViewById(R.id.nav_view);
        // Acts as if the drawer item had been selected.
        drawer.getMenu().performIdentifierAction(R.id.forums, 0);
        // next() does not wait, so it only sees an activity started during the call above.
        opened = next();
        assertEquals(ForumActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(setting.getObjectId(), opened.getStringExtra("settingId"));
        drawer.getMenu().performIdentifierAction(R.id.personal_forums, 0);
        // The personal forums carry the player's id as their visibility.
        assertEquals(player.getObjectId(), next().getStringExtra("visibility"));
        drawer.getMenu().performIdentifierAction(R.id.about_us, 0);
        assertEquals(AboutUsActivity.class.getName(), next().getComponent().getClassName());
        drawer.getMenu().performIdentifierAction(R.id.discord, 0);
        opened = next();
        // The last drawer item opens an outside link with a view intent.
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://chat.studio.example/invite", opened.getDataString());
    }

    @Test
    public void playerLongPressAddsANoteMarkerWithItsFields() throws Exception {
        marker("Tavern", notePin, false, "420|250");
        MapActivity map = openMap(player);
        PinImage pins = map.findViewById(R.id.iv_photo);
        // The source point is taken before touching, for comparison with what the app saves.
        PointF source = pins.viewToSourceCoord(100, 300);
        // The finger stays down while idleUntil runs the looper past the long-press time, so the
        // add panel opens before the finger lifts.
        touch(pins, MotionEvent.ACTION_DOWN, 100, 300);
        View panel = map.findViewById(R.id.add_marker_fragment);
        assertTrue(Host.idleUntil(() -> panel.getVisibility() == View.VISIBLE, 5));
        touch(pins, MotionEvent.ACTION_UP, 100, 300);
        // Only Note is offered, since it is the only pin setting that Party may write.
        assertEquals(Arrays.asList("Note"), texts(panel.findViewById(R.id.marker_type)));
        drawn(map);
        // Drawn just above so the screenshot shows the map; it needs the class's NATIVE graphics
        // mode.
        Host.screenshot(map, "target/map.png");
        ((EditText) panel.findViewById(R.id.mark_name)).setText("Camp");
        panel.findViewById(R.id.create).performClick();
        Intent[] opened = new Intent[1];
        // The marker is saved before its screen opens, so the wait also covers the server round
        // trip.
        assertTrue(Host.idleUntil(() -> (opened[0] = next()) != null, 15));
        assertEquals(MarkerActivity.class.getName(), opened[0].getComponent().getClassName());

        // The pinId extra is the new row's id; the row is read back from the server, not from the
        // app's copy.
        JSONObject camp = server("Marker", opened[0].getStringExtra("pinId"));
        assertEquals("Camp", camp.getString("Name"));
        // Coordinates are stored as "x|y" in source pixels, in the same float-to-string form as
        // this concatenation.
        assertEquals(source.x + "|" + source.y, camp.getString("Coordinates"));
        assertEquals(notePin.getObjectId(), camp.getString("PinSetting"));
        assertEquals(false, camp.getBoolean("Hidden"));
        assertEquals(root.getObjectId(), camp.getString("Parent"));
        assertEquals(setting.getObjectId(), camp.getString("ParentSetting"));
        // A plain marker keeps the root's QueryString unchanged; only a sub-map appends its own
        // id.
        assertEquals(root.getString("QueryString"), camp.getString("QueryString"));
        assertEquals(player.getObjectId(), camp.getString("Owner"));
        // The open map also shows the new marker without being reloaded.
        assertTrue(names(map).contains("Camp"));
    }

    @Test
    public void longPressAndDragMovesAMarker() throws Exception {
        ParseObject tavern = marker("Tavern", notePin, false, "420|250");
        MapActivity map = openMap(master);
        PinImage pins = map.findViewById(R.id.iv_photo);
        // 10 px above this point hits the drawn pin, as in tap().
        PointF at = pins.sourceToViewCoord(420, 250);
        touch(pins, MotionEvent.ACTION_DOWN, at.x, at.y - 10);
        // Moves the looper clock past the long-press timeout with the finger still down, which
        // starts the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(pins, MotionEvent.ACTION_MOVE, at.x + 40, at.y + 20);
        touch(pins, MotionEvent.ACTION_MOVE, at.x + 80, at.y + 60);
        // Only the last move's point counts: the saved value must match it and not the first move.
        PointF moved = pins.viewToSourceCoord(at.x + 80, at.y + 60);
        touch(pins, MotionEvent.ACTION_UP, at.x + 80, at.y + 60);
        // The drop is saved asynchronously, so the server row is polled.
        assertTrue(Host.idleUntil(() -> (moved.x + "|" + moved.y).equals(server("Marker", tavern.getObjectId()).optString("Coordinates")), 15));
    }

    @Test
    public void masterCreatesEditsAndDeletesASubMap() throws Exception {
        ParseObject retired = pinSetting("Retired", false, "x", Arrays.asList("Party"), Arrays.asList("Master"));
        // A pin setting flagged Deleted must not be offered as a chip.
        retired.put("Deleted", true);
        retired.save();
        MapActivity map = openMap(master);
        // Opens the add panel without a long-press.
        map.findViewById(R.id.fabAddMap).performClick();
        View panel = map.findViewById(R.id.add_marker_fragment);
        assertTrue(Host.idleUntil(() -> panel.getVisibility() == View.VISIBLE, 5));
        ChipGroup chips = panel.findViewById(R.id.marker_type);
        // The Master may write all four live pin settings; Retired is left out.
        assertEquals(Arrays.asList("Mage note", "Note", "Rogue note", "Sub map"), texts(chips));
        // clickable climbs to the chip itself; it is clicked only if not yet checked, since
        // clicking a checked chip can toggle it off.
        Chip subMapChip = (Chip) clickable(chips, "Sub map");
        if (!subMapChip.isChecked()) subMapChip.performClick();
        panel.findViewById(R.id.create).performClick();
        Intent create = next();
        assertEquals(CreateMapActivity.class.getName(), create.getComponent().getClassName());
        // The form is started from the intent the panel asked for, as Android would.
        CreateMapActivity form = (CreateMapActivity) Host.launch(create);
        // The empty name from the panel: the form asks for one.
        form.findViewById(R.id.create).performClick();
        assertEquals("Please enter a name", ((EditText) form.findViewById(R.id.name)).getError().toString());
        ((EditText) form.findViewById(R.id.name)).setText("Old mine");
        ((EditText) form.findViewById(R.id.description)).setText("A flooded mine");
        ((SwitchCompat) form.findViewById(R.id.visibility)).setChecked(true);
        form.findViewById(R.id.create).performClick();
        // Without a picture, the form refuses with a dialog instead of saving.
        assertEquals("Please choose a map image for the campaign first.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // With the permission granted, the image button goes straight to a picker started for a
        // result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        form.findViewById(R.id.add_image).performClick();
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mine.png");
        Files.write(picture.toPath(), png(Color.rgb(60, 60, 90)));
        // A PNG in the cache directory is handed back as the picker's answer, as a gallery pick
        // would be.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        form.findViewById(R.id.create).performClick();
        // The form finishes only after its uploads and save are done.
        assertTrue(Host.idleUntil(form::isFinishing, 20));
        // The form's result is handed back to the map under the intent that started the form.
        shadowOf(map).receiveResult(create, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertTrue(names(map).contains("Old mine"));

        // Found by parent and name, since the form's result is not read for the new id here.
        ParseObject mine = ParseQuery.getQuery("Marker").whereEqualTo("Parent", root.getObjectId()).whereEqualTo("Name", "Old mine").getFirst();
        JSONObject row = server("Marker", mine.getObjectId());
        assertEquals("A flooded mine", row.getString("Desc"));
        assertTrue(row.getBoolean("Hidden") && row.getBoolean("IsMap"));
        assertEquals(subPin.getObjectId(), row.getString("PinSetting"));
        // The sub-map appends its own id: setting|root|mine.
        assertEquals(root.getString("QueryString") + "|" + mine.getObjectId(), row.getString("QueryString"));
        // Both the full picture and a thumbnail are stored.
        assertTrue(row.has("Map") && row.has("ThumbMap"));

        // Edit from the sub-map's own menu.
        MapActivity subMap = (MapActivity) Host.launch(tap(map, mine));
        assertTrue(shown(subMap));
        mapMenu(subMap, "Edit map details");
        CreateMapActivity edit = (CreateMapActivity) Host.launch(next());
        EditText name = edit.findViewById(R.id.name);
        // The form fills in the current values asynchronously; waiting for them keeps the new name
        // from being overwritten by the load.
        assertTrue(Host.idleUntil(() -> "Old mine".equals(name.getText().toString()), 10));
        name.setText("Flooded mine");
        edit.findViewById(R.id.create).performClick();
        assertTrue(Host.idleUntil(() -> "Flooded mine".equals(server("Marker", mine.getObjectId()).optString("Name")), 15));

        // Delete: the map and every marker under it.
        ParseObject chest = row("Marker", "Name", "Chest", "PinSetting", notePin.getObjectId(), "Hidden", false, "Coordinates", "10|10", "IsMap", false,
                "Parent", mine.getObjectId(), "ParentSetting", setting.getObjectId(), "QueryString", row.getString("QueryString"), "Owner", master.getObjectId());
        mapMenu(subMap, "Delete map");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.idleUntil(subMap::isFinishing, 15));
        // Parse answers a GET for a missing object with code 101, so both the map and its child
        // are gone.
        assertEquals(101, server("Marker", mine.getObjectId()).getInt("code"));
        assertEquals(101, server("Marker", chest.getObjectId()).getInt("code"));
        // The sub-map's result is handed to the root map under the intent of the tap that opened
        // it.
        shadowOf(map).receiveResult(tapIntent, shadowOf(subMap).getResultCode(), shadowOf(subMap).getResultIntent());
        assertFalse(names(map).contains("Old mine"));
    }

    // ---- helpers ----

    static ParseObject topic(String title, String text, String visibility) throws Exception {
        // A forum topic by the Master in this campaign, starting with no comments.
        return row("ForumContent", "Title", title, "Text", text, "Visibility", visibility, "Setting", setting.getObjectId(), "Owner", master.getObjectId(), "CommentNum", 0);
    }

    /** The names shown by a list's rows (their "name" view) or by a group's chips, sorted. */
    static List<String> texts(ViewGroup list) {
        List<String> out = new ArrayList<>();
        // A hidden list yields an empty result; rows with a name view give that text, while chips,
        // being text views, give their own.
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            View name = list.getChildAt(i).findViewById(R.id.name);
            out.add(((TextView) (name != null ? name : list.getChildAt(i))).getText().toString());
        }
        // Sorted, so that asserts do not depend on the order of the layout.
        java.util.Collections.sort(out);
        return out;
    }

    /** Opens the map's action sheet from its menu and picks the item. */
    static void mapMenu(MapActivity map, String item) {
        ((Toolbar) map.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_move_up, 0);
        View[] row = new View[1];
        // The latest dialog is the action sheet just opened.
        assertTrue(Host.idleUntil(() -> (row[0] = clickable(ShadowDialog.getLatestDialog().getWindow().getDecorView(), item)) != null, 5));
        row[0].performClick();
    }

    /** The clickable view that shows the text (the text view or the row holding it). */
    static View clickable(View root, String text) {
        // Null only if no text view shows the text.
        View found = find(root, text);
        View v = found;
        while (v != null && !v.isClickable()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        // Falls back to the text view itself when no ancestor is clickable.
        return v != null ? v : found;
    }

    /** The row as the server holds it (master key), not as the app's local copy has it. */
    static JSONObject server(String className, String id) {
        try {
            // A missing row comes back as a JSON error object holding a code, which the delete
            // test checks.
            return Backend.rest("GET", "/classes/" + className + "/" + id, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next activity the app asked for. */
    static Intent next() {
        // Pops Robolectric's queue of started activities; it returns null at once if there is
        // none.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** A finger's tap on the marker's pin (just above its point, where the pin is drawn); returns the activity it opens. */
    static Intent tap(MapActivity map, ParseObject marker) {
        // Cleared first, so an older start cannot be mistaken for this tap's result.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        PinImage pins = map.findViewById(R.id.iv_photo);
        PointF at = pins.sourceToViewCoord(MarkerClass.getMarkerPos(marker).x, MarkerClass.getMarkerPos(marker).y);
        // A down and an immediate up, well under the long-press timeout, make a tap rather than a
        // drag.
        touch(pins, MotionEvent.ACTION_DOWN, at.x, at.y - 10);
        touch(pins, MotionEvent.ACTION_UP, at.x, at.y - 10);
        Intent[] started = new Intent[1];
        Host.idleUntil(() -> (started[0] = next()) != null, 5);
        // Null if nothing started within 5 seconds.
        return tapIntent = started[0];
    }

    static Intent tapIntent;

    /**
     * Time of the last down, which later events reuse so that they belong to the same gesture.
     */
    private static long downTime;

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        // Built with no meta state and recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The display's part: draws the activity's window once, as a screen frame would. */
    static boolean drawn(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
        // Returns true so that it can sit inside idleUntil conditions and draw on each poll.
        return true;
    }

    /** Logs the user in, opens the campaign from the campaign list and waits until its map and pins are shown. */
    static MapActivity openMap(ParseUser user) throws Exception {
        // Logged in through the SDK, so the app acts as this user.
        ParseUser.logIn(user.getUsername(), PW);
        Activity list = Host.launch(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        RecyclerView rows = list.findViewById(R.id.my_recycler_view);
        View[] row = new View[1];
        // The list loads from the server; the row is found by the campaign name set in campaign().
        assertTrue(Host.idleUntil(() -> (row[0] = rowWithText(rows, setting.getString("Name"))) != null, 15));
        row[0].performClick();
        // Follows each activity the app starts until 3 seconds pass with none; the last one is the
        // map.
        MapActivity map = (MapActivity) Host.follow(list, 3);
        assertTrue(shown(map));
        return map;
    }

    /** Waits until the map's image is drawn and its markers are loaded. */
    static boolean shown(MapActivity map) {
        PinImage pins = map.findViewById(R.id.iv_photo);
        View progress = map.findViewById(R.id.progress);
        // Ready only when the picture is decoded and the progress view has gone, that is, when the
        // markers are loaded.
        return Host.idleUntil(() -> drawn(map) && pins.isReady() && progress.getVisibility() == View.GONE, 20);
    }

    static List<String> names(MapActivity map) {
        List<String> out = new ArrayList<>();
        // Read from the marker objects the PinImage holds, not from the views it draws.
        for (MarkerClass m : ((PinImage) map.findViewById(R.id.iv_photo)).getMarkers()) out.add(m.parentObj.getString("Name"));
        java.util.Collections.sort(out);
        return out;
    }

    private static View rowWithText(RecyclerView rows, String text) {
        // Only the rows attached right now are checked, so the target must be on screen.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            TextView t = row.findViewById(R.id.info_text);
            if (t != null && text.equals(t.getText().toString())) return row;
        }
        return null;
    }

    /** A marker on the root map; a sub-map also gets its picture and its own QueryString, as CreateMapActivity gives it. */
    static ParseObject marker(String name, ParseObject pin, boolean hidden, String xy) throws Exception {
        // IsMap follows the pin setting; every marker made here hangs off the root map.
        ParseObject m = row("Marker", "Name", name, "PinSetting", pin.getObjectId(), "Hidden", hidden, "Coordinates", xy, "IsMap", pin.getBoolean("IsMap"),
                "Parent", root.getObjectId(), "ParentSetting", setting.getObjectId(), "QueryString", root.getString("QueryString"),
                "Owner", master.getObjectId(), "Desc", "");
        if (pin.getBoolean("IsMap")) {
            m.put("Map", image("cave.png", Color.rgb(90, 80, 70)));
            // A sub-map's QueryString needs its own objectId, known only after the first save,
            // hence the second save.
            m.put("QueryString", root.getString("QueryString") + "|" + m.getObjectId());
            m.save();
        }
        return m;
    }

    private static ParseObject pinSetting(String name, boolean isMap, String glyph, List<String> visibility, List<String> write) throws Exception {
        // ImageType carries the glyph drawn with the named font; all pins share one color.
        return row("PinSetting", "Name", name, "IsMap", isMap, "ImageType", glyph, "Color", "0xFF0288D1", "FontName", "pinfont.ttf",
                "Setting", setting.getObjectId(), "Owner", master.getObjectId(), "Visibility", visibility, "WritePermission", write);
    }

    static ParseObject row(String className, Object... keyValues) throws Exception {
        ParseObject o = new ParseObject(className);
        // keyValues must alternate String keys and values.
        for (int i = 0; i < keyValues.length; i += 2) o.put((String) keyValues[i], keyValues[i + 1]);
        // Saved synchronously, so the objectId can be used right away.
        o.save();
        return o;
    }

    /** A map picture: a coloured field with a grid, saved on the server. */
    static ParseFile image(String name, int color) throws Exception {
        ParseFile file = new ParseFile(name, png(color), "image/png");
        // Uploaded before use, so the Marker can refer to a saved file.
        file.save();
        return file;
    }

    static byte[] png(int color) {
        // 1000×700 pixels, which is why the map's source width is 1000.
        Bitmap bitmap = Bitmap.createBitmap(1000, 700, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        Paint line = new Paint();
        line.setColor(Color.argb(90, 255, 255, 255));
        line.setStrokeWidth(3);
        // A line every 100 px: 11 vertical and 8 horizontal.
        for (int x = 0; x <= 1000; x += 100) canvas.drawLine(x, 0, x, 700, line);
        for (int y = 0; y <= 700; y += 100) canvas.drawLine(0, y, 1000, y, line);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
