/*
 * Reports focus changes of an editable text and back presses on it.
 */
package com.cytevo.framework.listeners;

public interface OnEditableTextFocused {
    void onEditableTextFocusChange(boolean focused);
    void onEditableTextBackCalled();
}
