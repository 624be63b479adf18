package com.cytevo.rpg.campaign.manager.util;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.cytevo.framework.config.AdsConfig;
import com.cytevo.framework.utils.AdsHandler;
import com.cytevo.framework.utils.InappHandler;
import com.cytevo.framework.utils.TutorialHandler;
import com.cytevo.framework.utils.TutorialSetting;
import com.cytevo.rpg.campaign.manager.R;
import com.cytevo.rpg.campaign.manager.config.StoreConfig;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

/**
 * App-level helpers: tutorials, interstitial ads and billing over the framework handlers, with the
 * app's own tutorial texts and StoreConfig.
 */
public class Utils {

    private static Utils instance;

    private final StoreConfig storeConfig = new StoreConfig();
    private AdsConfig adsConfig;

    /**
     * Tutorial ids are the ones the screens pass: 8 login, 9 campaign list, 10 new campaign,
     * 11 map, 12 party members, 15 marker types, 16 new map, 17 marker. Skips are saved as
     * "rpgcm_<id>".
     */
    private final TutorialSetting tutorialSetting = new TutorialSetting() {
        {
            TAG = "rpgcm";
        }

        @Override
        public int getTutorialTitle(int tutorialID) {
            switch (tutorialID) {
                case 8: return R.string.tutorial_8_title;
                case 9: return R.string.tutorial_9_title;
                case 10: return R.string.tutorial_10_title;
                case 11: return R.string.tutorial_11_title;
                case 12: return R.string.tutorial_12_title;
                case 15: return R.string.tutorial_15_title;
                case 16: return R.string.tutorial_16_title;
                case 17: return R.string.tutorial_17_title;
                default: return R.string.app_name;
            }
        }

        @Override
        public int getTutorialMsg(int tutorialID) {
            switch (tutorialID) {
                case 8: return R.string.tutorial_8_text;
                case 9: return R.string.tutorial_9_text;
                case 10: return R.string.tutorial_10_text;
                case 11: return R.string.tutorial_11_text;
                case 12: return R.string.tutorial_12_text;
                case 15: return R.string.tutorial_15_text;
                case 16: return R.string.tutorial_16_text;
                case 17: return R.string.tutorial_17_text;
                default: return R.string.app_name;
            }
        }

        @Override
        public int getTutorialDrawable(int tutorialID) {
            // No tutorial has a picture.
            return 0;
        }
    };

    public static Utils getInstance() {
        if (instance == null) {
            instance = new Utils();
        }
        return instance;
    }

    public void showTutorial(Activity activity, int tutorialID) {
        showTutorial(activity, tutorialID, false);
    }

    /**
     * force shows the tutorial even when the user chose to skip it.
     */
    public void showTutorial(Activity activity, int tutorialID, boolean force) {
        TutorialHandler.getInstance().showTutorial(activity, tutorialID, tutorialSetting, force);
    }

    private AdsConfig getAdsConfig(Context context) {
        if (adsConfig == null) {
            adsConfig = new AdsConfig(context.getString(R.string.admob_interstitial_id), null);
        }
        return adsConfig;
    }

    public void prepareAds(Activity activity) {
        AdsHandler.getInstance().initialize(activity, getAdsConfig(activity), null);
        AdsHandler.getInstance().requestInterstitial(activity, getAdsConfig(activity));
    }

    /**
     * A user who bought NoAds sees no interstitial.
     */
    public void showInterstitial(Activity activity) {
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null && user.getBoolean("NoAds")) {
            return;
        }
        AdsHandler.getInstance().showInterstitial(activity, getAdsConfig(activity));
    }

    public void prepareBilling(Context context) {
        InappHandler.getInstance().prepareBilling(context, storeConfig);
    }

    /**
     * True when one of the tier subscriptions is owned.
     */
    public boolean isSubscriber(Context context) {
        List<Purchase> subs = InappHandler.getInstance().getSubPurchaseList(context, storeConfig);
        if (subs == null) {
            return false;
        }
        for (Purchase purchase : subs) {
            if (storeConfig.getSubsList().contains(purchase.getSku())
                    && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                return true;
            }
        }
        return false;
    }

    /**
     * -1 means unlimited (a subscriber). Otherwise one free campaign plus one per addslot
     * purchase, counted in the user's CampaignSlots.
     */
    public int getMaxCampaign(Context context) {
        if (isSubscriber(context)) {
            return -1;
        }
        return 1 + ParseUser.getCurrentUser().getInt("CampaignSlots");
    }

    public int getInappPicture(String sku) {
        return storeConfig.getInappPicture(sku);
    }

    /**
     * The root map first, then each of the maps whose Parent is the root or another map already
     * visible. The passes repeat until nothing is added, so the order of the list does not matter.
     */
    public ArrayList<String> getVisibleMaps(String rootMap, List<ParseObject> maps) {
        ArrayList<String> visibleMaps = new ArrayList<>();
        visibleMaps.add(rootMap);
        if (maps == null) {
            return visibleMaps;
        }
        boolean added;
        do {
            added = false;
            for (ParseObject map : maps) {
                if (visibleMaps.contains(map.getObjectId())) {
                    continue;
                }
                if (rootMap.equals(map.getString("Parent"))) {
                    visibleMaps.add(map.getObjectId());
                    added = true;
                } else if (!map.getObjectId().equals(rootMap)) {
                    for (ParseObject parent : maps) {
                        if (parent.getObjectId().equals(map.getString("Parent")) && visibleMaps.contains(parent.getObjectId())) {
                            visibleMaps.add(map.getObjectId());
                            added = true;
                            break;
                        }
                    }
                }
            }
        } while (added);
        return visibleMaps;
    }
}
