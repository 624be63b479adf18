/*
 * Declares an empty public class with no fields or methods.
 */
package com.cytevo.framework.utils;

public class BitmapHandler {
}
