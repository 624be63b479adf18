/*
 * Records an anchor change on an item as a before and after pair for each axis, tagged
 * ACTION_TYPE_ANCHOR.
 */
package com.cytevo.advmapmaker.engine.actions;

import com.cytevo.advmapmaker.engine.item.EngineItem;

public class AnchorAction extends Action {

    private final float fromAnchorX;
    private final float toAnchorX;
    private final float fromAnchorY;
    private final float toAnchorY;

    /**
     * Arguments go from X, to X, from Y, to Y; this differs from MoveAction, which takes both from
     * values first.
     */
    public AnchorAction(EngineItem item, float fromAnchorX, float toAnchorX, float fromAnchorY, float toAnchorY) {
        this.actionType = Action.ACTION_TYPE_ANCHOR;
        this.item = item;
        this.fromAnchorX = fromAnchorX;
        this.toAnchorX = toAnchorX;
        this.fromAnchorY = fromAnchorY;
        this.toAnchorY = toAnchorY;
    }

    public float getFromAnchorX() {
        return fromAnchorX;
    }

    public float getToAnchorX() {
        return toAnchorX;
    }

    public float getFromAnchorY() {
        return fromAnchorY;
    }

    public float getToAnchorY() {
        return toAnchorY;
    }
}
