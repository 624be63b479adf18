/*
 * Collects app-wide constants: the preferences name, pin icon font tables, bitmap set ids,
 * activity request codes, billing SKU ids and permission request codes. It also has two helpers.
 * One copies a string-array resource into a mutable list. The other picks the pin icon table
 * through AdvancedMode.
 */
package com.cytevo.rpg.campaign.manager.util;

import android.content.Context;

import com.cytevo.rpg.campaign.manager.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Const {
    public final static String PREFERENCES = "RPG_CAMPAIGN_MANAGER";
    /**
     * Each inner array starts with a font asset file name, followed by single-letter strings.
     */
    private final static String[][] FONT_FREE_ICONS = {{"pinfont.ttf", "z", "x", "u", "t", "o", "n", "m", "k", "j","i", "e", "d", "c", "b", "a", "f", "g", "h", "l", "p", "q", "r", "s", "v", "w", "y"}};
    private final static String[][] FONT_PREMIUM_ICONS = {{"pinfont.ttf", "z", "x", "u", "t", "o", "n", "m", "k", "j","i", "e", "d", "c", "b", "a", "f", "g", "h", "l", "p", "q", "r", "s", "v", "w", "y"}};
    /**
     * A value of -1 marks no bitmap set, and the colored sets count up from 0.
     */
    public final static int BMPSETID_EMPTY = -1;
    public final static int BMPSETID_WHITE = 0;
    public final static int BMPSETID_GREEN = 1;
    public final static int BMPSETID_BLUE = 2;

    public final static boolean DEBUG_PARSE = false;
    public final static boolean CREATE_SETTINGS = false;
    public final static int RPG_VERSION = 22;

    /**
     * Request codes used to tell results apart; each one in this block is distinct.
     */
    public final static int ACTION_TAKE_PHOTO_B = 9002;
    public final static int ACTION_TAKE_PHOTO_S = 9003;
    public final static int PICK_IMAGE = 9004;
    public final static int UPDATE = 9006;
    public final static int UPDATE_PIN = 9007;
    public final static int UPDATE_MAP_CREATE = 9008;
    public final static int PICK_FILE = 9009;
    public final static int RC_SIGN_IN = 9001;
    public final static int DELETE_PIN = 9011;
    public final static int PREPARE_SHARE = 9012;

    public final static int NEW_MAP_LIST = 21;

    public final static String SKU_TIER1 = "com.cytevo.rpgcm.tier1";
    public final static String SKU_TIER2 = "com.cytevo.rpgcm.tier2";
    public final static String SKU_TIER3 = "com.cytevo.rpgcm.tier3";
    public final static String SKU_SHEET = "com.cytevo.rpgcm.sheet";
    public final static String SKU_SUPPORT = "com.cytevo.rpgcm.donate";

    /**
     * Shares the value 1000 with WRITE_EXTERNAL_STORAGE, so a result handler keyed only on the
     * code can't tell the two requests apart.
     */
    public static final int READ_EXTERNAL_STORAGE = 1000;
    public static final int WRITE_EXTERNAL_STORAGE = 1000;

    public static ArrayList<String> getLogList(Context context) {
        String[] list = context.getResources().getStringArray(R.array.log_list);
        // Arrays.asList gives a fixed-size view; copying it into an ArrayList lets callers add or
        // remove entries.
        List<String> fixedList = Arrays.asList(list);
        return new ArrayList<>(fixedList);
    }

    /**
     * Returns FONT_PREMIUM_ICONS when FEATURE_NEW_MARKER_ICONS is usable, otherwise
     * FONT_FREE_ICONS; the two tables currently hold the same entries.
     */
    public static String[][] getPinIcons() {
        boolean canUsePremium = AdvancedMode.canUseFeature(AdvancedMode.FEATURE_NEW_MARKER_ICONS);
        return canUsePremium ? FONT_PREMIUM_ICONS : FONT_FREE_ICONS;
    }
}
