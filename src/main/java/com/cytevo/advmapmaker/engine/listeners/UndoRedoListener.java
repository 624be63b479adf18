/*
 * Callbacks that receive the new size of the undo or redo stack after it changes.
 */
package com.cytevo.advmapmaker.engine.listeners;

public interface UndoRedoListener {
    public void undoHasChanged(int stackSize);

    public void redoHasChanged(int stackSize);
}
