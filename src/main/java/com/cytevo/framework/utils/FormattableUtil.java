/*
 * Helpers for text that marks italic, bold and strike with single characters and uses spaces and
 * newlines as separators. isFlagged tests whether a position is a boundary, hasFlagSameLine looks
 * ahead for a marker on the current line, getText turns a character list into a String, and Flag
 * records one marked range.
 */
package com.cytevo.framework.utils;

import java.util.ArrayList;

/**
 * =====================================================================================================================
 * Gestisce la formattazione del testo
 * =====================================================================================================================
 */
public class FormattableUtil {

    public static final char NEW_LINE = '\n';
    public static final char SPACE = ' ';
    public static final char ITALIC_FLAG = '_';
    public static final char BOLD_FLAG = '*';
    public static final char STRIKE_FLAG = '~';

    public static final int INVALID_INDEX = -1;


    // --------------------------------------------------------------------------------------------

    public static class Flag {
        /**
         * Positions of a marked range in the text, with the marker character in flag.
         */
        public int start;
        public int end;
        public char flag;

        public Flag(int start, int end, char flag) {
            this.start = start;
            this.end = end;
            this.flag = flag;
        }
    }

    // ------------------------------------------------------------------------------- Handler FLAG
    public static boolean isFlagged(CharSequence text, int index) {
        // Any position outside the text counts as a boundary, so index -1 or text.length() returns
        // true; for "a", index 1 gives true.
        if (index > -1 && index < text.length()) {
            char c = text.charAt(index);
            return (c == SPACE || c == NEW_LINE || c == BOLD_FLAG || c == ITALIC_FLAG || c == STRIKE_FLAG);
        }
        return true;
    }

    /**
     * Copies each character into a fixed-size array; an empty list gives "".
     */
    public static String getText(ArrayList<Character> list) {
        int len = list.size();
        char[] buffer = new char[len];
        for (int i = 0; i < len; i++) {
            buffer[i] = list.get(i);
        }
        return new String(buffer);
    }

    public static boolean hasFlagSameLine(CharSequence text, char flag, int index) {
        for (int i = index; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == NEW_LINE) return false;
            // Stops at the first occurrence of flag and reports false when it is at index itself,
            // so a search for a closing marker must begin after the opener: "*ab*" with index 1
            // gives true (found at 3), with index 0 gives false.
            if (c == flag) return i != index;
        }
        return false;
    }
}
