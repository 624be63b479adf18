/*
 * Robolectric tests that drive the forum screens against a Parse backend, checking both what the
 * lists show and which rows the server ends up holding. Each test calls campaign() for its own
 * Settings, roles and personal boards, then seeds more rows with board, topic and comment, logs in
 * as the master or a player, and launches ForumActivity with the extras a drawer entry would pass.
 * From there it clicks rows, menus and dialogs, following screens with next() and handing results
 * back with returnResult. The order of calls matters: topic() and boards() both read the current
 * user, so login must come before them.
 */
package com.cytevo.rpg.campaign.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.framework.view.EditableTextView;
import com.cytevo.rpg.campaign.manager.activities.CreateForumActivity;
import com.cytevo.rpg.campaign.manager.activities.CreateForumContentActivity;
import com.cytevo.rpg.campaign.manager.activities.ForumActivity;
import com.cytevo.rpg.campaign.manager.activities.ForumContentActivity;
import com.cytevo.rpg.campaign.manager.activities.MapActivity;
import com.cytevo.rpg.campaign.manager.activities.MarkerActivity;
import com.cytevo.rpg.campaign.manager.activities.SubForumActivity;
import com.cytevo.rpg.campaign.manager.adapters.ForumAdapter;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.cytevo.rpg.campaign.manager.Host.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Forums: boards, topics and comments of a campaign, personal boards, as Master and as player. */
@RunWith(RobolectricTestRunner.class)
public class ForumsTest {

    /**
     * Every user campaign() creates gets this password, and login() relies on it, so a user made
     * with any other password cannot log in here.
     */
    private static final String PW = "Secret-123";
    /**
     * Expected row text of the board campaign() gives each player, once the list resolves its
     * "string|" title and subtitle and texts() joins them with " / ".
     */
    private static final String NOTES = "Personal notes / A private board between you and the master";

    /** A campaign as CreateSettingsActivity and two accepted invites leave it: Settings, RPGRoles, each player's personal board. */
    private static class Campaign {
        /**
         * objectId of the Settings row; it is stored as "Setting" in every seeded row and passed
         * as the settingId extra.
         */
        String id;
        /**
         * master owns the Settings row and holds the Master role; alice and bruno hold the Party
         * role and each owns one personal board.
         */
        ParseUser master, alice, bruno;
    }

    /**
     * The Settings row is saved before any role or board because their setting references only
     * exist after that save; each player's board has that player's objectId as Visibility, the
     * same value boards() passes for a personal list.
     */
    private Campaign campaign() throws Exception {
        Campaign c = new Campaign();
        c.master = Backend.newVerifiedUser("Master", PW);
        ParseObject setting = new ParseObject("Settings");
        setting.put("Name", "Forum campaign");
        setting.put("Owner", c.master.getObjectId());
        setting.put("Color", "0xFF0288D1");
        setting.save();
        c.id = setting.getObjectId();
        role(c.master, "Master", c.id);
        c.alice = Backend.newVerifiedUser("Alice", PW);
        role(c.alice, "Party", c.id);
        board(c, c.alice, c.alice.getObjectId(), "string|forum_description");
        c.bruno = Backend.newVerifiedUser("Bruno", PW);
        role(c.bruno, "Party", c.id);
        board(c, c.bruno, c.bruno.getObjectId(), "string|forum_description");
        return c;
    }

    /**
     * Gives the user one RPGRole whose array named by list ("Master" or "Party") holds the setting
     * id, then points the user's RoleId at it; addUnique keeps a repeated id from being stored
     * twice.
     */
    private static void role(ParseUser user, String list, String settingId) throws Exception {
        ParseObject role = new ParseObject("RPGRole");
        role.put("Owner", user.getObjectId());
        role.addUnique(list, settingId);
        role.save();
        // The role's objectId is only known after role.save() above, so the user is saved second.
        user.put("RoleId", role.getObjectId());
        user.save();
    }

    /** A Forum row as CreateForumActivity and the invite save it. */
    private static ParseObject board(Campaign c, ParseUser owner, String visibility, String title) throws Exception {
        // Visibility is "Master", "Party" or one member's objectId, and it decides who sees the
        // board; a title without the "string|" prefix gets "About " plus the title as subtitle, so
        // "Tavern" lists as "Tavern / About Tavern".
        ParseObject forum = new ParseObject("Forum");
        forum.put("Setting", c.id);
        forum.put("Color", "0xFF2196F3");
        forum.put("Owner", owner);
        forum.put("Visibility", visibility);
        forum.put("Title", title);
        forum.put("SubTitle", title.startsWith("string|") ? "string|forum_description_subtitle" : "About " + title);
        forum.save();
        return forum;
    }

    /** A ForumContent row as CreateForumContentActivity saves it. */
    private static ParseObject topic(Campaign c, ParseObject board, String title, String text) throws Exception {
        // Owner is stored as the current user's objectId string, not as a pointer the way Forum
        // and Comments store it, so a user must be logged in before this is called.
        ParseObject topic = new ParseObject("ForumContent");
        topic.put("Setting", c.id);
        topic.put("Title", title);
        topic.put("Text", text);
        topic.put("Parent", board.getObjectId());
        // A topic takes its board's Visibility, so a topic on a "Party" board is stored with
        // "Party", which the creation test checks for a topic made through the UI.
        topic.put("Visibility", board.getString("Visibility"));
        topic.put("Owner", ParseUser.getCurrentUser().getObjectId());
        // The count starts at 0 and comment() never raises it, so tests that want a count shown
        // increment and save it themselves.
        topic.put("CommentNum", 0);
        topic.save();
        return topic;
    }

    /** A Comments row as ForumContentActivity saves it. */
    private static void comment(Campaign c, ParseObject topic, ParseUser owner, String msg) throws Exception {
        // Owner is a user pointer and Parent is the topic's objectId; that Parent value is what
        // the deletion tests query to confirm the comments are gone.
        ParseObject comment = new ParseObject("Comments");
        comment.put("Owner", owner);
        comment.put("Parent", topic.getObjectId());
        comment.put("Setting", c.id);
        comment.put("Msg", msg);
        comment.save();
    }

    private static void login(ParseUser user) throws Exception {
        // From here on, getCurrentUser() returns this user, and saves and visibility checks depend
        // on that.
        ParseUser.logIn(user.getUsername(), PW);
    }

    /** ForumActivity as MapActivity's drawer starts it ("forums" or "personal_forums"), once its list is loaded. */
    private static ForumActivity boards(Campaign c, String roleId, boolean personal) {
        // The extras follow the drawer's two entries: for the personal list the visibility is the
        // current user's objectId, matching the personal boards; otherwise it is the role name
        // itself.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForumActivity.class);
        intent.putExtra("settingId", c.id);
        intent.putExtra("roleId", roleId);
        intent.putExtra("visibility", personal ? ParseUser.getCurrentUser().getObjectId() : roleId);
        intent.putExtra("title", "Forums");
        intent.putExtra("subtitle", "");
        intent.putExtra("isPersonal", personal);
        ForumActivity activity = (ForumActivity) Host.launch(intent);
        // The wait ends at the first row, which may be a section header alone, so tests that need
        // the whole list wait again for an exact count.
        assertTrue(Host.idleUntil(() -> count(activity) > 0, 15));
        return activity;
    }

    /** The activity that the current one asks for, started. */
    private static Activity next() {
        // Fails the test when the current screen started nothing within the wait; otherwise the
        // started intent is launched and returned.
        Intent next = Host.nextStarted(15);
        assertNotNull(next);
        return Host.launch(next);
    }

    /** Finishes a screen started for a result and hands its result to the caller, as Android would. */
    private static void returnResult(Activity from, Activity to) {
        // The result exists only once the started screen has finished, so delivery waits for
        // isFinishing; the screen's own intent stands in as the request, and the caller reloads
        // its list on receiving it.
        assertTrue(Host.idleUntil(from::isFinishing, 15));
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /**
     * Reads 0 while no adapter is attached yet, which lets callers poll this before the list has
     * loaded.
     */
    private static int count(Activity activity) {
        RecyclerView rv = activity.findViewById(R.id.my_recycler_view);
        return rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount();
    }

    private static View row(Activity activity, int position) {
        RecyclerView rv = activity.findViewById(R.id.my_recycler_view);
        // A RecyclerView only binds holders near the visible area, so the row is scrolled into
        // view and waited for; the result is null if it never binds.
        rv.scrollToPosition(position);
        Host.idleUntil(() -> rv.findViewHolderForAdapterPosition(position) != null, 5);
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** The texts of the list's rows, each row's shown texts joined by " / ". */
    private static List<String> rows(Activity activity) {
        List<String> out = new ArrayList<>();
        // a list that changes meanwhile (a reload) gives no row for a position past its new end
        for (int i = 0; i < count(activity); i++) {
            // count is read again on every pass, so a shrinking list ends the loop early instead
            // of reaching past its end.
            View row = row(activity, i);
            if (row != null) out.add(texts(row));
        }
        return out;
    }

    private static View row(Activity activity, String text) {
        // The text must equal a whole row as rows() builds it, for example "Tavern / About
        // Tavern", not just a title.
        return row(activity, rows(activity).indexOf(text));
    }

    /**
     * Collects text depth first: a TextView (an EditText included) gives its text, and a group
     * gives its visible children joined by " / "; a hidden child such as a GONE menu button adds
     * nothing, and any other view gives "".
     */
    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        List<String> out = new ArrayList<>();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (((ViewGroup) v).getChildAt(i).getVisibility() == View.VISIBLE) out.add(texts(((ViewGroup) v).getChildAt(i)));
        // Images and blank texts would otherwise leave empty parts between separators, as in
        // "Tavern /  / About Tavern".
        out.removeIf(String::isEmpty);
        return String.join(" / ", out);
    }

    /** Opens a row's menu and picks "Delete", then answers the question with its positive button; returns the question. */
    private static String deleteRow(View row) {
        row.findViewById(R.id.item_menu).performClick();
        // The row menu opens in a popup window, so its list is taken from the latest popup's
        // content view.
        ListView menu = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        // The menu must hold exactly one entry, Delete; a row that offered more entries would fail
        // here.
        assertTrue(Host.idleUntil(() -> menu.getChildCount() == 1, 5));
        menu.performItemClick(menu.getChildAt(0), 0, menu.getItemIdAtPosition(0));
        // The confirmation must be the newest dialog; its message is read before confirming, so
        // tests can compare the question text.
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        String asked = ((TextView) question.findViewById(android.R.id.message)).getText().toString();
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return asked;
    }

    /** The item of the activity's options menu, as its action bar shows it. */
    private static MenuItem menuItem(Activity activity, int id) {
        // The menu is inflated onto the toolbar in the decor view, possibly after launch, so the
        // item is waited for; tests pass it to onOptionsItemSelected directly instead of tapping
        // it.
        Toolbar bar = find(activity.getWindow().getDecorView(), Toolbar.class);
        assertTrue(Host.idleUntil(() -> bar.getMenu().findItem(id) != null, 5));
        return bar.getMenu().findItem(id);
    }

    private static String dialogText() {
        // Returns "" while no dialog has shown yet, so a polling condition can call this before
        // the dialog appears without failing.
        return ShadowDialog.getLatestDialog() == null ? "" : texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static List<ParseObject> rowsOf(String className, String key, String value) throws Exception {
        // An empty result is how the deletion tests confirm a row is gone on the server.
        return ParseQuery.getQuery(className).whereEqualTo(key, value).find();
    }

    private static ForumContentActivity openTopic(Campaign c, ParseObject board, String roleId, String title) {
        ForumActivity forums = boards(c, roleId, false);
        // The board row is matched by its saved Title and SubTitle, which is how texts() renders a
        // board row.
        row(forums, board.getString("Title") + " / " + board.getString("SubTitle")).performClick();
        Activity sub = next();
        // Topic rows can carry a comment count after the title, such as "Rumours / 1", so the row
        // is matched by prefix and the first match is opened.
        assertTrue(Host.idleUntil(() -> rows(sub).stream().anyMatch(r -> r.startsWith(title)), 15));
        row(sub, rows(sub).stream().filter(r -> r.startsWith(title)).findFirst().get()).performClick();
        ForumContentActivity content = (ForumContentActivity) next();
        // The screen is handed back only once it has set the send button's listener, which the
        // comment-sending steps need.
        assertTrue(Host.idleUntil(() -> content.findViewById(R.id.send).hasOnClickListeners(), 15));
        return content;
    }

    @Test
    public void masterSeesEveryBoardUnderItsSectionWithTheRightStickyHeader() throws Exception {
        // As master, the list has fixed Master and Party sections first, then one section per
        // member holding that member's boards, whoever created them.
        Campaign c = campaign();
        login(c.master);
        board(c, c.master, "Master", "Secrets");
        board(c, c.master, "Party", "Tavern");
        // A board that a Master makes for one member belongs to that member, in that member's section.
        board(c, c.alice, c.alice.getObjectId(), "Diary");

        ForumActivity activity = boards(c, "Master", false);
        List<String> rows = rows(activity);
        List<String> alice = Arrays.asList("Alice", "Diary / About Diary", NOTES), bruno = Arrays.asList("Bruno", NOTES);
        List<String> expected = new ArrayList<>(Arrays.asList("Master forum", "Secrets / About Secrets", "Party forum", "Tavern / About Tavern"));
        // The server does not fix which member's section comes first, so the expectation takes the
        // order the screen shows: alice's three entries before bruno's two, or the reverse.
        expected.addAll(rows.indexOf("Alice") < rows.indexOf("Bruno") ? alice : bruno);
        expected.addAll(rows.indexOf("Alice") < rows.indexOf("Bruno") ? bruno : alice);
        // Within a member's section the boards come in the server's order, which no query fixes: sorted here.
        List<String> shown = new ArrayList<>(rows);
        for (String member : new String[]{"Alice", "Bruno"}) {
            // A member's section runs from just after that member's header to the next member
            // header or the list's end; sorting it puts "Diary / About Diary" before the notes
            // row, matching the expectation.
            int end = shown.indexOf(member) + 1;
            while (end < shown.size() && !Arrays.asList("Alice", "Bruno").contains(shown.get(end))) end++;
            // subList is a view of shown, so sorting it reorders shown in place.
            Collections.sort(shown.subList(shown.indexOf(member) + 1, end));
        }
        assertEquals(expected, shown);
        // While a row is on top, the sticky header shows the header of that row's section: Bruno's for Bruno's board.
        String header = null;
        // header holds the last section header seen, so each board must map to the header above it
        // and each header row to itself.
        for (int i = 0; i < rows.size(); i++) {
            if (Arrays.asList("Master forum", "Party forum", "Alice", "Bruno").contains(rows.get(i))) header = rows.get(i);
            assertEquals("row " + i, header, stickyHeader(activity, i));
        }
    }

    /** The text that the sticky header shows while the row at this position is on top, as StickyHeaderItemDecorator gets it. */
    private static String stickyHeader(Activity activity, int position) {
        // Builds and binds a throwaway header holder for the header position the adapter reports,
        // so the check needs no drawing or scrolling.
        RecyclerView rv = activity.findViewById(R.id.my_recycler_view);
        ForumAdapter adapter = (ForumAdapter) rv.getAdapter();
        RecyclerView.ViewHolder header = adapter.onCreateHeaderViewHolder(rv);
        adapter.onBindHeaderViewHolder(header, adapter.getHeaderPositionForItem(position));
        return texts(header.itemView);
    }

    @Test
    public void aPlayerSeesThePartyBoardsAndOnlyTheirOwnPersonalBoards() throws Exception {
        // A Party player must see only the Party boards, whoever owns them, and no Master board or
        // other member's board.
        Campaign c = campaign();
        login(c.master);
        board(c, c.master, "Master", "Secrets");
        board(c, c.master, "Party", "Tavern");
        login(c.alice);
        board(c, c.alice, "Party", "Alice's quests");

        ForumActivity forums = boards(c, "Party", false);
        // Three rows means the "Party forum" header plus Tavern and alice's own board; Secrets and
        // the members' personal boards are left out.
        assertTrue(Host.idleUntil(() -> count(forums) == 3, 15));
        List<String> rows = rows(forums);
        assertEquals("Party forum", rows.get(0));
        assertTrue(rows.containsAll(Arrays.asList("Tavern / About Tavern", "Alice's quests / About Alice's quests")));
        // Only the boards they own offer the delete menu.
        assertEquals(View.GONE, row(forums, "Tavern / About Tavern").findViewById(R.id.item_menu).getVisibility());
        assertEquals(View.VISIBLE, row(forums, "Alice's quests / About Alice's quests").findViewById(R.id.item_menu).getVisibility());

        ForumActivity personal = boards(c, "Party", true);
        // The personal list holds only alice's own board under its own header.
        assertEquals(Arrays.asList("Player forum", NOTES), rows(personal));
    }

    @Test
    public void theMasterCreatesABoardThatOnlyOneMemberSees() throws Exception {
        Campaign c = campaign();
        login(c.master);
        // The master creates a board through the UI with one member as its audience.
        ForumActivity forums = boards(c, "Master", false);
        forums.findViewById(R.id.fabadd).performClick();
        CreateForumActivity create = (CreateForumActivity) next();
        Spinner visibility = create.findViewById(R.id.visibility);
        // The spinner offers four audiences: Party and Master first, then one entry per member in
        // no fixed order, so Bruno is selected by name.
        assertTrue(Host.idleUntil(() -> visibility.getAdapter() != null && visibility.getAdapter().getCount() == 4, 15));
        List<String> choices = new ArrayList<>();
        for (int i = 0; i < 4; i++) choices.add((String) visibility.getAdapter().getItem(i));
        assertEquals(Arrays.asList("Party", "Master"), choices.subList(0, 2));
        visibility.setSelection(choices.indexOf("Bruno"));
        ((EditText) create.findViewById(R.id.title)).setText("Bruno's backstory");
        ((EditText) create.findViewById(R.id.subtitle)).setText("Only for Bruno");
        create.findViewById(R.id.create).performClick();
        // Without the returned result the list would not reload and the new board would never
        // appear.
        returnResult(create, forums);

        assertTrue(Host.idleUntil(() -> rows(forums).contains("Bruno's backstory / Only for Bruno"), 15));
        // include("Owner") fetches the user behind the pointer; both Visibility and Owner must be
        // bruno's, not the master's who created it.
        ParseObject saved = ParseQuery.getQuery("Forum").whereEqualTo("Setting", c.id).whereEqualTo("Title", "Bruno's backstory").include("Owner").getFirst();
        assertEquals(c.bruno.getObjectId(), saved.getString("Visibility"));
        assertEquals(c.bruno.getObjectId(), saved.getParseUser("Owner").getObjectId());
        // The new board sits under Bruno's section header in the master's list.
        assertEquals("Bruno", stickyHeader(forums, rows(forums).indexOf("Bruno's backstory / Only for Bruno")));
    }

    @Test
    public void aPlayersNewPersonalBoardNeedsTitleAndSubtitle() throws Exception {
        Campaign c = campaign();
        login(c.alice);
        ForumActivity personal = boards(c, "Party", true);
        personal.findViewById(R.id.fabadd).performClick();
        CreateForumActivity create = (CreateForumActivity) next();
        // A personal board's audience is fixed to its creator, so the player gets no visibility
        // choice.
        assertEquals(View.GONE, create.findViewById(R.id.visibility).getVisibility());
        MenuItem done = menuItem(create, R.id.save);
        // Saving with both fields empty must flag each field and keep the screen open instead of
        // saving.
        create.onOptionsItemSelected(done);
        assertEquals("Please enter a title", ((EditText) create.findViewById(R.id.title)).getError().toString());
        assertEquals("Please enter a subtitle", ((EditText) create.findViewById(R.id.subtitle)).getError().toString());
        assertFalse(create.isFinishing());

        ((EditText) create.findViewById(R.id.title)).setText("Clues");
        ((EditText) create.findViewById(R.id.subtitle)).setText("What I found");
        create.onOptionsItemSelected(done);
        // Once both fields are filled, the save finishes the screen and its result makes the
        // personal list reload.
        returnResult(create, personal);
        assertTrue(Host.idleUntil(() -> rows(personal).contains("Clues / What I found"), 15));
        ParseObject saved = ParseQuery.getQuery("Forum").whereEqualTo("Setting", c.id).whereEqualTo("Title", "Clues").getFirst();
        assertEquals(c.alice.getObjectId(), saved.getString("Visibility"));
        assertEquals(c.alice.getObjectId(), saved.getParseUser("Owner").getObjectId());
    }

    @Test
    public void theMasterDeletesABoardWithItsTopicsAndComments() throws Exception {
        Campaign c = campaign();
        login(c.master);
        // Deleting a board must cascade: the Forum row, its topics, and those topics' comments.
        ParseObject tavern = board(c, c.master, "Party", "Tavern");
        ParseObject topic = topic(c, tavern, "Rumours", "");
        comment(c, topic, c.master, "Heard one");

        ForumActivity forums = boards(c, "Master", false);
        deleteRow(row(forums, "Tavern / About Tavern"));
        // The non-empty count makes sure the check sees the reloaded list rather than one caught
        // empty mid-reload.
        assertTrue(Host.idleUntil(() -> !rows(forums).contains("Tavern / About Tavern") && count(forums) > 0, 15));
        assertTrue(rowsOf("Forum", "objectId", tavern.getObjectId()).isEmpty());
        assertTrue(rowsOf("ForumContent", "Parent", tavern.getObjectId()).isEmpty());
        assertTrue(rowsOf("Comments", "Parent", topic.getObjectId()).isEmpty());
    }

    @Test
    public void deletingABoardThatIsAlreadyGoneShowsTheServersMessage() throws Exception {
        Campaign c = campaign();
        login(c.master);
        // The row is removed on the server before the delete is picked, so the list still shows it
        // and the delete fails.
        ParseObject tavern = board(c, c.master, "Party", "Tavern");
        ForumActivity forums = boards(c, "Master", false);
        Backend.rest("DELETE", "/classes/Forum/" + tavern.getObjectId(), null);
        deleteRow(row(forums, "Tavern / About Tavern"));
        // The cloud function answers "404|Object not found"; its message is shown.
        assertTrue(Host.idleUntil(() -> dialogText().contains("Object not found"), 15));
    }

    @Test
    public void aBoardListsItsTopicsAndTakesANewOne() throws Exception {
        Campaign c = campaign();
        login(c.master);
        ParseObject tavern = board(c, c.master, "Party", "Tavern");
        ParseObject rumours = topic(c, tavern, "Rumours", "Heard at the bar");
        // Raising CommentNum to 1 is what makes the topic row read "Rumours / 1".
        rumours.increment("CommentNum");
        rumours.save();
        login(c.alice);
        ForumActivity forums = boards(c, "Party", false);
        row(forums, "Tavern / About Tavern").performClick();
        SubForumActivity sub = (SubForumActivity) next();
        // Two rows: the board's subtitle as a header, then the one topic.
        assertTrue(Host.idleUntil(() -> count(sub) == 2, 15));
        assertEquals(Arrays.asList("About Tavern", "Rumours / 1"), rows(sub));

        sub.findViewById(R.id.fabadd).performClick();
        CreateForumContentActivity create = (CreateForumContentActivity) next();
        // Creating with an empty title must flag the title field.
        create.findViewById(R.id.create).performClick();
        assertEquals("Please enter a title for the post", ((EditText) create.findViewById(R.id.title)).getError().toString());
        ((EditText) create.findViewById(R.id.title)).setText("Missing cat");
        ((EditText) create.findViewById(R.id.text)).setText("Black, answers to Shadow");
        create.findViewById(R.id.create).performClick();
        returnResult(create, sub);
        // A topic with no comments lists as its title alone, so the exact text "Missing cat" is
        // expected.
        assertTrue(Host.idleUntil(() -> rows(sub).contains("Missing cat"), 15));

        ParseObject saved = ParseQuery.getQuery("ForumContent").whereEqualTo("Parent", tavern.getObjectId()).whereEqualTo("Title", "Missing cat").getFirst();
        assertEquals("Black, answers to Shadow", saved.getString("Text"));
        assertEquals(c.id, saved.getString("Setting"));
        // The new topic takes the board's "Party" visibility, alice's id as a string Owner, and a
        // comment count of 0.
        assertEquals("Party", saved.getString("Visibility"));
        assertEquals(c.alice.getObjectId(), saved.getString("Owner"));
        assertEquals(0, saved.getInt("CommentNum"));
    }

    @Test
    public void aPlayerDeletesTheirTopicWithItsComments() throws Exception {
        Campaign c = campaign();
        login(c.master);
        ParseObject tavern = board(c, c.master, "Party", "Tavern");
        // A topic by the master and one by alice, so the menu check can compare an owned topic
        // with a foreign one.
        topic(c, tavern, "House rules", "");
        login(c.alice);
        ParseObject mine = topic(c, tavern, Host.saved("Lost and found"), "");
        comment(c, mine, c.alice, "A sword");

        ForumActivity forums = boards(c, "Party", false);
        row(forums, "Tavern / About Tavern").performClick();
        SubForumActivity sub = (SubForumActivity) next();
        // Three rows: the subtitle header and the two topics.
        assertTrue(Host.idleUntil(() -> count(sub) == 3, 15));
        assertEquals(View.GONE, row(sub, "House rules").findViewById(R.id.item_menu).getVisibility());
        // The question names the post's title.
        assertEquals("Do you really want to delete the post Lost and found?", deleteRow(row(sub, "Lost and found")));
        assertTrue(Host.idleUntil(() -> count(sub) == 2 && !rows(sub).contains("Lost and found"), 15));
        assertTrue(rowsOf("ForumContent", "objectId", mine.getObjectId()).isEmpty());
        assertTrue(rowsOf("Comments", "Parent", mine.getObjectId()).isEmpty());
        // Only alice's topic and its comment go; the master's topic stays, leaving one topic under
        // the board.
        assertEquals(1, rowsOf("ForumContent", "Parent", tavern.getObjectId()).size());
    }

    @Test
    public void aTopicIsShownFormattedEditedWithTheToolbarAndCommentedNewestFirst() throws Exception {
        Campaign c = campaign();
        login(c.master);
        ParseObject tavern = board(c, c.master, "Party", "Tavern");
        login(c.alice);
        // The stored text is HTML; "Meet at " is 8 characters, so "dawn" spans 8 to 12 and must be
        // shown bold without its tags.
        ParseObject plan = topic(c, tavern, "Plan", "Meet at <b>dawn</b>");
        comment(c, plan, c.bruno, "I'll be late");
        plan.increment("CommentNum");
        plan.save();

        ForumContentActivity content = openTopic(c, tavern, "Party", "Plan");
        EditableTextView title = content.findViewById(R.id.titleEdit), text = content.findViewById(R.id.descEdit);
        assertEquals("Plan", title.getText().toString());
        assertEquals("Meet at dawn", text.getText().toString());
        assertEquals(Typeface.BOLD, ((Spanned) text.getText()).getSpans(8, 12, StyleSpan.class)[0].getStyle());

        title.requestFocus();
        title.setText("Plan B");
        // Each field is focused before it is changed, as a user would do.
        text.requestFocus();
        text.setText("Meet at noon");
        // Selecting 8 to 12 covers "noon", and the bold button wraps it, so the saved HTML must
        // contain "<b>noon</b>".
        text.setSelection(8, 12);
        content.findViewById(R.id.bold_btn).performClick();
        content.onOptionsItemSelected(menuItem(content, R.id.save));
        assertTrue(Host.idleUntil(() -> fetch(plan).getString("Title").contains("Plan B"), 15));
        assertTrue(fetch(plan).getString("Text"), fetch(plan).getString("Text").contains("Meet at <b>noon</b>"));

        // Sent offline, the comment waits for Retry, which posts it once the device is back online.
        // Android grants this normal permission at install, and Parse needs it for its offline saves; Robolectric grants none.
        shadowOf(content.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) content.getSystemService(Context.CONNECTIVITY_SERVICE));
        network.setDefaultNetworkActive(false);
        ((EditText) content.findViewById(R.id.add_comment)).setText("See you there");
        content.findViewById(R.id.send).performClick();
        assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 10));
        // The network is back before Retry is pressed, so the retried send reaches the server.
        network.setDefaultNetworkActive(true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        RecyclerView comments = content.findViewById(R.id.my_recycler_view);
        assertTrue(Host.idleUntil(() -> comments.getAdapter().getItemCount() == 2, 15));
        // Comments are newest first: alice's new one on top, bruno's earlier one below; each row
        // starts with the author's name and ends with the message.
        assertTrue(rows(content).get(0).startsWith("Alice / "));
        assertTrue(rows(content).get(0).endsWith(" / See you there"));
        assertTrue(rows(content).get(1).endsWith(" / I'll be late"));
        // The topic now has two comments, so the new one is picked by its message.
        ParseObject saved = rowsOf("Comments", "Parent", plan.getObjectId()).stream().filter(o -> o.getString("Msg").equals("See you there")).findFirst().get();
        assertEquals(c.alice.getObjectId(), saved.getParseUser("Owner").getObjectId());
        assertEquals(c.id, saved.getString("Setting"));
        // 2 is the 1 set by the test plus 1 added by the app for the new comment.
        assertTrue(Host.idleUntil(() -> fetch(plan).getInt("CommentNum") == 2, 15));
    }

    private static ParseObject fetch(ParseObject object) {
        try {
            // Reads a fresh copy from the server rather than the cached object, so changes made by
            // the app show; the checked exception is wrapped so this can run inside idleUntil's
            // lambdas.
            return ParseQuery.getQuery(object.getClassName()).get(object.getObjectId());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void linksInATopicOpenTheirMarkerMapTopicOrPage() throws Exception {
        Campaign c = campaign();
        login(c.master);
        ParseObject tavern = board(c, c.master, "Party", "Tavern");
        ParseObject target = topic(c, tavern, "Dragon lore", "Old and <i>wise</i>");
        topic(c, tavern, "Links", "**l**Cave[m:pin1]**/l** **l**World[mp:map1]**/l** **l**Lore[b:" + target.getObjectId()
                + "]**/l** **l**Wiki[https://example.com/wiki]**/l**");
        ForumContentActivity content = openTopic(c, tavern, "Master", "Links");
        Spanned text = (Spanned) ((EditText) content.findViewById(R.id.descEdit)).getText();
        // Only the labels remain in the shown text.
        assertEquals("Cave World Lore Wiki", text.toString());
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The spans are sorted by start, so index 0 is Cave, 1 World, 2 Lore and 3 Wiki.
        Arrays.sort(links, (a, b) -> text.getSpanStart(a) - text.getSpanStart(b));

        links[0].onClick(content.findViewById(R.id.descEdit));
        Intent marker = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MarkerActivity.class.getName(), marker.getComponent().getClassName());
        assertEquals(Arrays.asList("pin1", "Master", c.id), Arrays.asList(marker.getStringExtra("pinId"), marker.getStringExtra("roleId"), marker.getStringExtra("settingId")));
        links[1].onClick(content.findViewById(R.id.descEdit));
        Intent map = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        // A map link passes the map's id in the "markerId" extra, together with the role and
        // setting.
        assertEquals(Arrays.asList("map1", "Master", c.id), Arrays.asList(map.getStringExtra("markerId"), map.getStringExtra("roleId"), map.getStringExtra("settingId")));
        links[3].onClick(content.findViewById(R.id.descEdit));
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A web address opens as a plain view intent on that address.
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://example.com/wiki", page.getDataString());

        // A topic link carries only the ids: the topic opened loads its title and text.
        links[2].onClick(content.findViewById(R.id.descEdit));
        // A topic link opens ForumContentActivity carrying the current role.
        ForumContentActivity lore = (ForumContentActivity) next();
        assertEquals("Master", lore.getIntent().getStringExtra("roleId"));
        assertTrue(Host.idleUntil(() -> ((EditText) lore.findViewById(R.id.titleEdit)).getText().toString().equals("Dragon lore"), 15));
        assertEquals("Old and wise", ((EditText) lore.findViewById(R.id.descEdit)).getText().toString());
    }

    @Test
    public void theFormattingBarAndColourListShowOnlyWhileEditing() throws Exception {
        Campaign c = campaign();
        login(c.master);
        ParseObject tavern = board(c, c.master, "Party", "Tavern");
        topic(c, tavern, "Plan", "Meet at dawn");
        ForumContentActivity content = openTopic(c, tavern, "Master", "Plan");
        // The formatting bar and the colour list are fragments, found by their container ids.
        View bar = content.getSupportFragmentManager().findFragmentById(R.id.formatterView).getView();
        View colours = content.getSupportFragmentManager().findFragmentById(R.id.colorView).getView();
        assertFalse(bar.isShown());
        assertFalse(colours.isShown());

        // Focusing the description shows the formatting bar, and only the font colour button opens
        // the colour list.
        content.findViewById(R.id.descEdit).requestFocus();
        assertTrue(bar.isShown());
        assertFalse(colours.isShown());
        content.findViewById(R.id.font_color_btn).performClick();
        assertTrue(colours.isShown());
    }
}
