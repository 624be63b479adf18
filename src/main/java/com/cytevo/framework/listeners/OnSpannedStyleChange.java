/*
 * Reports a text span style change: span type, initial checked state and colour.
 */
package com.cytevo.framework.listeners;

public interface OnSpannedStyleChange {
    void onSpannedStyleChanged(int spanType, boolean initialChecked, int color);
}
