/*
 * Holds in-app billing setup: product and subscription ID lists, consumable IDs, a title text, and
 * a table pairing each ID with an image resource. setConfig must run before the getters.
 */
package com.cytevo.framework.config;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;

public class InappConfig {

    private Object[][] INAPP_RESOURCES;
    private ArrayList<String> inappList, subsList, consumable;
    private String titleReplace;

    public void setConfig(Object[][] resources, ArrayList<String> inappList, ArrayList<String> subsList, ArrayList<String> consumable, String titleReplace) {
        INAPP_RESOURCES = resources;
        this.inappList = inappList;
        this.subsList = subsList;
        this.consumable = consumable;
        this.titleReplace = titleReplace;
    }

    public int getInappPicture(String sku) {
        // Linear scan: each row holds the ID as a String at index 0 and an Integer resource at
        // index 1. The first match wins, and 0 comes back when none matches.
        for (int i = 0; i < INAPP_RESOURCES.length; i++) {
            if (((String) INAPP_RESOURCES[i][0]).equals(sku)) {
                return (int) INAPP_RESOURCES[i][1];
            }
        }
        return 0;
    }

    public ArrayList<String> getInappList() {
        return inappList;
    }

    public ArrayList<String> getSubsList() {
        return subsList;
    }

    public String getTitleReplace() {
        return titleReplace;
    }

    public boolean isConsumable(Purchase purchase) {
        // Returns false when no consumable list was given.
        return consumable != null && consumable.contains(purchase.getSku());
    }

}
