/*
 * Drives the campaign list end to end under Robolectric against the local parse-server. Each test
 * signs fresh users up through Backend, walks the app from LoginMainPageActivity or an invite link
 * to SettingsActivity, acts on the screen, and then checks both the views and the server's rows
 * through master-key REST reads. newUserAtList and join hand an intent to toList, which uses reach
 * to launch each activity the app starts until the list appears and is laid out. create goes from
 * the FAB through CreateSettingsActivity and pickImage to the started MapActivity intent. The
 * logged-in ParseUser is process-wide, so whoever signed up or logged in last decides whose role()
 * and slots the assertions read.
 */
package com.cytevo.rpg.campaign.manager;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.rpg.campaign.manager.activities.CreateSettingsActivity;
import com.cytevo.rpg.campaign.manager.activities.LoginMainPageActivity;
import com.cytevo.rpg.campaign.manager.activities.MapActivity;
import com.cytevo.rpg.campaign.manager.activities.SelectActivity;
import com.cytevo.rpg.campaign.manager.activities.SettingsActivity;
import com.cytevo.rpg.campaign.manager.activities.ShopActivity;
import com.cytevo.rpg.campaign.manager.adapters.SettingsAdapter;
import com.cytevo.rpg.campaign.manager.fragments.RenameBottomSheet;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.squareup.picasso.PicassoProvider;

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

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.Arrays;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The campaign list (SettingsActivity), creating, opening, joining, renaming, leaving and deleting campaigns. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CampaignsTest {

    /**
     * One password for every user the tests make, so a test can log an earlier user back in after
     * a later signup took over the session.
     */
    private static final String PW = "Secret-pw1";

    @Test
    public void createFromTheFabSavesTheCampaignAndOpensItsMapAsMaster() throws Exception {
        SettingsActivity list = newUserAtList("Ada");
        Intent map = create(list, "Keep of Ash");

        // create returns the intent the form started after saving, so its extras show how the new
        // campaign is opened.
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("Master", map.getStringExtra("roleId"));
        String sid = map.getStringExtra("settingId");
        JSONObject setting = get("Settings", sid);
        assertEquals("Keep of Ash", setting.getString("Name"));
        assertEquals(setting.getString("RootMap"), map.getStringExtra("mapId"));
        JSONObject root = get("Marker", setting.getString("RootMap"));
        assertTrue(root.getBoolean("IsMap"));
        // The root marker's QueryString is the setting id, a pipe and the marker's own id, e.g.
        // setting abc with marker xyz gives "abc|xyz".
        assertEquals(sid + "|" + root.getString("objectId"), root.getString("QueryString"));
        // Both the map and its thumbnail are stored as files whose names end with the picked
        // file's name, map.png from pickImage.
        assertTrue(root.getJSONObject("Map").getString("name").endsWith("map.png"));
        assertTrue(root.getJSONObject("ThumbMap").getString("name").endsWith("map.png"));
        assertTrue(role().getJSONArray("Master").toString().contains(sid));
        // Creating a campaign seeds exactly two PinSetting rows that point at it.
        assertEquals(2, find("PinSetting", new JSONObject().put("Setting", sid)).length());
    }

    @Test
    public void createNeedsANameAndAnImage() throws Exception {
        SettingsActivity list = newUserAtList("Cid");
        list.findViewById(R.id.fabadd).performClick();
        CreateSettingsActivity form = (CreateSettingsActivity) Host.launch(shadowOf(list).getNextStartedActivityForResult().intent);
        EditText name = form.findViewById(R.id.name);

        // The first click has no name, so only the field error is expected, before any image
        // check.
        form.findViewById(R.id.create).performClick();
        assertEquals("Please enter a name", name.getError().toString());
        name.setText("Nameless Vale");
        form.findViewById(R.id.create).performClick();
        // With a name but no picked image the form shows a dialog instead of saving.
        assertEquals("Please choose a map image for the campaign first.", message(dialog()));
        // Neither refused click may have stored a Settings row owned by this user.
        assertEquals(0, find("Settings", new JSONObject().put("Owner", ParseUser.getCurrentUser().getObjectId())).length());
    }

    @Test
    public void slotLimitReachedShowsTheLimitDialogWhoseButtonOpensTheShop() throws Exception {
        SettingsActivity list = newUserAtList("Dag");
        create(list, "Only Keep");
        // The slot line ends with used/available, so " 1/1" after one campaign means the next FAB
        // tap hits the limit.
        assertTrue(slots(list).endsWith(" 1/1"));

        list.findViewById(R.id.fabadd).performClick();
        AlertDialog limit = dialog();
        assertEquals("Limited account", title(limit));
        limit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // started skips any other activity the app launched before ShopActivity.
        Intent shop = started(ShopActivity.class, 5);
        Activity store = Host.launch(shop);
        // The shop lists a slot product, while CampaignSlots stays 0 because nothing was bought.
        assertTrue(Host.idleUntil(() -> Host.texts(store).contains("Campaign slot"), 15));
        assertEquals(0, ParseUser.getCurrentUser().getInt("CampaignSlots"));

        // A slot the user holds (as an addslot purchase counts it) lets the FAB open the form again.
        Backend.rest("PUT", "/users/" + ParseUser.getCurrentUser().getObjectId(), new JSONObject().put("CampaignSlots", 1));
        // fetch refreshes the cached user so the app reads the CampaignSlots value just written on
        // the server.
        ParseUser.getCurrentUser().fetch();
        list.findViewById(R.id.fabadd).performClick();
        Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(CreateSettingsActivity.class.getName(), add.getComponent().getClassName());
        // Holding an extra slot opens the form with adv set to true.
        assertTrue(add.getBooleanExtra("adv", false));
    }

    @Test
    public void listShowsMasterAndPartyCampaignsUnderStickyHeaders() throws Exception {
        // Eda and Fen each create a campaign; Fen stays logged in, so the join below makes Fen a
        // member of Eda's campaign.
        String keep = create(newUserAtList("Eda"), "Keep of Ash").getStringExtra("settingId");
        String crypt = create(newUserAtList("Fen"), "Sunken Crypt").getStringExtra("settingId");
        SettingsActivity list = join(keep, "12");

        // Rows run slot line, Master header, own campaign, Party header, joined campaign; the slot
        // count stays 1/1, so joining uses no slot.
        assertEquals(Arrays.asList("Available campaigns: 1/1", "Master", "Sunken Crypt", "Party", "Keep of Ash"), Host.texts(list).subList(0, 5));
        // The sticky header drawn over a Party row is the Party header.
        RecyclerView rv = list.findViewById(R.id.my_recycler_view);
        SettingsAdapter adapter = (SettingsAdapter) rv.getAdapter();
        RecyclerView.ViewHolder header = adapter.onCreateHeaderViewHolder(rv);
        // The last adapter item is the joined campaign, so binding the header for its position
        // must give the Party header.
        adapter.onBindHeaderViewHolder(header, adapter.getHeaderPositionForItem(adapter.getItemCount() - 1));
        assertEquals("Party", ((TextView) header.itemView.findViewById(R.id.info_text)).getText().toString());
        // The installation follows both campaigns and the user.
        String installation = ParseInstallation.getCurrentInstallation().getInstallationId();
        // Channels are saved in the background, so the installation record is polled; names are
        // "set_" plus each setting id and "user_" plus the user id.
        assertTrue(Host.idleUntil(() -> {
            try {
                JSONArray found = Backend.rest("GET", "/installations?where=" + URLEncoder.encode(new JSONObject().put("installationId", installation).toString(), "UTF-8"), null).getJSONArray("results");
                // A missing record or a thrown call counts as not yet and the poll goes on until
                // the 15 seconds run out.
                String channels = found.length() == 0 ? "" : found.getJSONObject(0).optJSONArray("channels").toString();
                return channels.contains("set_" + keep) && channels.contains("set_" + crypt) && channels.contains("user_" + ParseUser.getCurrentUser().getObjectId());
            } catch (Exception e) {
                return false;
            }
        }, 15));
        // Saves a picture of the finished list under target for looking at by hand.
        Host.screenshot(list, "target/campaigns.png");
    }

    @Test
    public void tapOpensTheMapWithTheCampaignsStatics() throws Exception {
        SettingsActivity list = newUserAtList("Gil");
        String sid = create(list, "Glass Tower").getStringExtra("settingId");

        // Opening from a row, not from the create form, must set the app-wide statics checked
        // below.
        row(list, "Glass Tower").performClick();
        Intent map = started(MapActivity.class, 5);
        String rootMap = get("Settings", sid).getString("RootMap");
        assertEquals(sid, RPGCampaignManagerApp.currentSetting);
        assertEquals("Master", RPGCampaignManagerApp.currentRoleId);
        assertEquals(rootMap, RPGCampaignManagerApp.currentRootMapId);
        assertFalse(RPGCampaignManagerApp.isAdvancedMode);
        assertEquals(sid, map.getStringExtra("settingId"));
        assertEquals("Master", map.getStringExtra("roleId"));
        // The whole setting object travels as a parcelable extra, not just its id.
        assertEquals(sid, ((ParseObject) map.getParcelableExtra("mainsetting")).getObjectId());
    }

    @Test
    public void inviteLinksJoinASecondUserAsPartyAndAThirdAsMaster() throws Exception {
        String keep = create(newUserAtList("Hal"), "Keep of Ash").getStringExtra("settingId");

        // newVerifiedUser leaves Ivo logged in, so the following join acts as Ivo.
        Backend.newVerifiedUser("Ivo", PW);
        SettingsActivity party = join(keep, "12");
        assertTrue(role().getJSONArray("Party").toString().contains(keep));
        // Joining adds exactly one Forum row for the campaign whose Visibility holds the new
        // member's id.
        assertEquals(1, find("Forum", new JSONObject().put("Setting", keep).put("Visibility", ParseUser.getCurrentUser().getObjectId())).length());
        assertTrue(Host.texts(party).containsAll(Arrays.asList("Party", "Keep of Ash")));

        Backend.newVerifiedUser("Jon", PW);
        // The t value passed here differs from the first join, and the assertions below expect
        // Master instead of Party.
        join(keep, "33");
        assertTrue(role().getJSONArray("Master").toString().contains(keep));
        // A user who only joined as master has no Party field on the role at all.
        assertFalse(role().has("Party"));
    }

    @Test
    public void renameFromTheRowMenuSavesTheNewName() throws Exception {
        SettingsActivity list = newUserAtList("Kai");
        String sid = create(list, "Keep of Ash").getStringExtra("settingId");

        // Opens the row's popup and picks Rename, which shows the bottom sheet.
        rowMenu(list, "Keep of Ash", "Rename");
        RenameBottomSheet[] sheet = new RenameBottomSheet[1];
        // The sheet is looked up by its fragment tag and is usable only once its view exists.
        assertTrue(Host.idleUntil(() -> (sheet[0] = (RenameBottomSheet) list.getSupportFragmentManager().findFragmentByTag("RenameSheet")) != null
                && sheet[0].getView() != null, 5));
        // The keyboard's Done takes no empty name.
        EditText name = sheet[0].getView().findViewById(R.id.replace_edit);
        name.setText("");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.idle(0.5);
        // After Done on an empty field and half a second of idling the sheet is still attached,
        // showing the empty name was refused.
        assertTrue(sheet[0].isAdded());
        name.setText("Keep of Embers");
        sheet[0].getView().findViewById(R.id.rename).performClick();

        // The row is rebound after the save, so the wait is for the new name to appear.
        assertTrue(Host.idleUntil(() -> row(list, "Keep of Embers") != null, 15));
        assertEquals("Keep of Embers", get("Settings", sid).getString("Name"));
    }

    @Test
    public void leaveFromTheRowMenuTakesTheCampaignOutOfTheParty() throws Exception {
        String keep = create(newUserAtList("Lia"), "Keep of Ash").getStringExtra("settingId");
        Backend.newVerifiedUser("Mo", PW);
        // Mo joined as party member and stays logged in, so the leave acts on Mo's role.
        SettingsActivity list = join(keep, "12");

        rowMenu(list, "Keep of Ash", "Leave");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(Host.idleUntil(() -> row(list, "Keep of Ash") == null, 15));
        // The server-side role no longer lists the campaign under Party.
        assertFalse(role().getJSONArray("Party").toString().contains(keep));
    }

    @Test
    public void deleteFromTheRowMenuRemovesTheCampaignEverywhere() throws Exception {
        String keep = create(newUserAtList("Ned"), "Keep of Ash").getStringExtra("settingId");
        ParseUser master = ParseUser.getCurrentUser();
        Backend.newVerifiedUser("Ora", PW);
        join(keep, "12");
        // Ora's RoleId is read now, because role() follows the current user, which changes on the
        // next line.
        String partyRole = ParseUser.getCurrentUser().getString("RoleId");
        // Logs the master back in with the shared password and rebuilds the list from the login
        // screen.
        ParseUser.logIn(master.getUsername(), PW);
        SettingsActivity list = toList(new Intent(app(), LoginMainPageActivity.class));

        rowMenu(list, "Keep of Ash", "Delete");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(Host.idleUntil(() -> row(list, "Keep of Ash") == null, 15));
        // Deleting frees the slot, so the count goes back to " 0/1".
        assertTrue(slots(list).endsWith(" 0/1"));
        // A GET of a deleted object answers with an error body, which has no Name field.
        assertFalse(get("Settings", keep).has("Name"));
        for (String c : new String[]{"Marker", "PinSetting", "Forum"})
            assertEquals(c, 0, find(c, new JSONObject().put(c.equals("Marker") ? "ParentSetting" : "Setting", keep)).length());
        assertFalse(role().getJSONArray("Master").toString().contains(keep));
        // The party member's role loses the campaign too, not only the master's.
        assertFalse(get("RPGRole", partyRole).getJSONArray("Party").toString().contains(keep));
    }

    @Test
    public void deleteShowsTheServersMessageWhenItFails() throws Exception {
        SettingsActivity list = newUserAtList("Pia");
        String sid = create(list, "Keep of Ash").getStringExtra("settingId");
        // The Settings row is removed on the server behind the app's back, so the app's delete
        // meets a missing object.
        Backend.rest("DELETE", "/classes/Settings/" + sid, null);

        rowMenu(list, "Keep of Ash", "Delete");
        AlertDialog confirm = dialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for a second dialog, distinct from the confirmation, whose message is the server's
        // error text.
        assertTrue(Host.idleUntil(() -> dialog() != null && dialog() != confirm && "Object not found".equals(message(dialog())), 15));
    }

    // ---- helpers ----

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs a new user up and takes them, through LoginMainPageActivity (which makes their RPGRole), to the campaign list. */
    private static SettingsActivity newUserAtList(String name) throws Exception {
        // newVerifiedUser leaves the user logged in, which the login activity needs to go on to
        // the list.
        Backend.newVerifiedUser(name, PW);
        return toList(new Intent(app(), LoginMainPageActivity.class));
    }

    private static SettingsActivity toList(Intent start) {
        // Launching LoginMainPageActivity or SelectActivity leads through other screens before
        // SettingsActivity.
        SettingsActivity list = (SettingsActivity) reach(Host.launch(start), SettingsActivity.class);
        // Loaded: the slots shown and every row laid out.
        assertTrue(Host.idleUntil(() -> {
            RecyclerView rv = list.findViewById(R.id.my_recycler_view);
            // Loaded means a non-empty slot line and one child view for every adapter item, so
            // row() can find any campaign afterwards.
            return slots(list).length() > 0 && rv.getChildCount() == rv.getAdapter().getItemCount();
        }, 15));
        return list;
    }

    /** Starts each activity the app asks for until one of the target class is shown. */
    private static Activity reach(Activity current, Class<?> target) {
        // Each pass launches the next started activity and stops once one is an instance of the
        // target.
        while (!target.isInstance(current)) {
            // Waits up to 15 seconds for the next start; a null means the app stopped before
            // reaching the target, and the assertion fails.
            Intent next = Host.nextStarted(15);
            assertNotNull(next);
            current = Host.launch(next);
        }
        return current;
    }

    /** Creates a campaign from the list's FAB with a picked image; hands the result back to the list, waits for its row and returns the MapActivity intent. */
    private static Intent create(SettingsActivity list, String name) throws Exception {
        list.findViewById(R.id.fabadd).performClick();
        // The form is started for a result, which has to be handed back to the list by hand below.
        ShadowActivity.IntentForResult add = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(CreateSettingsActivity.class.getName(), add.intent.getComponent().getClassName());
        CreateSettingsActivity form = (CreateSettingsActivity) Host.launch(add.intent);
        ((EditText) form.findViewById(R.id.name)).setText(name);
        pickImage(form);
        form.findViewById(R.id.create).performClick();
        // The save path gets the longest wait of the helpers, 30 seconds, before MapActivity must
        // have been started.
        Intent map = started(MapActivity.class, 30);
        // Robolectric does not deliver the form's result to the list, so it is passed over here,
        // after which the list adds the new row.
        shadowOf(list).receiveResult(add.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertTrue(Host.idleUntil(() -> row(list, name) != null, 15));
        return map;
    }

    /** Waits for the app to start an activity of this class, passing over the others it started before. */
    private static Intent started(Class<?> c, double seconds) {
        // A one-element array lets the lambda hand the match back out.
        Intent[] found = new Intent[1];
        assertTrue(Host.idleUntil(() -> {
            // Drains the started queue; intents of other classes are consumed here, so later calls
            // will not see them.
            for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) return (found[0] = i) != null;
            return false;
        }, seconds));
        return found[0];
    }

    /** Taps the image area and answers the gallery request (9004) with a small PNG. */
    private static void pickImage(CreateSettingsActivity form) throws Exception {
        shadowOf(app()).grantPermissions(READ_EXTERNAL_STORAGE);
        form.findViewById(R.id.add_image).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        // The picker is recognised by its request code and GET_CONTENT action before it is
        // answered.
        assertEquals(9004, pick.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Writes a 64 by 48 PNG into the cache dir; its name is what the first test's endsWith
        // checks look for.
        File png = new File(app().getCacheDir(), "map.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF336699);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Android installs the PicassoProvider of picasso's AAR manifest at start, Robolectric does not.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Hands the file's URI back as a successful pick, the way the gallery would.
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
    }

    /** Follows the invite link of PartyMembersActivity for the current user, from SelectActivity to the campaign list. */
    private static SettingsActivity join(String settingId, String t) {
        // A VIEW intent with the invite link, aimed at SelectActivity; s carries the setting id
        // and t the value each test passes.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://rpg-invite.example/rpgcm/join/?s=" + settingId + "&t=" + t))
                .setClass(app(), SelectActivity.class);
        return toList(link);
    }

    private static String slots(SettingsActivity list) {
        TextView slots = list.findViewById(R.id.campaign_slot);
        // Empty when the view is not there yet, so toList's wait just tries again.
        return slots == null ? "" : slots.getText().toString();
    }

    /** The list's row that shows this campaign name, or null. */
    private static View row(SettingsActivity list, String name) {
        RecyclerView rv = list.findViewById(R.id.my_recycler_view);
        // Only child views that exist are searched, so a row scrolled out of view is reported as
        // null.
        for (int i = 0; rv != null && i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            // Children held by other ViewHolder types are skipped, so only SettingsAdapter rows
            // can match the name.
            if (rv.getChildViewHolder(child) instanceof SettingsAdapter.ViewHolder
                    && name.equals(((TextView) child.findViewById(R.id.info_text)).getText().toString())) return child;
        }
        return null;
    }

    /** Taps the row's menu button and picks the item with this title from the popup menu shown. */
    private static void rowMenu(SettingsActivity list, String name, String title) {
        row(list, name).findViewById(R.id.item_menu).performClick();
        ListView[] menu = new ListView[1];
        // The popup lives in its own window, not the activity's view tree, so popupList searches
        // all windows.
        assertTrue(Host.idleUntil(() -> (menu[0] = popupList()) != null, 5));
        for (int i = 0; i < menu[0].getCount(); i++)
            if (title.equals(((MenuItem) menu[0].getItemAtPosition(i)).getTitle().toString())) {
                menu[0].performItemClick(menu[0].getChildAt(i), i, menu[0].getItemIdAtPosition(i));
                return;
            }
        // Fails the test when the shown popup has no item with that title.
        throw new AssertionError("no menu item " + title);
    }

    private static ListView popupList() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        // Window roots are searched newest first, so the most recently opened shown ListView wins.
        for (int n = names.length - 1; n >= 0; n--) {
            ListView found = (ListView) Host.find(windows.getRootView(names[n]), v -> v instanceof ListView && v.isShown());
            if (found != null) return found;
        }
        return null;
    }

    private static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null unless the latest dialog is an AlertDialog still showing, so a dismissed dialog
        // reads as none.
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    private static String message(AlertDialog d) {
        // Accepts a null dialog, so it can be called on dialog()'s result inside polls.
        TextView t = d == null ? null : d.findViewById(android.R.id.message);
        return t == null ? null : t.getText().toString();
    }

    private static String title(AlertDialog d) {
        // Uses appcompat's title id, since the dialogs checked here are androidx AlertDialogs.
        TextView t = d.findViewById(androidx.appcompat.R.id.alertTitle);
        return t == null ? null : t.getText().toString();
    }

    private static JSONObject get(String className, String id) throws Exception {
        // A GET by id through the master-key REST call; a missing object gives the server's error
        // JSON.
        return Backend.rest("GET", "/classes/" + className + "/" + id, null);
    }

    private static JSONArray find(String className, JSONObject where) throws Exception {
        // The where condition is sent as URL-encoded JSON, and the matching rows come back in the
        // results array.
        return Backend.rest("GET", "/classes/" + className + "?where=" + URLEncoder.encode(where.toString(), "UTF-8"), null).getJSONArray("results");
    }

    /** The current user's RPGRole as the server holds it. */
    private static JSONObject role() throws Exception {
        // Reads the role id from the cached current user, so it follows whoever is logged in at
        // that moment.
        return get("RPGRole", ParseUser.getCurrentUser().getString("RoleId"));
    }
}
