/*
 * Applies bold, italic, underline and font-colour spans to an EditText's text, both to a selected
 * range on demand and to newly typed text as it is entered. The toggle and reset methods update
 * the style flags and pass an int code to spanSelection, which uses cutSpan to split or remove
 * overlapping spans before adding the new one. As a registered TextWatcher, beforeTextChanged and
 * onTextChanged record where the current typed run begins in styleStart. afterTextChanged then
 * calls handleFormat once per active style, so the run carries the current flags.
 */
package com.cytevo.framework.utils;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.widget.EditText;

import com.cytevo.framework.span.CustomQuoteSpan;

public class SpanStyleHelper implements TextWatcher {
    /**
     * Current typing styles: afterTextChanged reads these flags to style new text, and the toggle
     * methods flip them before restyling the selection.
     */
    private boolean textBold;
    private boolean textItalic;
    private boolean textUnderLine;
    private EditText editText;
    /**
     * False from beforeTextChanged until afterTextChanged finishes, so selectionDisabled reports
     * true while an edit is being processed.
     */
    private boolean stopWriting = true;
    /**
     * Start of the run that handleFormat restyles; set in beforeTextChanged and possibly moved
     * forward by onTextChanged.
     */
    private int styleStart = 0;
    /**
     * Codes from 100 up stay clear of the Typeface styles (NORMAL 0, BOLD 1, ITALIC 2, BOLD_ITALIC
     * 3), so one int argument can carry either kind; tests such as spanValue < UNDERLINE rely on
     * this ordering.
     */
    private static final int UNDERLINE = 100;
    private static final int FONT_COLOR = 101;
    private static final int RESET_FORMAT = 102;
    private static final int CUSTOM_QUOTE_SPAN = 103;
    /**
     * Colour for new text and for colour spans; afterTextChanged adds a colour span only while it
     * differs from defaultColor.
     */
    private int color;
    private int defaultColor;

    /**
     * Registers this helper as the field's text watcher; any exception is printed and swallowed.
     */
    public SpanStyleHelper(EditText editText) {
        try {
            this.editText = editText;
            init();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void init() {
        try {
            this.editText.addTextChangedListener(this);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public boolean selectionDisabled() {
        return !this.stopWriting;
    }

    public void setBold(boolean bold) {
        this.textBold = bold;
    }

    public void setItalic(boolean italic) {
        this.textItalic = italic;
    }

    public void setUnderLine(boolean underline) {
        this.textUnderLine = underline;
    }

    public void setCustomQuoteSpan(boolean value){
    }

    /**
     * Sets both values, so typing adds no colour span until setColor picks a different colour.
     */
    public void setDefaultColor(int color) {
        this.color = color;
        this.defaultColor = color;
    }

    public void setColor(int color){
        this.color = color;
    }

    /**
     * Also changes the typing colour, then wraps the selection in a new colour span after cutting
     * existing colour spans out of it.
     */
    public void toggleColor(int color){
        try {

            this.color = color;
            spanSelection(FONT_COLOR);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The code is chosen from both flags after bold flips: with italic off it passes BOLD, so an
     * overlapping typeface span is cut and otherwise a bold span is added; with italic on it
     * passes BOLD_ITALIC when bold is now on and ITALIC when it is now off.
     */
    public void toggleBold() {
        try {
            this.textBold =  !this.textBold;
            if(!this.textItalic)
                spanSelection(Typeface.BOLD);
            else if(this.textBold)
                spanSelection(Typeface.BOLD_ITALIC);
            else
                spanSelection(Typeface.ITALIC);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * RESET_FORMAT cuts every typeface, underline, quote and colour span out of the selection and
     * adds none back.
     */
    public void resetFormat(){
        spanSelection(RESET_FORMAT);
    }

    public void toggleCustomQuote() {
    }

    public void toggleUnderline() {
        try {

            this.textUnderLine =  !this.textUnderLine;
            spanSelection(UNDERLINE);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Mirrors toggleBold with the roles of the two flags swapped.
     */
    public void toggleItalic() {
        try {
            this.textItalic =  !this.textItalic;
            if(!this.textBold)
                spanSelection(Typeface.ITALIC);
            else if(this.textItalic)
                spanSelection(Typeface.BOLD_ITALIC);
            else
                spanSelection(Typeface.BOLD);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Does nothing for an empty selection; a backwards selection is swapped first so
     * selectionStart <= selectionEnd. cutted records whether any span of the handled kind
     * overlapped: if none did, the new style or underline span is added, and if one did, the
     * overlap counts as toggling that style off.
     */
    private void spanSelection(int spanValue){
        try {
            int selectionStart = this.editText.getSelectionStart();
            int selectionEnd = this.editText.getSelectionEnd();
            if(selectionStart>selectionEnd){
                int aux = selectionStart;
                selectionStart = selectionEnd;
                selectionEnd = aux;
            }
            boolean cutted = false;
            if (selectionEnd > selectionStart) {
                Spannable str = this.editText.getText();
                StyleSpan [] spansArray;
                UnderlineSpan [] spanUnderline;
                ForegroundColorSpan [] spanColor;
                CustomQuoteSpan [] spanCustomQuote;
                // Runs for the Typeface codes below 100 and for RESET_FORMAT.
                if(!(spanValue >= UNDERLINE) || (spanValue == RESET_FORMAT)) {
                    spansArray = str.getSpans(selectionStart, selectionEnd, StyleSpan.class);
                    for (int i=0; i < spansArray.length; i++) {
                        // Only bold, italic and bold-italic spans are handled. cutSpan always runs
                        // first, and for BOLD_ITALIC with either flag set the span is also removed
                        // so that the combined style can be rebuilt below.
                        if(spansArray[i].getStyle()==Typeface.BOLD || spansArray[i].getStyle()==Typeface.ITALIC || spansArray[i].getStyle()==Typeface.BOLD_ITALIC) {
                            if(!cutSpan(str, spansArray, i, spanValue, selectionStart, selectionEnd)
                                    && (spanValue == Typeface.BOLD_ITALIC) && (this.textBold)  && this.textItalic
                                    || (spanValue == Typeface.BOLD_ITALIC) && (this.textBold)
                                    || (spanValue == Typeface.BOLD_ITALIC) && (this.textItalic))
                                str.removeSpan(spansArray[i]);
                            cutted = true;
                        }
                    }
                }
                if(spanValue==UNDERLINE || (spanValue == RESET_FORMAT)) {
                    spanUnderline = str.getSpans(selectionStart, selectionEnd, UnderlineSpan.class);
                    for (int i=0; i < spanUnderline.length; i++) {
                        cutSpan(str, spanUnderline, i, spanValue, selectionStart, selectionEnd);
                        cutted = true;
                    }
                }
                if(spanValue==CUSTOM_QUOTE_SPAN || (spanValue == RESET_FORMAT)) {
                    spanCustomQuote = str.getSpans(selectionStart, selectionEnd, CustomQuoteSpan.class);
                    for (int i=0; i < spanCustomQuote.length; i++) {
                        cutSpan(str, spanCustomQuote, i, spanValue, selectionStart, selectionEnd);
                        cutted = true;
                    }
                }
                if(spanValue == FONT_COLOR || (spanValue == RESET_FORMAT)) {
                    spanColor = str.getSpans(selectionStart, selectionEnd, ForegroundColorSpan.class);
                    for (int i=0; i < spanColor.length; i++) {
                        cutSpan(str, spanColor, i, spanValue, selectionStart, selectionEnd);
                        cutted = true;
                    }
                }
                // After cutting for BOLD_ITALIC, one span matching the flags is laid over the
                // whole selection. Flag 0x21 is Spannable.SPAN_EXCLUSIVE_INCLUSIVE, so the span
                // grows with text typed at its end.
                if(cutted && spanValue == Typeface.BOLD_ITALIC && (this.textBold)  && this.textItalic)
                    str.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), selectionStart, selectionEnd, 0x21);
                else if(cutted && spanValue == Typeface.BOLD_ITALIC && (this.textBold) )
                    str.setSpan(new StyleSpan(Typeface.BOLD), selectionStart, selectionEnd, 0x21);
                else if(cutted && spanValue == Typeface.BOLD_ITALIC && (this.textItalic) )
                    str.setSpan(new StyleSpan(Typeface.ITALIC), selectionStart, selectionEnd, 0x21);
                // Colour and reset never add a style span here; colour is handled below whether or
                // not anything was cut.
                if(!cutted) {
                    if(spanValue == UNDERLINE)
                        str.setSpan(new UnderlineSpan(), selectionStart, selectionEnd, 0x21);
                    else if(spanValue!=FONT_COLOR && spanValue!=RESET_FORMAT)
                        str.setSpan(new StyleSpan(spanValue), selectionStart, selectionEnd, 0x21);
                }

                // A colour span is always added after the old ones are cut, so recolouring
                // replaces the colour rather than toggling it.
                if(spanValue==FONT_COLOR)
                    str.setSpan(new ForegroundColorSpan(color), selectionStart, selectionEnd, 0x21);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Splits one span around the selection [selectionStart, selectionEnd) and reports whether it
     * was removed. For a span over 2..10 and a selection over 4..6, the left piece is 2..4 (its
     * end kept as 3 and set with +1) and the right piece is 6..10 (its start kept as 7 and set
     * with -1). Each piece is recreated with the same style, underline or colour. A span matching
     * spanValue, or any span on RESET_FORMAT, is removed; any other span is removed once a piece
     * outside the selection is recreated.
     */
    private boolean cutSpan(Spannable str, Object [] spans, int index, int spanValue, int selectionStart, int selectionEnd){
        boolean finalCutSpan = false;
        int underlineStartTrimmed = str.getSpanStart(spans[index]);
        int underlineEndTrimmed;
        // The left piece ends one before the selection, or at the span end if the span finishes
        // first; a start of -1 below means there is no left piece.
        if(str.getSpanEnd(spans[index])>=selectionStart)
            underlineEndTrimmed = selectionStart-1;
        else
            underlineEndTrimmed = str.getSpanEnd(spans[index]);
        int underlineStartRight = str.getSpanEnd(spans[index]);
        int underlineEndRight;
        // The right piece is held as its start minus one (underlineEndRight) and its end
        // (underlineStartRight); 0 below means there is no right piece.
        if(str.getSpanStart(spans[index])<selectionStart || underlineStartRight>selectionEnd)
            underlineEndRight = selectionEnd+1;
        else
            underlineEndRight = str.getSpanStart(spans[index]);
        if(underlineStartTrimmed>=selectionStart)
            underlineStartTrimmed = -1;
        if(underlineStartRight<=selectionEnd)
            underlineEndRight = 0;
        else if(underlineEndRight>underlineStartRight ) {
                underlineEndRight = 0;
        }
        // Each piece is shortened while it ends in a newline (char 10), never past its own start.
        while(underlineEndTrimmed>underlineStartTrimmed && str.charAt(underlineEndTrimmed-1)==10)
            underlineEndTrimmed--;
        while(underlineStartRight>underlineEndRight && str.charAt(underlineStartRight-1)==10)
            underlineStartRight--;
        int underSpanStart = str.getSpanStart(spans[index]);
        int underSpanEnd = str.getSpanEnd(spans[index]);
        StyleSpan styleSpan = (spans[index] instanceof StyleSpan)
                ? (StyleSpan) spans[index]
                : null;
        CustomQuoteSpan customQuoteSpan = (spans[index] instanceof CustomQuoteSpan)
                ? (CustomQuoteSpan) spans[index]
                : null;
        UnderlineSpan underlineSpan = (spans[index] instanceof UnderlineSpan)
                ? (UnderlineSpan) spans[index]
                : null;
        ForegroundColorSpan foregroundColorSpan = (spans[index] instanceof ForegroundColorSpan)
                ? (ForegroundColorSpan) spans[index]
                : null;
        // A style span matches the same code, any bold or italic span when BOLD_ITALIC is
        // requested, or anything on RESET_FORMAT.
        if(styleSpan != null && (styleSpan.getStyle()==spanValue || (spanValue == Typeface.BOLD_ITALIC) && (styleSpan.getStyle() == Typeface.BOLD || styleSpan.getStyle() == Typeface.ITALIC) || (spanValue == RESET_FORMAT))){
            str.removeSpan(spans[index]);
            finalCutSpan = true;
        }
        if(underlineSpan != null && ( spanValue == UNDERLINE || (spanValue == RESET_FORMAT))){
            str.removeSpan(spans[index]);
            finalCutSpan = true;
        }

        if(customQuoteSpan != null && ( spanValue == CUSTOM_QUOTE_SPAN || (spanValue == RESET_FORMAT))){
            str.removeSpan(spans[index]);
            finalCutSpan = true;
        }
        if(foregroundColorSpan != null && ( spanValue == FONT_COLOR || (spanValue == RESET_FORMAT))){
            str.removeSpan(spans[index]);
            finalCutSpan = true;
        }
        if(underlineStartTrimmed>=0) {
            //The span starts before the selection: keep the part in front of it.
            if(underlineEndTrimmed!=underlineStartTrimmed)
            {
                if(!finalCutSpan) {
                    str.removeSpan(spans[index]);
                    finalCutSpan = true;
                }
                if(styleSpan != null)
                    str.setSpan(new StyleSpan(styleSpan.getStyle()), underlineStartTrimmed, underlineEndTrimmed+1, 0x21);
                if(underlineSpan != null)
                    str.setSpan(new UnderlineSpan(), underlineStartTrimmed, underlineEndTrimmed+1, 0x21);
                if(foregroundColorSpan != null)
                    str.setSpan(new ForegroundColorSpan(foregroundColorSpan.getForegroundColor()), underlineStartTrimmed, underlineEndTrimmed+1, 0x21);

            }
        }
        if(underlineEndRight>0)
        {
            //The span ends after the selection: keep the part behind it.
            if(underlineEndRight!=underlineStartRight)
            {
                if(!finalCutSpan) {
                    str.removeSpan(spans[index]);
                    finalCutSpan = true;
                }

                if(styleSpan != null)
                    str.setSpan(new StyleSpan(styleSpan.getStyle()), underlineEndRight-1, underlineStartRight, 0x21);
                if(underlineSpan != null)
                    str.setSpan(new UnderlineSpan(), underlineEndRight-1, underlineStartRight, 0x21);
                if(foregroundColorSpan != null)
                    str.setSpan(new ForegroundColorSpan(foregroundColorSpan.getForegroundColor()), underlineEndRight-1, underlineStartRight, 0x21);
            }
        }
        // A bold-italic span hit by a Typeface code gets a span of that code over its full
        // original range; for example, turning bold off with italic on passes ITALIC, so that
        // range becomes italic.
        if(styleSpan != null && styleSpan.getStyle() == Typeface.BOLD_ITALIC && (spanValue< UNDERLINE)) {
            if (!finalCutSpan) {
                str.removeSpan(spans[index]);
                finalCutSpan = true;
            }
            str.setSpan(new StyleSpan(spanValue), underSpanStart, underSpanEnd, 0x21);
        }
        return finalCutSpan;
    }


    /**
     * Restyles the run from styleStart to end (the cursor) after typing. The range grows to the
     * furthest end of any span it overlaps. Typeface spans are removed only for a typeface type,
     * underline spans for every type except colour, and quote and colour spans always. One span of the given type then
     * covers the run.
     */
    public void handleFormat(Editable s, int end, int type) {
        try {
            int styleEnd = end;
            // The cursor is not past styleStart, so there is no run to restyle.
            if(styleEnd - this.styleStart <= 0)
                return;
            for (StyleSpan span : s.getSpans(this.styleStart, styleEnd, StyleSpan.class)) {
                if (s.getSpanEnd(span) > styleEnd) {
                    styleEnd = s.getSpanEnd(span);
                }
                if(type < UNDERLINE && (span.getStyle() == Typeface.BOLD_ITALIC || span.getStyle() == Typeface.BOLD || span.getStyle() == Typeface.ITALIC)) {
                    s.removeSpan(span);
                }
            }
            for (UnderlineSpan span : s.getSpans(this.styleStart, styleEnd, UnderlineSpan.class)) {
                if (s.getSpanEnd(span) > styleEnd) {
                    styleEnd = s.getSpanEnd(span);
                }
                if (type != FONT_COLOR)
                    s.removeSpan(span);
            }
            for (CustomQuoteSpan span : s.getSpans(this.styleStart, styleEnd, CustomQuoteSpan.class)) {
                if (s.getSpanEnd(span) > styleEnd) {
                    styleEnd = s.getSpanEnd(span);
                }
                s.removeSpan(span);
            }
            for (ForegroundColorSpan span : s.getSpans(this.styleStart, styleEnd, ForegroundColorSpan.class)) {
                if (s.getSpanEnd(span) > styleEnd) {
                    styleEnd = s.getSpanEnd(span);
                }
                s.removeSpan(span);
            }
            if (styleEnd - this.styleStart <= 0)
                return;
            // With both flags off the type is 0 (Typeface.NORMAL), so the run's bold and italic
            // spans are removed and a NORMAL span covers it instead.
            if (type == UNDERLINE) {
                s.setSpan(new UnderlineSpan(), this.styleStart, styleEnd, 0x21);
            } else {
                if(type == FONT_COLOR)
                    s.setSpan(new ForegroundColorSpan(color), this.styleStart, styleEnd, 33);
                else
                    s.setSpan(new StyleSpan(type), this.styleStart, styleEnd, 0x21);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Restyles the run ending at the cursor in a fixed order: typeface, then underline, then
     * colour. The order matters because the typeface pass strips underline and colour spans and
     * the underline pass strips colour spans, so each later pass restores what an earlier one
     * removed. The colour pass leaves underline and style spans alone.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        int selectionStart = Selection.getSelectionStart(this.editText.getText());
        if(this.textBold && this.textItalic)
            handleFormat(editable, selectionStart, Typeface.BOLD_ITALIC);
        else if(this.textBold)
            handleFormat(editable, selectionStart, Typeface.BOLD);
        else if(this.textItalic)
            handleFormat(editable, selectionStart, Typeface.ITALIC);
        else
            handleFormat(editable, selectionStart, 0);
        if (this.textUnderLine)
            handleFormat(editable, selectionStart, UNDERLINE);
        if (this.color != this.defaultColor)
            handleFormat(editable, selectionStart, FONT_COLOR);

        // Closes the window opened in beforeTextChanged.
        this.stopWriting = true;
    }

    /**
     * The run starts at the change offset, moved back to the start of any StyleSpan found at that
     * offset, so typing inside or after a styled span restyles the span and the new text as one
     * run.
     */
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        this.stopWriting = false;
        this.styleStart = i;
        for (StyleSpan span : this.editText.getEditableText().getSpans(i, i, StyleSpan.class)) {
            if(this.editText.getEditableText().getSpanStart(span)<this.styleStart)
                this.styleStart = this.editText.getEditableText().getSpanStart(span);
        }
    }

    /**
     * When the character at start + before is a space or newline, the run restarts at the change.
     * For a one-character insertion (before 0) that is the typed character, so typing a space or
     * Enter starts a fresh run instead of extending the span found in beforeTextChanged.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        int position = start + before;
        if (s.length() > position
                && (s.charAt(position) == ' ' || s.charAt(position) == '\n')
                ){
            this.styleStart = start;
        }
    }
}
