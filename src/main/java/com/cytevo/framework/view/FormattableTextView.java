/*
 * Display-only counterpart of FormattableEditText. setUnformattedText stores raw text, and
 * formatText turns its **q** blocks into CustomQuoteSpan quotes and then its **l** blocks into
 * CustomClickableSpan links, switching on LinkMovementMethod so taps reach them. Link taps come
 * back through onUrlClicked and go on to clickedListener. With the preFormat attribute, an
 * internal watcher replaces the text after each change with the output of
 * FormattableViewCompat.extractFlagsForTextView, and outside watchers are held in a private list
 * and hear changes only through it.
 */
package com.cytevo.framework.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.cytevo.framework.R;
import com.cytevo.framework.listeners.OnUrlClickedListener;
import com.cytevo.framework.span.CustomQuoteSpan;
import com.cytevo.framework.utils.CustomClickableSpan;

import java.util.ArrayList;

/**
 * Text view that turns the link blocks written by FormattableEditText, name[url] between the
 * "**l**" and "**&#47;l**" markers, into clickable spans, shows its quote blocks as quotes, and can
 * reformat on each text change.
 */
public class FormattableTextView extends AppCompatTextView implements OnUrlClickedListener {

    /**
     * Gets urls from onUrlClicked; while it is null, link taps go nowhere.
     */
    public OnUrlClickedListener clickedListener;

    /**
     * From the preFormat attribute; switches watcher routing and registers mEditTextWatcher.
     */
    private boolean preFormatText;

    public FormattableTextView(@NonNull Context context) {
        super(context);
        init(context, null);
    }

    public FormattableTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FormattableTextView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public CharSequence unFormattedText;

    /**
     * The raw text is set first because formatText reads it back through getText; the formatted
     * result then replaces it, while unFormattedText keeps the raw value.
     */
    public void setUnformattedText(final CharSequence unFormattedText) {
        this.unFormattedText = unFormattedText;
        setText(this.unFormattedText);
        setText(formatText());
    }

    /**
     * Handles the first **l** block and recurses on the result. For "a**l**N[u]**&#47;l**b" the
     * result is "aNb" with a span on 1..2 carrying "u".
     */
    private SpannableString updateUrl(SpannableString text) {
        SpannableString oldText = text;
        String myString = oldText.toString();

        if (!myString.contains("**l**")) {
            return oldText;
        }

        int oldStart = myString.indexOf("**l**");
        // Searched from the opening marker; without a closing marker nothing more is replaced,
        // including any later blocks.
        int closeIndex = myString.indexOf("**/l**", oldStart);
        if (closeIndex == -1) {
            return oldText;
        }
        // 6 is the length of "**/l**", so oldEnd is just past the block.
        int oldEnd = closeIndex + 6;

        String actual   = myString.substring(oldStart, oldEnd);

        if (actual.isEmpty()) {
            return oldText;
        } else {
            // expected form: **l**...[...]**/l**
            int nameIndexStart = actual.indexOf("**l**");
            int nameIndexEnd = actual.indexOf("[");
            String r_name = "";
            // 5 is the length of "**l**". A name is taken only when it has at least one
            // character.
            if (nameIndexStart+5 < nameIndexEnd) {
                r_name = actual.substring(nameIndexStart+5, nameIndexEnd);
            }

            int urlIndexStart = actual.indexOf("[");
            int urlIndexEnd = actual.indexOf("]");
            String url = "";
            // 1 is the length of "[". A url is taken only when it has at least one character.
            if (urlIndexStart+1 < urlIndexEnd) {
                url = actual.substring(urlIndexStart+1, urlIndexEnd);
            }

            // A block with no name shows its url as the link text.
            if (r_name.isEmpty()) {
                r_name = url;
            }

            // Without a url the block stays as raw text and recursion stops here, so later blocks
            // stay unformatted too.
            if (url.isEmpty()) {
                return oldText;
            }

            CharSequence first  = (oldStart > 0) ? oldText.subSequence(0,oldStart) : "";
            CharSequence last   = (oldEnd < oldText.length()) ? oldText.subSequence(oldEnd, oldText.length()) : "";

            // Everything from the opening marker to just past the closing one, including any text
            // after ], is replaced by the name. TextUtils.concat keeps the spans of the pieces it
            // joins, so links and quotes set earlier survive.
            CharSequence finalText = TextUtils.concat(
                    TextUtils.concat(
                            first,
                            r_name
                    ),
                    last
            );

            SpannableString cdx = new SpannableString(finalText);

            // The name starts where the opening marker was.
            int newUrlStart = oldStart;
            int newUrlEnd = oldStart + r_name.length();

            CustomClickableSpan cspan = new CustomClickableSpan();
            cspan.setUrlListener(url, this);
            cdx.setSpan(cspan, newUrlStart, newUrlEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Clickable spans only get taps through a link movement method.
            setMovementMethod(LinkMovementMethod.getInstance());

            return updateUrl(cdx);
        }
    }

    /**
     * Quotes are handled first, and TextUtils.concat in updateUrl carries their spans into the
     * result.
     */
    private SpannableString formatText() {
        SpannableString text = new SpannableString(getText());
        return updateUrl(updateQuote(text));
    }

    /**
     * Shows each **q**...**&#47;q** block that FormattableEditText writes as a quote, on lines of its
     * own and without the markers, as the editor shows it.
     */
    private SpannableString updateQuote(SpannableString text) {
        SpannableStringBuilder out = new SpannableStringBuilder(text);
        int start;
        // Each pass rewrites the first remaining opening marker, so the loop ends when none is
        // left or one has no closing marker.
        while ((start = TextUtils.indexOf(out, "**q**")) != -1) {
            int end = TextUtils.indexOf(out, "**/q**", start);
            if (end == -1) {
                break;
            }
            out.replace(end, end + 6, "\n");
            out.replace(start, start + 5, "\n");
            out.setSpan(new CustomQuoteSpan(0xffe8eaf0, 0xffe8eaf0, 50, 10), start + 1, end - 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return new SpannableString(out);
    }

    @Override
    public void onUrlClicked(String url) {
        if (clickedListener != null) clickedListener.onUrlClicked(url);
    }

    /**
     * Reads only preFormat; any Throwable while reading is ignored and leaves it false. Field
     * initializers have already run, so mEditTextWatcher exists here.
     */
    private void init(@NonNull Context context, @Nullable AttributeSet attrs) {
        this.preFormatText = false;
        try {
            if (attrs != null) {
                Resources.Theme theme = context.getTheme();
                TypedArray typedArray = theme.obtainStyledAttributes(attrs, R.styleable.FontableView, 0, 0);
                this.preFormatText  = typedArray.getBoolean(R.styleable.FontableView_preFormat, false);
                typedArray.recycle();
            }
        } catch(Throwable e) {
            //nothing
        }

        if (this.preFormatText) {
            super.addTextChangedListener(this.mEditTextWatcher);
        }
    }

    public void setOnUrlClickedListener(OnUrlClickedListener clickedListener) {
        this.clickedListener = clickedListener;
    }

    /**
     * These forward to mListeners in the order watchers were added; before the first add, nothing
     * happens.
     */
    private void sendBeforeTextChanged(CharSequence text, int start, int count, int after) {
        if (mListeners != null) {
            for (int i = 0 ; i < mListeners.size() ; i++) {
                mListeners.get(i).beforeTextChanged(text, start, count, after);
            }
        }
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

    private TextWatcher mEditTextWatcher = new TextWatcher() {
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            sendBeforeTextChanged(s, start, count, after);
        }
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            sendOnTextChanged(s, start, before, count);
        }
        public void afterTextChanged(final Editable e) {
            // reformat the text and forward the change to the registered listeners
            CharSequence output = FormattableViewCompat.extractFlagsForTextView(e);

            // Removing this watcher around setText stops the replacement from calling it again.
            // The editable buffer type makes the cast of getText to Editable hold.
            removeTextChangedListener(mEditTextWatcher);
            setText(output, BufferType.EDITABLE);
            Editable test = (Editable) getText();
            sendAfterTextChanged(test);
            addTextChangedListener(mEditTextWatcher);
        }
    };

    private ArrayList<TextWatcher> mListeners;

    /**
     * With preFormatText, every watcher except mEditTextWatcher goes to mListeners and only hears
     * what mEditTextWatcher forwards; otherwise it goes to the view. mEditTextWatcher also uses
     * this method to remove and re-add itself, and those calls reach the superclass because it is
     * that watcher.
     */
    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        if (this.preFormatText && watcher != this.mEditTextWatcher) {
            if (mListeners == null) {
                mListeners = new ArrayList<TextWatcher>();
            }
            mListeners.add(watcher);
        } else {
            super.addTextChangedListener(watcher);
        }
    }

    @Override
    public void removeTextChangedListener(TextWatcher watcher) {
        if (this.preFormatText && watcher != this.mEditTextWatcher) {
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
