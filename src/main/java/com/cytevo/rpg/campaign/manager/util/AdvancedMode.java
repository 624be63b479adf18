/*
 * Decides whether a feature code is usable. Advanced mode or a current Parse user flagged
 * SuperUser unlocks every feature; otherwise only features not flagged in featureList are usable.
 */
package com.cytevo.rpg.campaign.manager.util;

import com.cytevo.rpg.campaign.manager.RPGCampaignManagerApp;
import com.parse.ParseUser;

public class AdvancedMode {

    public final static int FEATURE_FORMATTABLE_TOOLBAR = 0;
    public final static int FEATURE_TEMPLATE_MARKER = 1;
    public final static int FEATURE_PUSH_NOTIFICATIONS = 2;
    public final static int FEATURE_NEW_MARKER_ICONS = 3;

    /**
     * Indexed by the FEATURE_ codes; true means the feature needs advanced mode. For example, code
     * 0 maps to false, so the formattable toolbar is open to everyone.
     */
    private static boolean[] featureList = {
            false,
            true,
            true,
            true,
    };

    /**
     * Codes outside the array count as not gated, so canUseFeature returns true for them.
     */
    private static boolean checkAdvancedMode(int featureCode) {
        return featureCode >= 0 && featureCode < featureList.length && featureList[featureCode];
    }

    public static boolean canUseFeature(int featureCode) {
        if (RPGCampaignManagerApp.isAdvancedMode
                || ParseUser.getCurrentUser().getBoolean("SuperUser")) {
            return true;
        }

        // Example: FEATURE_PUSH_NOTIFICATIONS is 2, featureList[2] is true, so a plain user gets
        // false.
        return !checkAdvancedMode(featureCode);
    }
}
