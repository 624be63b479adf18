/*
 * Callback that hands back a clicked adapter position.
 */
package com.cytevo.rpg.campaign.manager.listeners;

public interface OnClickListenerAdapterPosition {
    public void onClickPosition(int position);
}
