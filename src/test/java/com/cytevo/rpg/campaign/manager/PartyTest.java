/*
 * Drives the Groups and Party members screens under Robolectric against the backend. campaign()
 * seeds a Master, a player already in the party, a root map and two pin settings. Every test then
 * opens a screen through Campaign.open, works its list, bottom sheets and dialogs, and checks the
 * saved rows together with the push payloads read back from _PushStatus or from the server's push
 * log file. The Master stays logged in unless a test switches with logIn. Each test starts with
 * freshProcess and ends with stopPolling; both are also used by PinSettingsTest, whose row, sheet,
 * closed and expand helpers this file borrows.
 */
package com.cytevo.rpg.campaign.manager;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.rpg.campaign.manager.activities.GroupsActivity;
import com.cytevo.rpg.campaign.manager.activities.MapActivity;
import com.cytevo.rpg.campaign.manager.activities.PartyMembersActivity;
import com.cytevo.rpg.campaign.manager.activities.SelectActivity;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import static com.cytevo.rpg.campaign.manager.PinSettingsTest.closed;
import static com.cytevo.rpg.campaign.manager.PinSettingsTest.row;
import static com.cytevo.rpg.campaign.manager.PinSettingsTest.sheet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Groups, party members with invites, and the pushes they send, in a campaign of a Master and a player. */
@RunWith(RobolectricTestRunner.class)
public class PartyTest {

    /**
     * One password for every user, so logIn can sign either campaign user back in with only their
     * email.
     */
    static final String PW = "secret-pw-1";

    /** A campaign made as CreateSettingsActivity makes it, with a player in its party; the Master stays logged in. */
    static class Campaign {
        ParseUser master, player;
        String masterEmail, playerEmail;
        /**
         * notePin is kept because tests place markers on it; the Party may read and write it,
         * while the other seeded pin setting is writable only by the Master.
         */
        ParseObject setting, root, playerRole, notePin;

        /**
         * read and write hold role names such as "Party" or "Master", or group object ids, and are
         * stored as the Visibility and WritePermission lists; the font name and the Master as
         * owner are fixed.
         */
        ParseObject pinSetting(String name, boolean isMap, String color, String image, String[] read, String[] write) throws Exception {
            ParseObject p = new ParseObject("PinSetting");
            p.put("Setting", setting.getObjectId());
            p.put("Visibility", Arrays.asList(read));
            p.put("WritePermission", Arrays.asList(write));
            p.put("IsMap", isMap);
            p.put("Color", color);
            p.put("ImageType", image);
            p.put("FontName", "pinfont.ttf");
            p.put("Owner", master.getObjectId());
            p.put("Name", name);
            p.save();
            return p;
        }

        /**
         * The marker sits on the root map and copies IsMap from its pin setting, so a marker on a
         * map pin setting becomes a map itself.
         */
        ParseObject marker(String name, ParseObject pinSetting) throws Exception {
            ParseObject m = new ParseObject("Marker");
            m.put("Name", name);
            m.put("Hidden", false);
            m.put("IsMap", pinSetting.getBoolean("IsMap"));
            m.put("PinSetting", pinSetting.getObjectId());
            m.put("Parent", root.getObjectId());
            m.put("ParentSetting", setting.getObjectId());
            m.put("Owner", master.getObjectId());
            m.put("Coordinates", "20.0|20.0");
            m.save();
            return m;
        }

        /**
         * With no members the group is saved with an empty Members list, which the Party role does
         * not see. The colour is fixed at 0xFF00796B, and the modify test expects it unchanged.
         */
        ParseObject group(String name, String... members) throws Exception {
            ParseObject g = new ParseObject("Group");
            g.put("Name", name);
            g.put("Color", "0xFF00796B");
            g.put("Setting", setting.getObjectId());
            g.put("Owner", master.getObjectId());
            g.put("Members", Arrays.asList(members));
            g.save();
            return g;
        }

        /** The intent SettingsActivity gives when the campaign is tapped. */
        Intent mapIntent(String role) {
            // Carries the setting, the role, the root map id and the setting type, all taken from
            // the saved setting row.
            return new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)
                    .putExtra("settingId", setting.getObjectId()).putExtra("roleId", role)
                    .putExtra("mainsetting", setting).putExtra("mapId", setting.getString("RootMap"))
                    .putExtra("settingType", setting.getString("SettingType"));
        }

        void logIn(ParseUser user) throws Exception {
            // Only the two campaign users are told apart. Any user that is not the master object
            // signs in with playerEmail, including users made by user().
            ParseUser.logIn(user == master ? masterEmail : playerEmail, PW);
        }

        /** The intent that the map's drawer gives for Groups and Party members. */
        <T extends Activity> T open(Class<T> screen, String role) {
            // Host.launch hands back a plain Activity; cast makes the caller's screen type
            // explicit and throws if another class was started.
            return screen.cast(Host.launch(new Intent(RuntimeEnvironment.getApplication(), screen)
                    .putExtra("settingId", setting.getObjectId()).putExtra("roleId", role)
                    .putExtra("settingName", setting.getString("Name"))));
        }

        /** Another user with a role of their own, in the party or not; the Master stays logged in. */
        ParseUser user(String name, boolean inParty) throws Exception {
            // The new user gets a role right away, so the Party members screen and the invite flow
            // can find its RoleId.
            ParseUser u = Backend.newVerifiedUser(name, PW);
            ParseObject r = role(u);
            if (inParty) {
                // addUnique lists this setting in the role's Party at most once.
                r.addUnique("Party", setting.getObjectId());
                r.save();
            }
            // Restores the Master's session, whatever creating the user and the role left signed
            // in.
            logIn(master);
            return u;
        }
    }

    static ParseObject role(ParseUser owner) throws Exception {
        // The role is saved first so it has an objectId. The user then points back to it through
        // RoleId, linking user and role both ways.
        ParseObject role = new ParseObject("RPGRole");
        role.put("Owner", owner.getObjectId());
        role.save();
        owner.put("RoleId", role.getObjectId());
        owner.save();
        return role;
    }

    static Campaign campaign() throws Exception {
        Campaign c = new Campaign();
        // The player is created first and the Master last; from then on tests work as the Master
        // unless they call logIn.
        c.player = Backend.newVerifiedUser("Player", PW);
        c.playerEmail = c.player.getEmail();
        c.playerRole = role(c.player);
        c.master = Backend.newVerifiedUser("Master", PW);
        c.masterEmail = c.master.getEmail();
        ParseObject masterRole = role(c.master);

        c.setting = new ParseObject("Settings");
        c.setting.put("Name", "Campaign " + c.master.getObjectId());
        c.setting.put("Owner", c.master.getObjectId());
        c.setting.put("Color", "0xFF0288D1");
        c.setting.put("AdvancedMode", false);
        // Saved now for its objectId, which the root marker needs as Parent and ParentSetting.
        c.setting.save();
        String sid = c.setting.getObjectId();

        // A blank 200 by 200 PNG serves as the root map image, uploaded as a ParseFile before the
        // marker refers to it.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(200, 200, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        ParseFile file = new ParseFile("map.png", png.toByteArray());
        file.save();
        c.root = new ParseObject("Marker");
        c.root.put("Name", "World");
        c.root.put("Hidden", false);
        c.root.put("Map", file);
        c.root.put("Owner", c.master.getObjectId());
        c.root.put("PinSetting", "Root");
        c.root.put("IsMap", true);
        c.root.put("ParentSetting", sid);
        c.root.put("Parent", sid);
        // Saved once to get its objectId, which the QueryString below is built from; that is why
        // the marker is saved twice.
        c.root.save();
        // For setting id S and root id R the value is "S|R".
        c.root.put("QueryString", sid + "|" + c.root.getObjectId());
        c.root.save();
        c.setting.put("RootMap", c.root.getObjectId());
        // Saved a second time so RootMap points at the root marker, which mapIntent passes on as
        // mapId.
        c.setting.save();

        // The Master's role lists the setting under Master, and the player's role lists it under
        // Party.
        masterRole.addUnique("Master", sid);
        masterRole.save();
        c.playerRole.addUnique("Party", sid);
        c.playerRole.save();
        // "Sub map pin" is a map pin setting: the Party reads it and only the Master writes it.
        // "Note pin" is not a map, and both Master and Party write it.
        c.pinSetting("Sub map pin", true, "0xFF0288D1", "z", new String[]{"Party"}, new String[]{"Master"});
        c.notePin = c.pinSetting("Note pin", false, "0xFF0288D1", "x", new String[]{"Party"}, new String[]{"Master", "Party"});
        return c;
    }

    /** The payloads of the pushes that parse-server sent to the user's channel (its _PushStatus rows). */
    static List<JSONObject> pushesTo(ParseUser user) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        // Newest first, and only the latest 300 rows are looked at. Each row keeps its push target
        // as JSON text in query and its data as a JSON string in payload.
        JSONArray rows = Backend.rest("GET", "/classes/_PushStatus?order=-createdAt&limit=300", null).getJSONArray("results");
        for (int i = 0; i < rows.length(); i++)
            if (rows.getJSONObject(i).getString("query").contains("\"user_" + user.getObjectId() + "\""))
                out.add(new JSONObject(rows.getJSONObject(i).getString("payload")));
        return out;
    }

    private static JSONObject awaitPushTo(ParseUser user) throws Exception {
        // The result of idleUntil is ignored. If no push arrives, get(0) throws
        // IndexOutOfBoundsException and the test fails. An exception from the REST call counts as
        // not yet.
        Host.idleUntil(() -> { try { return !pushesTo(user).isEmpty(); } catch (Exception e) { return false; } }, 15);
        // Index 0 is the newest push for the user, because the rows come ordered by -createdAt.
        return pushesTo(user).get(0);
    }

    private static AlertDialog dialog() {
        // Robolectric keeps the last shown dialog; the cast assumes it is an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        // android.R.id.message is the view in which AlertDialog shows its message text.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Before
    public void freshApp() throws Exception {
        freshProcess();
    }

    @After
    public void endApp() {
        stopPolling();
    }

    /** Ends the group polling and its listeners, as MapActivity.onPause would, so no callback reaches the next test. */
    static void stopPolling() {
        RPGCampaignManagerApp.app.setOnLiveQueryStateChange(null);
        RPGCampaignManagerApp.app.setOnGroupListener(null);
    }

    /** As a new app process, with this version's changelog already seen (LogHandler shows it once). */
    static void freshProcess() throws Exception {
        Host.newProcess();
        // commit writes at once, so the value is stored before any screen is launched.
        // Integer.MAX_VALUE is the largest int, so no stored int version lies above it.
        RuntimeEnvironment.getApplication().getSharedPreferences("LOG", 0).edit().putInt("currentVersion", Integer.MAX_VALUE).commit();
    }

    /** Waits for the screen's list to show the name. */
    private static View shown(Activity screen, String name) {
        // Waits, then looks the row up again, because the lambda can only return a boolean. The
        // result is null if the name never shows.
        Host.idleUntil(() -> row(screen.findViewById(R.id.expandable), name) != null, 15);
        return row(screen.findViewById(R.id.expandable), name);
    }

    private static void expand(Activity screen, String name) {
        // The row has to exist before PinSettingsTest.expand can find its position.
        shown(screen, name);
        PinSettingsTest.expand(screen.findViewById(R.id.expandable), name);
    }

    @Test
    public void masterListsEveryGroupAndCreatesOneWhoseMembersArePushed() throws Exception {
        Campaign c = campaign();
        // Guards has no members, yet the Master's list still shows it.
        c.group("Guards");
        GroupsActivity groups = c.open(GroupsActivity.class, "Master");
        assertNotNull(shown(groups, "Guards"));

        // The floating button opens the create sheet, found by its fragment tag.
        groups.findViewById(R.id.fab).performClick();
        View form = sheet(groups, "CreateGroupBottomSheet");
        // the party's players are offered, not the Master
        assertNull(row(form.findViewById(R.id.member_recycler), "Master"));
        ((EditText) form.findViewById(R.id.rolename)).setText("Scouts");
        ((RecyclerView) form.findViewById(R.id.colorView)).getChildAt(1).performClick();
        // Clicking the Player row in the sheet adds the player to the new group's members.
        row(form.findViewById(R.id.member_recycler), "Player").performClick();
        form.findViewById(R.id.create).performClick();
        // The sheet closing marks the end of the save, so the query below sees the new row.
        assertTrue(closed(groups, "CreateGroupBottomSheet"));

        ParseObject scouts = ParseQuery.getQuery("Group").whereEqualTo("Setting", c.setting.getObjectId()).whereEqualTo("Name", "Scouts").getFirst();
        // The second colour swatch, index 1, is saved as 0xFFE91E63.
        assertEquals("0xFFE91E63", scouts.getString("Color"));
        assertEquals(List.of(c.player.getObjectId()), scouts.getList("Members"));
        assertEquals(c.master.getObjectId(), scouts.getString("Owner"));
        // Expanding the group lists its members as child rows under it.
        expand(groups, "Scouts");
        assertNotNull(row(groups.findViewById(R.id.expandable), "Player"));

        // The push goes to the player's channel: type 1, with the group and the setting ids, the
        // title "New group" and the group name in the alert.
        JSONObject push = awaitPushTo(c.player);
        assertEquals(1, push.getInt("type"));
        assertEquals(scouts.getObjectId(), push.getString("objectId"));
        assertEquals(c.setting.getObjectId(), push.getString("settingId"));
        assertEquals("New group", push.getString("title"));
        assertEquals("You have been added to the group Scouts", push.getString("alert"));
    }

    @Test
    public void aPlayerListsOnlyTheirGroupsAndMayNotChangeThem() throws Exception {
        Campaign c = campaign();
        // Scouts lists the player; Guards lists no one.
        c.group("Scouts", c.player.getObjectId());
        c.group("Guards");
        c.logIn(c.player);
        GroupsActivity groups = c.open(GroupsActivity.class, "Party");
        View scouts = shown(groups, "Scouts");
        assertNotNull(scouts);
        assertNull(row(groups.findViewById(R.id.expandable), "Guards"));
        // For the Party role the add button and each row's modify and delete buttons are gone.
        assertEquals(View.GONE, groups.findViewById(R.id.fab).getVisibility());
        assertEquals(View.GONE, scouts.findViewById(R.id.modify).getVisibility());
        assertEquals(View.GONE, scouts.findViewById(R.id.delete).getVisibility());
    }

    @Test
    public void modifyingAGroupPushesOnlyTheNewlyAddedMemberToTheirDevice() throws Exception {
        Campaign c = campaign();
        ParseUser rogue = c.user("Rogue", true);
        // Registers a device installation on the Rogue's channel, so a real delivery to one
        // installation can be counted. The random token and installation id keep runs apart.
        String token = "token-" + UUID.randomUUID();
        Backend.rest("POST", "/installations", new JSONObject().put("deviceType", "android").put("deviceToken", token)
                .put("installationId", UUID.randomUUID().toString()).put("channels", new JSONArray().put("user_" + rogue.getObjectId())));
        // The player is already a member, so the Rogue is the only one added.
        ParseObject scouts = c.group("Scouts", c.player.getObjectId());
        GroupsActivity groups = c.open(GroupsActivity.class, "Master");

        shown(groups, "Scouts").findViewById(R.id.modify).performClick();
        View form = sheet(groups, "CreateGroupBottomSheet");
        // Clicking the Rogue's row selects them as well; the player stays selected from the saved
        // group.
        row(form.findViewById(R.id.member_recycler), "Rogue").performClick();
        form.findViewById(R.id.create).performClick();
        assertTrue(closed(groups, "CreateGroupBottomSheet"));
        scouts.fetch();
        // The existing member stays first and the new one is appended.
        assertEquals(List.of(c.player.getObjectId(), rogue.getObjectId()), scouts.getList("Members"));
        // No colour was picked, so the group keeps the colour it was created with.
        assertEquals("0xFF00796B", scouts.getString("Color"));

        // the push stand-in got it for the Rogue's device
        File pushes = new File("stubs/parse-server/var/pushes.jsonl");
        // A one-element array lets the polling lambda hand the found line back out.
        JSONObject[] sent = new JSONObject[1];
        assertTrue(Host.idleUntil(() -> {
            try {
                // Reads the whole log on each poll. A missing or unreadable file counts as not
                // yet, and the last line naming both the group and the Rogue's channel wins.
                for (String line : Files.readAllLines(pushes.toPath()))
                    if (line.contains(scouts.getObjectId()) && line.contains("user_" + rogue.getObjectId())) sent[0] = new JSONObject(line);
            } catch (Exception e) {
                return false;
            }
            return sent[0] != null;
        }, 15));
        // installations is 1: only the device registered above is on that channel.
        assertEquals(1, sent[0].getInt("installations"));
        assertEquals(1, sent[0].getJSONObject("data").getInt("type"));
        // The Rogue got exactly one push, and the player, who was already a member, got none.
        assertEquals(1, pushesTo(rogue).size());
        assertTrue(pushesTo(c.player).isEmpty());
    }

    @Test
    public void masterRemovesMembersFromAGroupThenDeletesIt() throws Exception {
        Campaign c = campaign();
        ParseObject scouts = c.group("Scouts", c.player.getObjectId());
        GroupsActivity groups = c.open(GroupsActivity.class, "Master");
        expand(groups, "Scouts");

        // the menu that the activity made and keeps
        java.lang.reflect.Field kept = GroupsActivity.class.getDeclaredField("menu");
        // menu is a private field of GroupsActivity, so it is reached by reflection.
        kept.setAccessible(true);
        // The options menu is created after launch, so the test waits for the field to be set.
        assertTrue(Host.idleUntil(() -> { try { return kept.get(groups) != null; } catch (Exception e) { return false; } }, 5));
        android.view.MenuItem delete = ((android.view.Menu) kept.get(groups)).findItem(R.id.delete);

        View player = row(groups.findViewById(R.id.expandable), "Player");
        // A long click on a member row makes the delete action in that menu visible.
        player.performLongClick();
        assertTrue(delete.isVisible());
        player.performClick();
        // Calls the screen's handler with the kept item, since no toolbar is tapped in the test.
        groups.onOptionsItemSelected(delete);
        // Confirming the dialog starts the removal; the group row in the backend is then polled
        // until Members is empty.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.idleUntil(() -> {
            // A failed fetch counts as not yet.
            try { scouts.fetch(); } catch (Exception e) { return false; }
            return scouts.getList("Members").isEmpty();
        }, 15));

        // The group's own delete button asks again before the group row is deleted.
        shown(groups, "Scouts").findViewById(R.id.delete).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.idleUntil(() -> {
            // Once the row is gone, a REST GET for it returns a body with "error".
            try { return Backend.rest("GET", "/classes/Group/" + scouts.getObjectId(), null).has("error"); } catch (Exception e) { return false; }
        }, 15));
        assertNull(row(groups.findViewById(R.id.expandable), "Scouts"));
    }

    @Test
    public void masterInvitesAUserByEmailWhoGetsTheRoleAPushAndAForum() throws Exception {
        Campaign c = campaign();
        c.group("Scouts", c.player.getObjectId());
        ParseUser bard = c.user("Bard", false);
        PartyMembersActivity party = c.open(PartyMembersActivity.class, "Master");
        // members with their role and groups
        assertEquals("Party", ((TextView) shown(party, "Player").findViewById(R.id.role)).getText().toString());
        assertEquals("Master", ((TextView) shown(party, "Master").findViewById(R.id.role)).getText().toString());
        // Expanding a member lists the groups they belong to as child rows.
        expand(party, "Player");
        assertNotNull(row(party.findViewById(R.id.expandable), "Scouts"));

        party.findViewById(R.id.fabAddMembers).performClick();
        View form = sheet(party, "AddMemberBottomFragment");
        ((EditText) form.findViewById(R.id.email)).setText(bard.getEmail());
        // With an email that belongs to a user, the invite adds them straight to the list.
        form.findViewById(R.id.invite).performClick();
        assertNotNull(shown(party, "Bard"));

        // Found through Bard's RoleId. The role's Party list now holds exactly this setting.
        ParseObject role = ParseQuery.getQuery("RPGRole").get(bard.getString("RoleId"));
        assertEquals(List.of(c.setting.getObjectId()), role.getList("Party"));
        JSONObject push = awaitPushTo(bard);
        // An invite push is type 2 and carries the setting id; its alert names the campaign.
        assertEquals(2, push.getInt("type"));
        assertEquals(c.setting.getObjectId(), push.getString("settingId"));
        assertEquals("You have been invited to the campaign " + c.setting.getString("Name"), push.getString("alert"));
        // A Forum row visible to Bard is created for the setting.
        ParseObject forum = ParseQuery.getQuery("Forum").whereEqualTo("Visibility", bard.getObjectId()).getFirst();
        assertEquals(c.setting.getObjectId(), forum.getString("Setting"));
    }

    @Test
    public void anEmailNoUserHasOffersTheShareLinkThatOpensTheCampaign() throws Exception {
        Campaign c = campaign();
        PartyMembersActivity party = c.open(PartyMembersActivity.class, "Master");
        shown(party, "Player");
        party.findViewById(R.id.fabAddMembers).performClick();
        View form = sheet(party, "AddMemberBottomFragment");
        // A fresh address that no user has, which leads to the share offer instead of an invite.
        String email = Backend.uniqueEmail("nobody");
        ((EditText) form.findViewById(R.id.email)).setText(email);
        // Choosing master here is what later gives type "m" in the join intent.
        form.findViewById(R.id.master).performClick();
        form.findViewById(R.id.invite).performClick();
        // Waits for an AlertDialog whose message names the email.
        assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && message(dialog()).contains(email), 15));

        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button starts a chooser; the share text sits in the intent carried as its
        // EXTRA_INTENT.
        Intent chooser = Host.nextStarted(5);
        assertNotNull(chooser);
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        String link = text.substring(text.indexOf("https://"));
        // The link carries the setting id as s.
        assertEquals("https://rpg-invite.example/rpgcm/join/?s=" + c.setting.getObjectId() + "&t=33", link);

        // Opens the link the way a tapped link would, as a VIEW intent sent to SelectActivity.
        Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(RuntimeEnvironment.getApplication(), SelectActivity.class));
        Intent next = Host.nextStarted(5);
        // SelectActivity passes on the setting id as addSettingsId together with the chosen type.
        assertEquals(c.setting.getObjectId(), next.getStringExtra("addSettingsId"));
        assertEquals("m", next.getStringExtra("type"));
    }

    @Test
    public void masterRemovesAMemberButNeitherThemselfNorInvitesAMemberTwice() throws Exception {
        Campaign c = campaign();
        PartyMembersActivity party = c.open(PartyMembersActivity.class, "Master");
        shown(party, "Player");

        party.findViewById(R.id.fabAddMembers).performClick();
        View form = sheet(party, "AddMemberBottomFragment");
        ((EditText) form.findViewById(R.id.email)).setText(c.playerEmail);
        // The player is already in the party, so the invite only shows user_already_invited.
        form.findViewById(R.id.invite).performClick();
        assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && message(dialog()).equals(party.getString(R.string.user_already_invited)), 15));

        // The Master's own delete button shows cannot_remove_self, with no removal.
        shown(party, "Master").findViewById(R.id.delete).performClick();
        assertEquals(party.getString(R.string.cannot_remove_self), message(dialog()));

        // Deleting the player asks for confirmation. The row then leaves the list, and the setting
        // leaves the player role's Party list.
        shown(party, "Player").findViewById(R.id.delete).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.idleUntil(() -> row(party.findViewById(R.id.expandable), "Player") == null, 15));
        c.playerRole.fetch();
        assertFalse(c.playerRole.getList("Party").contains(c.setting.getObjectId()));
    }
}
