/*
 * Text view that applies a typeface from the app's assets, chosen by the fontName attribute, a
 * constructor argument or setFontName. Every route except the plain context constructor calls
 * init. init reads the bold and italic bits from the current typeface's style and returns early
 * when no name is set. Otherwise it either replaces the **VAL** token with a style word to pick a
 * file, or loads the name as given and applies the style to it.
 */
package com.cytevo.framework.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.cytevo.framework.R;

public class FontableTextView extends FormattableTextView {
    /**
     * Once init finds a bit set, the flag stays true; nothing here resets it.
     */
    boolean bold = false;
    boolean italic = false;
    String fontName = null;

    /**
     * Applies the given name straight away without reading the fontName attribute.
     */
    public FontableTextView(Context context, String fontName) {
        super(context);
        this.fontName = fontName;
        init();
    }

    /**
     * Uses the given name instead of the fontName attribute, even when attrs are supplied.
     */
    public FontableTextView(Context context, AttributeSet attrs, String fontName) {
        super(context, attrs);
        this.fontName = fontName;
        init();
    }

    public FontableTextView(Context context, AttributeSet attrs, int defStyle) {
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

    public FontableTextView(Context context, AttributeSet attrs) {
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
     * Skips init, so the view keeps its default typeface until setFontName is called.
     */
    public FontableTextView(Context context) {
        super(context);
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
        init();
    }

    public void init() {
        try {
            if (getTypeface() != null) {
                // Tests style bits rather than isBold. For example, BOLD_ITALIC is 3, so 3 & BOLD
                // (1) gives 1, which sets bold, and 3 & ITALIC (2) gives 2, which sets italic.
                if ((getTypeface().getStyle() & Typeface.BOLD) != 0) {
                    bold = true;
                }
                if ((getTypeface().getStyle() & Typeface.ITALIC) != 0) {
                    italic = true;
                }
            }

            // A layout with no fontName attribute gives null here, and the method stops before
            // loading anything, keeping the current typeface.
            if(fontName == null)
                return;

            // Example: with only bold set, "fonts/Sans-**VAL**.ttf" becomes "fonts/Sans-Bold.ttf";
            // with no flags it becomes "fonts/Sans-Regular.ttf".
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
                // With no token the single file is loaded, and the style argument lets the view
                // show it bold or italic.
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
            // A loading failure, such as an asset that cannot be found, is printed only, and the
            // view keeps its earlier typeface.
            throwable.printStackTrace();
        }
    }
}
