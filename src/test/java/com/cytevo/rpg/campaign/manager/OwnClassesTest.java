/*
 * Checks two behaviours of the app against the live backend under Robolectric. The first is that
 * group loading gives the Party role only the groups listing the player, while the Master role
 * gets every group of the setting. The second is that the formattable-view helpers turn *, _ and ~
 * flags into bold, italic and strikethrough spans, dropping the flags for display but keeping them
 * for editing. load drives the app's static groupsList cache and blocks until the loader's
 * callback reports success.
 */
package com.cytevo.rpg.campaign.manager;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;

import com.cytevo.framework.listeners.OnParseObjectsLoaded;
import com.cytevo.framework.view.FormattableViewCompat;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OwnClassesTest {

    @Test
    public void aPlayerGetsOnlyHisGroupsAndTheMasterAll() throws Exception {
        ParseUser player = Backend.newVerifiedUser("Player", "secret1");
        // A random setting id keeps groups left in the backend by earlier runs out of this query,
        // so the Master count of 2 holds.
        String settingId = "set-" + UUID.randomUUID();
        ParseObject his = group(settingId, player.getObjectId());
        group(settingId, "someone-else");

        // load returns groupsList's keys, which are group object ids; only the group listing the
        // player may come back for the Party role.
        assertEquals(Arrays.asList(his.getObjectId()), Arrays.asList(load(settingId, "Party")));
        assertEquals(2, load(settingId, "Master").length);
    }

    @Test
    public void formattingFlagsStyleTheTextAndOnlyTheEditorKeepsThem() {
        CharSequence shown = FormattableViewCompat.extractFlagsForTextView("a *bold* _it_ ~gone~");
        assertEquals("a bold it gone", shown.toString());
        assertStyled((Spanned) shown, "bold", Typeface.BOLD);
        assertStyled((Spanned) shown, "it", Typeface.ITALIC);
        Spanned strike = (Spanned) shown;
        // Only the first strikethrough span is checked; the flags are stripped, so in "a bold it
        // gone" it must cover exactly "gone".
        StrikethroughSpan s = strike.getSpans(0, strike.length(), StrikethroughSpan.class)[0];
        assertEquals("gone", strike.subSequence(strike.getSpanStart(s), strike.getSpanEnd(s)).toString());

        // The editor variant keeps the asterisks in the text but still puts the bold span over
        // "bold" between them.
        CharSequence edited = FormattableViewCompat.extractFlagsForEditText("a *bold* b");
        assertEquals("a *bold* b", edited.toString());
        assertStyled((Spanned) edited, "bold", Typeface.BOLD);
        // a lone flag styles nothing
        assertEquals(0, ((Spanned) FormattableViewCompat.extractFlagsForTextView("5 * 3")).getSpans(0, 5, StyleSpan.class).length);
    }

    private static void assertStyled(Spanned text, String part, int style) {
        // The first span with the wanted style decides; a second span of the same style is never
        // looked at.
        for (StyleSpan span : text.getSpans(0, text.length(), StyleSpan.class))
            if (span.getStyle() == style) {
                assertEquals(part, text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
                return;
            }
        // Reached only when no span has the style, so a missing style fails with the text in the
        // message.
        throw new AssertionError("no style " + style + " in " + text);
    }

    private static ParseObject group(String settingId, String member) throws Exception {
        ParseObject group = new ParseObject("Group");
        group.put("Setting", settingId);
        group.put("Name", "G");
        // A one-element Members list; the member is a user object id or, as in the test, a string
        // that matches no user.
        group.put("Members", Arrays.asList(member));
        group.save();
        return group;
    }

    private static String[] load(String settingId, String role) {
        // Clears the cache first, so groupsList afterwards holds this call's result and not an
        // earlier one.
        RPGCampaignManagerApp.groupsList = null;
        // A one-element array, because the anonymous listener can only change state through an
        // effectively final reference.
        boolean[] done = new boolean[1];
        RPGCampaignManagerApp.app.loadGroups(settingId, role, new HashMap<>(), new OnParseObjectsLoaded() {
            @Override public void onLoaded(HashMap<String, Object> results) { done[0] = true; }
            // A failure leaves done false, so the wait below runs out and assertTrue fails the
            // test.
            @Override public void onFailed(HashMap<String, Object> results) { }
        });
        assertTrue(Host.idleUntil(() -> done[0], 15));
        return RPGCampaignManagerApp.groupsList.keySet().toArray(new String[0]);
    }
}
