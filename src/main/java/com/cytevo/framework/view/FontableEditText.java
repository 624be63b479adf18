/*
 * Text field that loads a typeface from assets in the same way as the other fontable views. It
 * also reports the Back key to two optional listeners before the input method sees it. When Back
 * is released, the blocked listener runs first and can consume the event by returning true;
 * otherwise the plain listener is told and the event carries on. dispatchKeyEventPreIme raises
 * dispatchingPreIme around its call to super, so the onKeyPreIme call the framework makes from
 * there does not run the listeners a second time for the same event.
 */
package com.cytevo.framework.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.cytevo.framework.R;

public class FontableEditText extends FormattableEditText {
    /**
     * Set to true only, from the style of the current typeface, and never cleared by this class.
     */
    private boolean bold = false;
    private boolean italic = false;
    /**
     * Told of each Back release. Its return value is ignored, so it can never stop the event.
     */
    private OnBackListener listener = null;
    /**
     * Asked before the plain listener. Returning true consumes the Back release, and the plain
     * listener is then not called.
     */
    private OnBackListener blockedListener = null;

    private String fontName = null;
    /**
     * True only while super.dispatchKeyEventPreIme is running. The finally block below clears it
     * even if super throws.
     */
    private boolean dispatchingPreIme = false;

    /**
     * Called only on ACTION_UP of KEYCODE_BACK, so pressing the key down does not trigger it.
     */
    public abstract static class OnBackListener {
        public abstract boolean onBack();
    }

    /**
     * Unlike the plain context constructor, this one applies the given font at once through init.
     */
    public FontableEditText(Context context, String fontName) {
        super(context);
        this.fontName = fontName;
        init();
    }

    public FontableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray attr = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.FontableView,
                0, 0);

        try {
            fontName = attr.getString(R.styleable.FontableView_fontName);
            init();
        } finally {
            attr.recycle();
        }
    }

    public FontableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray attr = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.FontableView,
                0, 0);

        try {
            fontName = attr.getString(R.styleable.FontableView_fontName);
            init();
        } finally {
            attr.recycle();
        }
    }

    /**
     * Reads no attribute and skips init, so the font stays unset until setFontName is called.
     */
    public FontableEditText(Context context) {
        super(context);
    }

    public void setOnBackListener(FontableEditText.OnBackListener listener) {
        this.listener = listener;
    }

    public void setOnBlockedBackListener(FontableEditText.OnBackListener blockedListener) {
        this.blockedListener = blockedListener;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
        init();
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // During the dispatch below the listeners have already run, so this nested call goes
        // straight to the default handling.
        if (dispatchingPreIme) {
            return super.onKeyPreIme(keyCode, event);
        }

        // Only the key release is matched, so one Back press gives one callback rather than one
        // for down and one for up.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            OnBackListener listener = this.blockedListener;

            if(listener != null) {
                if(listener.onBack()) {
                    return true;
                }
            }
        }

        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            OnBackListener listener = this.listener;

            if(listener != null) {
                listener.onBack();
            }
        }

        // Reached when no listener consumed the event. The plain listener's result does not change
        // what is returned here.
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            OnBackListener listener = this.blockedListener;

            if(listener != null) {
                if(listener.onBack()) {
                    return true;
                }
            }
        }

        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            OnBackListener listener = this.listener;

            if(listener != null) {
                listener.onBack();
            }
        }

        // Set just before super, so only the onKeyPreIme call nested inside this dispatch sees it.
        dispatchingPreIme = true;
        try {
            return super.dispatchKeyEventPreIme(event);
        } finally {
            dispatchingPreIme = false;
        }
    }

    protected void init() {
        try {
            if (getTypeface() != null) {
                if (getTypeface().isBold()) {
                    bold = true;
                }
                if (getTypeface().isItalic()) {
                    italic = true;
                }
            }

            // Example: a bold and italic typeface turns "fonts/Sans-**VAL**.ttf" into
            // "fonts/Sans-BoldItalic.ttf".
            if (fontName.contains("**VAL**")) {
                if (bold && italic) {
                    setTypeface(Typeface.createFromAsset(getContext().getAssets(), fontName.replace("**VAL**", "BoldItalic")));
                } else if (bold) {
                    setTypeface(Typeface.createFromAsset(getContext().getAssets(), fontName.replace("**VAL**", "Bold")));
                } else if (italic) {
                    setTypeface(Typeface.createFromAsset(getContext().getAssets(), fontName.replace("**VAL**", "Italic")));
                } else {
                    setTypeface(Typeface.createFromAsset(getContext().getAssets(), fontName.replace("**VAL**", "Regular")));
                }
            } else {
                Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), fontName);

                if (bold && italic) {
                    setTypeface(typeface, Typeface.BOLD_ITALIC);
                } else if (bold) {
                    setTypeface(typeface, Typeface.BOLD);
                } else if (italic) {
                    setTypeface(typeface, Typeface.ITALIC);
                } else {
                    setTypeface(typeface);
                }
            }
        } catch (Throwable throwable) {
            // Any error from loading, such as an asset path that does not exist, is printed, and
            // the field keeps its earlier typeface.
            throwable.printStackTrace();
        }
    }
}
