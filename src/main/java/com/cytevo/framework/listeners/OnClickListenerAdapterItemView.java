/*
 * Item click callback that passes the item, a text position and the clicked View.
 */
package com.cytevo.framework.listeners;

import android.view.View;

public interface OnClickListenerAdapterItemView {
    void onClickItem(Object item, String pos, View view);
}
