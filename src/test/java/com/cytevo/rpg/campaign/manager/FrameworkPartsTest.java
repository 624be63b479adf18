/*
 * Exercises framework pieces under Robolectric against the Parse server: the token store and its
 * wallet, wallet creation after a refused save, the consent screen, asset pack lookups, the
 * undo/redo tool and the scroll locker. Each test builds its own user or views and drives them as
 * a caller would. It then polls the main looper with Host.idleUntil until the server or the UI
 * reaches the expected state. Framework singletons that survive between tests are cleared by
 * reflection in freshProcess, so each test starts with no wallet and no billing connection.
 */
package com.cytevo.rpg.campaign.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.cytevo.advmapmaker.engine.actions.Action;
import com.cytevo.advmapmaker.engine.actions.AddItemAction;
import com.cytevo.advmapmaker.engine.actions.AnchorAction;
import com.cytevo.advmapmaker.engine.actions.MoveAction;
import com.cytevo.advmapmaker.engine.actions.RemoveItemAction;
import com.cytevo.advmapmaker.engine.actions.RotateAction;
import com.cytevo.advmapmaker.engine.actions.ScaleAction;
import com.cytevo.advmapmaker.engine.actions.VisibilityAction;
import com.cytevo.advmapmaker.engine.item.EngineItem;
import com.cytevo.advmapmaker.engine.listeners.UndoRedoListener;
import com.cytevo.advmapmaker.engine.utils.UndoRedoTool;
import com.cytevo.framework.FrameWorkApp;
import com.cytevo.framework.activities.ConsentActivity;
import com.cytevo.framework.config.AdsConfig;
import com.cytevo.framework.config.InappConfig;
import com.cytevo.framework.fragments.MultiStoreFragment;
import com.cytevo.framework.listeners.OnWalletListener;
import com.cytevo.framework.utils.AssetsDeliveryHandler;
import com.cytevo.framework.utils.InappHandler;
import com.cytevo.framework.utils.ScrollLocker;
import com.google.android.material.tabs.TabLayout;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.cytevo.rpg.campaign.manager.Host.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Framework parts that the app does not call yet, each used as a caller would. */
@RunWith(RobolectricTestRunner.class)
public class FrameworkPartsTest {

    /**
     * Product id of the asset pack: it is both an in-app entry of the store config and the id that
     * lands in the wallet's RPGCM_Inapp list once the pack is bought with tokens.
     */
    private static final String PACK = "com.cytevo.assets_pack.dungeon";

    /** Tests that follow in the same JVM start as a new process: no user, no wallet, no billing connection. */
    @After
    public void logOut() throws Exception {
        // Logging out before the statics are cleared leaves the next test with neither a user nor
        // that user's cached wallet.
        ParseUser.logOut();
        freshProcess();
    }

    @Test
    public void tokenStoreShowsItsTabsAndBuysAnAssetPackWithTokens() throws Exception {
        ParseUser buyer = Backend.newVerifiedUser("Buyer", "secret123");
        // Cleared again after the user is made, so the store below loads this buyer's wallet from
        // scratch.
        freshProcess();
        FrameWorkApp.frameWorkApp.retrieveConfig();
        // The config arrives asynchronously, and the token price read next is what sets the pack's
        // price.
        assertTrue(Host.idleUntil(() -> FrameWorkApp.frameWorkApp.getConfig() != null, 30));
        // At 0.15 per token, a 2.99 pack costs 2.99 / 0.15 ≈ 19.93 tokens, rounded to the 20 runes
        // asserted below.
        assertEquals(0.15, FrameWorkApp.frameWorkApp.getConfig().getDouble("tokenPrice"), 0);

        InappConfig cfg = new InappConfig();
        // Three products with their icons; the second argument lists donate and the pack, the
        // third the single subscription, so the wait below expects 2 in-app entries.
        cfg.setConfig(new Object[][]{{"com.cytevo.rpgcm.donate", R.drawable.worker}, {"com.cytevo.rpgcm.tier1", R.drawable.traveler},
                        {PACK, R.drawable.mage}}, new ArrayList<>(Arrays.asList("com.cytevo.rpgcm.donate", PACK)),
                new ArrayList<>(Collections.singletonList("com.cytevo.rpgcm.tier1")), null, "");
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        // The theme is set before setup, so the activity's views and the fragment added later
        // inflate with the app's styles.
        controller.get().setTheme(R.style.AppTheme);
        FragmentActivity host = controller.setup().get();
        // Connects billing for this host; the next line waits until its in-app list is filled
        // before the store is built.
        InappHandler.getInstance().prepareBilling(host, cfg);
        assertTrue(Host.idleUntil(() -> InappHandler.getInstance().getInappList().size() == 2, 30));
        MultiStoreFragment store = new MultiStoreFragment();
        store.setCfg(cfg, new AdsConfig("interstitial-unit", "rewarded-unit"));
        // commitNow attaches the fragment synchronously, so its tab layout and counter can be
        // looked up right after.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, store).commitNow();

        TabLayout tabs = host.findViewById(R.id.framework_store_selector);
        // Tab indexes 2 (Assets) and 3 (Free runes) are used below, so this order matters.
        assertEquals("Store|Subscriptions|Assets|Free runes", tabTitles(tabs));
        TextView counter = host.findViewById(R.id.framework_store_counter);
        // The counter is shown only once a wallet is loaded; 0 is a new wallet's balance.
        assertTrue(Host.idleUntil(() -> counter.isShown() && "0".equals(counter.getText().toString()), 30));
        ParseQuery<ParseObject> wallets = ParseQuery.getQuery("Wallet").whereEqualTo("Owner", buyer.getUsername());
        // Exactly one Wallet row for the buyer: opening the store created it once and not twice.
        assertEquals(1, wallets.count());
        assertTrue(Host.texts(host).contains("Donate"));

        // Asset packs cost round(2.99 / tokenPrice) tokens; without them the store says so.
        tabs.getTabAt(2).select();
        // row waits for the title to appear and returns the whole list row, so the row's own
        // buttons can be found by id.
        View pack = row(host, "Dungeon tiles");
        TextView tokenButton = pack.findViewById(R.id.framework_store_element_token);
        assertEquals("Runes 20", tokenButton.getText().toString());
        // With 0 tokens the click does not buy; it opens a dialog saying that 20 are needed.
        tokenButton.performClick();
        assertTrue(Host.idleUntil(() -> message().startsWith("You need 20 runes to get Dungeon tiles"), 30));

        // A consumed purchase of 25 tokens reaches the wallet; the pack is then bought with 20 of them.
        store.onConsumeCompleted(new Purchase("{\"productId\":\"token.amount_25\",\"purchaseToken\":\"t25\"}", ""));
        assertTrue(Host.idleUntil(() -> wallet(wallets).getInt("Tokens") == 25, 30));
        // Looked up again rather than reusing pack, since the list may have redrawn its rows after
        // the wallet changed.
        row(host, "Dungeon tiles").findViewById(R.id.framework_store_element_token).performClick();
        // With 25 tokens, the same click now asks for confirmation instead of refusing.
        assertTrue(Host.idleUntil(() -> message().startsWith("Do you want to spend 20 runes"), 30));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // 25 − 20 = 5 tokens left, and the pack id is recorded in the wallet's RPGCM_Inapp list on
        // the server.
        assertTrue(Host.idleUntil(() -> wallet(wallets).getInt("Tokens") == 5 && wallet(wallets).getList("RPGCM_Inapp").contains(PACK), 30));
        // The pack's row switches to Purchased and the counter shows the new balance of 5.
        assertTrue(Host.idleUntil(() -> "Purchased".equals(((TextView) row(host, "Dungeon tiles")
                .findViewById(R.id.framework_store_element_buy)).getText().toString()) && "5".equals(counter.getText().toString()), 30));

        // Free tab: the Patreon page, and a rewarded video that the ads stand-in cannot fill.
        tabs.getTabAt(3).select();
        // The free tab's first row opens an outside web page.
        row(host, "Support us on Patreon").findViewById(R.id.framework_store_element_buy).performClick();
        // The page is requested as an activity start, with the link carried as the intent's data.
        Intent patreon = shadowOf(host).getNextStartedActivity();
        assertEquals("https://www.patreon.com/m/sample-creator", patreon.getDataString());
        // The rewarded-video row cannot get a video here, so the store answers with a dialog.
        row(host, "Free rune").findViewById(R.id.framework_store_element_buy).performClick();
        assertTrue(Host.idleUntil(() -> message().equals("No video is available right now. Please try again later."), 30));
    }

    @Test
    public void aWalletWhoseFirstSaveFailsIsCreatedOnTheNextLoad() throws Exception {
        ParseUser buyer = Backend.newVerifiedUser("Buyer", "secret123");
        freshProcess();
        List<String> told = new ArrayList<>();
        // Records each load's outcome in order; a wallet with no objectId counts as unsaved.
        OnWalletListener listener = new OnWalletListener() {
            public void onWalletLoaded(ParseObject wallet) { told.add(wallet.getObjectId() == null ? "unsaved" : "saved"); }
            public void onOffline() { told.add("offline"); }
            public void onFailed() { told.add("failed"); }
        };
        // The server refuses new wallets for a while (the class is made first if no run has made it yet).
        Backend.rest("POST", "/schemas/Wallet", new JSONObject());
        try {
            // An empty create permission lets no one create Wallet rows, so the first load's save
            // is refused.
            walletCreate(new JSONObject());
            FrameWorkApp.loadWallet(listener);
            // One outcome is enough, since the listener reports a single result per load.
            assertTrue(Host.idleUntil(() -> told.size() == 1, 30));
        } finally {
            // Reopened in finally, so later tests and later runs can still create wallets even if
            // the wait above fails.
            walletCreate(new JSONObject().put("*", true));
        }
        // The same listener is reused; now the save succeeds and the wallet arrives with an
        // objectId.
        FrameWorkApp.loadWallet(listener);
        assertTrue(Host.idleUntil(() -> told.size() == 2, 30));
        assertEquals(Arrays.asList("failed", "saved"), told);
        // A single row remains: the refused attempt stored nothing and the retry made no
        // duplicate.
        assertEquals(1, ParseQuery.getQuery("Wallet").whereEqualTo("Owner", buyer.getUsername()).count());
    }

    @Test
    public void consentShowsItsTermsAndStoresTheAnswer() {
        ConsentActivity consent = Robolectric.buildActivity(ConsentActivity.class).setup().get();
        // The consent screen loads its terms page into the WebView as soon as it is set up.
        assertEquals("https://www.consent-host.example/terms.html", shadowOf((android.webkit.WebView) consent.findViewById(R.id.webview)).getLastLoadedUrl());
        // Back without an answer leaves the screen open, so the user must accept or reject.
        consent.onBackPressed();
        assertFalse(consent.isFinishing());
        consent.findViewById(R.id.accept).performClick();
        assertTrue(consent.isFinishing());
        // Accept stores 1 under hasConsented; the default of -1 would mean that nothing was
        // stored.
        assertEquals(1, consent.getSharedPreferences("CONSENT", 0).getInt("hasConsented", -1));

        // A second screen over the same preferences shows that reject overwrites the earlier 1
        // with 0.
        ConsentActivity again = Robolectric.buildActivity(ConsentActivity.class).setup().get();
        again.findViewById(R.id.reject).performClick();
        assertEquals(0, again.getSharedPreferences("CONSENT", 0).getInt("hasConsented", -1));
    }

    @Test
    public void assetPackThatIsNotAvailableGivesNoStateAndNoPath() {
        AssetsDeliveryHandler packs = AssetsDeliveryHandler.getInstance(RuntimeEnvironment.getApplication());
        List<Object> states = new ArrayList<>();
        // For a pack that is not installed the callback gets nothing; half a second of looper time
        // lets any late answer arrive before the check.
        packs.getDownloadState(Collections.singletonList("dungeon_tiles"), states::add);
        Host.idle(0.5);
        assertTrue(states.isEmpty());
        // With no pack, no file path is built either.
        assertNull(packs.getAbsoluteAssetPath("dungeon_tiles", "walls/stone.png"));
    }

    @Test
    public void undoRedoToolUndoesAndRedoesEachActionAndReportsTheStacks() {
        UndoRedoTool tool = new UndoRedoTool();
        List<String> told = new ArrayList<>();
        tool.addUndoRedoListener(new UndoRedoListener() {
            public void undoHasChanged(int data) { told.add("u" + data); }
            public void redoHasChanged(int data) { told.add("r" + data); }
        });
        EngineItem item = new EngineItem();
        List<Action> actions = Arrays.asList(new AddItemAction(item, 1, 0), new MoveAction(item, 0, 0, 3, 4),
                new RotateAction(item, 0, 90), new ScaleAction(item, 1, 2, 1, 2), new AnchorAction(item, 0, 0.5f, 0, 0.5f),
                new VisibilityAction(item, 255, 0), new RemoveItemAction(item, 1, 0));
        // Seven actions are pushed; told is then cleared so that only the reports from the steps
        // below are checked.
        for (Action a : actions) tool.addUndoAction(a);
        told.clear();

        // Undo hands back the most recent action first.
        assertSame(actions.get(6), tool.undo());
        assertSame(actions.get(5), tool.undo());
        assertSame(actions.get(5), tool.redo());
        // Trace: the first undo takes the undo stack from 7 to 6 (u6) and the redo stack to 1
        // (r1); the second gives u5 and r2; the redo gives r1 and then u6. Undo reports the undo
        // stack first, redo reports the redo stack first.
        assertEquals(Arrays.asList("u6", "r1", "u5", "r2", "r1", "u6"), told);
        // A new edit drops what was left to redo.
        tool.addUndoAction(new MoveAction(item, 3, 4, 5, 6));
        assertFalse(tool.hasRedo());
        // Eight undos against seven entries: the last call finds nothing left.
        for (int i = 0; i < 8; i++) tool.undo();
        assertFalse(tool.hasUndo());
        // Undo on an empty stack returns null rather than throwing.
        assertNull(tool.undo());
    }

    @Test
    public void scrollLockerGivesTheRowUnderTheFingerItsGestureUntilAVerticalDragCancelsIt() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> told = new ArrayList<>();
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View row = new View(host);
                // Rows are 40 px tall, so y 50 falls in the second row (40–80), at 10 in its own
                // coordinates.
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
                return new RecyclerView.ViewHolder(row) {};
            }
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Each event is logged as position:action@y, where y is relative to the row;
                // actions 0, 2 and 3 are down, move and cancel.
                holder.itemView.setOnTouchListener((v, e) -> told.add(position + ":" + e.getActionMasked() + "@" + (int) e.getY()));
            }
            public int getItemCount() { return 2; }
        });
        host.setContentView(list);
        // Lets the list lay out its rows, so the locker can find the row under the finger.
        Host.idle(0.2);
        ScrollLocker locker = new ScrollLocker(list, host);

        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 50, 0);
        // The locker takes the down for itself so that it can pass the gesture on to the row.
        assertTrue(locker.onInterceptTouchEvent(down));
        locker.onTouchEvent(down);
        // A 50 px vertical drag: the row first gets it as a move at 100 − 40 = 60, and then the
        // cancel.
        locker.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 100, 0));
        // The second row gets the events in its own coordinates, and the cancel when the list takes over (what the
        // list then does with the gesture is its own).
        assertEquals(Arrays.asList("1:0@10", "1:2@60", "1:3@10"), told.subList(0, 3));
    }

    // ---- helpers ----

    private static String tabTitles(TabLayout tabs) {
        List<String> titles = new ArrayList<>();
        // Tabs are joined with | so that the whole order is checked in one string.
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        return String.join("|", titles);
    }

    /** The store row showing the title. */
    private static View row(FragmentActivity host, String title) {
        // A one-slot array lets the lambda keep the view found while polling.
        View[] row = new View[1];
        // If the title never shows within 30 seconds, v below is null and the loop throws, which
        // fails the test.
        Host.idleUntil(() -> (row[0] = find(host.getWindow().getDecorView(), title)) != null, 30);
        View v = row[0];
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    private static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView m = d == null ? null : d.findViewById(android.R.id.message);
        // An empty string when there is no dialog or message, so the startsWith and equals polls
        // keep waiting instead of throwing.
        return m == null ? "" : m.getText().toString();
    }

    private static ParseObject wallet(ParseQuery<ParseObject> wallets) {
        try {
            return wallets.getFirst();
        } catch (Exception e) {
            // On a failed lookup it returns an empty, unsaved Wallet, whose getInt gives 0, so a
            // token poll keeps waiting.
            return new ParseObject("Wallet");
        }
    }

    /** No wallet and no billing connection yet, as in a new process (Robolectric keeps the singletons between tests). */
    private static void freshProcess() throws Exception {
        // Field names must match the framework's private statics; a renamed field makes
        // getDeclaredField throw.
        setStatic(FrameWorkApp.class, "wallet", null);
        setStatic(FrameWorkApp.class, "creatingWallet", false);
        setStatic(InappHandler.class, "instance", null);
    }

    /** Sets who may create a Wallet; the other permissions stay open to all. */
    private static void walletCreate(JSONObject create) throws Exception {
        // create gets the given value, protectedFields is emptied, and every other operation
        // listed next is open to all through "*": true.
        JSONObject all = new JSONObject().put("*", true), clp = new JSONObject().put("create", create).put("protectedFields", new JSONObject());
        for (String op : new String[]{"find", "count", "get", "update", "delete", "addField"}) clp.put(op, all);
        // All operations are sent on each call, so they stay open whatever create is set to.
        Backend.rest("PUT", "/schemas/Wallet", new JSONObject().put("classLevelPermissions", clp));
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        // Needed because the fields are private.
        f.setAccessible(true);
        f.set(null, value);
    }
}
