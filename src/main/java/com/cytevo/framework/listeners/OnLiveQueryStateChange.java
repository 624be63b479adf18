package com.cytevo.framework.listeners;

import com.parse.ParseObject;

/**
 * OnLiveQueryStateChange
 *
 * Notify events
 */
public interface OnLiveQueryStateChange {
    // a row was added
    void onAdd(ParseObject po);
    // a row was updated
    void onUpdate(ParseObject po);
    // when a row is removed
    void onRemove(ParseObject po);
}
