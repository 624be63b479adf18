package com.cytevo.rpg.campaign.manager;

import android.os.Handler;
import android.os.Looper;

import com.cytevo.framework.FrameWorkApp;
import com.cytevo.framework.listeners.OnLiveQueryStateChange;
import com.cytevo.framework.listeners.OnParseObjectsLoaded;
import com.cytevo.framework.utils.ParseUtils;
import com.parse.Parse;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The app's Application. It initialises Parse, and keeps the current setting's groups and pin
 * settings in app-wide caches keyed by objectId.
 */
public class RPGCampaignManagerApp extends FrameWorkApp {

    public static RPGCampaignManagerApp app;

    // Groups of the current setting the user belongs to (all of them for the Master). Null until loaded.
    public static HashMap<String, ParseObject> groupsList = null;
    // Every PinSetting of the current setting, deleted ones included. Null until loaded.
    public static HashMap<String, ParseObject> pinSettingList = null;

    public static String currentSetting = null;
    public static String currentRoleId = null;
    public static String currentRootMapId = null;
    public static boolean isAdvancedMode = false;

    /**
     * No live-query client is available, so the subscribed setting's groups are re-queried at this
     * interval in milliseconds while a state-change listener is set.
     */
    private static final long GROUPS_POLL_INTERVAL = 2000;

    private final Handler groupsHandler = new Handler(Looper.getMainLooper());
    private final Runnable groupsPoll = this::pollGroups;

    private OnLiveQueryStateChange onLiveQueryStateChange;
    private OnParseObjectsLoaded onGroupListener;
    private String subscribedSettingId;
    private String subscribedRoleId;
    // updatedAt of each cached group when last seen. Parse keeps one instance per objectId with
    // the local datastore on, so the cached objects themselves cannot tell what changed.
    private final HashMap<String, Date> groupsUpdatedAt = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();

        app = this;

        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .enableLocalDataStore()
                .build());

        // FrameWorkApp uses these to fetch the config each time the app comes to the foreground.
        registerActivityLifecycleCallbacks(this);
    }

    /**
     * Loads the setting's groups into groupsList: all of them for the Master, otherwise only those
     * whose Members holds the current user. The setting stays subscribed for group changes until
     * unSubscribeGroups.
     */
    public void loadGroups(String settingId, String roleId, HashMap<String, Object> params, final OnParseObjectsLoaded listener) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Group");
        query.whereEqualTo("Setting", settingId);
        if (!"Master".equals(roleId)) {
            query.whereEqualTo("Members", ParseUser.getCurrentUser().getObjectId());
        }
        query.setLimit(1000);

        ParseUtils.getInstance().FindQueryAndPin(this, query, params, new ParseUtils.OnQueryAndPinListener() {
            @Override
            public void onQueryCorrectly(Object value, HashMap<String, Object> params, boolean isCache) {
                HashMap<String, ParseObject> groups = new HashMap<>();
                groupsUpdatedAt.clear();
                for (ParseObject group : (List<ParseObject>) value) {
                    groups.put(group.getObjectId(), group);
                    groupsUpdatedAt.put(group.getObjectId(), group.getUpdatedAt());
                }
                groupsList = groups;

                subscribedSettingId = settingId;
                subscribedRoleId = roleId;
                schedulePoll();

                listener.onLoaded(params);
            }

            @Override
            public void onQueryError(ParseException exception, HashMap<String, Object> params, boolean isCache) {
                listener.onFailed(params);
            }

            @Override
            public void onQueryConnectionError(HashMap<String, Object> params) {
                listener.onFailed(params);
            }
        }, false);
    }

    /**
     * Loads every PinSetting of the setting, deleted ones included, into pinSettingList.
     */
    public void loadPinSettings(String settingId, HashMap<String, Object> params, final OnParseObjectsLoaded listener) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("PinSetting");
        query.whereEqualTo("Setting", settingId);
        query.setLimit(1000);

        ParseUtils.getInstance().FindQueryAndPin(this, query, params, new ParseUtils.OnQueryAndPinListener() {
            @Override
            public void onQueryCorrectly(Object value, HashMap<String, Object> params, boolean isCache) {
                HashMap<String, ParseObject> pinSettings = new HashMap<>();
                for (ParseObject pinSetting : (List<ParseObject>) value) {
                    pinSettings.put(pinSetting.getObjectId(), pinSetting);
                }
                pinSettingList = pinSettings;

                listener.onLoaded(params);
            }

            @Override
            public void onQueryError(ParseException exception, HashMap<String, Object> params, boolean isCache) {
                listener.onFailed(params);
            }

            @Override
            public void onQueryConnectionError(HashMap<String, Object> params) {
                listener.onFailed(params);
            }
        }, false);
    }

    /********************** Group changes **************************/

    // Null stops the polling until a listener is set again.
    public void setOnLiveQueryStateChange(OnLiveQueryStateChange listener) {
        onLiveQueryStateChange = listener;
        schedulePoll();
    }

    public void setOnGroupListener(OnParseObjectsLoaded listener) {
        onGroupListener = listener;
    }

    public void unSubscribeGroups(String settingId) {
        if (settingId.equals(subscribedSettingId)) {
            subscribedSettingId = null;
            subscribedRoleId = null;
            groupsUpdatedAt.clear();
            groupsHandler.removeCallbacks(groupsPoll);
        }
    }

    private void schedulePoll() {
        groupsHandler.removeCallbacks(groupsPoll);
        if (onLiveQueryStateChange != null && subscribedSettingId != null) {
            groupsHandler.postDelayed(groupsPoll, GROUPS_POLL_INTERVAL);
        }
    }

    /**
     * Re-queries all groups of the subscribed setting and compares them with groupsList. A group
     * the user joined is added and reported to onAdd, one the user left (or that was deleted) is
     * removed and reported to onRemove, a changed one is reported to onUpdate. After any change
     * the group listener is told.
     */
    private void pollGroups() {
        if (onLiveQueryStateChange == null || subscribedSettingId == null) {
            return;
        }
        final String settingId = subscribedSettingId;
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Group");
        query.whereEqualTo("Setting", settingId);
        query.setLimit(1000);

        ParseUtils.getInstance().FindQuery(this, query, null, new ParseUtils.OnQueryAndPinListener() {
            @Override
            public void onQueryCorrectly(Object value, HashMap<String, Object> params, boolean isCache) {
                // Ignored when the setting was left or the caches were cleared meanwhile.
                if (settingId.equals(subscribedSettingId) && groupsList != null && ParseUser.getCurrentUser() != null) {
                    compareGroups((List<ParseObject>) value);
                }
                schedulePoll();
            }

            @Override
            public void onQueryError(ParseException exception, HashMap<String, Object> params, boolean isCache) {
                schedulePoll();
            }

            @Override
            public void onQueryConnectionError(HashMap<String, Object> params) {
                schedulePoll();
            }
        });
    }

    private void compareGroups(List<ParseObject> groups) {
        String userId = ParseUser.getCurrentUser().getObjectId();
        ArrayList<ParseObject> added = new ArrayList<>();
        ArrayList<ParseObject> removed = new ArrayList<>();
        ArrayList<ParseObject> updated = new ArrayList<>();

        HashMap<String, ParseObject> visible = new HashMap<>();
        for (ParseObject group : groups) {
            List<String> members = group.getList("Members");
            if ("Master".equals(subscribedRoleId) || (members != null && members.contains(userId))) {
                visible.put(group.getObjectId(), group);
            }
        }
        for (ParseObject group : visible.values()) {
            if (!groupsList.containsKey(group.getObjectId())) {
                added.add(group);
            } else {
                Date updatedAt = group.getUpdatedAt();
                if (updatedAt != null && !updatedAt.equals(groupsUpdatedAt.get(group.getObjectId()))) {
                    updated.add(group);
                }
            }
        }
        for (ParseObject group : groupsList.values()) {
            if (!visible.containsKey(group.getObjectId())) {
                removed.add(group);
            }
        }
        if (added.isEmpty() && removed.isEmpty() && updated.isEmpty()) {
            return;
        }

        // groupsList is up to date before any callback runs.
        for (ParseObject group : removed) {
            groupsList.remove(group.getObjectId());
            groupsUpdatedAt.remove(group.getObjectId());
        }
        for (ParseObject group : visible.values()) {
            groupsList.put(group.getObjectId(), group);
            groupsUpdatedAt.put(group.getObjectId(), group.getUpdatedAt());
        }

        OnLiveQueryStateChange stateListener = onLiveQueryStateChange;
        if (stateListener != null) {
            for (ParseObject group : added) {
                stateListener.onAdd(group);
            }
            for (ParseObject group : removed) {
                stateListener.onRemove(group);
            }
            for (ParseObject group : updated) {
                stateListener.onUpdate(group);
            }
        }
        if (onGroupListener != null) {
            onGroupListener.onLoaded(null);
        }
    }

    /********************** Push **************************/

    /**
     * Subscribes this installation to the given channels plus the user's own "user_<userId>"
     * channel, which is where pushes to a single user are sent.
     */
    public static void settingPushChannels(List<String> channels) {
        List<String> allChannels = new ArrayList<>(channels);
        allChannels.add("user_".concat(ParseUser.getCurrentUser().getObjectId()));

        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put("channels", allChannels);
        installation.saveInBackground();
    }

    public static void sendPush(String channel, String title, String msg, int type, String objectId, String settingId) {
        List<String> channels = new ArrayList<>();
        channels.add(channel);
        sendPush(channels, title, msg, type, objectId, settingId);
    }

    /**
     * Sends the push through the "sendPush" cloud function. Fire and forget: the result is ignored.
     */
    public static void sendPush(List<String> channels, String title, String msg, int type, String objectId, String settingId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("channels", channels);
        params.put("title", title);
        params.put("msg", msg);
        params.put("type", type);
        params.put("objectId", objectId);
        params.put("settingId", settingId);

        ParseCloud.callFunctionInBackground("sendPush", params, (result, e) -> {
        });
    }

    /**
     * Patreon membership is an outside service that is not part of this app; supporting it only
     * opens the Patreon page (see MapActivity and MultiStoreFragment). Nothing to register here.
     */
    public void registerPatreonService() {
    }
}
