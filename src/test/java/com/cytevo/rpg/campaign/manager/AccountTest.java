/*
 * Drives the app's account flows under Robolectric against the Parse server that Backend reaches.
 * Each screen is started from SelectActivity and followed, through every activity the app asks
 * for, until the wanted class shows. Forms are filled and clicked in the login fragment and its
 * bottom sheets. Results are checked in the UI (dialog messages, field errors, toasts, progress
 * dialogs) and in the server rows read over REST. Links found in Backend.mails are fetched with
 * HttpURLConnection, acting as the browser, to verify an address or reset a password. loginScreen
 * logs out before it starts, and reach waits for the campaign list so that its callback does not
 * run on into a later test.
 */
package com.cytevo.rpg.campaign.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.cytevo.framework.FrameWorkApp;
import com.cytevo.rpg.campaign.manager.activities.LoginMainPageActivity;
import com.cytevo.rpg.campaign.manager.activities.MapActivity;
import com.cytevo.rpg.campaign.manager.activities.SelectActivity;
import com.cytevo.rpg.campaign.manager.activities.SettingsActivity;
import com.cytevo.rpg.campaign.manager.activities.ShopActivity;
import com.google.android.material.navigation.NavigationView;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign up, verify, log in, forgot password, social sign-in and log out, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void signUpCreatesTheUserAndItsRoleAndAsksToCheckTheEmail() throws Exception {
        // Backend.uniqueEmail gives the address that the whole test keys its server lookups on,
        // through userRow and Backend.mails.
        String email = Backend.uniqueEmail("signup");
        Activity login = loginScreen();
        View sheet = openSheet(login, R.id.framework_register, "signin");
        type(sheet, R.id.framework_email, email);
        type(sheet, R.id.framework_password, "secret1");
        type(sheet, R.id.framework_confirm_password, "secret1");
        type(sheet, R.id.framework_insert_name, "Robin");
        sheet.findViewById(R.id.framework_register).performClick();

        // The check-email dialog is the sign-up's visible end; the server rows are read only after
        // it shows.
        assertTrue(Host.idleUntil(() -> text(R.string.framework_check_email).equals(shownMessage()), 15));
        JSONObject user = userRow(email);
        assertEquals("Robin", user.getString("name"));
        // RoleId is waited for on its own because the first row read may not carry it yet; the
        // role is then fetched by that id.
        assertTrue(Host.idleUntil(() -> userRow(email).has("RoleId"), 15));
        JSONObject role = Backend.rest("GET", "/classes/RPGRole/" + userRow(email).getString("RoleId"), null);
        // The role's Owner must be the new user's objectId, which ties the RPGRole row to the
        // user.
        assertEquals(user.getString("objectId"), role.getString("Owner"));
        // At least one mail must have gone to the address; its content is not checked here.
        assertFalse(Backend.mails(email).isEmpty());
        assertFalse(progressOpen());
    }

    @Test
    public void signUpMistakesShowTheirMessagesAndATakenEmailMakesNoSecondUser() throws Exception {
        ParseUser taken = Backend.newVerifiedUser("Taken", "secret1");
        Activity login = loginScreen();
        View sheet = openSheet(login, R.id.framework_register, "signin");
        // Email and name stay empty and the two passwords differ, so three fields get errors while
        // secret1 itself passes the password check.
        type(sheet, R.id.framework_password, "secret1");
        type(sheet, R.id.framework_confirm_password, "secret2");
        sheet.findViewById(R.id.framework_register).performClick();
        assertEquals(text(R.string.framework_email_not_valid), error(sheet, R.id.framework_email));
        assertEquals(text(R.string.framework_pass_not_match), error(sheet, R.id.framework_confirm_password));
        assertEquals(text(R.string.framework_name_too_short), error(sheet, R.id.framework_insert_name));
        assertNull(error(sheet, R.id.framework_password));
        // Typing clears the field's error.
        type(sheet, R.id.framework_confirm_password, "secret1");
        assertNull(error(sheet, R.id.framework_confirm_password));

        // A taken email: the server refuses it, and its message is shown.
        type(sheet, R.id.framework_email, taken.getEmail());
        type(sheet, R.id.framework_insert_name, "Robin");
        // The dialogs shown so far are counted, so the next check can prove that the click added
        // exactly one dialog (the progress) and that the server's refusal came as a toast.
        int dialogs = ShadowDialog.getShownDialogs().size();
        sheet.findViewById(R.id.framework_register).performClick();
        assertTrue(Host.idleUntil(() -> !progressOpen(), 15));
        assertEquals("only the progress dialog", dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertEquals("Account already exists for this username.", ShadowToast.getTextOfLatestToast());
        // The username query must still find exactly one user for the taken email.
        assertEquals(1, Backend.rest("GET", "/users?where=" + enc(new JSONObject().put("username", taken.getEmail())), null)
                .getJSONArray("results").length());
        // No RPGRole is owned by the existing user, so the refused sign-up left no role behind.
        assertEquals(0, Backend.rest("GET", "/classes/RPGRole?where=" + enc(new JSONObject().put("Owner", taken.getObjectId())), null)
                .getJSONArray("results").length());
    }

    @Test
    public void verifyLinkLetsTheUserInAndLoginMistakesShowTheirMessages() throws Exception {
        // The account exists with an unverified email, and no session is left open when the app
        // starts.
        String email = signUpOutsideTheApp("Verify", "secret1");
        Activity login = loginScreen();

        // A wrong password gets the generic something-wrong message.
        logIn(login, email, "wrong-password");
        assertTrue(Host.idleUntil(() -> text(R.string.framework_something_wrong).equals(shownMessage()), 15));
        // The right password on an unverified address is answered with the check-email message,
        // and stays then confirms that no screen of the app was opened.
        logIn(login, email, "secret1");
        assertTrue(Host.idleUntil(() -> text(R.string.framework_check_email).equals(shownMessage()), 15));
        assertTrue(stays());

        // The mail stand-in's file holds the link; a GET on it verifies the address.
        String link = link(email, "verify_email");
        // get sends the request and follows redirects; a 200 from the link is enough, and the user
        // row must then have emailVerified true.
        assertEquals(200, get(link).getResponseCode());
        assertTrue(userRow(email).getBoolean("emailVerified"));

        ParseUser.logOut();
        login = loginScreen();
        logIn(login, email, "secret1");
        // The now verified user must get through to SettingsActivity; reach fails if the app stops
        // asking for screens before that.
        reach(login, SettingsActivity.class);
        assertFalse(progressOpen());
    }

    @Test
    public void startRestoresOrCreatesTheRoleIdAndAVerifiedUserGoesStraightIn() throws Exception {
        ParseUser fresh = Backend.newVerifiedUser("Fresh", "secret1");
        // The user has a session but no RoleId, so the start must create an RPGRole and store its
        // id on the user; the wait covers that save.
        start(SettingsActivity.class);
        assertTrue(Host.idleUntil(() -> userRow(fresh.getEmail()).has("RoleId"), 15));
        JSONObject row = userRow(fresh.getEmail());
        // The start also sets customEmailVerified on the user row.
        assertTrue(row.getBoolean("customEmailVerified"));
        assertEquals(fresh.getObjectId(), Backend.rest("GET", "/classes/RPGRole/" + row.getString("RoleId"), null).getString("Owner"));

        // Known's role is saved before the app starts, so the app has to find that role and store
        // its id, not create another.
        ParseUser known = Backend.newVerifiedUser("Known", "secret1");
        ParseObject role = new ParseObject("RPGRole");
        role.put("Owner", known.getObjectId());
        role.save();
        start(SettingsActivity.class);
        assertTrue(Host.idleUntil(() -> role.getObjectId().equals(userRow(known.getEmail()).optString("RoleId")), 15));
        // Started again with its RoleId, it goes straight in and makes no second role.
        start(SettingsActivity.class);
        // Counting the roles whose Owner is Known gives 1 after both starts: only the role saved
        // by the test.
        assertEquals(1, Backend.rest("GET", "/classes/RPGRole?where=" + enc(new JSONObject().put("Owner", known.getObjectId())), null)
                .getJSONArray("results").length());
    }

    @Test
    public void forgotPasswordMailSetsANewPasswordThatLogsIn() throws Exception {
        ParseUser user = Backend.newVerifiedUser("Forgot", "secret1");
        String email = user.getEmail();
        Activity login = loginScreen();

        View sheet = openSheet(login, R.id.framework_link_forgot, "forgot");
        // A value with no at sign gets the not-valid error on the sheet's email field.
        type(sheet, R.id.framework_email, "no-at-sign");
        sheet.findViewById(R.id.send).performClick();
        assertEquals(text(R.string.framework_email_not_valid), error(sheet, R.id.framework_email));
        type(sheet, R.id.framework_email, email);
        sheet.findViewById(R.id.send).performClick();
        // The success message must show and the progress dialog must be gone before the mail is
        // read.
        assertTrue(Host.idleUntil(() -> text(R.string.framework_forgot_pass_success).equals(shownMessage()), 15));
        assertFalse(progressOpen());

        // The browser: GET the link, which leads to the choose-password page, then POST its form.
        HttpURLConnection page = get(link(email, "request_password_reset"));
        assertEquals(200, page.getResponseCode());
        // Because get followed the redirect, page.getURL() is the choose-password page, and its
        // query carries the username and token that the form must send back.
        Map<String, String> query = query(page.getURL().getQuery());
        HttpURLConnection post = (HttpURLConnection) new URL(Backend.SERVER + "/apps/rpgcm/request_password_reset").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        // Redirects are turned off here so that the 302 and its Location header can be checked.
        post.setInstanceFollowRedirects(false);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = post.getOutputStream()) {
            out.write(("new_password=newsecret&confirm_new_password=newsecret&username=" + URLEncoder.encode(query.get("username"), "UTF-8")
                    + "&token=" + URLEncoder.encode(query.get("token"), "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, post.getResponseCode());
        assertTrue(post.getHeaderField("Location").contains("password_reset_success"));

        // The old password must now fail, and the new one must get through to SettingsActivity.
        logIn(login, email, "secret1");
        assertTrue(Host.idleUntil(() -> text(R.string.framework_something_wrong).equals(shownMessage()), 15));
        logIn(login, email, "newsecret");
        reach(login, SettingsActivity.class);
    }

    @Test
    public void googleAndFacebookSignInCancelledLeaveTheLoginScreen() {
        Activity login = loginScreen();
        View view = loginView(login);

        view.findViewById(R.id.framework_google_signin).performClick();
        // The Google click opens the progress dialog at once, and that dialog must close after the
        // cancelled result.
        assertTrue(progressOpen());
        org.robolectric.shadows.ShadowActivity.IntentForResult google = shadowOf(login).getNextStartedActivityForResult();
        // The next activity started for a result is the Google sign-in intent, recognised by its
        // action.
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", google.intent.getAction());
        // RESULT_CANCELED with no data stands for the user backing out of the account chooser.
        shadowOf(login).receiveResult(google.intent, Activity.RESULT_CANCELED, null);
        // A short idle lets the cancel callback close the progress dialog.
        Host.idle(0.5);
        assertFalse(progressOpen());

        view.findViewById(R.id.framework_facebook_signin).performClick();
        // For Facebook no result is fed in; once the progress closes, the button must be enabled
        // again, no screen opened, the activity still running and no user logged in.
        assertTrue(Host.idleUntil(() -> !progressOpen(), 15));
        assertTrue(view.findViewById(R.id.framework_facebook_signin).isEnabled());
        assertTrue(stays());
        assertFalse(login.isFinishing());
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void logOutFromSettingsAndMapReturnsToLoginAndTheNextUserGetsItsOwnWallet() throws Exception {
        ParseUser first = Backend.newVerifiedUser("First", "secret1");
        Activity settings = start(SettingsActivity.class);
        // The shop puts the first user's wallet into FrameWorkApp's cache; the second user is
        // checked against the same cache later, so a wallet left over from the first user would
        // fail that check.
        openShopUntilWalletOf(first);

        // The options menu is built on a RoboMenu, and its logout item is passed straight to
        // onOptionsItemSelected.
        RoboMenu menu = new RoboMenu(settings);
        settings.onCreateOptionsMenu(menu);
        settings.onOptionsItemSelected(menu.findItem(R.id.logout));
        // The logout asks first; confirm taps the question's positive button.
        confirm();
        assertNull(ParseUser.getCurrentUser());
        assertTrue(settings.isFinishing());
        // After the log out the app must end on the login screen.
        reach(settings, LoginMainPageActivity.class);

        ParseUser second = Backend.newVerifiedUser("Second", "secret1");
        start(SettingsActivity.class);
        openShopUntilWalletOf(second);

        ParseObject setting = new ParseObject("Settings");
        setting.put("Name", "Logout campaign");
        setting.put("Owner", second.getObjectId());
        setting.save();
        // MapActivity gets the setting id, the role Master and the setting object as extras.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)
                .putExtra("settingId", setting.getObjectId()).putExtra("roleId", "Master").putExtra("mainsetting", setting);
        MapActivity map = (MapActivity) Host.launch(open);
        NavigationView nav = map.findViewById(R.id.nav_view);
        // The drawer's logout item is handed to the activity's listener directly instead of being
        // tapped in the drawer.
        map.onNavigationItemSelected(nav.getMenu().findItem(R.id.logout));
        confirm();
        assertNull(ParseUser.getCurrentUser());
        assertTrue(map.isFinishing());
        reach(map, LoginMainPageActivity.class);
    }

    // --- helpers ---

    /** Opens the shop (which loads the wallet) and waits until the cached wallet is the user's. */
    private static void openShopUntilWalletOf(ParseUser user) {
        Host.launch(new Intent(RuntimeEnvironment.getApplication(), ShopActivity.class));
        // The wallet's Owner is compared with the username, not the objectId; a wallet without an
        // objectId yet is not accepted.
        assertTrue(Host.idleUntil(() -> FrameWorkApp.getWallet() != null && FrameWorkApp.getWallet().getObjectId() != null
                && user.getUsername().equals(FrameWorkApp.getWallet().getString("Owner")), 15));
    }

    /** The app's start from its launcher, followed until the screen of the given class. */
    static Activity start(Class<?> screen) {
        // Every flow starts at SelectActivity, and reach follows it from there.
        return reach(Host.launch(new Intent(RuntimeEnvironment.getApplication(), SelectActivity.class)), screen);
    }

    /** Starts each activity that the app asks for until one of the given class is shown. */
    static Activity reach(Activity current, Class<?> screen) {
        while (!screen.isInstance(current)) {
            // A null means the app asked for nothing more before the wanted screen, and the test
            // fails instead of looping.
            Intent next = Host.nextStarted(15);
            assertNotNull(next);
            // Intents without a component (implicit ones) are skipped; only explicit screens are
            // launched, and the loop goes on.
            if (next.getComponent() != null) current = Host.launch(next);
        }
        // Only SettingsActivity is waited on for its campaign list; other screens are returned as
        // they are.
        return current instanceof SettingsActivity ? loaded(current) : current;
    }

    /**
     * Waits until the campaign list is loaded, so that its callback can't land in the next test after a log out.
     * A user without a RoleId (one that logs in by email after signing up elsewhere) gets no list.
     */
    static Activity loaded(Activity list) {
        if (ParseUser.getCurrentUser().getString("RoleId") == null) return list;
        // The list counts as loaded once the campaign_slot text is not empty.
        assertTrue(Host.idleUntil(() -> ((TextView) list.findViewById(R.id.campaign_slot)).length() > 0, 15));
        return list;
    }

    /** Whether the app asked for no other screen of its own. */
    private static boolean stays() {
        // The short idle lets starts that are still pending be recorded before the queue is
        // drained.
        Host.idle(0.5);
        Intent next;
        // Every started intent is drained; the first one with a component means the app opened one
        // of its own screens, and implicit ones are ignored.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            if (next.getComponent() != null) return false;
        return true;
    }

    private static Activity loginScreen() {
        // Logging out first makes the start stop on the login screen instead of going straight in.
        ParseUser.logOut();
        return start(LoginMainPageActivity.class);
    }

    /** Answers the latest dialog with its positive button. */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A short idle lets whatever the positive button starts run before the caller checks it.
        Host.idle(0.2);
    }

    private static View loginView(Activity login) {
        // The login form lives in the fragment tagged login; its view holds the email and password
        // fields and the links that open the sheets.
        return ((AppCompatActivity) login).getSupportFragmentManager().findFragmentByTag("login").getView();
    }

    /** Clicks the login view's link and returns the bottom sheet it opens. */
    private static View openSheet(Activity login, int link, String tag) {
        loginView(login).findViewById(link).performClick();
        Fragment loginFragment = ((AppCompatActivity) login).getSupportFragmentManager().findFragmentByTag("login");
        // The one-slot array lets the lambda pass the fragment it found back out.
        DialogFragment[] f = new DialogFragment[1];
        // The sheet counts as open only when its fragment is found under the tag in the login
        // fragment's child manager and its dialog is showing.
        assertTrue(Host.idleUntil(() -> (f[0] = (DialogFragment) loginFragment.getChildFragmentManager().findFragmentByTag(tag)) != null
                && f[0].getDialog() != null && f[0].getDialog().isShowing(), 5));
        return f[0].getView();
    }

    /**
     * This types into the login view's own fields, not into a sheet; the caller waits for the
     * result.
     */
    private static void logIn(Activity login, String email, String password) {
        View v = loginView(login);
        type(v, R.id.framework_email, email);
        type(v, R.id.framework_password, password);
        v.findViewById(R.id.framework_login).performClick();
    }

    /** Signs up through the Parse SDK (the server mails the verification link), then logs out. */
    private static String signUpOutsideTheApp(String name, String password) throws Exception {
        // signUp blocks until the server answers and leaves the new user as current, which is why
        // the method logs out afterwards.
        ParseUser user = new ParseUser();
        String email = Backend.uniqueEmail(name.toLowerCase());
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword(password);
        user.signUp();
        ParseUser.logOut();
        return email;
    }

    /**
     * setText sets the field as typing would, so the field's text watchers see the change.
     */
    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * Returns null when the field shows no error, otherwise the error text.
     */
    private static String error(View root, int id) {
        CharSequence e = ((EditText) root.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    /**
     * Resolving the string resource keeps the checks tied to the app's own wording.
     */
    private static String text(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    /** The message of the latest dialog if it is showing. */
    static String shownMessage() {
        // Only the newest dialog is looked at; an older dialog that is still showing is ignored.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return null;
        // A dialog without the standard message view gives null.
        TextView m = d.findViewById(android.R.id.message);
        return m == null ? null : m.getText().toString();
    }

    /** Whether an AzaProgressBar dialog is still showing. */
    static boolean progressOpen() {
        // A progress dialog is recognised by holding a view with the id text; any shown dialog
        // that has one and is still showing counts.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.findViewById(R.id.text) != null) return true;
        return false;
    }

    /**
     * Users are looked up by username, which holds the email in these tests.
     */
    private static JSONObject userRow(String email) {
        try {
            JSONArray r = Backend.rest("GET", "/users?where=" + enc(new JSONObject().put("username", email)), null).getJSONArray("results");
            // An empty result makes getJSONObject(0) throw; it is rethrown unchecked so that the
            // idleUntil lambdas can call this.
            return r.getJSONObject(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The newest mail's link to the given page of parse-server. */
    private static String link(String email, String page) throws Exception {
        // First waits until some mail mentions the page; a failed read counts as not yet.
        assertTrue(Host.idleUntil(() -> {
            try {
                return Backend.mails(email).stream().anyMatch(m -> m.contains(page));
            } catch (Exception e) {
                return false;
            }
        }, 15));
        String found = null;
        // Every mail is scanned, and the last match in the list is the one kept.
        for (String mail : Backend.mails(email)) {
            // The match runs from http through the page name up to the next whitespace.
            Matcher m = Pattern.compile("http\\S*" + page + "\\S*").matcher(mail);
            if (m.find()) found = m.group();
        }
        assertNotNull(found);
        return found;
    }

    private static HttpURLConnection get(String link) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
        // getResponseCode sends the request and follows redirects, so the caller can read both the
        // status and the final URL.
        c.getResponseCode();
        return c;
    }

    private static Map<String, String> query(String q) throws Exception {
        Map<String, String> out = new HashMap<>();
        for (String p : q.split("&")) {
            String[] kv = p.split("=", 2);
            // A pair without = has no kv[1] and throws ArrayIndexOutOfBoundsException.
            out.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        return out;
    }

    /**
     * Parse's where parameter is JSON sent URL-encoded; for example {"username":"x@y"} becomes
     * %7B%22username%22%3A%22x%40y%22%7D.
     */
    private static String enc(JSONObject where) throws Exception {
        return URLEncoder.encode(where.toString(), "UTF-8");
    }
}
