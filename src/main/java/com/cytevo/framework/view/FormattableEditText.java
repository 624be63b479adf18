package com.cytevo.framework.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.BaseInputConnection;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cytevo.framework.R;
import com.cytevo.framework.listeners.OnSpannedStyleChange;
import com.cytevo.framework.listeners.OnUrlClickedListener;
import com.cytevo.framework.span.CustomQuoteSpan;
import com.cytevo.framework.utils.CustomClickableSpan;
import com.cytevo.framework.utils.SpanStyleHelper;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;

/**
 * Each CustomClickableSpan built by updateUrl calls back into onUrlClicked here, which passes the
 * url on to clickedListener.
 */
public class FormattableEditText extends TextInputEditText implements OnUrlClickedListener {

    /**
     * Style ids that checkSelection passes as the first argument of onSpannedStyleChanged; the
     * five values 1 to 5 must stay distinct.
     */
    public static final int STYLE_TYPE_BOLD         = 1;

    public static final int STYLE_TYPE_ITALIC       = 2;

    public static final int STYLE_TYPE_UNDERLINE    = 3;

    public static final int STYLE_TYPE_FONT_COLOR   = 4;

    public static final int STYLE_TYPE_CUSTOM_QUOTE = 5;


    /**
     * Receives urls forwarded by onUrlClicked; while it is null, link taps go nowhere.
     */
    public OnUrlClickedListener clickedListener;

    /**
     * Read from the preFormat attribute in init; when true, outside watchers are routed to
     * mListeners instead of the widget.
     */
    private boolean preFormatText;

    /**
     * Created only when the spannable attribute is true; every style method checks it for null and
     * does nothing without it.
     */
    SpanStyleHelper spanStyleHelper;

    private OnSpannedStyleChange spannedListener;


    /**
     * Passed to each CustomQuoteSpan built in updateParty, with the color given as both of its
     * first two arguments.
     */
    private int CUSTOM_QUOTE_COLOR      = 0xffe8eaf0;
    private int CUSTOM_QUOTE_STRIPE_WIDTH = 50;
    private int CUSTOM_QUOTE_GAP        = 10;

    /**
     * Color that checkSelection reports when the selection has no ForegroundColorSpan.
     */
    private int defaultColor = 0;

    /**
     * Raw text with markers, shown while the field has focus and formatted while it has not.
     */
    public CharSequence unFormattedText;

    /**
     * Read from the spannable attribute; enables spanStyleHelper and the touch listener.
     */
    private boolean spannable = false;

    public FormattableEditText(@NonNull Context context) {
        super(context);
        init(context, null);
    }

    public FormattableEditText(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FormattableEditText(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Runs after the field initializers, so mEditTextWatcher already exists when it is registered.
     * Attributes are read with no default style; any Throwable while reading them is ignored, and
     * a flag not yet read stays false.
     */
    private void init(Context context, AttributeSet attrs) {
        this.preFormatText = false;
        try {
            if (attrs != null) {
                Resources.Theme theme = context.getTheme();
                TypedArray typedArray = theme.obtainStyledAttributes(attrs, R.styleable.FontableView, 0, 0);
                this.preFormatText  = typedArray.getBoolean(R.styleable.FontableView_preFormat, false);
                this.spannable      = typedArray.getBoolean(R.styleable.FontableView_spannable, false);
                typedArray.recycle();
            }
        } catch(Throwable e) {
            //nothing
        }

        if (this.preFormatText) {
            // Calling super skips the routing in this class's addTextChangedListener.
            super.addTextChangedListener(this.mEditTextWatcher);
        }

        if (spannable) {
            spanStyleHelper = new SpanStyleHelper(this);

            // a tap on a clickable span fires it instead of placing the cursor
            this.setOnTouchListener((v, event) -> {
                // Masking removes the pointer index bits, so only a first-finger ACTION_DOWN is
                // handled.
                int action = event.getAction() & MotionEvent.ACTION_MASK;
                if (action == MotionEvent.ACTION_DOWN) {
                    int index = getCharacterOffset(event.getX(), event.getY());
                    // Spans are looked up on a copy of the text. Every clickable span touching the
                    // offset fires, and the event is consumed so the cursor is not placed there.
                    // Clearing focus then lets onFocusChanged reformat the text when unformatted
                    // text was set.
                    Editable buffer = Editable.Factory.getInstance().newEditable(getEditableText());
                    ClickableSpan[] cxSpans = buffer.getSpans(index, index, ClickableSpan.class);
                    if (cxSpans != null && cxSpans.length != 0) {
                        for (ClickableSpan span : cxSpans) {
                            span.onClick(v);
                        }
                        clearFocus();
                        return true;
                    }
                }
                return false;
            });
        }
    }

    /**
     * Maps a touch point in view coordinates to a text offset, or returns -1 when the point is
     * above or below the text or beyond the ends of its line. Example: a line with offsets 0 to 4
     * and x between the positions of 2 and 3: index 2, x is not less, so low is 2; index 3, x is
     * less, so high is 3; the loop ends and 2 is returned.
     */
    public int getCharacterOffset(float x, float y) {
        // Adding the scroll and subtracting the padding puts x and y in layout coordinates.
        x += (getScrollX() - getTotalPaddingLeft());
        y += (getScrollY() - getTotalPaddingTop());

        Layout layout = getLayout();
        final int lineCount = layout.getLineCount();
        if (lineCount == 0 || y < layout.getLineTop(0) || y >= layout.getLineBottom(lineCount - 1))
            return -1;

        int line = layout.getLineForVertical((int) y);
        if (x < layout.getLineLeft(line) || x >= layout.getLineRight(line))
            return -1;

        int startOffset = layout.getLineStart(line);
        int endOffset = layout.getLineEnd(line);
        int low = startOffset;
        int high = endOffset;
        // binary search for the character under the horizontal position
        while (high > low + 1) {
            int index = (high - low) / 2 + low;
            if (x < layout.getPrimaryHorizontal(index))
                high = index;
            else
                low = index;
        }
        return low;
    }

    /**
     * Does nothing until setUnformattedText has been called. On gaining focus the raw marker text
     * is shown for editing; on losing focus the current, possibly edited, text becomes the new raw
     * text and is formatted again.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (this.hasUnformattedText) {
            if (focused) {
                setText(this.unFormattedText);
            } else {
                setUnformattedText(getText());
            }
        }
    }

    private boolean hasUnformattedText = false;

    /**
     * Formatting works on a new SpannableStringBuilder copy, so unFormattedText keeps its markers.
     */
    public void setUnformattedText(final CharSequence unFormattedText) {
        this.hasUnformattedText = true;
        this.unFormattedText = unFormattedText;
        setText(formatText(new SpannableStringBuilder(this.unFormattedText)));
    }

    public CharSequence getUnFormattedText() {
        return this.unFormattedText;
    }

    private Editable updateUrl(Editable text) {
        Editable oldText = text;

        char urlStart[] = "**l**".toCharArray();
        char urlEnd[] = "**/l**".toCharArray();

        if (TextUtils.indexOf(oldText, String.valueOf(urlStart)) == -1) {
            return oldText;
        }

        int oldStart = TextUtils.indexOf(oldText, String.valueOf(urlStart));
        // The closing marker is searched from the opening one, so a closing marker that comes
        // before it is skipped.
        int oldEnd = TextUtils.indexOf(oldText, String.valueOf(urlEnd), oldStart);

        if (oldStart != -1 && oldEnd != -1) {
            CharSequence li = oldText.subSequence(oldStart + urlStart.length, oldEnd);
            int linkStart = TextUtils.indexOf(li, "[");
            int linkEnd = TextUtils.indexOf(li, "]");
            if (linkStart == -1 || linkEnd < linkStart) {
                // Without a bracketed url the content is kept as plain text.
                oldText = text.replace(oldStart, oldEnd + urlEnd.length, li);
            } else {
                CharSequence link = li.subSequence(linkStart + 1, linkEnd);
                CharSequence name = li.subSequence(0, linkStart);
                // Editable.replace changes the text in place and returns it, so oldText and text
                // are the same object here.
                oldText = text.replace(oldStart, oldEnd + urlEnd.length, name);

                // Span positions are taken after the replacement: the name now starts where the
                // opening marker was.
                int newUrlStart = oldStart;
                int newUrlEnd = oldStart + name.length();

                CustomClickableSpan cspan = new CustomClickableSpan();
                cspan.setUrlListener(link.toString(), this);
                oldText.setSpan(cspan, newUrlStart, newUrlEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            oldText = updateUrl(oldText);
        }

        return oldText;
    }

    private String cleanHtml(String input) {
        String t = input.replace("&lt;", "<");
        t = t.replace("&gt;", "/>");
        return t;
    }

    private Editable updateParty(Editable text) {
        Editable oldText = text;

        char quoteStart[] = "**q**".toCharArray();
        char quoteEnd[] = "**/q**".toCharArray();

        if (TextUtils.indexOf(oldText, String.valueOf(quoteStart)) == -1) {
            return oldText;
        }

        int oldStart = TextUtils.indexOf(oldText, String.valueOf(quoteStart));
        int oldEnd = TextUtils.indexOf(oldText, String.valueOf(quoteEnd));

        if (oldStart == -1 || oldEnd == -1) {
            return oldText;
        }

        // The closing marker is padded first so the opening index stays valid; both are then
        // searched again because the padding moved the closing one.
        oldText = oldText.replace(oldEnd, oldEnd + quoteEnd.length, "\n\n**/q**");
        oldText = oldText.replace(oldStart, oldStart + quoteStart.length, "**q**\n");
        oldStart = TextUtils.indexOf(oldText, String.valueOf(quoteStart));
        oldEnd = TextUtils.indexOf(oldText, String.valueOf(quoteEnd));
        oldText.setSpan(new CustomQuoteSpan(CUSTOM_QUOTE_COLOR, CUSTOM_QUOTE_COLOR, CUSTOM_QUOTE_STRIPE_WIDTH, CUSTOM_QUOTE_GAP), oldStart, oldEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Removing the closing marker before the opening one keeps oldStart valid for the second
        // removal.
        oldText = oldText.replace(oldEnd, oldEnd + quoteEnd.length, "");
        oldText = oldText.replace(oldStart, oldStart + quoteStart.length, "");

        oldText = updateParty(oldText);

        return oldText;
    }

    /**
     * Quote blocks are processed before link blocks, and both steps work on the same Editable.
     */
    private Editable formatText(Editable text) {
        System.out.println("AZA0 " + Html.toHtml(text));
        text = updateParty(text);
        System.out.println("AZA1 " + Html.toHtml(text));
        text = updateUrl(text);
        System.out.println("AZA2 " + Html.toHtml(text));
        return text;
    }

    public void setOnUrlClickedListener(OnUrlClickedListener clickedListener) {
        this.clickedListener = clickedListener;
    }

    @Override
    public void onUrlClicked(String url) {
        if (clickedListener != null) clickedListener.onUrlClicked(url);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        checkSelection(selStart, selEnd);
    }

    /**
     * Reports the styles found anywhere in the selection, or touching the cursor when it is
     * collapsed, to spannedListener, and mirrors them into spanStyleHelper. Returns at once while
     * the helper reports selection as disabled. Start and end are swapped when given in reverse
     * order.
     */
    public void checkSelection(int selStart, int selEnd) {
        if (spanStyleHelper != null && spanStyleHelper.selectionDisabled()) {
            return;
        }

        if (selStart > selEnd) { int swap = selStart; selStart = selEnd; selEnd = swap; }

        if (selEnd - selStart < 0) return;

        {
            // Works on a copy; composing spans, which an input method puts on text still being
            // typed, are removed from it so they are not taken for user styling.
            Editable selectionContents = Editable.Factory.getInstance().newEditable(getEditableText());

            BaseInputConnection.removeComposingSpans(selectionContents);

            boolean bold = false;
            boolean italic = false;
            boolean underline = false;
            boolean customQuote = false;
            int color = defaultColor;

            final StyleSpan[] sylesSpans = selectionContents.getSpans(selStart, selEnd, StyleSpan.class);
            if (sylesSpans != null && sylesSpans.length != 0) {
                for (StyleSpan span : sylesSpans) {
                    if (span.getStyle() == Typeface.BOLD)        bold = true;
                    if (span.getStyle() == Typeface.ITALIC)      italic = true;
                    // BOLD_ITALIC counts as both. A bold span anywhere in the selection marks the
                    // whole selection as bold.
                    if (span.getStyle() == Typeface.BOLD_ITALIC){ bold = true; italic = true; }
                }
            }

            final UnderlineSpan[] underlineSpans = selectionContents.getSpans(selStart, selEnd, UnderlineSpan.class);
            underline = (underlineSpans != null && underlineSpans.length != 0);

            final CustomQuoteSpan[] customQuoteSpans  = selectionContents.getSpans(selStart, selEnd, CustomQuoteSpan.class);
            customQuote = (customQuoteSpans != null && customQuoteSpans.length != 0);

            final ForegroundColorSpan[] fontColorSpans = selectionContents.getSpans(selStart, selEnd, ForegroundColorSpan.class);
            if (fontColorSpans != null && fontColorSpans.length != 0) {
                // Only the first color span found is reported; without one, defaultColor is.
                color = fontColorSpans[0].getForegroundColor();
            }

            // The five reports always go out in this order, with font color always flagged true.
            // The helper is updated only when a listener is set.
            if (spannedListener != null) {
                spannedListener.onSpannedStyleChanged(STYLE_TYPE_BOLD, bold, 0);
                spannedListener.onSpannedStyleChanged(STYLE_TYPE_ITALIC, italic, 0);
                spannedListener.onSpannedStyleChanged(STYLE_TYPE_UNDERLINE, underline, 0);
                spannedListener.onSpannedStyleChanged(STYLE_TYPE_FONT_COLOR, true, color);
                spannedListener.onSpannedStyleChanged(STYLE_TYPE_CUSTOM_QUOTE, customQuote, 0);
                if (spanStyleHelper != null) {
                    spanStyleHelper.setBold(bold);
                    spanStyleHelper.setItalic(italic);
                    spanStyleHelper.setUnderLine(underline);
                    spanStyleHelper.setCustomQuoteSpan(customQuote);
                }
            }
        }
    }

    public void setOnSpannedStyleChange(OnSpannedStyleChange listener) {
        this.spannedListener = listener;
    }

    /**
     * Runs shortly after each edit when preFormatText is set. Its own watcher is removed around
     * setText so the replacement does not schedule another format, and the selection is saved
     * before and restored after. Outside watchers get afterTextChanged by hand because they are
     * not attached to the widget.
     */
    private void format() {
        CharSequence output = FormattableViewCompat.extractFlagsForEditText(getText());

        super.removeTextChangedListener(this.mEditTextWatcher);
        int end   = getSelectionEnd();
        int start = getSelectionStart();
        setText(output);
        setSelection(start, end);
        sendAfterTextChanged(getText());
        super.addTextChangedListener(this.mEditTextWatcher);
    }

    /**
     * Forwards to the watchers in mListeners in the order they were added; before the first add,
     * nothing happens.
     */
    private void sendBeforeTextChanged(CharSequence text, int start, int count, int after) {
        if (mListeners != null) {
            for (int i = 0 ; i < mListeners.size() ; i++) {
                mListeners.get(i).beforeTextChanged(text, start, count, after);
            }
        }
    }

    /**
     * Kept for checkSelection and also handed to the helper when it exists.
     */
    public void setDefaultColor(int color) {
        defaultColor = color;
        if (spanStyleHelper != null) {
            spanStyleHelper.setDefaultColor(color);
        }
    }

    /**
     * With toogle false the helper sets the color; with toogle true it toggles it. Without the
     * helper, nothing happens.
     */
    public void setFontColor(int color, boolean toogle) {
        if (spanStyleHelper != null && toogle != true) {
            spanStyleHelper.setColor(color);
        } else {
            if (spanStyleHelper != null) {
                spanStyleHelper.toggleColor(color);
            }
        }
    }

    public void spannableBold() {
        if (spanStyleHelper != null)
        spanStyleHelper.toggleBold();
    }

    public void spannableItalic() {
        if (spanStyleHelper != null)
        spanStyleHelper.toggleItalic();
    }

    public void spannableCustomQuote() {
        // A selection value of -1, as with no selection, is clamped to 0.
        int start = Math.max(Math.min(getSelectionStart(), getSelectionEnd()), 0);
        int end = Math.max(Math.max(getSelectionStart(), getSelectionEnd()), 0);

        CharSequence text = getEditableText().subSequence(start, end);

        if (start != end)
            getEditableText().replace(Math.min(start, end), Math.max(start, end), "");

        getEditableText().insert(start, "**q**".concat(text.toString()).concat("**/q**"));
        setSelection(start + "**q**".concat(text.toString()).length());
    }

    public void spannableUnderLine() {
        if (spanStyleHelper != null)
        spanStyleHelper.toggleUnderline();
    }

    public void resetFormat() {
        if (spanStyleHelper != null)
        spanStyleHelper.resetFormat();
    }

    private void sendOnTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        if (mListeners != null) {
            for (int i = 0 ; i < mListeners.size() ; i++) {
                mListeners.get(i).onTextChanged(text, start, lengthBefore, lengthAfter);
            }
        }
    }

    private void sendAfterTextChanged(Editable text) {
        if (mListeners != null) {
            for (int i = 0 ; i < mListeners.size() ; i++) {
                mListeners.get(i).afterTextChanged(text);
            }
        }
    }

    private TextWatcher mSpannableEditTextWatcher = new TextWatcher() {
        public void beforeTextChanged(final CharSequence s, final int start,
                                      final int count, final int after) {
            sendBeforeTextChanged(s, start, count, after);
        }
        public void onTextChanged(final CharSequence s, final int start,
                                  final int before, final int count) {
            sendOnTextChanged(s, start, before, count);
        }
        public void afterTextChanged(final Editable e) {
        }
    };

    private TextWatcher mEditTextWatcher = new TextWatcher() {
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            sendBeforeTextChanged(s, start, count, after);
        }
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            sendOnTextChanged(s, start, before, count);
        }
        // Posting runs format outside this callback, after the current edit has been dispatched,
        // because format replaces the text itself.
        public void afterTextChanged(final Editable e) {
            // preform the format and move the cursor back to it's
            // original location
            FormattableEditText.this.postDelayed(() -> format(), 10);
        }
    };

    /**
     * Outside watchers when preFormatText is set; null until the first add.
     */
    private ArrayList<TextWatcher> mListeners;

    /**
     * With preFormatText, every watcher except mEditTextWatcher is kept in mListeners and only
     * hears changes forwarded by mEditTextWatcher or sent by format; otherwise watchers go to the
     * widget as usual. Adding the same watcher twice stores it twice.
     */
    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        if (preFormatText && watcher != mEditTextWatcher) {
            if (mListeners == null) {
                mListeners = new ArrayList<>();
            }
            mListeners.add(watcher);
        } else {
            super.addTextChangedListener(watcher);
        }
    }

    @Override
    public void removeTextChangedListener(TextWatcher watcher) {
        if (preFormatText && watcher != mEditTextWatcher) {
            if (mListeners != null) {
                final int i = mListeners.indexOf(watcher);
                if (i >= 0) {
                    mListeners.remove(i);
                }
            }
        } else {
            super.removeTextChangedListener(watcher);
        }
    }

}
