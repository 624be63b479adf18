/*
 * Tests the shop, interstitial ads, consent, review requests, cross-promotion, the about screen
 * with its changelog, and tutorial dialogs. Three nested shadows replace InterstitialAd.load,
 * ConsentInformation.getConsentStatus and ReviewManager.launchReviewFlow and keep what they record
 * in static fields, so standIns() resets them before each test. BillingClient.store selects the
 * purchase backend and is set back to UNPAID_STORE before and after each test. The shop tests read
 * the list through rows() and row(), which lay out the RecyclerView, and buy() clicks a row and
 * waits for the thanks message before confirming it.
 */
package com.cytevo.rpg.campaign.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.cytevo.framework.activities.AboutUsActivity;
import com.cytevo.framework.utils.ConsentHandler;
import com.cytevo.framework.utils.InappHandler;
import com.cytevo.rpg.campaign.manager.activities.LoginMainPageActivity;
import com.cytevo.rpg.campaign.manager.activities.MapActivity;
import com.cytevo.rpg.campaign.manager.activities.SettingsActivity;
import com.cytevo.rpg.campaign.manager.activities.ShopActivity;
import com.cytevo.rpg.campaign.manager.config.StoreConfig;
import com.cytevo.rpg.campaign.manager.util.Utils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.tasks.Task;
import com.google.android.ump.ConsentInformation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.shuhart.stickyheader.StickyHeaderItemDecorator;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shop, ads, consent, rating and cross-promotion, about and changelog, tutorials. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShopTest.CountingAds.class, ShopTest.Consent.class, ShopTest.Review.class})
public class ShopTest {

    // Static fields keep their values from one test to the next in the same JVM, so each test
    // starts from unpaid billing, no recorded ad requests, consent not required and no reviews.
    @Before
    public void standIns() {
        BillingClient.store = BillingClient.UNPAID_STORE;
        CountingAds.asked.clear();
        Consent.status = ConsentInformation.ConsentStatus.NOT_REQUIRED;
        Review.launched = 0;
    }

    // Runs even when a test fails after swapping in a paying store, so later tests do not inherit
    // it.
    @After
    public void unpaid() {
        BillingClient.store = BillingClient.UNPAID_STORE;
    }

    @Test
    public void shopListsTheProductsUnderHeadersAndAPurchaseEndsUnpaid() throws Exception {
        ParseUser user = Backend.newVerifiedUser("Shopper", "secret1");
        // The user must be signed in through the settings screen before the shop opens.
        AccountTest.start(SettingsActivity.class);
        ShopActivity shop = (ShopActivity) Host.launch(new Intent(RuntimeEnvironment.getApplication(), ShopActivity.class));
        RecyclerView list = shop.findViewById(R.id.store_fragment);
        // Headers come first: "Items" heads the one-time products and "Subscriptions" heads the
        // monthly tiers. Each product row reads as title, space, price.
        assertEquals(Arrays.asList("Items", "Donate $0.99", "Remove ads $2.99", "Campaign slot $1.99",
                "Subscriptions", "Traveler supporter $0.99 / month", "Merchant supporter $2.99 / month", "Mage supporter $4.99 / month"), rows(list));
        ImageView picture = row(list, "Remove ads").findViewById(R.id.picture);
        // The remove-ads row's picture must come from the minestrel drawable.
        assertEquals(R.drawable.minestrel, shadowOf(picture.getDrawable()).getCreatedFromResId());
        // The last item decoration must be the sticky header decorator that pins the header rows.
        assertTrue(list.getItemDecorationAt(list.getItemDecorationCount() - 1) instanceof StickyHeaderItemDecorator);

        // The stand-in: the purchase flow ends cancelled, nothing is granted, the screen stays.
        int dialogs = ShadowDialog.getShownDialogs().size();
        row(list, "Remove ads").findViewById(R.id.shop_button).performClick();
        // After the click, no dialog may appear, the shop stays open, the row keeps its price and
        // the user row gains no NoAds field.
        Host.idle(1);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertFalse(shop.isFinishing());
        assertTrue(rows(list).contains("Remove ads $2.99"));
        // Read over REST, so the check sees the stored user row and not the client's cached
        // object.
        assertFalse(Backend.rest("GET", "/users/" + user.getObjectId(), null).has("NoAds"));

        // A store error ends as "Purchase failed".
        BillingClient.store = new PaidStore() {
            @Override
            public Purchase.PurchasesResult purchase(Activity activity, SkuDetails skuDetails) {
                return new Purchase.PurchasesResult(BillingResult.newBuilder().setResponseCode(6).build(), null);
            }
        };
        row(list, "Remove ads").findViewById(R.id.shop_button).performClick();
        assertTrue(Host.idleUntil(() -> text(R.string.something_wrong).equals(AccountTest.shownMessage()), 5));
        assertFalse(Backend.rest("GET", "/users/" + user.getObjectId(), null).has("NoAds"));
    }

    @Test
    public void aPaidStoreGrantsWhatEachProductPromises() throws Exception {
        ParseUser user = Backend.newVerifiedUser("Buyer", "secret1");
        AccountTest.start(SettingsActivity.class);
        BillingClient.store = new PaidStore();
        ShopActivity shop = (ShopActivity) Host.launch(new Intent(RuntimeEnvironment.getApplication(), ShopActivity.class));
        RecyclerView list = shop.findViewById(R.id.store_fragment);

        // Remove ads is a one-time purchase: afterwards its row reads "Purchased".
        buy(list, "Remove ads", R.string.thanks_donate);
        assertTrue(rows(list).contains("Remove ads Purchased"));
        // Tapping a purchased row must not open any dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        row(list, "Remove ads").findViewById(R.id.shop_button).performClick();
        Host.idle(0.5);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // A campaign slot is consumed after purchase, so its row shows its price again.
        buy(list, "Campaign slot", R.string.thanks_donate);
        // Consumed: it can be bought again.
        assertTrue(rows(list).contains("Campaign slot $1.99"));
        buy(list, "Donate", R.string.thanks_donate);
        buy(list, "Traveler supporter", R.string.thanks_tier1);
        buy(list, "Merchant supporter", R.string.thanks_tier2);
        buy(list, "Mage supporter", R.string.thanks_tier3);
        // The sheet editor is not listed; Play hands its purchase to the app's listener.
        InappHandler.getInstance().onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(),
                Collections.singletonList(PaidStore.purchase("com.cytevo.rpgcm.sheet")));
        assertTrue(Host.idleUntil(() -> text(R.string.thanks_sheet).equals(AccountTest.shownMessage()), 5));

        // Polls the user row until all three grants are stored; a failed request counts as not
        // yet. CampaignSlots must be exactly 1 after one slot purchase.
        assertTrue(Host.idleUntil(() -> {
            try {
                JSONObject row = Backend.rest("GET", "/users/" + user.getObjectId(), null);
                return row.optBoolean("NoAds") && row.optInt("CampaignSlots") == 1 && row.optBoolean("CharacterSheetEditor");
            } catch (Exception e) {
                return false;
            }
        }, 15));
    }

    @Test
    public void interstitialIsAskedForOnlyWithoutNoAds() throws Exception {
        ParseUser user = Backend.newVerifiedUser("Viewer", "secret1");
        // Saved on the user before the shop opens, so the shop sees NoAds when it starts.
        user.put("NoAds", true);
        user.save();
        ShopActivity shop = (ShopActivity) Host.launch(new Intent(RuntimeEnvironment.getApplication(), ShopActivity.class));
        shop.onBackPressed();
        Host.idle(0.5);
        // With NoAds set, going back asks for no ad at all and still finishes the shop.
        assertTrue(CountingAds.asked.isEmpty());
        assertTrue(shop.isFinishing());

        user.put("NoAds", false);
        user.save();
        shop = (ShopActivity) Host.launch(new Intent(RuntimeEnvironment.getApplication(), ShopActivity.class));
        shop.onBackPressed();
        Host.idle(0.5);
        // Without NoAds, exactly one load is asked for, with the interstitial ad unit id. The
        // replaced load answers no-fill, and the shop finishes anyway.
        assertEquals(Collections.singletonList(text(R.string.admob_interstitial_id)), CountingAds.asked);
        assertTrue(shop.isFinishing());
    }

    @Test
    public void settingsConsentCheckStoresTheAnswer() throws Exception {
        Backend.newVerifiedUser("Consent", "secret1");
        Activity settings = AccountTest.start(SettingsActivity.class);
        Host.idle(0.5);
        // Not required and no form: nothing to store.
        assertFalse(ConsentHandler.getInstance().consentShown(settings));

        Consent.status = ConsentInformation.ConsentStatus.OBTAINED;
        // With status OBTAINED, a fresh settings screen stores consent, which the first activity
        // then sees.
        AccountTest.loaded(Host.launch(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)));
        assertTrue(ConsentHandler.getInstance().hasConsented(settings));
    }

    @Test
    public void settingsAsksForAReviewEveryThirdTimeAndPromotesEveryFifth() throws Exception {
        Backend.newVerifiedUser("Rater", "secret1");
        Activity settings = AccountTest.start(SettingsActivity.class);
        List<String> crossDialogs = new ArrayList<>();
        // Holds Review.launched after each opening; since the count is cumulative, [0, 0, 1, 1, 1]
        // means one review at the third opening and none at the fourth or fifth.
        int[] reviewsAt = new int[5];
        for (int time = 1; time <= 5; time++) {
            // The first opening uses the activity from start(); each later one relaunches the
            // settings screen.
            if (time > 1) settings = AccountTest.loaded(Host.launch(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)));
            Host.idle(0.3);
            reviewsAt[time - 1] = Review.launched;
            // The promotion dialog is recognized by its message text.
            if (text(R.string.framework_try_dice_message).equals(AccountTest.shownMessage())) crossDialogs.add("at " + time);
        }
        assertEquals("[0, 0, 1, 1, 1]", Arrays.toString(reviewsAt));
        assertEquals(Collections.singletonList("at 5"), crossDialogs);

        // "Never" stops the promotion.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.idle(0.2);
        // The neutral button must store -1 under crossAnswer; reading with a default of 0 makes a
        // missing value fail.
        assertEquals(-1, settings.getSharedPreferences("CROSS_PROMO", Context.MODE_PRIVATE).getInt("crossAnswer", 0));
    }

    @Test
    public void aboutFromTheMapShowsTheRowsAndChangelogWhichAlsoShowsOncePerVersion() throws Exception {
        ParseUser user = Backend.newVerifiedUser("Reader", "secret1");
        // A bare setting with only a name and an owner is enough to open the map.
        ParseObject setting = new ParseObject("Settings");
        setting.put("Name", "About campaign");
        setting.put("Owner", user.getObjectId());
        setting.save();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)
                .putExtra("settingId", setting.getObjectId()).putExtra("roleId", "Master").putExtra("mainsetting", setting);
        MapActivity map = (MapActivity) Host.launch(open);
        // The first launch shows one changelog dialog with 5 rows.
        assertEquals(Collections.singletonList(5), changelogs());
        RecyclerView log = null;
        // Takes the first shown dialog that has a recycler_view, which is the changelog.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (log == null) log = d.findViewById(R.id.recycler_view);
        // Laid out so that view holders exist for positions 1 and 4; badge() would throw
        // NullPointerException without them.
        layOut(log);
        // Each type's badge is tinted on its own background ("Added" and "Coming soon").
        assertNotSame(badge(log, 1).getConstantState(), badge(log, 4).getConstantState());
        // A second launch shows no new changelog, so the list still has a single entry.
        Host.launch(open);
        assertEquals(Collections.singletonList(5), changelogs());

        NavigationView nav = map.findViewById(R.id.nav_view);
        map.onNavigationItemSelected(nav.getMenu().findItem(R.id.about_us));
        // The drawer's about item starts the about screen; the intent it started is launched here.
        Intent aboutIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity about = Host.launch(aboutIntent);
        assertTrue(about instanceof AboutUsActivity);
        assertEquals("RPG Campaign Manager version 1.0.8", ((TextView) about.findViewById(R.id.versions)).getText().toString());
        RecyclerView rows = about.findViewById(R.id.my_recycler_view);
        layOut(rows);
        View lead = null;
        // Finds the row whose name text matches the lead programmer entry; if none does, lead
        // stays null and the click below throws NullPointerException.
        for (int i = 0; i < rows.getChildCount(); i++)
            if ("Alex Rowan - Lead Programmer".equals(((TextView) rows.getChildAt(i).findViewById(R.id.name)).getText().toString()))
                lead = rows.getChildAt(i);
        lead.findViewById(R.id.url).performClick();
        // The url button must start an ACTION_VIEW intent with the profile link.
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://profiles.example/alex-rowan", link.getDataString());

        // The changelog item shows the whole list each time it is tapped.
        RoboMenu menu = new RoboMenu(about);
        about.onCreateOptionsMenu(menu);
        about.onOptionsItemSelected(menu.findItem(R.id.framework_changelog));
        about.onOptionsItemSelected(menu.findItem(R.id.framework_changelog));
        // Each tap adds a full 5-row changelog, so with the first one the sizes read [5, 5, 5].
        assertEquals(Arrays.asList(5, 5, 5), changelogs());
    }

    @Test
    public void tutorialsShowTheirTextsAndKeepSkipThisAndSkipAll() {
        // Logged out, the login screen opens and shows tutorial 8 by itself.
        ParseUser.logOut();
        Activity login = AccountTest.start(LoginMainPageActivity.class);
        assertEquals(text(R.string.tutorial_8_text), tutorialShown());
        closeTutorial(false, false);
        // Each id's text resource is found by name, so id 9 looks up "tutorial_9_text".
        for (int id : new int[]{9, 10, 11, 12, 15, 16, 17}) {
            Utils.getInstance().showTutorial(login, id);
            int res = login.getResources().getIdentifier("tutorial_" + id + "_text", "string", login.getPackageName());
            assertEquals(text(res), tutorialShown());
            closeTutorial(false, false);
        }

        // Skip this tutorial: 8 no longer shows, the others still do.
        Utils.getInstance().showTutorial(login, 8);
        // Skip-this on tutorial 8 only: after a restart its text is no longer shown, while 9 still
        // shows.
        closeTutorial(true, false);
        AccountTest.start(LoginMainPageActivity.class);
        assertNotEquals(text(R.string.tutorial_8_text), tutorialShown());
        Utils.getInstance().showTutorial(login, 9);
        assertEquals(text(R.string.tutorial_9_text), tutorialShown());
        // Skip all: none shows any more, unless asked for on purpose (the marker's help).
        closeTutorial(false, true);
        int shown = ShadowDialog.getShownDialogs().size();
        Utils.getInstance().showTutorial(login, 17);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        Utils.getInstance().showTutorial(login, 17, true);
        assertEquals(text(R.string.tutorial_17_text), tutorialShown());
    }

    // --- helpers ---

    /** Buys the product of the row with this title and answers the thanks dialog that follows. */
    private static void buy(RecyclerView list, String title, int thanks) {
        // The row lookup lays the list out, so the shop button exists before it is clicked.
        row(list, title).findViewById(R.id.shop_button).performClick();
        assertTrue(title, Host.idleUntil(() -> text(thanks).equals(AccountTest.shownMessage()), 5));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button confirms the thanks dialog, so the next purchase starts with no
        // dialog open.
        Host.idle(0.2);
    }

    /** Lays the list out tall enough for every row. */
    private static void layOut(RecyclerView list) {
        // Measured exactly 1080 x 20000, so every row of these short lists is bound and laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
    }

    /** Each row's texts: a header's name, or an item's title and price. */
    private static List<String> rows(RecyclerView list) {
        // Lets pending work finish first, so the list holds its latest rows.
        Host.idle(0.3);
        layOut(list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            // A row that has an info_text view is a header; any other row is read as title, space,
            // price, for example "Remove ads $2.99".
            TextView header = r.findViewById(R.id.info_text);
            out.add(header != null ? header.getText().toString()
                    : ((TextView) r.findViewById(R.id.title)).getText() + " " + ((TextView) r.findViewById(R.id.price)).getText());
        }
        return out;
    }

    // Calls rows() first so the list is laid out; returns the first child whose title matches and
    // fails the test if there is none.
    private static View row(RecyclerView list, String title) {
        rows(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.title);
            if (t != null && title.equals(t.getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title);
    }

    /** The number of rows in each changelog dialog shown so far. */
    private static List<Integer> changelogs() {
        Host.idle(0.3);
        List<Integer> out = new ArrayList<>();
        // Counts every dialog shown so far, dismissed ones included, so changelogs accumulate
        // within a test.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            RecyclerView r = d.findViewById(R.id.recycler_view);
            if (r != null) out.add(r.getAdapter().getItemCount());
        }
        return out;
    }

    private static android.graphics.drawable.Drawable badge(RecyclerView log, int position) {
        // Uses the row's view holder at that adapter position; a position that has not been laid
        // out gives null and a NullPointerException.
        return log.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.version_type).getBackground();
    }

    /** The text of the tutorial dialog showing, or null. */
    private static String tutorialShown() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when no dialog is showing or the latest dialog is not a tutorial, for example after
        // skip-all.
        if (d == null || !d.isShowing() || d.findViewById(R.id.framework_msg) == null) return null;
        return ((TextView) d.findViewById(R.id.framework_msg)).getText().toString();
    }

    private static void closeTutorial(boolean skipThis, boolean skipAll) {
        // Works on the latest dialog: sets both skip boxes, then confirms with the positive
        // button.
        Dialog d = ShadowDialog.getLatestDialog();
        ((CheckBox) d.findViewById(R.id.framework_skip_forever)).setChecked(skipThis);
        ((CheckBox) d.findViewById(R.id.framework_skip_all)).setChecked(skipAll);
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(0.2);
    }

    private static String text(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    /** A store that takes payment: each purchase is owned until consumed. Test-only. */
    static class PaidStore implements BillingClient.Store {
        private final List<Purchase> owned = new ArrayList<>();

        /**
         * Builds a purchased, unacknowledged purchase whose token is "token-" plus the sku, for
         * example "token-x" for sku "x". Its signature is empty.
         */
        static Purchase purchase(String sku) {
            try {
                return new Purchase(new JSONObject().put("productId", sku).put("purchaseToken", "token-" + sku)
                        .put("purchaseState", 0).put("acknowledged", false).toString(), "");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public List<Purchase> queryPurchases(String skuType) {
            List<Purchase> out = new ArrayList<>();
            for (Purchase p : owned)
                if (new StoreConfig().getSubsList().contains(p.getSku()) == BillingClient.SkuType.SUBS.equals(skuType)) out.add(p);
            return out;
        }

        @Override
        public Purchase.PurchasesResult purchase(Activity activity, SkuDetails skuDetails) {
            Purchase p = purchase(skuDetails.getSku());
            // Buying the same sku twice adds two purchases with the same token; a later consume
            // removes both.
            owned.add(p);
            return new Purchase.PurchasesResult(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                    Collections.singletonList(p));
        }

        @Override
        public int consume(String purchaseToken) {
            // Removes every owned purchase with this token, and answers OK even when none matched.
            owned.removeIf(p -> p.getPurchaseToken().equals(purchaseToken));
            return BillingClient.BillingResponseCode.OK;
        }

        @Override
        public int acknowledge(String purchaseToken) {
            // Answers OK without changing what is owned.
            return BillingClient.BillingResponseCode.OK;
        }
    }

    /** The ads stand-in (no fill), recording which ad units were asked for. */
    @Implements(InterstitialAd.class)
    public static class CountingAds {
        /**
         * Static, so it collects across instances; standIns() clears it before each test.
         */
        static final List<String> asked = new ArrayList<>();

        @Implementation
        protected static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback callback) {
            asked.add(adUnitId);
            // The no-fill failure is posted to the main looper, so the callback runs after load
            // returns, once the looper is idled.
            new Handler(Looper.getMainLooper()).post(() -> callback.onAdFailedToLoad(LoadAdError.noFill()));
        }
    }

    /** The consent stand-in with a consent status that the test sets. */
    @Implements(ConsentInformation.class)
    public static class Consent {
        /**
         * Returned for every instance; tests set it before opening the screen that reads it.
         */
        static int status;

        @Implementation
        protected int getConsentStatus() {
            return status;
        }
    }

    /** The review stand-in, counting the review flows launched. */
    @Implements(ReviewManager.class)
    public static class Review {
        /**
         * Counts each review flow launched; the flow completes at once with a succeeded task.
         */
        static int launched;

        @Implementation
        protected Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
            launched++;
            return Task.succeeded(null);
        }
    }
}
