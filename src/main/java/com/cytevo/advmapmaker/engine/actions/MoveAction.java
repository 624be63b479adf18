/*
 * Records a position change on an item as before and after coordinates, tagged ACTION_TYPE_MOVE.
 */
package com.cytevo.advmapmaker.engine.actions;

import com.cytevo.advmapmaker.engine.item.EngineItem;

public class MoveAction extends Action {

    private final float fromPosX;
    private final float fromPosY;
    private final float toPosX;
    private final float toPosY;

    /**
     * Arguments go from X, from Y, to X, to Y, unlike AnchorAction and ScaleAction.
     */
    public MoveAction(EngineItem item, float fromPosX, float fromPosY, float toPosX, float toPosY) {
        this.actionType = Action.ACTION_TYPE_MOVE;
        this.item = item;
        this.fromPosX = fromPosX;
        this.fromPosY = fromPosY;
        this.toPosX = toPosX;
        this.toPosY = toPosY;
    }

    public float getFromPosX() {
        return fromPosX;
    }

    public float getFromPosY() {
        return fromPosY;
    }

    public float getToPosX() {
        return toPosX;
    }

    public float getToPosY() {
        return toPosY;
    }
}
