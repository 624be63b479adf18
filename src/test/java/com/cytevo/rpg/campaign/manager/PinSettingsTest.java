/*
 * Drives the pin settings screen and the map under Robolectric. openPinSettings launches the map
 * as the Master and reaches pin settings through the drawer, and back() hands that screen's result
 * to the map so tests can check the redrawn markers. Tests create, change and delete pin settings
 * through the list and its bottom sheet, then compare the saved PinSetting rows. The last test
 * changes a group's members over REST and waits for a player's map to gain and lose a marker. The
 * static helpers row, sheet, closed and expand are shared with PartyTest, and every test begins
 * with PartyTest.freshProcess and ends with PartyTest.stopPolling.
 */
package com.cytevo.rpg.campaign.manager;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.rpg.campaign.manager.activities.MapActivity;
import com.cytevo.rpg.campaign.manager.activities.PinSettingActivity;
import com.cytevo.rpg.campaign.manager.util.MarkerClass;
import com.cytevo.rpg.campaign.manager.view.PinImage;
import com.google.android.material.navigation.NavigationView;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.cytevo.rpg.campaign.manager.Host.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pin settings of a campaign, and what a player sees on the map as groups change. */
@RunWith(RobolectricTestRunner.class)
public class PinSettingsTest {

    /**
     * Set by openPinSettings and read afterwards by back and by the tests' marker checks.
     */
    private Activity map;
    /**
     * The request the map made for pin settings, kept so back() can deliver the result for that
     * same intent.
     */
    private ShadowActivity.IntentForResult opened;

    @Before
    public void freshApp() throws Exception {
        PartyTest.freshProcess();
    }

    /** The map's group polling ends with the test (as MapActivity.onPause would end it). */
    @After
    public void stopPolling() {
        PartyTest.stopPolling();
    }

    private static List<MarkerClass> markers(Activity map) {
        // The markers currently drawn on the map image.
        return ((PinImage) map.findViewById(R.id.iv_photo)).getMarkers();
    }

    private static List<String> names(Activity map) {
        List<String> names = new ArrayList<>();
        // Each marker's name comes from its backing ParseObject.
        for (MarkerClass m : markers(map)) names.add(m.parentObj.getString("Name"));
        return names;
    }

    private static MarkerClass marker(Activity map, String name) {
        // The first marker with the name, or null while it is not drawn.
        for (MarkerClass m : markers(map)) if (name.equals(m.parentObj.getString("Name"))) return m;
        return null;
    }

    /** The list row whose R.id.name shows the text. */
    static View row(View root, String name) {
        // The row is the direct parent of the name view, and null comes back when no R.id.name
        // view shows exactly that text.
        View v = find(root, x -> x.getId() == R.id.name && name.equals(((TextView) x).getText().toString()));
        return v == null ? null : (View) v.getParent();
    }

    /** The bottom sheet's form, once shown and laid out. */
    static View sheet(AppCompatActivity activity, String tag) {
        View[] form = new View[1];
        // A fragment's view exists only after it is created and is usable only once laid out, so
        // both are awaited. The result is null if that does not happen in time.
        Host.idleUntil(() -> {
            androidx.fragment.app.Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
            form[0] = f == null ? null : f.getView();
            return form[0] != null && form[0].isLaidOut();
        }, 5);
        return form[0];
    }

    static boolean closed(AppCompatActivity activity, String tag) {
        // True once the fragment with the tag has been removed, which here follows the sheet's
        // save or close.
        return Host.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) == null, 15);
    }

    /** Taps the marker with this glyph in the form's marker picker. */
    private static void pickMarker(View form, String glyph) {
        ((View) find(form.findViewById(R.id.marker_list), v -> v instanceof TextView && glyph.contentEquals(((TextView) v).getText())).getParent()).performClick();
    }

    /** Opens the list's entry and waits for its rows. */
    static void expand(View list, String name) {
        ExpandableListView l = (ExpandableListView) list;
        l.expandGroup(l.getPositionForView(row(list, name)));
        // Waits until the list has laid out the new child rows, so row() can find them.
        Host.idleUntil(() -> !l.isLayoutRequested(), 5);
    }

    private static boolean loaded(Activity map) {
        // The progress view is GONE once the map finished loading.
        return Host.idleUntil(() -> map.findViewById(R.id.progress).getVisibility() == View.GONE, 15);
    }

    /** The Master opens the campaign's map, then Pin settings from its drawer. */
    private PinSettingActivity openPinSettings(PartyTest.Campaign c) {
        map = Host.launch(c.mapIntent("Master"));
        assertTrue(loaded(map));
        NavigationView nav = map.findViewById(R.id.nav_view);
        ((MapActivity) map).onNavigationItemSelected(nav.getMenu().findItem(R.id.pinOptions));
        // Robolectric only records the started activity, so its intent is launched by hand next.
        opened = shadowOf(map).getNextStartedActivityForResult();
        PinSettingActivity pins = (PinSettingActivity) Host.launch(opened.intent);
        // Note pin is always seeded, so its row marks the end of loading.
        assertTrue(Host.idleUntil(() -> row(pins.findViewById(R.id.expandable), "Note pin") != null, 15));
        return pins;
    }

    /** Back from the pin settings: the map gets their result. */
    private void back(PinSettingActivity pins) {
        // Leaving sets the screen's result.
        pins.onBackPressed();
        // receiveResult passes the result to the map's onActivityResult, which Robolectric does
        // not do between the two activities on its own.
        shadowOf(map).receiveResult(opened.intent, shadowOf(pins).getResultCode(), shadowOf(pins).getResultIntent());
    }

    private static ParseObject saved(String id) throws Exception {
        return ParseQuery.getQuery("PinSetting").get(id);
    }

    /** Once the sheet closed on its save: the pin setting saved under the name. */
    private static ParseObject savedByName(PinSettingActivity pins, PartyTest.Campaign c, String name) throws Exception {
        assertTrue(closed(pins, "CreatePinSettingBottomSheet"));
        // The first PinSetting of this setting with the name; the closed sheet marks the end of
        // the save.
        return ParseQuery.getQuery("PinSetting").whereEqualTo("Setting", c.setting.getObjectId()).whereEqualTo("Name", name).getFirst();
    }

    private static Set<Object> set(List<?> list) {
        // Compared as sets, since the order of the saved rights is not checked.
        return new HashSet<>(list);
    }

    @Test
    public void masterListsPinSettingsWithRightsAndCreatesOne() throws Exception {
        PartyTest.Campaign c = PartyTest.campaign();
        // Scouts is offered in the form's rights list because it is a group of the setting.
        ParseObject scouts = c.group("Scouts", c.player.getObjectId());
        c.marker("Inn", c.notePin);
        PinSettingActivity pins = openPinSettings(c);
        View list = pins.findViewById(R.id.expandable);
        assertNotNull(row(list, "Sub map pin"));

        // the note pin's rights: Master and Party both read and write
        expand(list, "Note pin");
        // The Party row among the expanded Note pin's rights, from its Visibility and
        // WritePermission lists.
        View party = row(list, "Party");
        assertTrue(((CheckBox) party.findViewById(R.id.read)).isChecked());
        assertTrue(((CheckBox) party.findViewById(R.id.write)).isChecked());

        pins.findViewById(R.id.fabAddPinSetting).performClick();
        View form = sheet(pins, "CreatePinSettingBottomSheet");
        ((EditText) form.findViewById(R.id.marker_name)).setText("Traps");
        ((RecyclerView) form.findViewById(R.id.colorView)).getChildAt(2).performClick();
        pickMarker(form, "t");
        // Only Scouts' write box is ticked, yet the saved Visibility also holds Scouts, and both
        // lists hold Master without it being ticked.
        row(form.findViewById(R.id.member_recycler), "Scouts").findViewById(R.id.write).performClick();
        form.findViewById(R.id.create).performClick();

        ParseObject traps = savedByName(pins, c, "Traps");
        assertEquals("0xFF9C27B0", traps.getString("Color"));
        assertEquals("t", traps.getString("ImageType"));
        assertEquals("pinfont.ttf", traps.getString("FontName"));
        // The pin setting made here is not a map pin.
        assertFalse(traps.getBoolean("IsMap"));
        assertEquals(set(List.of("Master", scouts.getObjectId())), set(traps.getList("Visibility")));
        assertEquals(set(List.of("Master", scouts.getObjectId())), set(traps.getList("WritePermission")));
        assertEquals(c.master.getObjectId(), traps.getString("Owner"));
        // The new entry also appears in the screen's list.
        assertTrue(Host.idleUntil(() -> row(list, "Traps") != null, 5));
    }

    @Test
    public void modifyingReplacesTheRightsKeepsTheListsCopyAndRedrawsTheMap() throws Exception {
        PartyTest.Campaign c = PartyTest.campaign();
        c.marker("Inn", c.notePin);
        PinSettingActivity pins = openPinSettings(c);
        // Inn has to be drawn before the change, so the redraw after back can be checked.
        assertTrue(Host.idleUntil(() -> marker(map, "Inn") != null, 15));
        // listing its rights leaves the cached pin setting, which other screens read, as it was
        assertEquals(List.of("Party"), RPGCampaignManagerApp.pinSettingList.get(c.notePin.getObjectId()).getList("Visibility"));
        row(pins.findViewById(R.id.expandable), "Note pin").findViewById(R.id.modify).performClick();
        View form = sheet(pins, "CreatePinSettingBottomSheet");
        ((EditText) form.findViewById(R.id.marker_name)).setText("Notes");
        // The glyph picked in the sheet is saved as ImageType.
        pickMarker(form, "u");
        // the party may no longer write
        row(form.findViewById(R.id.member_recycler), "Party").findViewById(R.id.write).performClick();
        form.findViewById(R.id.create).performClick();

        // the sheet closes once saved
        assertTrue(closed(pins, "CreatePinSettingBottomSheet"));
        ParseObject notes = saved(c.notePin.getObjectId());
        assertEquals("Notes", notes.getString("Name"));
        // Unticking the Party's write leaves only Master writing. Visibility, which held only
        // Party, now also holds Master.
        assertEquals(List.of("Master"), notes.getList("WritePermission"));
        assertEquals(set(List.of("Master", "Party")), set(notes.getList("Visibility")));
        // No colour was picked, so the colour stays as saved.
        assertEquals("0xFF0288D1", notes.getString("Color"));
        assertEquals("u", notes.getString("ImageType"));

        back(pins);
        // After the result reaches the map, Inn is drawn with the new glyph.
        assertEquals("u", marker(map, "Inn").getPin());
    }

    @Test
    public void deletedPinSettingLeavesTheListAndItsPinsFallBackToTheNotePin() throws Exception {
        PartyTest.Campaign c = PartyTest.campaign();
        // Secret is read and written by the Master only, with its own glyph and colour.
        ParseObject secret = c.pinSetting("Secret", false, "0xFFD32F2F", "k", new String[]{"Master"}, new String[]{"Master"});
        c.marker("Hideout", secret);
        PinSettingActivity pins = openPinSettings(c);
        View list = pins.findViewById(R.id.expandable);
        assertTrue(Host.idleUntil(() -> marker(map, "Hideout") != null, 15));
        assertEquals("k", marker(map, "Hideout").getPin());

        row(list, "Secret").findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting is a flag: the row can still be fetched, with Deleted set to true.
        assertTrue(Host.idleUntil(() -> {
            try { return saved(secret.getObjectId()).getBoolean("Deleted"); } catch (Exception e) { return false; }
        }, 15));
        ParseObject deleted = saved(secret.getObjectId());
        // The deleted row takes on Note pin's glyph, colour and rights: x, 0xFF0288D1, Party
        // reading, Master and Party writing.
        assertEquals("x", deleted.getString("ImageType"));
        assertEquals("0xFF0288D1", deleted.getString("Color"));
        assertEquals(List.of("Party"), deleted.getList("Visibility"));
        assertEquals(List.of("Master", "Party"), deleted.getList("WritePermission"));
        assertTrue(Host.idleUntil(() -> row(list, "Secret") == null, 5));

        back(pins);
        // Hideout now draws with the note pin's glyph, and its paint colour is the int 0xFF0288D1.
        assertEquals("x", marker(map, "Hideout").getPin());
        assertEquals(0xFF0288D1, marker(map, "Hideout").getPaint().getColor());
    }

    @Test
    public void aNewPinSettingNeedsANameAndTakesTheFirstMarkerAndColourUnpicked() throws Exception {
        PartyTest.Campaign c = PartyTest.campaign();
        PinSettingActivity pins = openPinSettings(c);
        pins.findViewById(R.id.fabAddPinSetting).performClick();
        // closed and opened again: its marker and colour pickers come anew
        sheet(pins, "CreatePinSettingBottomSheet").findViewById(R.id.framework_close).performClick();
        // Closing the sheet removes its fragment, so the next tap on the add button builds a new
        // one.
        assertTrue(closed(pins, "CreatePinSettingBottomSheet"));
        pins.findViewById(R.id.fabAddPinSetting).performClick();
        View form = sheet(pins, "CreatePinSettingBottomSheet");
        // With an empty name, create sets pinname_is_empty as the field's error and the sheet
        // stays open.
        form.findViewById(R.id.create).performClick();
        assertEquals(pins.getString(R.string.pinname_is_empty), ((EditText) form.findViewById(R.id.marker_name)).getError().toString());

        ((EditText) form.findViewById(R.id.marker_name)).setText("Plain");
        form.findViewById(R.id.create).performClick();
        ParseObject plain = savedByName(pins, c, "Plain");
        // Nothing picked gives the first marker, z, and the first colour, 0xFFF44336; only the
        // Master may read it.
        assertEquals("z", plain.getString("ImageType"));
        assertEquals("0xFFF44336", plain.getString("Color"));
        assertEquals(List.of("Master"), plain.getList("Visibility"));
    }

    @Test
    public void playerSeesAGroupsMarkersWhileTheMasterAddsAndRemovesThem() throws Exception {
        PartyTest.Campaign c = PartyTest.campaign();
        // Scouts starts empty, and Secret is readable by the Master and by Scouts.
        ParseObject scouts = c.group("Scouts");
        ParseObject secret = c.pinSetting("Secret", false, "0xFFD32F2F", "k", new String[]{"Master", scouts.getObjectId()}, new String[]{"Master"});
        c.marker("Inn", c.notePin);
        c.marker("Hideout", secret);
        // From here on the player is logged in; the map below opens with the Party role.
        c.logIn(c.player);

        Activity map = Host.launch(c.mapIntent("Party"));
        assertTrue(Host.idleUntil(() -> names(map).contains("Inn"), 15));
        // The player sees only Inn: Hideout's pin setting is open to Scouts, which does not list
        // them yet.
        assertEquals(List.of("Inn"), names(map));

        // The change is made over REST, outside the app, so only the map's group polling can bring
        // Hideout in.
        Backend.rest("PUT", "/classes/Group/" + scouts.getObjectId(), new JSONObject().put("Members", new JSONArray().put(c.player.getObjectId())));
        assertTrue(Host.idleUntil(() -> names(map).contains("Hideout"), 15));

        Backend.rest("PUT", "/classes/Group/" + scouts.getObjectId(), new JSONObject().put("Members", new JSONArray()));
        // Emptying Members takes Hideout off the player's map again.
        assertTrue(Host.idleUntil(() -> !names(map).contains("Hideout"), 15));
        // the map's reload after the change ends too
        assertTrue(loaded(map));
        // After that reload Inn is the only marker left.
        assertEquals(List.of("Inn"), names(map));
    }
}
