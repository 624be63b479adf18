/*
 * Delivers a map of named query results on success or on failure.
 */
package com.cytevo.framework.listeners;

import java.util.HashMap;

// notify queries done
public interface OnParseObjectsLoaded {
    void onLoaded(HashMap<String, Object> results);
    void onFailed(HashMap<String, Object> results);
}
