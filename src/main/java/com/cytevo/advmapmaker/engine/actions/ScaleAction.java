/*
 * Records a scale change on an item as a before and after pair for each axis, tagged
 * ACTION_TYPE_SCALE.
 */
package com.cytevo.advmapmaker.engine.actions;

import com.cytevo.advmapmaker.engine.item.EngineItem;

public class ScaleAction extends Action {

    private final float fromScaleX;
    private final float fromScaleY;
    private final float toScaleX;
    private final float toScaleY;

    /**
     * Arguments go from X, to X, from Y, to Y, which is not the order the fields are declared in.
     */
    public ScaleAction(EngineItem item, float fromScaleX, float toScaleX, float fromScaleY, float toScaleY) {
        this.actionType = Action.ACTION_TYPE_SCALE;
        this.item = item;
        this.fromScaleX = fromScaleX;
        this.toScaleX = toScaleX;
        this.fromScaleY = fromScaleY;
        this.toScaleY = toScaleY;
    }

    public float getFromScaleX() {
        return fromScaleX;
    }

    public float getFromScaleY() {
        return fromScaleY;
    }

    public float getToScaleX() {
        return toScaleX;
    }

    public float getToScaleY() {
        return toScaleY;
    }
}
