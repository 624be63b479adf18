/*
 * Reports which action, given as an int code, was clicked on an item.
 */
package com.cytevo.framework.listeners;

public interface OnItemActionClick {
    void onItemActionClick(int action);
}
