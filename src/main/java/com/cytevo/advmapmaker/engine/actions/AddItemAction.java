/*
 * Records an item together with a level id and a position, tagged ACTION_TYPE_ADD_ITEM so code
 * reading the undo stack can tell which values it carries.
 */
package com.cytevo.advmapmaker.engine.actions;

import com.cytevo.advmapmaker.engine.item.EngineItem;

public class AddItemAction extends Action {

    private final int levelId;
    private final int position;

    public AddItemAction(EngineItem item, int levelId, int position) {
        this.actionType = Action.ACTION_TYPE_ADD_ITEM;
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
