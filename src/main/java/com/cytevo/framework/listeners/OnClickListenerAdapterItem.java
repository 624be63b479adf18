/*
 * Item click callback that passes the item and a text position.
 */
package com.cytevo.framework.listeners;

public interface OnClickListenerAdapterItem {
    void onClickItem(Object item, String pos);
}
