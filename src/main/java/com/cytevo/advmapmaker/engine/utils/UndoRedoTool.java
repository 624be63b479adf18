/*
 * Keeps two stacks of Action, undo and redo, each capped at 100 entries, and passes the new size
 * to every listener after each change. addUndoAction pushes a new action and by default empties
 * redo; undo() pops an action and pushes it onto redo; redo() pops it back onto undo without
 * emptying redo. Actions are only stored and handed back, so the caller applies each returned one.
 * getInstance offers a shared instance created on first call, while the public constructor still
 * allows separate ones.
 */
package com.cytevo.advmapmaker.engine.utils;

import com.cytevo.advmapmaker.engine.actions.Action;
import com.cytevo.advmapmaker.engine.listeners.UndoRedoListener;

import java.util.ArrayDeque;
import java.util.ArrayList;

public class UndoRedoTool {

    private static UndoRedoTool instance;
    private static int MAX_SIZE = 100;
    private ArrayDeque<Action> undo;
    private ArrayDeque<Action> redo;
    private final ArrayList<UndoRedoListener> listeners = new ArrayList<>();

    public static UndoRedoTool getInstance() {
        if (instance != null) return instance;
        instance = new UndoRedoTool();
        return instance;
    }

    public UndoRedoTool() {
        super();
        undo = new ArrayDeque<>();
        redo = new ArrayDeque<>();
    }

    public void addUndoRedoListener(UndoRedoListener listener) {
        listeners.add(listener);
    }

    /**
     * Every listener is then told 0 for both stacks.
     */
    public void reset() {
        undo.clear();
        redo.clear();
        for (UndoRedoListener listener : listeners) {
            listener.undoHasChanged(undo.size());
            listener.redoHasChanged(redo.size());
        }
    }

    public void addUndoAction(Action action, boolean reset) {
        if (undo == null) undo = new ArrayDeque<>();
        undo.push(action);
        // Pushing a 101st action makes pollLast drop the oldest entry at the bottom, so the size
        // stays 100.
        if (undo.size() > MAX_SIZE) {
            undo.pollLast();
        }
        for (UndoRedoListener listener : listeners) {
            listener.undoHasChanged(undo.size());
        }

        // redo() passes false here so replaying one action keeps the remaining redo entries.
        if (reset) {
            redo.clear();
            // yes call change event in redo list too.
            for (UndoRedoListener listener : listeners) {
                listener.redoHasChanged(redo.size());
            }
        }
    }

    public void addUndoAction(Action action) {
        addUndoAction(action, true);
    }

    public boolean hasUndo() {
        if (undo == null) undo = new ArrayDeque<>();
        return undo.size() != 0;
    }

    public boolean hasRedo() {
        if (redo == null) redo = new ArrayDeque<>();
        return redo.size() != 0;
    }

    /**
     * Returns null when empty. Example: undo holding C on B on A returns C, leaving B on A with C
     * now on top of redo.
     */
    public Action undo() {
        if (undo == null) undo = new ArrayDeque<>();
        if (undo.isEmpty()) return null;

        Action undoAction = undo.pop();

        for (UndoRedoListener listener : listeners) {
            listener.undoHasChanged(undo.size());
        }

        // add to redo too
        addRedoAction(undoAction);

        return undoAction;
    }

    public Action redo() {
        if (redo == null) redo = new ArrayDeque<>();
        if (redo.isEmpty()) return null;

        Action redoAction = redo.pop();

        for (UndoRedoListener listener : listeners) {
            listener.redoHasChanged(redo.size());
        }

        // False keeps the rest of the redo stack, so repeated redo calls can walk forward through
        // it.
        addUndoAction(redoAction, false);

        return redoAction;
    }

    private void addRedoAction(Action action) {
        if (redo == null) redo = new ArrayDeque<>();
        redo.push(action);
        if (redo.size() > MAX_SIZE) {
            redo.pollLast();
        }

        for (UndoRedoListener listener : listeners) {
            listener.redoHasChanged(redo.size());
        }
    }
}
