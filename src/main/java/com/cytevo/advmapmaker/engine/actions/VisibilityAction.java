/*
 * Records an alpha change on an item as whole-number before and after values, tagged
 * ACTION_TYPE_VISIBILITY.
 */
package com.cytevo.advmapmaker.engine.actions;

import com.cytevo.advmapmaker.engine.item.EngineItem;

public class VisibilityAction extends Action {

    private final int fromAlpha;
    private final int toAlpha;

    public VisibilityAction(EngineItem item, int fromAlpha, int toAlpha) {
        this.actionType = Action.ACTION_TYPE_VISIBILITY;
        this.item = item;
        this.fromAlpha = fromAlpha;
        this.toAlpha = toAlpha;
    }

    public int getFromAlpha() {
        return fromAlpha;
    }

    public int getToAlpha() {
        return toAlpha;
    }
}
