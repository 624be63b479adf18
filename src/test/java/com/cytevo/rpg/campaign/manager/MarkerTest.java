/*
 * Robolectric tests that drive the marker screen and the search screen through their views, first
 * as the Master and then as a player, and then check the rows the backend holds and what the other
 * role is shown. Each test builds the campaign in setUp with campaign() from MapsTest, whose
 * static members (master, player, the pin kinds, setting, marker, topic, row, server, texts,
 * clickable, next, tap, touch) are shared by all the tests here; leave() in tearDown ends it. The
 * helpers chain together: open taps a pin on a map and launches the MarkerActivity that tap asks
 * for. linkSheet then opens the link dialog on one tab, and pickLink builds on it to search and
 * add a link. tapText touches a word of a read-only text and returns the started Intent, and
 * search opens and submits the SearchActivity.
 */
package com.cytevo.rpg.campaign.manager;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.framework.span.CustomQuoteSpan;
import com.cytevo.framework.view.EditableTextView;
import com.cytevo.rpg.campaign.manager.activities.ForumContentActivity;
import com.cytevo.rpg.campaign.manager.activities.MapActivity;
import com.cytevo.rpg.campaign.manager.activities.MarkerActivity;
import com.cytevo.rpg.campaign.manager.activities.SearchActivity;
import com.google.android.material.tabs.TabLayout;
import com.parse.ParseObject;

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

import java.util.Arrays;

import static com.cytevo.rpg.campaign.manager.MapsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Markers: details, links, delete (MarkerActivity) and search, on the campaign that MapsTest builds. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class MarkerTest {

    @Before
    public void setUp() throws Exception {
        campaign();
    }

    @After
    public void tearDown() {
        leave();
    }

    @Test
    public void masterFormatsAndSavesTheDetailsAndThePlayerSeesThemFormattedReadOnly() throws Exception {
        ParseObject guild = marker("Guild hall", groupPin, false, "620|420");
        MapActivity map = openMap(master);
        MarkerActivity pin = open(map, guild);
        EditableTextView title = pin.findViewById(R.id.titleEdit);
        title.requestFocus();
        title.setText("Thieves guild");
        EditableTextView desc = pin.findViewById(R.id.descEdit);
        desc.requestFocus();
        desc.setText("Ask for Mara at dusk");
        // Offsets in "Ask for Mara at dusk": 0 to 3 is "Ask" (bold), 8 to 12 is "Mara" (colour)
        // and 13 to 20 is "at dusk" (the custom quote button).
        desc.setSelection(0, 3);
        pin.findViewById(R.id.bold_btn).performClick();
        desc.setSelection(8, 12);
        pin.findViewById(R.id.font_color_btn).performClick();
        RecyclerView colors = pin.findViewById(R.id.color_list);
        // The colour list fills asynchronously, so the test waits for a second child before
        // clicking it.
        assertTrue(Host.idleUntil(() -> colors.getChildCount() > 1, 5));
        colors.getChildAt(1).performClick();
        desc.setSelection(13, 20);
        pin.findViewById(R.id.custom_btn_1).performClick();
        // Save is sent before the hidden switch is toggled, and each toggle is awaited on the
        // server before the next, so the final row holds the saved Name and Desc with Hidden back
        // to false.
        menu(pin, R.id.save);
        pin.findViewById(R.id.hidden).performClick();
        assertTrue(Host.idleUntil(() -> server("Marker", guild.getObjectId()).optBoolean("Hidden"), 15));
        pin.findViewById(R.id.hidden).performClick();
        assertTrue(Host.idleUntil(() -> !server("Marker", guild.getObjectId()).optBoolean("Hidden"), 15));
        JSONObject row = server("Marker", guild.getObjectId());
        assertTrue(row.getString("Name"), row.getString("Name").contains("Thieves guild"));
        assertTrue(row.getString("Desc"), row.getString("Desc").contains("<b>Ask</b>") && row.getString("Desc").contains("color:"));

        // The Master's notes, saved by Back.
        TabLayout tabs = pin.findViewById(R.id.tab_layout);
        tabs.getTabAt(1).select();
        // A one-slot array lets the lambda hand back the view it found, since a captured local
        // must be effectively final.
        View[] master = new View[1];
        assertTrue(Host.idleUntil(() -> (master[0] = pin.findViewById(R.id.descEditMaster)) != null, 5));
        master[0].requestFocus();
        ((EditableTextView) master[0]).setText("She is a spy");
        pin.onBackPressed();
        assertTrue(Host.idleUntil(() -> server("Marker", guild.getObjectId()).optString("DescMaster").contains("She is a spy"), 15));

        // The player may not write this pin setting: read-only views, formatted, without the Master's notes.
        map.onBackPressed();
        MarkerActivity read = open(openMap(player), guild);
        assertEquals(View.GONE, read.findViewById(R.id.titleEdit).getVisibility());
        assertEquals("Thieves guild", ((TextView) read.findViewById(R.id.titleText)).getText().toString());
        assertEquals(View.GONE, read.findViewById(R.id.tab_layout).getVisibility());
        assertEquals(View.GONE, read.findViewById(R.id.setting).getVisibility());
        Spanned shown = (Spanned) ((TextView) read.findViewById(R.id.descText)).getText();
        // The quoted "at dusk" is shown as its own block, with a newline before and after it,
        // while the offsets of "Ask" and "Mara" are unchanged, so the span checks below reuse the
        // editing offsets.
        assertEquals("Ask for Mara \nat dusk\n", shown.toString());
        assertEquals(1, shown.getSpans(0, 3, StyleSpan.class).length);
        assertEquals(1, shown.getSpans(8, 12, ForegroundColorSpan.class).length);
        CustomQuoteSpan quote = shown.getSpans(0, shown.length(), CustomQuoteSpan.class)[0];
        assertEquals("at dusk", shown.subSequence(shown.getSpanStart(quote), shown.getSpanEnd(quote)).toString());
    }

    @Test
    public void linkSheetAddsEachKindOfLinkAndATapOpensItsTarget() throws Exception {
        // A saved marker and an edited topic: their Name and Title are HTML, and the links take their plain text.
        ParseObject tavern = marker(Host.saved("Tavern"), notePin, false, "420|250");
        ParseObject mine = marker("Old mine", subPin, false, "560|560");
        ParseObject hunt = topic(Host.saved("Treasure hunt"), "Who comes?", "Party");
        ParseObject guild = marker("Guild hall", groupPin, false, "620|420");
        MapActivity map = openMap(master);
        MarkerActivity pin = open(map, guild);
        EditableTextView desc = pin.findViewById(R.id.descEdit);
        desc.requestFocus();
        desc.setText("See");
        desc.setSelection(3);
        // linkSheet inserts a space at the cursor before each link, which gives the single spaces
        // between the links in the expected Desc below.
        View sheet = linkSheet(pin, 0);
        ((EditText) sheet.findViewById(R.id.link_url)).setText("https://example.org/lore");
        ((EditText) sheet.findViewById(R.id.link_name)).setText("Lore");
        sheet.findViewById(R.id.create).performClick();
        pickLink(pin, 1, "Tavern", "Tavern");
        pickLink(pin, 1, "Old mine", "Old mine");
        pickLink(pin, 2, "Treasure hunt", "Treasure hunt");
        menu(pin, R.id.save);
        String expected = "See **l**Lore[https://example.org/lore]**/l** **l**Tavern[m:" + tavern.getObjectId() + "]**/l** **l**Old mine[mp:"
                + mine.getObjectId() + "]**/l** **l**Treasure hunt[b:" + hunt.getObjectId() + "]**/l**";
        assertTrue(Host.idleUntil(() -> server("Marker", guild.getObjectId()).optString("Desc").contains(expected), 15));

        // The player's read-only view shows the names, and a tap on one opens its target.
        map.onBackPressed();
        MarkerActivity read = open(openMap(player), guild);
        TextView shown = read.findViewById(R.id.descText);
        assertEquals("See Lore Tavern Old mine Treasure hunt", shown.getText().toString());
        // Each kind of link opens something different: a URL gives ACTION_VIEW, m: opens
        // MarkerActivity with pinId, mp: opens MapActivity with markerId, and b: opens
        // ForumContentActivity with contentId.
        Intent opened = tapText(shown, "Lore");
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/lore", opened.getDataString());
        opened = tapText(shown, "Tavern");
        assertEquals(MarkerActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(tavern.getObjectId(), opened.getStringExtra("pinId"));
        opened = tapText(shown, "Old mine");
        assertEquals(MapActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(mine.getObjectId(), opened.getStringExtra("markerId"));
        opened = tapText(shown, "Treasure hunt");
        assertEquals(ForumContentActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(hunt.getObjectId(), opened.getStringExtra("contentId"));
    }

    @Test
    public void aPlayersLinkSheetOffersOnlyWhatThePlayerSeesAndFindsTopicsByTheirText() throws Exception {
        ParseObject tavern = marker("Tavern", notePin, false, "420|250");
        // The hidden "Secret lair" also contains "lair", but the player's sheet must not offer it.
        marker("Secret lair", notePin, true, "520|330");
        marker("Lair of rats", notePin, false, "300|300");
        marker("Rats (cellar)", notePin, false, "340|300");
        ParseObject notes = topic("Notes", "My treasure list", player.getObjectId());
        topic("Plans", "The treasure list is fake", "Master");
        MarkerActivity pin = open(openMap(player), tavern);
        EditableTextView desc = pin.findViewById(R.id.descEdit);
        desc.requestFocus();
        desc.setText("Mine:");
        desc.setSelection(5);
        View sheet = linkSheet(pin, 1);
        ((SearchView) sheet.findViewById(R.id.searchView)).setQuery("lair", false);
        assertTrue(Host.idleUntil(() -> texts(sheet.findViewById(R.id.recycler_view)).equals(Arrays.asList("Lair of rats")), 10));
        // The text is matched as it is typed, brackets included.
        ((SearchView) sheet.findViewById(R.id.searchView)).setQuery("rats (cellar)", false);
        assertTrue(Host.idleUntil(() -> texts(sheet.findViewById(R.id.recycler_view)).equals(Arrays.asList("Rats (cellar)")), 10));
        // The marker search sheet is closed without adding a link, so pickLink opens a fresh sheet
        // for the board tab.
        sheet.findViewById(R.id.framework_close).performClick();
        pickLink(pin, 2, "treasure list", "Notes");
        menu(pin, R.id.save);
        assertTrue(Host.idleUntil(() -> server("Marker", tavern.getObjectId()).optString("Desc").contains("**l**Notes[b:" + notes.getObjectId() + "]**/l**"), 15));
    }

    @Test
    public void theServerRefusesAPlayersDeleteAndTheMasterDeletesTheMarkerWithItsFiles() throws Exception {
        ParseObject tavern = marker("Tavern", notePin, false, "420|250");
        // An attachment row whose Parent is the marker, so that the Master's delete can be checked
        // to remove it as well.
        ParseObject file = row("Attachments", "Parent", tavern.getObjectId(), "FileName", "menu.txt", "Setting", setting.getObjectId(), "Visibility", Arrays.asList("Party"));
        MapActivity map = openMap(player);
        MarkerActivity pin = open(map, tavern);
        menu(pin, R.id.delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && "You cannot delete this marker".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()), 15));
        // After the refusal the screen stays open and the server row keeps its Name, so nothing
        // was deleted.
        assertFalse(pin.isFinishing());
        assertEquals("Tavern", server("Marker", tavern.getObjectId()).getString("Name"));

        map.onBackPressed();
        map = openMap(master);
        MarkerActivity masterPin = open(map, tavern);
        menu(masterPin, R.id.delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.idleUntil(masterPin::isFinishing, 15));
        // Reading a deleted row yields code 101, which the Parse server returns for an object it
        // cannot find; the attachment goes with the marker.
        assertEquals(101, server("Marker", tavern.getObjectId()).getInt("code"));
        assertEquals(101, server("Attachments", file.getObjectId()).getInt("code"));
        // The marker screen's result is handed to the map by hand, as the answer to the tap Intent
        // that opened it, so the map can drop the deleted marker from its list.
        shadowOf(map).receiveResult(tapIntent, shadowOf(masterPin).getResultCode(), shadowOf(masterPin).getResultIntent());
        assertFalse(names(map).contains("Tavern"));
    }

    @Test
    public void searchFindsMarkersAndTopicsWithThePlayerFiltersAndOpensThem() throws Exception {
        ParseObject tavern = marker("Tavern", notePin, false, "420|250");
        // Only the attachment's file name contains "treasure", so Tavern is found through its
        // files.
        row("Attachments", "Parent", tavern.getObjectId(), "FileName", "treasure-map.pdf", "Setting", setting.getObjectId(), "Visibility", Arrays.asList("Party"));
        ParseObject guild = marker("Guild hall", groupPin, false, "620|420");
        guild.put("DescMaster", "Hidden treasure in the vault");
        guild.save();
        marker("Treasure lair", notePin, true, "520|330");
        ParseObject tower = marker("Mage tower", otherPin, false, "380|520");
        tower.put("Desc", "Treasure of the mages");
        tower.save();
        ParseObject mine = marker("Treasure mine", subPin, false, "560|560");
        topic("Treasure hunt", "Who comes?", "Party");
        topic("Notes", "My treasure list", player.getObjectId());
        topic("Master plans", "The treasure is fake", "Master");
        ParseObject rumours = topic("Rumours", "Nothing yet", "Party");
        row("Comments", "Parent", rumours.getObjectId(), "Msg", "I heard of a treasure", "Setting", setting.getObjectId());

        MapActivity map = openMap(master);
        SearchActivity search = search(map, "treasure");
        // The Master's results are sorted by name and include matches from DescMaster (Guild
        // hall), Desc (Mage tower), attachment names (Tavern) and the hidden Treasure lair. The
        // board list also finds Rumours through its comment and the Master's own plans.
        assertEquals(Arrays.asList("Guild hall", "Mage tower", "Tavern", "Treasure lair", "Treasure mine"), texts(search.findViewById(R.id.marker_list)));
        assertEquals(Arrays.asList("Master plans", "Notes", "Rumours", "Treasure hunt"), texts(search.findViewById(R.id.board_list)));
        // A sub-pin marker opens the map centred on it with markerId and the setting under
        // "mainsetting". A note pin opens MarkerActivity with pinId and the setting under
        // "setting".
        clickable(search.findViewById(R.id.marker_list), "Treasure mine").performClick();
        Intent opened = next();
        assertEquals(MapActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(mine.getObjectId(), opened.getStringExtra("markerId"));
        assertEquals(setting.getObjectId(), ((ParseObject) opened.getParcelableExtra("mainsetting")).getObjectId());
        clickable(search.findViewById(R.id.marker_list), "Tavern").performClick();
        opened = next();
        assertEquals(tavern.getObjectId(), opened.getStringExtra("pinId"));
        assertEquals(setting.getObjectId(), ((ParseObject) opened.getParcelableExtra("setting")).getObjectId());
        clickable(search.findViewById(R.id.board_list), "Rumours").performClick();
        opened = next();
        assertEquals(ForumContentActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(rumours.getObjectId(), opened.getStringExtra("contentId"));

        map.onBackPressed();
        search = search(openMap(player), "treasure");
        // For the player, Guild hall (matched only in DescMaster), the hidden Treasure lair and
        // the otherPin Mage tower drop out, and so does the Master-only topic.
        assertEquals(Arrays.asList("Tavern", "Treasure mine"), texts(search.findViewById(R.id.marker_list)));
        assertEquals(Arrays.asList("Notes", "Rumours", "Treasure hunt"), texts(search.findViewById(R.id.board_list)));
    }

    // ---- helpers ----

    /** Opens the search from the map's menu and submits the text; returns once the results are shown. */
    static SearchActivity search(MapActivity map, String text) {
        ((Toolbar) map.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        // The menu action starts the search activity; next() takes that Intent and Host.launch
        // creates the activity from it.
        SearchActivity search = (SearchActivity) Host.launch(next());
        ((SearchView) search.findViewById(R.id.searchView)).setQuery(text, true);
        // The progress view going GONE is taken as the sign that both result lists are filled.
        assertTrue(Host.idleUntil(() -> search.findViewById(R.id.search_progress).getVisibility() == View.GONE, 15));
        return search;
    }

    /**
     * Clicks a button of the most recent AlertDialog; the callers pass BUTTON_POSITIVE to confirm
     * a delete.
     */
    static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    /** Opens the toolbar's link sheet on the tab; returns the sheet's view. */
    static View linkSheet(MarkerActivity pin, int tab) {
        EditableTextView desc = pin.findViewById(R.id.descEdit);
        // A space is inserted at the cursor first, so a new link never joins the word before it;
        // "See" with the cursor at 3 becomes "See " before the link is added.
        desc.getText().insert(desc.getSelectionStart(), " ");
        pin.findViewById(R.id.add_link_btn).performClick();
        View[] sheet = new View[1];
        // The sheet is a dialog, so its views are looked up through the latest dialog until its
        // tab layout exists.
        assertTrue(Host.idleUntil(() -> (sheet[0] = ShadowDialog.getLatestDialog().findViewById(R.id.tab_layout)) != null, 5));
        View root = sheet[0].getRootView();
        ((TabLayout) sheet[0]).getTabAt(tab).select();
        // Tab 0 holds the URL form and the other tabs hold a search view; the wait result is not
        // asserted, because the callers fail at their next lookup if the tab never appears.
        Host.idleUntil(() -> root.findViewById(tab == 0 ? R.id.link_url : R.id.searchView) != null, 5);
        return root;
    }

    /** Searches the marker or board tab of the link sheet for the text, picks the named row, types a name and clears it again, and adds the link. */
    static void pickLink(MarkerActivity pin, int tab, String text, String name) {
        View sheet = linkSheet(pin, tab);
        ((SearchView) sheet.findViewById(R.id.searchView)).setQuery(text, false);
        View[] row = new View[1];
        // Waits until the search results contain a clickable row with the given name; the typed
        // text and the row's name may differ, as with "treasure list" and "Notes".
        assertTrue(Host.idleUntil(() -> (row[0] = clickable(sheet.findViewById(R.id.recycler_view), name)) != null, 10));
        row[0].performClick();
        ((EditText) sheet.findViewById(R.id.link_name)).setText("Inn");
        ((EditText) sheet.findViewById(R.id.link_name)).setText("");
        assertTrue(sheet.findViewById(R.id.create).isEnabled());
        sheet.findViewById(R.id.create).performClick();
    }

    /** A finger's tap on the word in the text view; returns the activity it opens. */
    static Intent tapText(TextView view, String word) {
        // Clears earlier started activities so that next() can only return the Intent started by
        // this tap.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Layout layout = view.getLayout();
        // One character past the word's start lands inside it; for "Lore" in "See Lore Tavern..."
        // indexOf gives 4, so the offset is 5.
        int offset = view.getText().toString().indexOf(word) + 1;
        int line = layout.getLineForOffset(offset);
        // The layout's coordinates exclude padding, so the text view's padding is added, plus 2
        // pixels to move off the glyph's edge.
        float x = layout.getPrimaryHorizontal(offset) + view.getTotalPaddingLeft() + 2;
        // The vertical position is the middle of the word's line, offset by the top padding.
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop();
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        Intent[] started = new Intent[1];
        Host.idleUntil(() -> (started[0] = next()) != null, 5);
        return started[0];
    }

    /** Taps the marker's pin on the map and opens the marker screen it asks for. */
    static MarkerActivity open(MapActivity map, ParseObject marker) {
        MarkerActivity pin = (MarkerActivity) Host.launch(tap(map, marker));
        // Both edit views are awaited even for a player, whose screen still inflates them but
        // keeps them GONE.
        assertTrue(Host.idleUntil(() -> pin.findViewById(R.id.titleEdit) != null && pin.findViewById(R.id.descEdit) != null, 15));
        return pin;
    }

    /**
     * Runs a toolbar menu item such as save or delete by its id, as a tap on it would.
     */
    static void menu(MarkerActivity pin, int item) {
        ((Toolbar) pin.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
    }
}
