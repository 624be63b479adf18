/*
 * Callback for a grid image: a plain tap with its MotionEvent, or a tap on a label item.
 */
package com.cytevo.rpg.campaign.manager.listeners;

import android.view.MotionEvent;

import com.cytevo.advmapmaker.items.MapMakerLabelItem;

public interface OnGridImageClickListener {
    public void onSingleClick(MotionEvent e);
    public void onLabelClick(MapMakerLabelItem pin);
}
