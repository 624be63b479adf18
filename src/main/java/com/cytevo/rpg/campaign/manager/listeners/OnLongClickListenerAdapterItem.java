/*
 * Long-click callback that passes the pressed object and an action string.
 */
package com.cytevo.rpg.campaign.manager.listeners;

public interface OnLongClickListenerAdapterItem {
    public void onLongClickItem(Object o, String action);
}
