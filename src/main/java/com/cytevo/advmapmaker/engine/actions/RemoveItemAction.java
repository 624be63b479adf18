/*
 * Records an item together with a level id and a position, tagged ACTION_TYPE_REMOVE_ITEM,
 * carrying the same values as AddItemAction.
 */
package com.cytevo.advmapmaker.engine.actions;

import com.cytevo.advmapmaker.engine.item.EngineItem;

public class RemoveItemAction extends Action {

    private final int levelId;
    private final int position;

    public RemoveItemAction(EngineItem item, int levelId, int position) {
        this.actionType = Action.ACTION_TYPE_REMOVE_ITEM;
        this.item = item;
        this.levelId = levelId;
        this.position = position;
    }

    public int getLevelId() {
        return levelId;
    }

    public int getPosition() {
        return position;
    }
}
