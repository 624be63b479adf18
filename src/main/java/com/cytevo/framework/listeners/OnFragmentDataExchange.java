/*
 * Passes a Bundle of data from a fragment to its listener.
 */
package com.cytevo.framework.listeners;

import android.os.Bundle;

public interface OnFragmentDataExchange {
    void onFragmentData(Bundle data);
}
