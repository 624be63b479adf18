/*
 * Gives a switch a typeface from the app's assets, using the name from the fontName layout
 * attribute or from setFontName. Each route ends in init. init reads the bold and italic state of
 * the current typeface and either swaps the **VAL** token in the name for a style word or loads
 * the name directly and applies the style.
 */
package com.cytevo.framework.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

import com.cytevo.framework.R;

public class FontableSwitchView extends SwitchCompat {
    /**
     * These flags only ever change from false to true, so they remember any bold or italic seen on
     * an earlier call.
     */
    boolean bold = false;
    boolean italic = false;

    String fontName = null;

    public FontableSwitchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Recycled in finally, so the styled attribute array is released whatever happens while
        // the name is read.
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

    public FontableSwitchView(Context context, AttributeSet attrs) {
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
     * No attribute is read and init is not run here, so setFontName must be called to get an asset
     * font.
     */
    public FontableSwitchView(Context context) {
        super(context);
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
        init();
    }

    public void init() {
        try {
            if (getTypeface() != null) {
                if (getTypeface().isBold()) {
                    bold = true;
                }
                if (getTypeface().isItalic()) {
                    italic = true;
                }
            }

            // Example: an italic, non-bold typeface turns "fonts/Sans-**VAL**.ttf" into
            // "fonts/Sans-Italic.ttf".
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
                // A name without the token is a single file; setTypeface with a style asks the
                // view to show it bold or italic.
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
            // Failures such as an unknown asset path are printed only, and the switch keeps
            // whatever typeface it had.
            throwable.printStackTrace();
        }
    }
}
