/*
 * Keeps the application instance, a cached remote config and one per-user Wallet record, with the
 * instance and wallet state held in static fields. The activity resume and pause callbacks track
 * whether any activity is on screen. Coming back to the foreground refetches the config. A pause
 * schedules a delayed check that marks the app as backgrounded if no activity resumed in the
 * meantime. loadWallet queues its callers in a static listener list and keeps only one query or
 * save in flight, using the creatingWallet flag. Each path that finishes drains the whole queue
 * and clears the flag.
 */
package com.cytevo.framework;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import androidx.multidex.MultiDexApplication;

import com.cytevo.framework.listeners.OnWalletListener;
import com.cytevo.framework.utils.ParseUtils;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class FrameWorkApp extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

    /**
     * Set in onCreate and again on each foreground check. loadWallet reports failure while it is
     * null, and the static enter-foreground and enter-background hooks call through it.
     */
    public static FrameWorkApp frameWorkApp;

    /**
     * Milliseconds between an activity pause and the background check. Moving from one activity to
     * the next (pause, then resume) therefore doesn't count as leaving the app.
     */
    private static final long INTERVAL_BACKGROUND_STATE_CHANGE = 1500;
    /**
     * Starts true, so the first activity resume counts as entering the foreground and fetches the
     * config.
     */
    private static final AtomicBoolean applicationBackgrounded = new AtomicBoolean(true);
    /**
     * Non-null only between an activity's resume and its pause. The delayed background check reads
     * it to see whether another activity took over.
     */
    private static WeakReference<Activity> currentActivityReference;

    private ParseConfig mConfig;
    /**
     * Cached wallet shared by all callers. loadWallet reuses it only while its Owner equals the
     * current username.
     */
    private static ParseObject wallet = null;
    /**
     * True while a query or save is in flight. loadWallet calls made meanwhile only queue their
     * listener and are answered when that work finishes.
     */
    private static boolean creatingWallet = false;

    /**
     * Callers waiting for a wallet result, answered together through consumeListeners.
     */
    private static ArrayList<OnWalletListener> listeners = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();

        frameWorkApp = this;
    }

    public void retrieveConfig() {
        // Asynchronous. mConfig keeps its old value (null before the first fetch) until the
        // callback runs, then takes whatever config the callback receives.
        ParseConfig.getInBackground((config, e) -> mConfig = config);
    }

    public void onResume() {
        // Reached from onEnterForeground, so each return to the foreground refetches the config.
        retrieveConfig();
    }

    public ParseConfig getConfig() {
        return mConfig;
    }

    /********************** Transaction **************************/

    private static ArrayList<OnWalletListener> consumeListeners() {

        // Copies the queue and clears it before any listener runs. A listener that calls
        // loadWallet again then lands in the fresh list rather than being notified twice in this
        // pass.
        final ArrayList<OnWalletListener> _listeners = new ArrayList<>(listeners);
        listeners.clear();

        return _listeners;
    }

    /**
     * Queues the listener, then resolves every queued listener at once. They get failure when
     * there is no app instance or no logged-in username, and the cached wallet when it is that user's.
     * Otherwise they get the first Wallet whose Owner is the username, which is created and saved
     * if none exists. Null listeners are accepted and skipped.
     */
    public static void loadWallet(OnWalletListener listener) {

        if (listeners == null) {
            listeners = new ArrayList<>();
        }

        listeners.add(listener);

        // A lookup is already running, and its completion will drain this listener along with the
        // rest.
        if (creatingWallet) {
            return;
        }

        if (frameWorkApp == null || ParseUser.getCurrentUser() == null || ParseUser.getCurrentUser().getString("username") == null) {

            for (final OnWalletListener l : consumeListeners()) {
                if (l != null) {
                    l.onFailed();
                }
            }
            return;
        }

        // A cached wallet owned by another username, as after a user switch, is not returned.
        // Control falls through to a new query.
        if (wallet != null && ParseUser.getCurrentUser().getString("username").equals(wallet.getString("Owner"))) {
            for (final OnWalletListener l : consumeListeners()) {
                if (l != null) {
                    l.onWalletLoaded(wallet);
                }
            }
            return;
        }

        // Set before the asynchronous query starts, so calls arriving before it completes queue
        // up. They start neither a second query nor a duplicate wallet.
        creatingWallet = true;

        final ParseQuery<ParseObject> query = ParseQuery.getQuery("Wallet");

        // Owner stores the username string, so wallets are matched by name.
        query.whereEqualTo("Owner", ParseUser.getCurrentUser().getString("username"));

        ParseUtils.getInstance().FindQuery(frameWorkApp, query, null, new ParseUtils.OnQueryAndPinListener() {
            @Override
            public void onQueryCorrectly(Object result, final HashMap<String, Object> extra, boolean fromLocal) {

                // The cast relies on the find result being a List of ParseObject. If several
                // Wallets match, only the first one is used.
                final List<ParseObject> result_list = (List<ParseObject>) result;

                if (!result_list.isEmpty()) {
                    creatingWallet = false;

                    wallet = result_list.get(0);

                    for (final OnWalletListener listener : consumeListeners()) {
                        if (listener != null) {
                            listener.onWalletLoaded(wallet);
                        }
                    }

                } else {

                    // The new object is cached before the save finishes. If the save fails, it is
                    // dropped, so the next call queries and creates again.
                    wallet = new ParseObject("Wallet");
                    wallet.put("Owner", ParseUser.getCurrentUser().getString("username"));
                    // Stamped only on newly created wallets. Wallets found by the query are left
                    // as they are.
                    wallet.put("FrameworkVersion", "1.0.3");

                    ParseUtils.getInstance().Save(frameWorkApp, wallet, null, new ParseUtils.OnPinAndSaveListener() {
                        @Override
                        public void onSavedCorrectly(HashMap<String, Object> extra, boolean fromLocal) {
                            // Cleared before notifying, so a listener that calls loadWallet takes
                            // the cached-wallet path.
                            creatingWallet = false;

                            for (final OnWalletListener listener : consumeListeners()) {
                                if (listener != null) {
                                    listener.onWalletLoaded(wallet);
                                }
                            }

                        }

                        @Override
                        public void onSavedError(ParseException e, HashMap<String, Object> extra, boolean fromLocal) {
                            creatingWallet = false;
                            wallet = null;

                            for (final OnWalletListener listener : consumeListeners()) {
                                if (listener != null) {
                                    listener.onFailed();
                                }
                            }

                        }

                        @Override
                        public void onSavedConnectionError(HashMap<String, Object> extra) {
                            creatingWallet = false;
                            wallet = null;

                            for (final OnWalletListener listener : consumeListeners()) {
                                if (listener != null) {
                                    listener.onFailed();
                                }
                            }
                        }
                    }, true);

                }

            }

            @Override
            public void onQueryError(ParseException e, HashMap<String, Object> extra, boolean fromLocal) {
                creatingWallet = false;

                for (final OnWalletListener listener : consumeListeners()) {
                    if (listener != null) {
                        listener.onFailed();
                    }
                }
            }

            // Connection failures on the query report onOffline. A connection failure on the save
            // reports onFailed instead.
            @Override
            public void onQueryConnectionError(HashMap<String, Object> extra) {
                creatingWallet = false;

                for (final OnWalletListener listener : consumeListeners()) {
                    if (listener != null) {
                        listener.onOffline();
                    }
                }
            }
        });
    }

    /**
     * May be null or belong to a previous user, because only loadWallet checks ownership.
     */
    public static ParseObject getWallet() {
        return wallet;
    }

    private void determineForegroundStatus() {
        try {
            frameWorkApp = FrameWorkApp.this;

            // The hook runs before the flag flips to false, so it fires once per transition from
            // background to foreground and not on each resume.
            if (applicationBackgrounded.get()) {
                FrameWorkApp.onEnterForeground();
                applicationBackgrounded.set(false);
            }
        } catch (Throwable ignored) {
        }
    }

    private void determineBackgroundStatus() {

        try {
            // The Handler binds to the calling thread's Looper, here the main thread that delivers
            // the pause callback.
            new Handler().postDelayed(() -> {

                // Example: activity A pauses at 0 ms and B resumes at 300 ms, so at 1500 ms the
                // reference points to B and no background event fires. If nothing resumes, the
                // reference is still null and the app is marked as backgrounded.
                if (!applicationBackgrounded.get() && currentActivityReference == null) {
                    applicationBackgrounded.set(true);
                    FrameWorkApp.onEnterBackground();
                }
            }, INTERVAL_BACKGROUND_STATE_CHANGE);
        } catch (Throwable ignored) {
        }
    }

    public static void onEnterForeground() {
        frameWorkApp.onResume();
    }

    public static void onEnterBackground() {
        // onPause is empty here. A subclass can override it to react to backgrounding.
        frameWorkApp.onPause();
    }

    public void onPause() {

    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // A weak reference, so the static field does not keep a finished activity in memory.
        currentActivityReference = new WeakReference<>(activity);
        determineForegroundStatus();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Cleared on every pause. The delayed check then sees null only if no activity resumed
        // afterwards.
        currentActivityReference = null;
        determineBackgroundStatus();
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
