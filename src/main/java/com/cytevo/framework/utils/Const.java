/*
 * Holds compile-time boolean switches named for debug areas, all set to false.
 */
package com.cytevo.framework.utils;

public class Const {
    public static final boolean DEBUG = false;
    public static final boolean DEBUG_PARSE = false;
    public static final boolean DEBUG_SERVER = false;
    public static final boolean DEBUG_IAP = false;
    public static final boolean DEBUG_ADS = false;
}
