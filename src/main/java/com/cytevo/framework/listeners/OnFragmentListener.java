/*
 * Fragment attach and ready callbacks with a position index, plus a request to close.
 */
package com.cytevo.framework.listeners;

import androidx.fragment.app.Fragment;

public interface OnFragmentListener {
    void onFragmentAttached(Fragment fragment, int position);
    void onFragmentReady(Fragment fragment, int position);
    void onFragmentCloseAction();
}
