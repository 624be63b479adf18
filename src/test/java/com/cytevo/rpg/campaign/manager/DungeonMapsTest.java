/*
 * Robolectric tests drive the dungeon-map screens end to end against a Parse backend: a marker's
 * map list, the create and text-editor screens, publishing, the map store, and the details page
 * with downloads, updates and ratings. Each test seeds users, a Settings row, a Marker row and
 * "TiledMaps" rows, then opens screens through intents and clicks, and waits on the backend with
 * Host.idleUntil until rows reach the expected state. Map files are built in memory with
 * MapMakerMapFile, and the helpers at the end fill in the editor's own file layout. Screens that
 * return results are launched separately, and their result intents are handed back to the calling
 * activity with receiveResult, as the framework would.
 */
package com.cytevo.rpg.campaign.manager;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.cytevo.advmapmaker.activities.MapMakerSelectLanguage;
import com.cytevo.advmapmaker.activities.MapMakerTextEditorActivity;
import com.cytevo.advmapmaker.adapter.MapMakerLabelListAdapter;
import com.cytevo.advmapmaker.adapter.MapMakerLevelNameAdapter;
import com.cytevo.advmapmaker.items.MapMakerLabelItem;
import com.cytevo.advmapmaker.items.MapMakerMapFile;
import com.cytevo.advmapmaker.util.MapMakerHelper;
import com.cytevo.rpg.campaign.manager.activities.MapDetailsPageActivity;
import com.cytevo.rpg.campaign.manager.activities.MapStoreActivity;
import com.cytevo.rpg.campaign.manager.activities.MarkerActivity;
import com.google.android.material.tabs.TabLayout;
import com.leinardi.android.speeddial.FabWithLabelView;
import com.leinardi.android.speeddial.SpeedDialView;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import static com.cytevo.rpg.campaign.manager.Host.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Dungeon maps: a marker's maps, map files, texts, publishing, the map store, details and ratings. */
@RunWith(RobolectricTestRunner.class)
public class DungeonMapsTest {

    /**
     * Package name of the external map editor: installEditor registers it, and the create and view
     * intents must target it.
     */
    private static final String EDITOR = "com.cytevo.tiledmapmaker";
    /**
     * The Master owns the marker; wanderer is a second user, set only by tests that need another
     * author's maps.
     */
    private ParseUser master, wanderer;
    private ParseObject pin;

    @Before
    public void setUp() throws Exception {
        // Storage permissions are granted up front because import, share and create read and write
        // map files under the app's external files directory.
        Host.newProcess();
        shadowOf(app()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each test gets a new verified Master, so rows from earlier tests in the same run never
        // match its owner id.
        master = Backend.newVerifiedUser("Keeper", "secret123");
        ParseObject setting = new ParseObject("Settings");
        save(setting, "Name", "Dungeon campaign", "Owner", master.getObjectId());
        // The marker belongs to the Master and points at the setting by object id; openMaps passes
        // both ids on to MarkerActivity.
        save(pin = new ParseObject("Marker"), "Name", "Old keep", "Owner", master.getObjectId(), "Desc", "A ruined keep.",
                "DescMaster", "The cellar hides a cave.", "AppVersion", 22, "Setting", setting.getObjectId());
    }

    /** Tests that follow in the same JVM start without a user, as the app does on a new device. */
    @After
    public void logOut() {
        // Without this, a later test could start while still logged in as whichever user the last
        // helper logged in.
        ParseUser.logOut();
    }

    @Test
    public void markerMapsImportShareAndDelete() throws Exception {
        // The file is written to RPGCM/Maps before the screen opens, so the picker result can
        // point at a real file URI.
        File file = localMap(mapFile(master, "Goblin cave", "Cellar"));
        MarkerActivity marker = openMaps();

        dial(marker, R.id.import_map);
        Intent picker = shadowOf(marker).getNextStartedActivity();
        // The picker never runs; its result is faked with the file's URI, as a document picker
        // would return it.
        shadowOf(marker).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertNotNull(row(marker, "Goblin cave"));
        ParseObject saved = query().whereEqualTo("PinParent", pin.getObjectId()).getFirst();
        // An imported map is attached to the marker and stays private, so the row is checked for
        // both.
        assertEquals("Goblin cave|false", saved.getString("Title") + "|" + saved.getBoolean("Public"));

        menu(marker, "Goblin cave", "Share");
        // Share starts a chooser whose wrapped intent carries the map with the "application/tmm"
        // type.
        assertEquals("application/tmm", ((Intent) started().getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        assertTrue(new File(marker.getExternalFilesDir(null), "RPGCM/Share/Goblin cave.tmm").exists());

        menu(marker, "Goblin cave", "Delete");
        yes();
        // Deletion happens after the confirm dialog and on the backend, so the test polls until no
        // row under this marker is left.
        assertTrue(Host.idleUntil(() -> count(query().whereEqualTo("PinParent", pin.getObjectId())) == 0, 30));
    }

    @Test
    public void createMapWritesTheFileAndTheEditorGetsIt() throws Exception {
        // With the editor installed, Create opens the create screen instead of the store prompt
        // tested below.
        installEditor();
        goblinCave();
        MarkerActivity marker = openMaps();
        dial(marker, R.id.create_map);
        Intent createIntent = shadowOf(marker).getNextStartedActivity();
        // The create screen is told which folder to write into, and that folder name is part of
        // the path read back below.
        assertEquals("RPGCM", createIntent.getStringExtra("folderName"));
        Activity create = Host.launch(createIntent);
        type(create, R.id.adv_map_maker_map_name, "Bandit hideout", R.id.adv_map_maker_map_short_description, "A hideout",
                R.id.adv_map_maker_map_long_description, "Bandits hide in the old mill.", R.id.adv_map_maker_map_author, "Keeper",
                R.id.adv_map_maker_level_name, "Mill floor");
        ((NumberPicker) create.findViewById(R.id.adv_map_maker_level_width)).setValue(30);
        create.findViewById(R.id.create).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        Intent result = shadowOf(create).getResultIntent();
        // The file name is "map_" plus 36 hex digits and dashes, which is the length of a UUID in
        // its usual form.
        assertTrue(result.getStringExtra("fName").matches("map_[0-9a-f-]{36}"));
        byte[] bytes = Files.readAllBytes(new File(create.getExternalFilesDir(null), "RPGCM/Maps/" + result.getStringExtra("fName") + ".tmm").toPath());
        MapMakerMapFile written = MapMakerMapFile.create(bytes);
        // The language was never typed, yet "en" is expected, and the owner id in the file is the
        // logged-in Master's.
        assertEquals("Bandit hideout|A hideout|Bandits hide in the old mill.|Keeper|en|" + master.getObjectId(),
                String.join("|", written.getName(), written.getShortDesc(), written.getLongDesc(), written.getAuthor(),
                        written.getLanguage(), written.getParseOwnerObjectId()));

        // The create result goes back to the marker, which must then open the editor with the new
        // level and the same file bytes.
        shadowOf(marker).receiveResult(createIntent, Activity.RESULT_OK, result);
        Intent edit = shadowOf(marker).getNextStartedActivity();
        // The editor intent carries the level name, the width set on the picker (30) and the
        // marker as parent.
        assertEquals("com.cytevo.EDIT_MAP|" + EDITOR + "|Mill floor|30|" + pin.getObjectId(), String.join("|", edit.getAction(),
                edit.getPackage(), edit.getStringExtra("lName"), "" + edit.getIntExtra("lWidth", 0), edit.getStringExtra("parent")));
        assertArrayEquals(bytes, edit.getByteArrayExtra("fData"));

        // A marker map opens in the editor's viewer, which may edit it for the Master.
        row(marker, "Goblin cave").performClick();
        Intent view = started();
        assertEquals("com.cytevo.VIEW_MAP|" + EDITOR, view.getAction() + "|" + view.getPackage());
        assertEquals("Goblin cave", MapMakerMapFile.create(view.getByteArrayExtra("fData")).getName());
        // canWrite is true here because the test opens the screen with the Master role.
        assertTrue(view.getBooleanExtra("canWrite", false));
    }

    @Test
    public void createMapAsksForTheEditorAndNeedsBothNames() {
        MarkerActivity marker = openMaps();
        dial(marker, R.id.create_map);
        // Without the editor installed, Create only shows a prompt, and its positive button sends
        // the user to the Play Store package.
        assertEquals(marker.getString(R.string.need_tmm), message());
        yes();
        assertEquals("com.android.vending", shadowOf(marker).getNextStartedActivity().getPackage());

        installEditor();
        dial(marker, R.id.create_map);
        Activity create = Host.launch(shadowOf(marker).getNextStartedActivity());
        create.findViewById(R.id.create).performClick();
        // The level name is checked before the dungeon name: with both empty only the level field
        // shows an error, and the map name's error appears once a level name is typed.
        assertEquals("Please enter a level name", ((EditText) create.findViewById(R.id.adv_map_maker_level_name)).getError().toString());
        type(create, R.id.adv_map_maker_level_name, "Mill floor");
        create.findViewById(R.id.create).performClick();
        assertEquals("Please enter a dungeon name", ((EditText) create.findViewById(R.id.adv_map_maker_map_name)).getError().toString());
        // A failed check keeps the create screen open.
        assertFalse(create.isFinishing());
    }

    @Test
    public void editTextsOfAMarkerMap() throws Exception {
        ParseObject map = goblinCave();
        MarkerActivity marker = openMaps();
        editTexts(marker, "Goblin cave", editor -> {
            type(editor, R.id.adv_map_maker_map_name, "Goblin lair");
            // Tab 0 holds the map texts, tab 1 the level names and tab 2 the labels; tab() idles
            // so each tab's fragment is in place before typing.
            tab(editor, 1);
            type(editor, R.id.adv_map_maker_level_name, "Crypt");
            tab(editor, 2);
            type(editor, R.id.adv_map_maker_label_title, "Iron door");
            tab(editor, 0);
            // Arguments and saved state keep each description under its own key, as the screens write them.
            Fragment details = ((AppCompatActivity) editor).getSupportFragmentManager().findFragmentByTag("PdfChild_0");
            Bundle state = new Bundle();
            details.onSaveInstanceState(state);
            // The short description is read from both the arguments and the saved state, so it
            // must be under "sDesc" in both.
            assertEquals("A small cave|A small cave", details.getArguments().getString("sDesc") + "|" + state.getString("sDesc"));
        });
        ParseObject saved = query().get(map.getObjectId());
        MapMakerMapFile file = MapMakerMapFile.create(saved.getParseFile("Map").getData());
        // The new title, level name and label title are read back from the saved file, the
        // descriptions stay unchanged, and the version is expected to be 2.
        assertEquals("Goblin lair|Crypt|Iron door|A small cave|Goblins live in this small cave.|2", String.join("|", saved.getString("Title"),
                file.getLevelNames().get(0), file.getLabelList().get(0).title, file.getShortDesc(), file.getLongDesc(), "" + saved.getInt("MapVersion")));
        assertNotNull(row(marker, "Goblin lair"));
    }

    @Test
    public void newMapTextsOpenTheLevelTabAndSurviveARotation() throws Exception {
        // Built with createMapMakerFile and no level data, so the level tab's list starts empty,
        // as the size check below shows.
        MapMakerMapFile f = MapMakerMapFile.createMapMakerFile();
        f.setParseOwnerObjectId(master.getObjectId());
        f.updateMapInfo("Bandit hideout", "A hideout", "Bandits hide in the old mill.", "Keeper", "en");
        ParseObject map = seedMap(MapMakerMapFile.create(f.prepareSaveFileData()), pin.getObjectId(), false);
        MarkerActivity marker = openMaps();
        menu(marker, "Bandit hideout", "Edit text");
        ActivityController<MapMakerTextEditorActivity> editor =
                Robolectric.buildActivity(MapMakerTextEditorActivity.class, started()).setup();
        tab(editor.get(), 1);
        assertEquals(0, ((RecyclerView) editor.get().findViewById(R.id.adv_map_maker_recycler_view)).getAdapter().getItemCount());
        tab(editor.get(), 0);
        type(editor.get(), R.id.adv_map_maker_map_name, "Bandit mill");
        // The first recreate happens on tab 0, right after typing, so the new name must survive
        // the rotation.
        editor.recreate();
        Host.idle(0.3);
        assertFalse(editor.get().isFinishing());
        // Rotated again on the level tab: the tab stays, and the name collected from the first tab is kept.
        tab(editor.get(), 1);
        editor.recreate();
        Host.idle(0.3);
        // The tab chosen before the second rotation is the one shown after it.
        assertEquals(1, ((TabLayout) editor.get().findViewById(R.id.adv_map_maker_tab_layout)).getSelectedTabPosition());
        editor.get().findViewById(R.id.create).performClick();
        // The save happens after two rotations, so a saved title of "Bandit mill" shows the name
        // was kept through both.
        assertTrue(Host.idleUntil(() -> "Bandit mill".equals(fetch(map).getString("Title")), 30));
    }

    @Test
    public void editorRowsWriteToTheirOwnPositionAfterRecycling() {
        Activity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ArrayList<String> levels = new ArrayList<>(Arrays.asList("Cellar", "Crypt"));
        MapMakerLevelNameAdapter levelAdapter = new MapMakerLevelNameAdapter(host, false);
        levelAdapter.setList(levels);
        // recycled binds one holder to row 0 and then row 1, so an edit must go to index 1 and
        // leave "Cellar" alone.
        recycled(levelAdapter, host, R.id.adv_map_maker_level_name).setText("Tomb");
        assertEquals(Arrays.asList("Cellar", "Tomb"), levels);

        ArrayList<MapMakerLabelItem> labels = new ArrayList<>(Arrays.asList(label("1", "Door"), label("2", "Well")));
        MapMakerLabelListAdapter labelAdapter = new MapMakerLabelListAdapter(host, false);
        labelAdapter.setList(labels, true);
        recycled(labelAdapter, host, R.id.adv_map_maker_label_title).setText("Dry well");
        // Labels follow the same rule: only the second label's title changes.
        assertEquals("Door|Dry well", labels.get(0).title + "|" + labels.get(1).title);
    }

    @Test
    public void publishAMapAndSendAnUpdate() throws Exception {
        ParseObject map = goblinCave();
        MarkerActivity marker = openMaps();
        menu(marker, "Goblin cave", "Publish online");
        Intent publish = started();
        // A description typed before a rotation is the one published.
        ActivityController<MapMakerSelectLanguage> publishing = Robolectric.buildActivity(MapMakerSelectLanguage.class, publish).setup();
        type(publishing.get(), R.id.adv_map_maker_map_short_description, "A damp cave");
        // The description is typed before the rotation, and the published row's Desc must still be
        // "A damp cave".
        publishing.recreate();
        Host.idle(0.3);
        Activity select = publishing.get();
        select.findViewById(R.id.share).performClick();
        // Publishing raises the private map's version to 2 before the screen finishes, so both are
        // awaited together.
        assertTrue(Host.idleUntil(() -> select.isFinishing() && fetch(map).getInt("MapVersion") == 2, 30));
        shadowOf(marker).receiveResult(publish, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        ParseQuery<ParseObject> published = query().whereEqualTo("Owner", master.getObjectId()).whereEqualTo("Public", true);
        // The public row is looked up by owner and Public, and only once its Map file exists.
        assertTrue(Host.idleUntil(() -> count(published.whereExists("Map")) == 1, 30));
        ParseObject pub = published.getFirst();
        // Languages is a one-item list from the single chosen language; the title comes from the
        // private map, while the description is the one typed before the rotation.
        assertEquals("Goblin cave|A damp cave|Keeper|en|[en]|2|18", String.join("|", pub.getString("Title"), pub.getString("Desc"),
                pub.getString("Author"), pub.getString("Language"), pub.getList("Languages").toString(),
                "" + pub.getInt("MapVersion"), "" + pub.getInt("EditorVersion")));
        // The private map is linked to its public row by PublicMapParent, which Send update relies
        // on.
        assertTrue(Host.idleUntil(() -> pub.getObjectId().equals(fetch(map).getString("PublicMapParent")), 30));

        // Edited texts raise the private map's version above the public one: its menu sends the update.
        editTexts(marker, "Goblin cave", editor -> type(editor, R.id.adv_map_maker_map_name, "Goblin lair"));
        assertNotNull(row(marker, "Goblin lair"));
        menu(marker, "Goblin lair", "Send update");
        assertTrue(Host.idleUntil(() -> "Goblin lair".equals(fetch(pub).getString("Title")), 30));
        // The public row takes the private map's version, 3, along with the new title.
        assertEquals(3, fetch(pub).getInt("MapVersion"));
    }

    @Test
    public void mapStoreFiltersPublicMapsByLanguageRatingAndOwner() throws Exception {
        // Welsh and French maps come from the wanderer, the English one from the Master; the store
        // is opened for this marker.
        publicMaps();
        Activity store = Host.launch(new Intent(app(), MapStoreActivity.class).putExtra("pinObjId", pin.getObjectId()));
        filter(store, panel -> {
            language(panel, "Welsh");
            language(panel, "French");
        });
        // With Welsh and French chosen, both of the wanderer's maps show and the Master's English
        // map is hidden.
        assertTrue(Host.idleUntil(() -> shows(store, "Wyvern nest") && shows(store, "Tour sombre") && !shows(store, "Goblin cave"), 30));
        filter(store, panel -> panel.findViewById(R.id.adv_map_maker_4_more).performClick());
        // The 4-or-more button keeps the map rated 4.5 and drops the one rated 2.0.
        assertTrue(Host.idleUntil(() -> shows(store, "Wyvern nest") && !shows(store, "Tour sombre"), 30));

        filter(store, panel -> {
            panel.findViewById(R.id.clear).performClick();
            panel.findViewById(R.id.adv_map_maker_ownMap).performClick();
        });
        // Clear drops the language and rating choices; "own maps" then shows the Master's map and
        // hides the wanderer's.
        assertTrue(Host.idleUntil(() -> shows(store, "Goblin cave") && !shows(store, "Wyvern nest"), 30));
    }

    @Test
    public void mapStoreDownloadsAPrivateCopyAndUpdatesIt() throws Exception {
        ParseObject wyvern = publicMaps();
        // The count before the download, so the increase by one can be checked.
        int downloads = wyvern.getInt("DownloadNumber");
        MarkerActivity marker = openMaps();
        dial(marker, R.id.import_map_online);
        Intent storeIntent = started();
        Activity store = Host.launch(storeIntent);
        filter(store, panel -> language(panel, "Welsh"));
        menu(store, "Wyvern nest", "Download");
        // A download makes a private copy on this marker, linked to the public row and carrying
        // its file.
        ParseQuery<ParseObject> copies = query().whereEqualTo("PinParent", pin.getObjectId())
                .whereEqualTo("PublicMapParent", wyvern.getObjectId()).whereEqualTo("Public", false).whereExists("Map");
        assertTrue(Host.idleUntil(() -> count(copies) == 1, 30));
        ParseObject copy = copies.getFirst();
        // The copy belongs to the Master who downloaded it, not to the map's author.
        assertEquals("Wyvern nest|" + master.getObjectId(), copy.getString("Title") + "|" + copy.getString("Owner"));
        assertEquals(downloads + 1, fetch(wyvern).getInt("DownloadNumber"));
        assertTrue(Host.idleUntil(() -> row(store, "Wyvern nest").findViewById(R.id.adv_map_maker_downloaded).isShown(), 30));
        // Leaving the store returns its result, which the marker needs to list the new copy.
        store.onBackPressed();
        shadowOf(marker).receiveResult(storeIntent, Activity.RESULT_OK, shadowOf(store).getResultIntent());
        assertNotNull(row(marker, "Wyvern nest"));

        // Its author sends a new version: the store marks the copy's update and updates it.
        publish(wanderer, wyvern, mapFile(wanderer, "Wyvern lair", "Nest"), 2);
        dial(marker, R.id.import_map_online);
        Activity store2 = Host.launch(started());
        filter(store2, panel -> language(panel, "Welsh"));
        assertTrue(Host.idleUntil(() -> row(store2, "Wyvern lair").findViewById(R.id.adv_map_maker_update).isShown(), 30));
        menu(store2, "Wyvern lair", "Update");
        // Update copies both the new version and the new title into the Master's copy.
        assertTrue(Host.idleUntil(() -> fetch(copy).getInt("MapVersion") == 2 && "Wyvern lair".equals(fetch(copy).getString("Title")), 30));
    }

    @Test
    public void mapDetailsDownloadAndRating() throws Exception {
        ParseObject wyvern = publicMaps();
        Activity store = Host.launch(new Intent(app(), MapStoreActivity.class).putExtra("pinObjId", pin.getObjectId()));
        filter(store, panel -> language(panel, "Welsh"));
        row(store, "Wyvern nest").performClick();
        AppCompatActivity details = (AppCompatActivity) Host.launch(started());
        // The page loads after launch, so the test waits until the title, short description,
        // author and language name all appear.
        assertTrue(Host.idleUntil(() -> Host.texts(details).containsAll(Arrays.asList("Wyvern nest", "A nest on a cliff", "Sky Rider", "Welsh")), 30));
        button(details, "Download").performClick();
        assertTrue(Host.idleUntil(() -> count(query().whereEqualTo("PinParent", pin.getObjectId())
                .whereEqualTo("PublicMapParent", wyvern.getObjectId()).whereExists("Map")) == 1, 30));

        RatingBar bar = details.findViewById(R.id.adv_map_maker_feedback_rating);
        assertTrue(Host.idleUntil(bar::isShown, 30));
        // A right key press on the rating bar opens the rating sheet, which is then the latest
        // dialog.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        Host.idle(0.3);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((RatingBar) sheet.findViewById(R.id.adv_map_maker_rating)).setRating(4);
        // The sheet keeps the chosen stars for a rotation.
        Bundle state = new Bundle();
        // The rating sheet is a child of the "page" fragment, tagged "rate".
        details.getSupportFragmentManager().findFragmentByTag("page").getChildFragmentManager().findFragmentByTag("rate").onSaveInstanceState(state);
        assertEquals(4f, state.getFloat("ratingValue"), 0);
        sheet.findViewById(R.id.send).performClick();

        ParseQuery<ParseObject> ratings = ParseQuery.getQuery("TiledMapRating").whereEqualTo("MapObj", wyvern.getObjectId())
                .whereEqualTo("Owner", master.getObjectId());
        // The wyvern started with TotalRate 9 over TotalRated 2; a rating of 4 makes 13 over 3, so
        // Rate becomes 13 / 3 ≈ 4.333.
        assertTrue(Host.idleUntil(() -> count(ratings) == 1 && fetch(wyvern).getInt("TotalRated") == 3, 30));
        assertEquals(4, ratings.getFirst().getDouble("Rate"), 0);
        assertEquals(13, fetch(wyvern).getDouble("TotalRate"), 0);
        assertEquals(13 / 3.0, fetch(wyvern).getDouble("Rate"), 0.001);
    }

    @Test
    public void mapDetailsUpdateADownloadedCopyAndSendUpdateOfOwnMap() throws Exception {
        // The Master's copy of another user's map, whose author has published a newer version.
        wanderer = Backend.newVerifiedUser("Wanderer", "secret123");
        // The public row has no PinParent, as a store map has none.
        ParseObject pub = seedMap(mapFile(wanderer, "Goblin cave", "Cellar"), null, true);
        publish(wanderer, pub, mapFile(wanderer, "Goblin lair", "Cellar"), 2);
        ParseObject copy = goblinCave();
        // Linking the Master's private map to the public row makes it a downloaded copy of that
        // row.
        save(copy, "PublicMapParent", pub.getObjectId());
        Activity details = Host.launch(details(pub, copy));
        button(details, "Update").performClick();
        // Update asks for confirmation before it replaces the copy.
        yes();
        // The page is done when its button is enabled again.
        assertTrue(Host.idleUntil(() -> details.findViewById(R.id.adv_map_maker_download).isEnabled()
                && fetch(copy).getInt("MapVersion") == 2 && "Goblin lair".equals(fetch(copy).getString("Title")), 30));

        // The Master's own public map, older than the copy edited further: the page sends its update.
        ParseObject own = seedMap(mapFile(master, "Goblin cave", "Cellar"), null, true);
        // Saving version 3 into the copy puts it above its own public row, which seedMap saved at
        // the file's starting version.
        publish(master, copy, mapFile(master, "Goblin den", "Cellar"), 3);
        Activity details2 = Host.launch(details(own, copy));
        button(details2, "Send update").performClick();
        // Send update copies the copy's version and title into the Master's public row.
        assertTrue(Host.idleUntil(() -> fetch(own).getInt("MapVersion") == 3 && "Goblin den".equals(fetch(own).getString("Title")), 30));
    }

    // ---- helpers ----

    /** Another user's public maps (a well rated Welsh one, the most downloaded, and a French one) and the Master's English one.
     * Returns the Welsh one. Other tests' public maps share the store, so the tests filter by language first. */
    private ParseObject publicMaps() throws Exception {
        // A new wanderer per call, so each call's maps have an owner of their own.
        wanderer = Backend.newVerifiedUser("Wanderer", "secret123");
        // Download counts are set from the current time in seconds, so this call's maps sort above
        // those that seedMap gave 0 and those seeded earlier in the run, in the order Welsh,
        // French, English.
        long top = System.currentTimeMillis() / 1000;
        MapMakerMapFile f = mapFile(wanderer, "Wyvern nest", "Nest");
        // Null arguments are passed for the name, long description and language here, and the
        // store is expected to list the Welsh map's short description, author and language.
        f.updateMapInfo(null, "A nest on a cliff", null, "Sky Rider", "cy");
        ParseObject wyvern = seedMap(MapMakerMapFile.create(f.prepareSaveFileData()), null, true);
        // Rate 4.5 from a total of 9 over 2 ratings; the rating test builds on these numbers.
        save(wyvern, "Rate", 4.5, "TotalRate", 9, "TotalRated", 2, "DownloadNumber", top);
        f = mapFile(wanderer, "Tour sombre", "Cave");
        f.updateMapInfo(null, null, null, null, "fr");
        ParseObject tour = seedMap(MapMakerMapFile.create(f.prepareSaveFileData()), null, true);
        save(tour, "Rate", 2.0, "DownloadNumber", top - 1);
        // Seeding the wanderer's maps ran as the wanderer, so the Master logs back in before his
        // own map is seeded and before the screens run.
        ParseUser.logIn(master.getUsername(), "secret123");
        save(seedMap(mapFile(master, "Goblin cave", "Cellar"), null, true), "DownloadNumber", top - 2);
        return wyvern;
    }

    /** The map's owner saves a new version of the map file (as the map editor does) into the row. */
    private void publish(ParseUser owner, ParseObject row, MapMakerMapFile f, int version) throws Exception {
        // The row is saved logged in as its owner, and the Master is logged in again at the end so
        // the screens run as him.
        ParseUser.logIn(owner.getUsername(), "secret123");
        while (f.getMapVersion() < version) f.progressUpdate();
        ParseFile file = new ParseFile(f.getFileName() + ".tmm", f.prepareSaveFileData());
        file.save();
        // The row's MapVersion is set to the target version even if the file's counter is higher.
        save(row, "Map", file, "Title", f.getName(), "MapVersion", version);
        ParseUser.logIn(master.getUsername(), "secret123");
    }

    private static void filter(Activity store, Consumer<View> choose) {
        // The filter panel opens through the toolbar's filter item; the choices take effect only
        // when its filter button is clicked.
        store.onOptionsItemSelected(((Toolbar) store.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_filter));
        View panel = store.findViewById(R.id.fragment_filter_container_view);
        choose.accept(panel);
        panel.findViewById(R.id.filter).performClick();
    }

    private static void language(View panel, String name) {
        AutoCompleteTextView language = panel.findViewById(R.id.filled_exposed_dropdown);
        language.setText(name);
        // The Done action is what takes the typed language name; setting the text alone is not
        // enough.
        language.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private static boolean shows(Activity activity, String text) {
        // True when any view in the window shows exactly this text, wherever it sits.
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    /** Edits the texts of the marker's map in the text editor, saves, and hands the result back to the marker. */
    private void editTexts(MarkerActivity marker, String title, Consumer<Activity> edits) {
        menu(marker, title, "Edit text");
        Intent intent = started();
        // The map row is taken from the marker's maps fragment by the object id in the editor
        // intent, so its version before the edit is known.
        ParseObject map = ((com.cytevo.rpg.campaign.manager.fragments.MarkerMapsFragment) marker.getSupportFragmentManager()
                .findFragmentById(R.id.pin_fragment_container)).getMap(intent.getStringExtra("parseObjId"));
        int version = map.getInt("MapVersion");
        Activity editor = Host.launch(intent);
        edits.accept(editor);
        editor.findViewById(R.id.create).performClick();
        // The save is done when the editor has finished and the backend row's version has gone up.
        assertTrue(Host.idleUntil(() -> editor.isFinishing() && fetch(map).getInt("MapVersion") > version, 30));
        // The editor reports the edited row's id, which the marker uses to update its list.
        assertEquals(map.getObjectId(), shadowOf(editor).getResultIntent().getStringExtra("objId"));
        shadowOf(marker).receiveResult(intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
    }

    private static ParseObject seedMap(MapMakerMapFile f, String pinId, boolean isPublic) throws Exception {
        ParseFile file = new ParseFile(f.getFileName() + ".tmm", f.prepareSaveFileData());
        file.save();
        ParseObject m = new ParseObject("TiledMaps");
        // Fields are written as name-value pairs; the counters start at zero, and the owner, texts
        // and versions come from the file.
        Object[] fields = {"Owner", f.getParseOwnerObjectId(), "Title", f.getName(), "Desc", f.getShortDesc(), "Author", f.getAuthor(),
                "Language", f.getLanguage(), "Languages", Arrays.asList(f.getLanguage()), "MapVersion", f.getMapVersion(),
                "EditorVersion", f.getEditorNumVersion(), "Public", isPublic, "Rate", 0.0, "TotalRate", 0, "TotalRated", 0,
                "DownloadNumber", 0, "Map", file};
        for (int i = 0; i < fields.length; i += 2) m.put((String) fields[i], fields[i + 1]);
        // Only maps for a marker get PinParent; store maps leave it unset.
        if (pinId != null) m.put("PinParent", pinId);
        m.save();
        return m;
    }

    private static void save(ParseObject o, Object... fields) throws Exception {
        // Fields come as name-value pairs; the object is saved once, after all of them are set.
        for (int i = 0; i < fields.length; i += 2) o.put((String) fields[i], fields[i + 1]);
        o.save();
    }

    private static ParseObject fetch(ParseObject o) {
        try {
            return query().get(o.getObjectId());
        } catch (Exception e) {
            // On a failed fetch an empty object is returned, so polling reads 0 or null and keeps
            // waiting instead of throwing.
            return new ParseObject("TiledMaps");
        }
    }

    private Intent details(ParseObject pub, ParseObject copy) {
        // The details page gets the public map, the Master's private copy and the marker.
        return new Intent(app(), MapDetailsPageActivity.class).putExtra("parseObjId", pub.getObjectId())
                .putExtra("privateParseObjId", copy.getObjectId()).putExtra("pinObjectId", pin.getObjectId());
    }

    /** The details page's action button, once it reads the text. */
    private static Button button(Activity details, String text) {
        // The page sets the button's label once it has loaded, so the button is returned only when
        // it reads the expected text.
        assertTrue(Host.idleUntil(() -> details.findViewById(R.id.adv_map_maker_download) != null
                && text.equals(((Button) details.findViewById(R.id.adv_map_maker_download)).getText().toString()), 30));
        return details.findViewById(R.id.adv_map_maker_download);
    }

    private static void installEditor() {
        PackageInfo info = new PackageInfo();
        info.packageName = EDITOR;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = EDITOR;
        // The editor is registered with Robolectric's package manager so the app finds it
        // installed.
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    private static Intent started() {
        // Fails the test if no activity is started within the wait.
        Intent next = Host.nextStarted(30);
        assertNotNull(next);
        return next;
    }

    /** Types each text into the field with the id before it. */
    private static void type(Activity activity, Object... idsAndTexts) {
        // Ids and texts alternate; each id must name an EditText.
        for (int i = 0; i < idsAndTexts.length; i += 2) ((EditText) activity.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
    }

    private static void tab(Activity activity, int position) {
        ((TabLayout) activity.findViewById(R.id.adv_map_maker_tab_layout)).getTabAt(position).select();
        // The short idle lets the chosen tab's fragment attach before the next step.
        Host.idle(0.3);
    }

    private static String message() {
        // The message of the latest dialog, such as the prompt asking for the map editor.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** A row bound to the first item, then recycled for the second: its field with the id. */
    private static EditText recycled(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, Activity host, int id) {
        // One holder for both binds is what makes it recycled: the second bind must redirect its
        // field's edits to row 1.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(host), 0);
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        return row.itemView.findViewById(id);
    }

    private static MapMakerLabelItem label(String id, String title) {
        MapMakerLabelItem label = new MapMakerLabelItem();
        label.id = id;
        label.title = title;
        // Both descriptions are set to empty strings instead of being left unset.
        label.partyDesc = label.masterDesc = "";
        return label;
    }

    private MarkerActivity openMaps() {
        // The Master role is passed so the screens offer editing, publishing and deleting.
        Intent intent = new Intent(app(), MarkerActivity.class)
                .putExtra("pinId", pin.getObjectId()).putExtra("roleId", "Master")
                .putExtra("settingId", pin.getString("Setting"));
        MarkerActivity marker = (MarkerActivity) Host.launch(intent);
        // The marker screen loads before its navigation shows; tab 2 is chosen only after tab 0 is
        // selected.
        assertTrue(Host.idleUntil(() -> marker.findViewById(R.id.navigation) != null
                && ((BottomNavigationBar) marker.findViewById(R.id.navigation)).getCurrentSelectedPosition() == 0, 30));
        ((BottomNavigationBar) marker.findViewById(R.id.navigation)).selectTab(2);
        Host.idle(0.5);
        return marker;
    }

    private static void dial(Activity activity, int id) {
        SpeedDialView dial = activity.findViewById(R.id.speedDial);
        dial.open();
        // The short idle lets the dial's items show before one is clicked.
        Host.idle(0.2);
        ((FabWithLabelView) dial.findViewById(id)).getFab().performClick();
        Host.idle(0.2);
    }

    /** The list row showing the text, once it shows; null if it does not within the time. */
    private static View row(Activity activity, String text) {
        View[] row = new View[1];
        Host.idleUntil(() -> {
            View v = find(activity.getWindow().getDecorView(), text);
            while (v != null && !(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
            // The row is kept in an array so the lambda can hand it out; it is null if the text
            // never shows.
            return (row[0] = v) != null;
        }, 30);
        return row[0];
    }

    /** Opens the row's menu and picks the item with this title in the bottom sheet (again, until the menu offers it). */
    private static void menu(Activity activity, String rowText, String item) {
        View[] v = new View[1];
        assertTrue(Host.idleUntil(() -> {
            // The menu can lack an item until the map's state has loaded, so the sheet is
            // dismissed and opened again until the item shows.
            row(activity, rowText).findViewById(R.id.adv_map_maker_menu).performClick();
            Host.idle(0.3);
            Dialog sheet = ShadowDialog.getLatestDialog();
            if ((v[0] = find(sheet.getWindow().getDecorView(), item)) == null) sheet.dismiss();
            return v[0] != null;
        }, 30));
        while (!(v[0].getParent() instanceof RecyclerView)) v[0] = (View) v[0].getParent();
        v[0].performClick();
        Host.idle(0.3);
    }

    private static void yes() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(0.2);
    }

    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ParseQuery<ParseObject> query() {
        // All maps, public and private, are stored in the "TiledMaps" class.
        return ParseQuery.getQuery("TiledMaps");
    }

    private static int count(ParseQuery<ParseObject> q) {
        try {
            return q.count();
        } catch (Exception e) {
            // -1 on failure never matches an expected count, so polling keeps waiting.
            return -1;
        }
    }

    /** The Master's map "Goblin cave" on the marker. */
    private ParseObject goblinCave() throws Exception {
        // A private map on this marker, so it shows in the marker's map list.
        return seedMap(mapFile(master, "Goblin cave", "Cellar"), pin.getObjectId(), false);
    }

    /** A map file with one level and one label, as the map editor writes it. */
    private static MapMakerMapFile mapFile(ParseUser owner, String name, String level) {
        byte[] group = "Dungeon".getBytes(StandardCharsets.UTF_8), lName = level.getBytes(StandardCharsets.UTF_8);
        // The size matches the puts below: 4 for the tool version, 4 plus the group bytes, 4 more,
        // 16 for four ints, then the level name; for "Dungeon" and "Cellar" that is 4 + 4 + 7 + 4
        // + 16 + 6 = 41.
        ByteBuffer data = ByteBuffer.allocate(4 + 4 + group.length + 4 + 16 + lName.length);
        data.putInt(MapMakerHelper.TOOL_VERSION).putInt(group.length).put(group).putInt(1)
                .putInt(1).putInt(20).putInt(20).putInt(lName.length).put(lName);
        MapMakerMapFile f = MapMakerMapFile.createMapMakerFile();
        f.setParseOwnerObjectId(owner.getObjectId());
        f.updateMapInfo(name, "A small cave", "Goblins live in this small cave.", "Keeper", "en");
        // The level data goes in through the byte-array overload of updateMapInfo, after the
        // texts.
        f.updateMapInfo(data.array(), new byte[8]);
        f.updateLabels(new ArrayList<>(Arrays.asList(label("1", "Door"))));
        // The file is saved to bytes and read back, so the result is in the state a loaded map
        // would be in.
        return MapMakerMapFile.create(f.prepareSaveFileData());
    }

    /** Writes the map file where the app keeps its maps: RPGCM/Maps/<fileName>.tmm. */
    private static File localMap(MapMakerMapFile f) throws Exception {
        File dir = new File(app().getExternalFilesDir(null), "RPGCM/Maps");
        // mkdirs first, since the Maps folder does not exist in a new process.
        dir.mkdirs();
        File file = new File(dir, f.getFileName() + ".tmm");
        Files.write(file.toPath(), f.prepareSaveFileData());
        return file;
    }
}
