/*
 * Base for recorded editor changes: each subclass constructor sets actionType to one of the
 * constants below and stores the affected EngineItem with its own before and after values.
 */
package com.cytevo.advmapmaker.engine.actions;

import com.cytevo.advmapmaker.engine.item.EngineItem;

public class Action {

    /**
     * Zero matches no constant, meaning no subclass has set it.
     */
    protected int actionType = 0;

    protected EngineItem item;

    public static final int
            ACTION_TYPE_ROTATE = 1,
            ACTION_TYPE_ADD_ITEM = 2,
            ACTION_TYPE_SCALE = 3,
            ACTION_TYPE_ANCHOR = 4,
            ACTION_TYPE_REMOVE_ITEM = 5,
            ACTION_TYPE_MOVE = 6,
            ACTION_TYPE_VISIBILITY = 7
            ;

    public int getActionType() {
        return actionType;
    }

    public EngineItem getItem() {
        return item;
    }
}
