/*
 * Records a rotation change on an item as whole-number before and after values, tagged
 * ACTION_TYPE_ROTATE.
 */
package com.cytevo.advmapmaker.engine.actions;

import com.cytevo.advmapmaker.engine.item.EngineItem;

public class RotateAction extends Action {

    private final int fromRot;
    private final int toRot;

    public RotateAction(EngineItem item, int fromRot, int toRot) {
        this.actionType = Action.ACTION_TYPE_ROTATE;
        this.item = item;
        this.fromRot = fromRot;
        this.toRot = toRot;
    }

    public int getFromRot() {
        return fromRot;
    }

    public int getToRot() {
        return toRot;
    }
}
