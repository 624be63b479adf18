/*
 * Callback for a marker view becoming ready and a MarkerItem being picked.
 */
package com.cytevo.rpg.campaign.manager.listeners;

import com.cytevo.rpg.campaign.manager.items.MarkerItem;

public interface OnMarkerViewListener {
    void onMarkerViewReady();
    void onMarkerSelected(MarkerItem item);
}
