/*
 * Called with the link text when a URL is clicked.
 */
package com.cytevo.framework.listeners;

public interface OnUrlClickedListener {
    void onUrlClicked(String link);
}
