/*
 * Colour picker callbacks: the view is ready, or a colour was chosen with opacity text.
 */
package com.cytevo.framework.listeners;

public interface OnColorViewListener {
    void onColorViewReady();
    void onColorSelected(int selectedColor, String opacity);
}
