package com.cytevo.rpg.campaign.manager;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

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
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pin settings of a campaign, and what a player sees on the map as groups change. */
@RunWith(RobolectricTestRunner.class)
public class PinSettingsTest {

    private Activity map;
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
        return ((PinImage) map.findViewById(R.id.iv_photo)).getMarkers();
    }

    private static List<String> names(Activity map) {
        List<String> names = new ArrayList<>();
        for (MarkerClass m : markers(map)) names.add(m.parentObj.getString("Name"));
        return names;
    }

    private static MarkerClass marker(Activity map, String name) {
        for (MarkerClass m : markers(map)) if (name.equals(m.parentObj.getString("Name"))) return m;
        return null;
    }

    /** The first view under root that matches. */
    static View find(View root, Predicate<View> match) {
        if (match.test(root)) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), match);
                if (v != null) return v;
            }
        return null;
    }

    /** The list row whose R.id.name shows the text. */
    static View row(View root, String name) {
        View v = find(root, x -> x.getId() == R.id.name && name.equals(((TextView) x).getText().toString()));
        return v == null ? null : (View) v.getParent();
    }

    static View sheet(AppCompatActivity activity, String tag) {
        Host.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null, 5);
        Host.idle(0.5);
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** The Master opens the campaign's map, then Pin settings from its drawer. */
    private PinSettingActivity openPinSettings(PartyTest.Campaign c) {
        map = Host.launch(c.mapIntent("Master"));
        Host.idleUntil(() -> !markers(map).isEmpty(), 15);
        NavigationView nav = map.findViewById(R.id.nav_view);
        ((MapActivity) map).onNavigationItemSelected(nav.getMenu().findItem(R.id.pinOptions));
        opened = shadowOf(map).getNextStartedActivityForResult();
        PinSettingActivity pins = (PinSettingActivity) Host.launch(opened.intent);
        assertTrue(Host.idleUntil(() -> row(pins.findViewById(R.id.expandable), "Note pin") != null, 15));
        return pins;
    }

    /** Back from the pin settings: the map gets their result. */
    private void back(PinSettingActivity pins) {
        pins.onBackPressed();
        shadowOf(map).receiveResult(opened.intent, shadowOf(pins).getResultCode(), shadowOf(pins).getResultIntent());
    }

    private static ParseObject saved(String id) throws Exception {
        return ParseQuery.getQuery("PinSetting").get(id);
    }

    private static ParseObject savedByName(PartyTest.Campaign c, String name) {
        ParseObject[] found = new ParseObject[1];
        Host.idleUntil(() -> {
            try {
                found[0] = ParseQuery.getQuery("PinSetting").whereEqualTo("Setting", c.setting.getObjectId()).whereEqualTo("Name", name).getFirst();
            } catch (Exception e) {
                found[0] = null;
            }
            return found[0] != null;
        }, 15);
        return found[0];
    }

    private static Set<Object> set(List<?> list) {
        return new HashSet<>(list);
    }

    @Test
    public void masterListsPinSettingsWithRightsAndCreatesOne() throws Exception {
        PartyTest.Campaign c = PartyTest.campaign(true);
        ParseObject scouts = c.group("Scouts", c.player.getObjectId());
        c.marker("Inn", c.notePin);
        PinSettingActivity pins = openPinSettings(c);
        View list = pins.findViewById(R.id.expandable);
        assertNotNull(row(list, "Sub map pin"));

        // the note pin's rights: Master and Party both read and write
        ((android.widget.ExpandableListView) list).expandGroup(((android.widget.ExpandableListView) list).getPositionForView(row(list, "Note pin")));
        Host.idle(0.5);
        View party = row(list, "Party");
        assertTrue(((android.widget.CheckBox) party.findViewById(R.id.read)).isChecked());
        assertTrue(((android.widget.CheckBox) party.findViewById(R.id.write)).isChecked());

        pins.findViewById(R.id.fabAddPinSetting).performClick();
        View form = sheet(pins, "CreatePinSettingBottomSheet");
        ((EditText) form.findViewById(R.id.marker_name)).setText("Traps");
        ((RecyclerView) form.findViewById(R.id.colorView)).getChildAt(2).performClick();
        ((View) find(form.findViewById(R.id.marker_list), v -> v instanceof TextView && "t".contentEquals(((TextView) v).getText())).getParent()).performClick();
        row(form.findViewById(R.id.member_recycler), "Scouts").findViewById(R.id.write).performClick();
        form.findViewById(R.id.create).performClick();

        ParseObject traps = savedByName(c, "Traps");
        assertNotNull(traps);
        assertEquals("0xFF9C27B0", traps.getString("Color"));
        assertEquals("t", traps.getString("ImageType"));
        assertEquals("pinfont.ttf", traps.getString("FontName"));
        assertFalse(traps.getBoolean("IsMap"));
        assertEquals(set(List.of("Master", scouts.getObjectId())), set(traps.getList("Visibility")));
        assertEquals(set(List.of("Master", scouts.getObjectId())), set(traps.getList("WritePermission")));
        assertEquals(c.master.getObjectId(), traps.getString("Owner"));
        assertTrue(Host.idleUntil(() -> row(list, "Traps") != null, 5));
    }

    @Test
    public void modifyingReplacesTheRightsKeepsTheListsCopyAndRedrawsTheMap() throws Exception {
        PartyTest.Campaign c = PartyTest.campaign(true);
        c.marker("Inn", c.notePin);
        PinSettingActivity pins = openPinSettings(c);

        row(pins.findViewById(R.id.expandable), "Note pin").findViewById(R.id.modify).performClick();
        View form = sheet(pins, "CreatePinSettingBottomSheet");
        ((EditText) form.findViewById(R.id.marker_name)).setText("Notes");
        ((View) find(form.findViewById(R.id.marker_list), v -> v instanceof TextView && "u".contentEquals(((TextView) v).getText())).getParent()).performClick();
        // the party may no longer write
        row(form.findViewById(R.id.member_recycler), "Party").findViewById(R.id.write).performClick();
        form.findViewById(R.id.create).performClick();

        // the sheet closes once saved
        assertTrue(Host.idleUntil(() -> pins.getSupportFragmentManager().findFragmentByTag("CreatePinSettingBottomSheet") == null, 15));
        ParseObject notes = saved(c.notePin.getObjectId());
        assertEquals("Notes", notes.getString("Name"));
        assertEquals(List.of("Master"), notes.getList("WritePermission"));
        assertEquals(set(List.of("Master", "Party")), set(notes.getList("Visibility")));
        assertEquals("0xFF0288D1", notes.getString("Color"));
        assertEquals("u", notes.getString("ImageType"));

        back(pins);
        assertEquals("u", marker(map, "Inn").getPin());
    }

    @Test
    public void deletedPinSettingLeavesTheListAndItsPinsFallBackToTheNotePin() throws Exception {
        PartyTest.Campaign c = PartyTest.campaign(true);
        ParseObject secret = c.pinSetting("Secret", false, "0xFFD32F2F", "k", new String[]{"Master"}, new String[]{"Master"});
        c.marker("Hideout", secret);
        PinSettingActivity pins = openPinSettings(c);
        View list = pins.findViewById(R.id.expandable);
        assertEquals("k", marker(map, "Hideout").getPin());

        row(list, "Secret").findViewById(R.id.delete).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.idleUntil(() -> {
            try { return saved(secret.getObjectId()).getBoolean("Deleted"); } catch (Exception e) { return false; }
        }, 15));
        ParseObject deleted = saved(secret.getObjectId());
        assertEquals("x", deleted.getString("ImageType"));
        assertEquals("0xFF0288D1", deleted.getString("Color"));
        assertEquals(List.of("Party"), deleted.getList("Visibility"));
        assertEquals(List.of("Master", "Party"), deleted.getList("WritePermission"));
        Host.idle(0.5);
        assertEquals(null, row(list, "Secret"));

        back(pins);
        assertEquals("x", marker(map, "Hideout").getPin());
        assertEquals(0xFF0288D1, marker(map, "Hideout").getPaint().getColor());
    }

    @Test
    public void aNewPinSettingNeedsANameAndTakesTheFirstMarkerAndColourUnpicked() throws Exception {
        PartyTest.Campaign c = PartyTest.campaign(true);
        PinSettingActivity pins = openPinSettings(c);
        pins.findViewById(R.id.fabAddPinSetting).performClick();
        // closed and opened again: its marker and colour pickers come anew
        sheet(pins, "CreatePinSettingBottomSheet").findViewById(R.id.framework_close).performClick();
        Host.idleUntil(() -> pins.getSupportFragmentManager().findFragmentByTag("CreatePinSettingBottomSheet") == null, 5);
        pins.findViewById(R.id.fabAddPinSetting).performClick();
        View form = sheet(pins, "CreatePinSettingBottomSheet");
        form.findViewById(R.id.create).performClick();
        assertEquals(pins.getString(R.string.pinname_is_empty), ((EditText) form.findViewById(R.id.marker_name)).getError().toString());

        ((EditText) form.findViewById(R.id.marker_name)).setText("Plain");
        form.findViewById(R.id.create).performClick();
        ParseObject plain = savedByName(c, "Plain");
        assertNotNull(plain);
        assertEquals("z", plain.getString("ImageType"));
        assertEquals("0xFFF44336", plain.getString("Color"));
        assertEquals(List.of("Master"), plain.getList("Visibility"));
    }

    @Test
    public void playerSeesAGroupsMarkersWhileTheMasterAddsAndRemovesThem() throws Exception {
        PartyTest.Campaign c = PartyTest.campaign(true);
        ParseObject scouts = c.group("Scouts");
        ParseObject secret = c.pinSetting("Secret", false, "0xFFD32F2F", "k", new String[]{"Master", scouts.getObjectId()}, new String[]{"Master"});
        c.marker("Inn", c.notePin);
        c.marker("Hideout", secret);
        c.logIn(c.player);

        Activity map = Host.launch(c.mapIntent("Party"));
        assertTrue(Host.idleUntil(() -> names(map).contains("Inn"), 15));
        assertEquals(List.of("Inn"), names(map));

        Backend.rest("PUT", "/classes/Group/" + scouts.getObjectId(), new JSONObject().put("Members", new JSONArray().put(c.player.getObjectId())));
        assertTrue(Host.idleUntil(() -> names(map).contains("Hideout"), 15));

        Backend.rest("PUT", "/classes/Group/" + scouts.getObjectId(), new JSONObject().put("Members", new JSONArray()));
        assertTrue(Host.idleUntil(() -> !names(map).contains("Hideout"), 15));
        // the map's reload after the change ends too
        assertTrue(Host.idleUntil(() -> map.findViewById(R.id.progress).getVisibility() == View.GONE, 15));
        assertEquals(List.of("Inn"), names(map));
    }
}
