/*
 * Holds one colour as an int and, when built from hex text, also keeps that text; the int
 * constructor leaves the string null.
 */
package com.cytevo.framework.items;

public class ColorItems {

    /**
     * contains colors in different format (string and integer)
     * */

    private int color;
    private String colorStr;

    public ColorItems(String colorStr) {
        this.colorStr = colorStr;
        // The text is read as a base-16 long and then cast, so "FF000000" gives 4278190080, which
        // wraps to the int -16777216.
        this.color = (int) Long.parseLong(colorStr.replace("0x",""), 16);
    }

    public ColorItems(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public String getColorString() {
        return colorStr;
    }
}
