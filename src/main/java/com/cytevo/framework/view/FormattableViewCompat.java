package com.cytevo.framework.view;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;

import com.cytevo.framework.utils.FormattableUtil;
import com.cytevo.framework.utils.FormattableUtil.Flag;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Applies the *bold* _italic_ ~strike~ markup described by FormattableUtil. A flag opens after a
 * space, a new line, another flag or the start of the text, when the same flag follows later on
 * the same line with text in between; it closes before a space, a new line, another flag or the
 * end of the text.
 */
public class FormattableViewCompat {

    /**
     * Spans set by extractFlagsForEditText, told apart from other style spans so they can be
     * dropped and set again on every pass.
     */
    private static class FlagStyleSpan extends StyleSpan {
        FlagStyleSpan(int style) {
            super(style);
        }
    }

    private static class FlagStrikeSpan extends StrikethroughSpan {
    }

    /**
     * Pairs of matching flags, start and end being the indexes of the flag characters.
     */
    private static ArrayList<Flag> findFlags(CharSequence text) {
        ArrayList<Flag> flags = new ArrayList<>();
        int bold = FormattableUtil.INVALID_INDEX;
        int italic = FormattableUtil.INVALID_INDEX;
        int strike = FormattableUtil.INVALID_INDEX;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == FormattableUtil.NEW_LINE) {
                bold = italic = strike = FormattableUtil.INVALID_INDEX;
                continue;
            }
            if (c != FormattableUtil.BOLD_FLAG && c != FormattableUtil.ITALIC_FLAG && c != FormattableUtil.STRIKE_FLAG) {
                continue;
            }
            int open = c == FormattableUtil.BOLD_FLAG ? bold : c == FormattableUtil.ITALIC_FLAG ? italic : strike;
            if (open == FormattableUtil.INVALID_INDEX) {
                if (FormattableUtil.isFlagged(text, i - 1) && FormattableUtil.hasFlagSameLine(text, c, i + 1)) {
                    open = i;
                }
            } else if (FormattableUtil.isFlagged(text, i + 1)) {
                flags.add(new Flag(open, i, c));
                open = FormattableUtil.INVALID_INDEX;
            }
            if (c == FormattableUtil.BOLD_FLAG) bold = open;
            else if (c == FormattableUtil.ITALIC_FLAG) italic = open;
            else strike = open;
        }
        return flags;
    }

    private static Object spanFor(char flag) {
        if (flag == FormattableUtil.BOLD_FLAG) return new FlagStyleSpan(Typeface.BOLD);
        if (flag == FormattableUtil.ITALIC_FLAG) return new FlagStyleSpan(Typeface.ITALIC);
        return new FlagStrikeSpan();
    }

    /**
     * Keeps the flag characters and styles the text between them. Styles from an earlier pass are
     * removed first, so a deleted flag also drops its style.
     */
    public static CharSequence extractFlagsForEditText(CharSequence text) {
        SpannableStringBuilder output = new SpannableStringBuilder(text);
        for (Object span : output.getSpans(0, output.length(), FlagStyleSpan.class)) {
            output.removeSpan(span);
        }
        for (Object span : output.getSpans(0, output.length(), FlagStrikeSpan.class)) {
            output.removeSpan(span);
        }
        for (Flag flag : findFlags(output)) {
            output.setSpan(spanFor(flag.flag), flag.start + 1, flag.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return output;
    }

    /**
     * Styles the text between the flags and drops the flag characters.
     */
    public static CharSequence extractFlagsForTextView(CharSequence text) {
        SpannableStringBuilder output = new SpannableStringBuilder(text);
        ArrayList<Flag> flags = findFlags(output);
        ArrayList<Integer> flagIndexes = new ArrayList<>();
        for (Flag flag : flags) {
            output.setSpan(spanFor(flag.flag), flag.start + 1, flag.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            flagIndexes.add(flag.start);
            flagIndexes.add(flag.end);
        }
        // Deleting from the last index backwards keeps the earlier indexes valid; the spans move
        // with their text.
        Collections.sort(flagIndexes);
        for (int i = flagIndexes.size() - 1; i >= 0; i--) {
            int index = flagIndexes.get(i);
            output.delete(index, index + 1);
        }
        return output;
    }
}
