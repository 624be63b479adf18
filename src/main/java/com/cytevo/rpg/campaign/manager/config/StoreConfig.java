/*
 * Configures the in-app store by pairing each product SKU with its picture and by sorting SKUs
 * into main, tier and add-on groups that are handed to the InappConfig base class.
 */
package com.cytevo.rpg.campaign.manager.config;

import com.cytevo.framework.config.InappConfig;
import com.cytevo.rpg.campaign.manager.R;

import java.util.ArrayList;

public class StoreConfig extends InappConfig {

    /**
     * Each row holds a SKU string at index 0 and a drawable resource id at index 1;
     * getInappPicture depends on that order.
     */
    private Object INAPP [][] = {
            {"com.cytevo.rpgcm.donate", R.drawable.worker},
            {"com.cytevo.rpgcm.noads", R.drawable.minestrel},
            {"com.cytevo.rpgcm.addslot", R.drawable.blacksmith},
            {"com.cytevo.rpgcm.sheet", R.drawable.crier},
            {"com.cytevo.rpgcm.tier1", R.drawable.traveler},
            {"com.cytevo.rpgcm.tier2", R.drawable.merchant},
            {"com.cytevo.rpgcm.tier3", R.drawable.mage},
    };

    public StoreConfig() {
        ArrayList<String> main = new ArrayList<>();
        ArrayList<String> tier = new ArrayList<>();
        ArrayList<String> addon = new ArrayList<>();
        main.add("com.cytevo.rpgcm.donate");
        main.add("com.cytevo.rpgcm.noads");
        main.add("com.cytevo.rpgcm.addslot");
        tier.add("com.cytevo.rpgcm.tier1");
        tier.add("com.cytevo.rpgcm.tier2");
        tier.add("com.cytevo.rpgcm.tier3");
        // The donate and add-slot SKUs appear in both the main and the add-on groups, while the
        // sheet SKU is in the picture table only.
        addon.add("com.cytevo.rpgcm.donate");
        addon.add("com.cytevo.rpgcm.addslot");

        setConfig(INAPP, main, tier, addon, "(RPG Campaign Manager)");
    }

    @Override
    public int getInappPicture(String sku) {
        if (INAPP != null) {
            for (int i = 0; i < INAPP.length; i++) {
                // Linear scan of the table; the cast works because index 1 holds an Integer. An
                // unknown or null sku matches no row and falls through to return 0.
                if (INAPP[i][0] != null && INAPP[i][0].equals(sku)) return (int) INAPP[i][1];
            }
        }
        return 0;
    }
}
