/*
 * Builds one small campaign in the Parse backend, then opens each screen, fragment, bottom sheet
 * and menu and checks that each shows a text it can only show once its content has loaded.
 * campaign() must run before screens() or open(Class), because the intent table reads the master,
 * setting, root, pin, forum, content and map fields that it fills. open() launches an intent from
 * that table, waits for the expected text and then draws the window. Each screen's check goes
 * through check(), which adds any failure to the shared failures list so that the remaining
 * screens still run, and the first two tests end by asserting that this list is empty.
 */
package com.cytevo.rpg.campaign.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.cytevo.advmapmaker.activities.MapMakerCreateMapActivity;
import com.cytevo.advmapmaker.activities.MapMakerSelectLanguage;
import com.cytevo.advmapmaker.activities.MapMakerTextEditorActivity;
import com.cytevo.advmapmaker.items.MapMakerMapFile;
import com.cytevo.framework.activities.ConsentActivity;
import com.cytevo.framework.fragments.MultiStoreFragment;
import com.cytevo.rpg.campaign.manager.activities.*;
import com.cytevo.rpg.campaign.manager.config.StoreConfig;
import com.cytevo.rpg.campaign.manager.fragments.RenameBottomSheet;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Every screen, fragment, bottom sheet and menu of the three packages opens on a small campaign without a resource error. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

    /**
     * The verified user that campaign() creates; its object id is the Owner of the saved rows and
     * the Visibility of the personal forum.
     */
    private ParseUser master;
    /**
     * Filled by campaign() and read by screens(); they stay null until campaign() has run, so
     * calling screens() earlier throws a NullPointerException on setting.getObjectId().
     */
    private ParseObject setting, root, pin, forum, content, privateMap, publicMap;
    /**
     * The name the map maker file gets; it is passed as the fName extra and is the base of both
     * ".tmm" ParseFile names.
     */
    private String mapFileName;
    /**
     * One entry per failed check: its label and the head of its stack trace. It is never cleared,
     * but JUnit 4 creates a new instance for each test method, so each test starts with an empty
     * list.
     */
    private final List<String> failures = new ArrayList<>();

    /** Each screen's intent as its caller builds it, and a text that shows that the screen got its content. */
    private Object[][] screens() {
        // m ("Master") serves as roleId and visibility, and is also the text that
        // PartyMembersActivity must show, because the master's user name is "Master".
        String s = setting.getObjectId(), name = setting.getString("Name"), m = "Master", pinId = pin.getObjectId();
        // Each row is {Intent, expected text}. The table is rebuilt on every call, so each launch
        // gets fresh intents. open(Class) takes the first row whose component matches, so the
        // order of rows decides which intent it uses, for example the public ForumActivity row
        // rather than the personal one.
        return new Object[][]{
                {in(SelectActivity.class), "Connecting…"},
                {in(LoginMainPageActivity.class, "addSettingsId", null, "type", null), "Connecting…"},
                {in(SettingsActivity.class, "addSettingsId", null, "type", null), name},
                {in(CreateSettingsActivity.class, "adv", true), "Tap to choose the map image"},
                {in(MapActivity.class, "settingId", s, "roleId", m, "mainsetting", setting, "mapId", setting.getString("RootMap"),
                        "settingType", setting.getString("SettingType")), "World map"},
                {in(CreateMapActivity.class, "settingId", s, "roleId", m, "markerId", root.getObjectId(), "createPin", false, "mainsetting", setting), "World map"},
                {in(MarkerActivity.class, "pinId", pinId, "roleId", m, "setting", setting, "settingId", s), "The inn"},
                {in(SearchActivity.class, "queryString", root.getString("QueryString"), "roleId", m, "setting", setting, "settingId", s,
                        "rootMap", root.getObjectId()), "[Search]"},
                {in(PinSettingActivity.class, "settingId", s, "settingName", name), "Note"},
                {in(GroupsActivity.class, "settingId", s, "roleId", m, "settingName", name), "Scouts"},
                {in(PartyMembersActivity.class, "settingId", s, "settingName", name, "roleId", m), m},
                {in(ForumActivity.class, "settingId", s, "roleId", m, "visibility", m, "title", "Forums", "subtitle", "", "isPersonal", false), "Lore"},
                // the personal forum's Title and SubTitle are "string|..." names that ForumActivity looks up at run time
                {in(ForumActivity.class, "settingId", s, "roleId", m, "visibility", master.getObjectId(), "title", "Player forum", "subtitle", "",
                        "isPersonal", true), "A private board between you and the master"},
                {in(SubForumActivity.class, "settingId", s, "parentId", forum.getObjectId(), "title", "Lore", "subtitle", "World", "roleId", m,
                        "visibility", m), "Dragon"},
                {in(CreateForumActivity.class, "settingId", s, "roleId", m, "visibility", m), "[Title]"},
                {in(CreateForumContentActivity.class, "settingId", s, "parentId", forum.getObjectId(), "visibility", m), "[Text]"},
                {in(ForumContentActivity.class, "settingId", s, "contentId", content.getObjectId(), "roleId", m, "title", "Dragon", "text", "A red one"), "Beware"},
                {in(ShopActivity.class), "Remove ads"},
                {in(MapStoreActivity.class, "pinObjId", pinId), "Filter"},
                {in(MapDetailsPageActivity.class, "parseObjId", publicMap.getObjectId(), "privateParseObjId", privateMap.getObjectId(),
                        "pinObjectId", pinId), "Editor version"},
                {in(MapMakerCreateMapActivity.class, "folderName", "RPGCM"), "[Map name]"},
                {in(MapMakerTextEditorActivity.class, "fName", mapFileName, "folderName", "RPGCM", "isEditText", true,
                        "parseObjId", privateMap.getObjectId(), "useParseFile", true), "Long crypt"},
                {in(MapMakerSelectLanguage.class, "fName", mapFileName, "folderName", "RPGCM", "parseObjId", privateMap.getObjectId(),
                        "useParseFile", true), "Prepare for publishing"},
                {in(ConsentActivity.class), "Accept"},
        };
    }

    @Test
    public void everyActivityOpensWithItsCallersExtras() throws Exception {
        // Must come first: screens() reads the fields that this fills.
        campaign();
        // The short class name of each row's component becomes the failure label, so a report
        // names the screen that broke.
        for (Object[] row : screens()) check(((Intent) row[0]).getComponent().getShortClassName(), () -> open((Intent) row[0], (String) row[1]));
        // AboutUsActivity gets its AboutUsConfig from the map's drawer
        check("AboutUsActivity", () -> {
            // Going through open(Class) also sets the app's root map id and advanced mode, as
            // open(Intent, String) does for MapActivity.
            MapActivity map = (MapActivity) open(MapActivity.class);
            // next() returns the intent that the drawer's about item really starts, so
            // AboutUsActivity is opened with whatever extras MapActivity puts in, not with ones
            // built here.
            return open(next(() -> map.onNavigationItemSelected(((NavigationView) map.findViewById(R.id.nav_view)).getMenu().findItem(R.id.about_us))),
                    "Alex Rowan");
        });
        // Comparing with "" rather than asserting that the list is empty puts every failure's
        // label and stack head into the assertion message.
        assertEquals("", String.join("\n\n", failures));
    }

    @Test
    public void fragmentsAndSheetsShowTheirViews() throws Exception {
        // A fresh backend and campaign, because the checks below open screens through the intent
        // table.
        campaign();
        check("MapActivity: FrameworkKotlinMenu, AddMarkerFragment", () -> {
            MapActivity map = (MapActivity) open(MapActivity.class);
            // A MenuBuilder that the test owns, so that onCreateOptionsMenu inflates into a menu
            // in which items can be looked up and passed to onOptionsItemSelected.
            Menu menu = new MenuBuilder(map);
            map.onCreateOptionsMenu(menu);
            // Moving up is expected to open a menu sheet whose first text starts with "Map".
            map.onOptionsItemSelected(menu.findItem(R.id.action_move_up));
            sheetShows("Map");
            // Looked up once, before the polling below, so every pass checks the same fragment
            // instance.
            Fragment add = map.getSupportFragmentManager().findFragmentById(R.id.add_marker_fragment);
            // Android draws the window; the map's image is ready once drawn
            assertTrue(Host.idleUntil(() -> { draw(map); map.findViewById(R.id.fabAddMap).performClick(); return add.getView().isShown(); }, 15));
            // check() ignores the value a step returns; the activity is returned only so that each
            // step ends in an expression.
            return map;
        });
        check("MarkerActivity: info, party and master notes, ColorView, link sheet and its tabs, attachments, maps", () -> {
            // The MarkerActivity row opens the "Tavern" pin, whose Desc is "The inn" and whose
            // DescMaster is "Secret door".
            AppCompatActivity a = open(MarkerActivity.class);
            Fragment info = a.getSupportFragmentManager().findFragmentById(R.id.pin_fragment_container);
            ((TabLayout) info.getView().findViewById(R.id.tab_layout)).getTabAt(1).select();
            // Tab 1 must show the master note ("Secret door") that campaign() saved on the pin.
            showsText(a, "Secret door");
            // This click and the next are only required not to throw; the link sheet that the
            // second one opens is checked below.
            info.getView().findViewById(R.id.font_color_btn).performClick();
            info.getView().findViewById(R.id.add_link_btn).performClick();
            // The link sheet lives two fragment managers down: in the child manager of the
            // formatterView fragment inside the info fragment.
            DialogFragment sheet = shown(info.getChildFragmentManager().findFragmentById(R.id.formatterView).getChildFragmentManager(), "LinkableSheet");
            TabLayout tabs = sheet.getView().findViewById(R.id.tab_layout);
            tabs.getTabAt(1).select();
            // "Tavern" is the pin's name and "Dragon" is the forum content's title, so each search
            // tab must find a row that campaign() saved.
            search(sheet, "Tavern");
            tabs.getTabAt(2).select();
            search(sheet, "Dragon");
            sheet.dismiss();
            BottomNavigationBar navigation = a.findViewById(R.id.navigation);
            // Tab 1 lists attachments (tagged "lore"); tab 2 lists maps, where the private map's
            // Desc "Short crypt" shows because its PinParent is this pin.
            navigation.selectTab(1);
            showsText(a, "lore");
            navigation.selectTab(2);
            showsText(a, "Short crypt");
            // Clicks the first map row's menu; its sheet's title must start with the map's title,
            // "Crypt".
            a.findViewById(R.id.adv_map_maker_menu).performClick();
            sheetShows("Crypt");
            return a;
        });
        check("GroupsActivity: CreateGroupBottomSheet new and modify", () -> {
            AppCompatActivity a = open(GroupsActivity.class);
            // The fab opens the new-group sheet under the tag "CreateGroupBottomSheet".
            a.findViewById(R.id.fab).performClick();
            DialogFragment sheet = shown(a.getSupportFragmentManager(), "CreateGroupBottomSheet");
            // The sheet must hold a color picker child fragment.
            assertTrue(sheet.getChildFragmentManager().findFragmentById(R.id.colorView) != null);
            // Dismissed first, so that the tag lookup after modify waits for the sheet that modify
            // opens rather than returning this one.
            sheet.dismiss();
            // Takes the first view with id modify, which belongs to a row of the saved "Scouts"
            // group.
            a.findViewById(R.id.modify).performClick();
            return shown(a.getSupportFragmentManager(), "CreateGroupBottomSheet").getActivity();
        });
        check("PinSettingActivity: CreatePinSettingBottomSheet new and modify", () -> {
            AppCompatActivity a = open(PinSettingActivity.class);
            a.findViewById(R.id.fabAddPinSetting).performClick();
            // With a null tag, shown() takes the first DialogFragment in the manager, so the test
            // does not depend on the sheet's tag.
            DialogFragment sheet = shown(a.getSupportFragmentManager(), null);
            assertTrue(sheet.getChildFragmentManager().findFragmentById(R.id.colorView) != null
                    && sheet.getChildFragmentManager().findFragmentById(R.id.markerView) != null);
            // Needed with a null tag: if this sheet stayed, findFirst would keep returning it
            // instead of the sheet that modify opens.
            sheet.dismiss();
            a.findViewById(R.id.modify).performClick();
            return shown(a.getSupportFragmentManager(), null).getActivity();
        });
        check("PartyMembersActivity: AddMemberBottomFragment", () -> {
            AppCompatActivity a = open(PartyMembersActivity.class);
            // The fab opens the add-member sheet under the tag "AddMemberBottomFragment".
            a.findViewById(R.id.fabAddMembers).performClick();
            return shown(a.getSupportFragmentManager(), "AddMemberBottomFragment").getActivity();
        });
        check("SettingsActivity: RenameBottomSheet", () -> {
            AppCompatActivity a = open(SettingsActivity.class);
            // as its popup's rename item shows it
            RenameBottomSheet sheet = new RenameBottomSheet();
            sheet.show(a.getSupportFragmentManager(), "RenameSheet");
            // The original name is the setting's Name, "Stormreach".
            sheet.setOriginalName(setting.getString("Name"));
            return shown(a.getSupportFragmentManager(), "RenameSheet").getActivity();
        });
        check("ShopActivity: StoreFragment, MultiStoreFragment", () -> {
            AppCompatActivity a = open(ShopActivity.class);
            // The store fragment needs a StoreConfig before it is added, so setCfg comes before
            // the transaction.
            MultiStoreFragment store = new MultiStoreFragment();
            store.setCfg(new StoreConfig());
            // commitNow adds the fragment synchronously over the activity's content view; the poll
            // below then waits until its view is shown.
            a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, store).commitNow();
            assertTrue(Host.idleUntil(() -> store.getView() != null && store.getView().isShown(), 15));
            return a;
        });
        check("MapDetailsPageActivity: MapMakerMapDetailsPageFragment, MapMakerSendRateFragment", () -> {
            AppCompatActivity a = open(MapDetailsPageActivity.class);
            // The details page is found by its tag, "page".
            Fragment page = a.getSupportFragmentManager().findFragmentByTag("page");
            RatingBar rating = page.getView().findViewById(com.cytevo.advmapmaker.R.id.adv_map_maker_feedback_rating);
            // A DPAD-right key press changes the rating as a user would; the test expects this to
            // show the page's child fragment tagged "rate".
            rating.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
            return shown(page.getChildFragmentManager(), "rate").getActivity();
        });
        check("MapStoreActivity: MapMakerFilterFragment, item menu", () -> {
            AppCompatActivity a = open(MapStoreActivity.class);
            // the public maps of every run: any row will do
            assertTrue(Host.idleUntil(() -> a.findViewById(R.id.adv_map_maker_menu) != null, 15));
            // Opens the first listed map's menu; because the row may be any public map, sheetShows
            // gets no title to check.
            a.findViewById(R.id.adv_map_maker_menu).performClick();
            sheetShows(null);
            return a;
        });
        check("MapMakerTextEditorActivity: details, level names, labels", () -> {
            AppCompatActivity a = open(MapMakerTextEditorActivity.class);
            TabLayout tabs = a.findViewById(com.cytevo.advmapmaker.R.id.adv_map_maker_tab_layout);
            // Tab 1 must show the level name from the first blob that campaign() wrote, and tab 2
            // must show the label "Gate" from the second blob.
            tabs.getTabAt(1).select();
            showsText(a, "Level one");
            tabs.getTabAt(2).select();
            showsText(a, "Gate");
            return a;
        });
        check("LoginMainPageActivity: LoginFragment, SignInFragment, ForgotPasswordFragment", () -> {
            // Logged out, the login screen shows its login form ("[Email]") instead of the
            // "Connecting…" text that its table row expects.
            ParseUser.logOut();
            AppCompatActivity a = open(in(LoginMainPageActivity.class), "[Email]");
            // The first fragment in the activity's manager is taken to be the login fragment.
            Fragment login = a.getSupportFragmentManager().getFragments().get(0);
            login.getView().findViewById(R.id.framework_register).performClick();
            // The sign-in sheet is dismissed before forgot-password is clicked, so that sheet is
            // looked up on its own.
            shown(login.getChildFragmentManager(), "signin").dismiss();
            login.getView().findViewById(R.id.framework_link_forgot).performClick();
            return shown(login.getChildFragmentManager(), "forgot").getActivity();
        });
        // As in the first test, every failure's label and stack head ends up in the message.
        assertEquals("", String.join("\n\n", failures));
    }

    @Test
    public void everyMenuInflatesAndRunTimeNamesResolve() throws Exception {
        // Needs no campaign: ConsentActivity only supplies a themed context and its menu inflater.
        AppCompatActivity a = Robolectric.buildActivity(ConsentActivity.class).setup().get();
        // one R for the three packages' resources
        assertEquals(new java.io.File("src/main/res/menu").list().length, R.menu.class.getFields().length);
        // Each R.menu field is a static int, which is read with getInt(null).
        for (Field f : R.menu.class.getFields()) {
            Menu menu = new MenuBuilder(a);
            a.getMenuInflater().inflate(f.getInt(null), menu);
            // A menu that inflates to nothing fails with the field's name as the message.
            assertTrue(f.getName(), menu.size() > 0);
        }
        // These are the names behind the personal forum's "string|forum_description" and
        // "string|forum_description_subtitle" titles; each must resolve to a positive string
        // resource id.
        for (String key : new String[]{"forum_description", "forum_description_subtitle"})
            assertTrue(key, com.cytevo.framework.utils.Utils.getInstance().getResourceId(a, key, "string") > 0);
    }

    /**
     * Like Callable, a step may throw any checked exception; check() discards the value it
     * returns.
     */
    private interface Step { Object run() throws Exception; }

    /** Runs a step; a failure is kept with the start of its stack so that the rest of the screens still run. */
    private void check(String what, Step step) {
        // Catches Throwable, so AssertionErrors and runtime errors are recorded as well as
        // exceptions.
        try {
            step.run();
        } catch (Throwable t) {
            java.io.StringWriter w = new java.io.StringWriter();
            t.printStackTrace(new java.io.PrintWriter(w));
            // Only the first 12 lines are kept: the message and up to 11 frames. A 40-line trace
            // is cut to 12 lines; a 5-line trace is kept whole.
            String[] lines = w.toString().split("\n");
            failures.add(what + ": " + String.join("\n", Arrays.asList(lines).subList(0, Math.min(12, lines.length))));
        }
    }

    /**
     * extras alternate key and value. A Boolean becomes a boolean extra, a ParseObject a
     * parcelable one, and anything else is cast to String, so null values are stored as null
     * strings and other types throw ClassCastException. An odd-length list throws
     * ArrayIndexOutOfBoundsException. For example, in(X, "adv", true) puts adv=true.
     */
    private static Intent in(Class<?> screen, Object... extras) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int k = 0; k < extras.length; k += 2) {
            Object v = extras[k + 1];
            if (v instanceof Boolean) i.putExtra((String) extras[k], (boolean) v);
            else if (v instanceof ParseObject) i.putExtra((String) extras[k], (ParseObject) v);
            else i.putExtra((String) extras[k], (String) v);
        }
        return i;
    }

    /** Opens the screen with the first intent of the table that names it. */
    private AppCompatActivity open(Class<?> screen) {
        // Rebuilds the table on each call, so campaign() must have run; rows are matched on the
        // full class name.
        for (Object[] row : screens())
            if (((Intent) row[0]).getComponent().getClassName().equals(screen.getName())) return open((Intent) row[0], (String) row[1]);
        // A class without a row in the table fails at once, with its name as the message.
        throw new IllegalArgumentException(screen.getName());
    }

    private static AppCompatActivity open(Intent intent, String text) {
        // Only MapActivity needs app-wide state that its caller sets before opening it.
        if (intent.getComponent().getClassName().equals(MapActivity.class.getName())) {
            // as SettingsActivity sets them when it opens a campaign
            ParseObject setting = intent.getParcelableExtra("mainsetting");
            // Read from the parcelled setting: RootMap is the root marker's id, and AdvancedMode
            // is true in the campaign.
            RPGCampaignManagerApp.currentRootMapId = setting.getString("RootMap");
            RPGCampaignManagerApp.isAdvancedMode = setting.getBoolean("AdvancedMode");
        }
        AppCompatActivity a = (AppCompatActivity) Host.launch(intent);
        // Waits for the content before drawing, so that drawing covers the loaded views.
        showsText(a, text);
        draw(a);
        return a;
    }

    /**
     * Draws the whole window into an ARGB bitmap, so the views' drawing code and drawables run.
     * Math.max(1, ...) is needed because createBitmap throws on a zero width or height; a window
     * that has not been laid out (0 x 0) gets a 1 x 1 bitmap.
     */
    private static void draw(Activity a) {
        View root = a.getWindow().getDecorView();
        root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                android.graphics.Bitmap.Config.ARGB_8888)));
    }

    /**
     * Never returns normally. In showsText it runs only when the wait fails, and its
     * AssertionError lists the texts the screen did show.
     */
    private static boolean shownWere(Object shown) {
        throw new AssertionError("shown: " + shown);
    }

    private static void showsText(Activity a, String text) {
        // The wait is evaluated first; if it fails, shownWere throws before assertTrue runs, so
        // the failure message carries the visible texts.
        assertTrue(a.getClass().getSimpleName() + " shows " + text, Host.idleUntil(() -> Host.texts(a).contains(text), 15) || shownWere(Host.texts(a)));
    }

    /** The intent that the action asks Android to start. */
    private static Intent next(Runnable action) {
        // Clears any earlier starts, so the intent returned comes from this action or is null if
        // the action started nothing.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        action.run();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Types into the search field of the sheet's current tab until its list shows the text. */
    private static void search(DialogFragment sheet, String text) {
        // The field is looked up again on each pass because a tab change can replace the sheet's
        // views. The query is set only when it differs, so polling does not retype it, and it is
        // never submitted.
        assertTrue(text, Host.idleUntil(() -> {
            androidx.appcompat.widget.SearchView field = sheet.getView().findViewById(R.id.searchView);
            if (field != null && !text.equals(field.getQuery().toString())) field.setQuery(text, false);
            return texts(sheet.getView()).contains(text);
        }, 15));
    }

    /** The bottom sheet with this tag (any, if null) shows its view. */
    private static DialogFragment shown(FragmentManager fm, String tag) {
        // A one-element array, because the lambda cannot assign a local variable.
        DialogFragment[] f = new DialogFragment[1];
        assertTrue("sheet shows", Host.idleUntil(() -> {
            // Looks the sheet up by tag, or takes the first DialogFragment when tag is null.
            Fragment found = tag != null ? fm.findFragmentByTag(tag)
                    : fm.getFragments().stream().filter(x -> x instanceof DialogFragment).findFirst().orElse(null);
            f[0] = (DialogFragment) found;
            // The sheet only counts once its view exists and its dialog is showing.
            return f[0] != null && f[0].getView() != null && f[0].getDialog() != null && f[0].getDialog().isShowing();
        }, 15));
        return f[0];
    }

    /** The latest dialog (a FrameworkKotlinMenu bottom sheet) shows and has items under its title. */
    private static void sheetShows(String title) {
        // Captured once, before the wait, so the dialog must already have been created when this
        // is called.
        Dialog d = ShadowDialog.getLatestDialog();
        // More than one text means a title plus at least one item.
        assertTrue(Host.idleUntil(() -> d.isShowing() && texts(d.getWindow().getDecorView()).size() > 1, 15));
        // The message lists all the sheet's texts; a null title skips the title check.
        assertTrue(texts(d.getWindow().getDecorView()).toString(), title == null || texts(d.getWindow().getDecorView()).get(0).startsWith(title));
        d.dismiss();
    }

    /**
     * Collects the non-empty texts depth-first, in child order, so a title placed before the items
     * comes first.
     */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** A campaign as CreateSettingsActivity, SettingsActivity and the forum, marker and map maker screens save it. */
    private void campaign() throws Exception {
        // Starts from a fresh process so that no state from an earlier test is carried over.
        Host.newProcess();
        master = Backend.newVerifiedUser("Master", "secret12");
        String me = master.getObjectId();
        // Saved first because every later row refers to its object id.
        setting = save(new ParseObject("Settings"), "Name", "Stormreach", "Owner", me, "Color", "0xFF0288D1", "AdvancedMode", true);
        String s = setting.getObjectId();
        // The root map's Parent and ParentSetting are both the setting's id; its image is a
        // generated 64 x 64 PNG.
        root = save(new ParseObject("Marker"), "Name", "World map", "Hidden", false, "Map", png("world.png"), "Owner", me, "PinSetting", "Root",
                "IsMap", true, "ParentSetting", s, "Parent", s);
        // QueryString is built as "settingId|rootId"; the pin extends it to
        // "settingId|rootId|pinId". SearchActivity receives the root's string.
        save(root, "QueryString", s + "|" + root.getObjectId());
        // RootMap can only be written once the root marker has been saved and has an id.
        save(setting, "RootMap", root.getObjectId());
        // The role row lists the setting under Master; its id is stored on the user as RoleId.
        save(master, "RoleId", save(new ParseObject("RPGRole"), "Owner", me, "Master", Arrays.asList(s)).getObjectId());
        save(new ParseObject("PinSetting"), "Setting", s, "Visibility", Arrays.asList("Party"), "WritePermission", Arrays.asList("Master"),
                "IsMap", true, "Color", "0xFF0288D1", "ImageType", "z", "FontName", "pinfont.ttf", "Owner", me, "Name", "Sub map");
        // The "Note" pin setting, writable by Master and Party, is the one the pin uses.
        ParseObject note = save(new ParseObject("PinSetting"), "Setting", s, "Visibility", Arrays.asList("Party"), "WritePermission",
                Arrays.asList("Master", "Party"), "IsMap", false, "Color", "0xFF0288D1", "ImageType", "x", "FontName", "pinfont.ttf", "Owner", me, "Name", "Note");
        // The pin sits at "32|32" on the root map; its Desc and DescMaster are the texts that the
        // marker screen's tabs must show.
        pin = save(new ParseObject("Marker"), "Name", "Tavern", "Hidden", false, "Owner", me, "PinSetting", note.getObjectId(), "IsMap", false,
                "ParentSetting", s, "Parent", root.getObjectId(), "Coordinates", "32|32", "Desc", "The inn", "DescMaster", "Secret door");
        save(pin, "QueryString", root.getString("QueryString") + "|" + pin.getObjectId());
        // The attachment's tag "lore" is the text that the marker's attachment tab must show.
        save(new ParseObject("Attachments"), "Parent", pin.getObjectId(), "File", png("plan.png"), "Thumb", png("plan_thumb.png"),
                "FileName", "plan.png", "Visibility", Arrays.asList("Party"), "Tags", Arrays.asList("lore"));
        save(new ParseObject("Group"), "Color", "0xFF448AFF", "Name", "Scouts", "Setting", s, "Owner", me, "Members", new ArrayList<String>());
        // Owner here is the user object itself, whereas most rows store the id string.
        forum = save(new ParseObject("Forum"), "Setting", s, "Color", "0xFF388E3C", "Owner", master, "Visibility", "Master", "Title", "Lore",
                "SubTitle", "World");
        // The personal forum: its Visibility is the master's id and its titles are "string|"
        // resource names.
        save(new ParseObject("Forum"), "Setting", s, "Color", "0xFF388E3C", "Owner", master, "Visibility", me,
                "Title", "string|forum_description", "SubTitle", "string|forum_description_subtitle");
        // CommentNum 1 matches the single comment saved next.
        content = save(new ParseObject("ForumContent"), "Setting", s, "Title", "Dragon", "Text", "A red one", "Parent", forum.getObjectId(),
                "Visibility", "Master", "Owner", me, "CommentNum", 1);
        save(new ParseObject("Comments"), "Owner", master, "Parent", content.getObjectId(), "Setting", s, "Msg", "Beware");

        // a map file as the map maker writes it: the dungeon blob (version, group name, levels: id, tile w, h, name) and the labels
        MapMakerMapFile file = MapMakerMapFile.createMapMakerFile();
        file.updateMapInfo("Crypt", "Short crypt", "Long crypt", "Author", "en");
        // The first blob holds the level with name "Level one", the second the label "Gate";
        // between them are 8 zero bytes, and the last argument is null.
        file.updateMapInfo(blob(18, "Crypt", 1, 0, 8, 8, "Level one"), new byte[8], blob(1, "1", "Gate", "Closed", "Trapped"), null);
        file.setParseOwnerObjectId(me);
        // The same bytes are written locally and uploaded in both map rows.
        byte[] bytes = file.prepareSaveFileData();
        mapFileName = file.getFileName();
        // Saved under "RPGCM", the folderName extra that the map maker rows pass.
        com.cytevo.advmapmaker.util.Utils.getInstance().saveMapFile(RuntimeEnvironment.getApplication(), mapFileName, bytes, "RPGCM");
        // The public map belongs to another owner and has Public true, so the store lists it.
        publicMap = save(new ParseObject("TiledMaps"), "Title", "Crypt", "Desc", "Short crypt", "Author", "Author", "Language", "en",
                "Languages", Arrays.asList("en"), "Owner", "someone-else", "Public", true, "DownloadNumber", 0, "MapVersion", 1, "EditorVersionString", "1.0.4",
                "Map", new ParseFile(mapFileName + ".tmm", bytes));
        // The private copy belongs to the master and points at the pin (PinParent) and at the
        // public map (PublicMapParent), which is how the marker screen and the details page find
        // it.
        privateMap = save(new ParseObject("TiledMaps"), "Title", "Crypt", "Desc", "Short crypt", "Author", "Author", "Language", "en",
                "Languages", Arrays.asList("en"), "Owner", me, "Public", false, "MapVersion", 1, "PinParent", pin.getObjectId(),
                "PublicMapParent", publicMap.getObjectId(), "Map", new ParseFile(mapFileName + ".tmm", bytes));
    }

    /**
     * Puts the key/value pairs, saves synchronously and returns the same object, so calls can
     * nest, as with the role id saved on the master.
     */
    private static <T extends ParseObject> T save(T o, Object... kv) throws Exception {
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        o.save();
        return o;
    }

    /** Big-endian ints, and strings as their length and UTF-8 bytes. */
    private static byte[] blob(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object p : parts) {
            // Non-strings add no payload bytes, so an Integer is written as 4 bytes alone; any
            // other type throws ClassCastException at the cast below.
            byte[] b = p instanceof String ? ((String) p).getBytes(java.nio.charset.StandardCharsets.UTF_8) : new byte[0];
            // For example, blob(1, "Gate") gives 00 00 00 01, then 00 00 00 04 and the 4 bytes of
            // "Gate": 12 bytes in all.
            out.write(java.nio.ByteBuffer.allocate(4).putInt(p instanceof String ? b.length : (Integer) p).array(), 0, 4);
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    /**
     * Makes a 64 x 64 checkerboard PNG and saves it to the backend before returning it, so that
     * the rows which refer to it point at a stored file.
     */
    private static ParseFile png(String name) throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // The two colors alternate in 16-pixel squares: pixel (20, 5) gives 20/16 + 5/16 = 1 + 0 =
        // 1, an odd sum, so it takes the second color.
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) image.setRGB(x, y, (x / 16 + y / 16) % 2 == 0 ? 0x4CAF50 : 0x795548);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        ParseFile f = new ParseFile(name, out.toByteArray());
        f.save();
        return f;
    }
}
