/*
 * An auto-complete text field that loads its typeface from an app asset named by fontName. It
 * picks a style-specific asset or a platform-applied style to match the bold and italic of the
 * current typeface. The attribute constructors read fontName and call init, and setFontName swaps
 * the name and calls init again. A pre-IME key hook reports back-key releases to an optional
 * OnBackListener before normal handling continues.
 */
package com.cytevo.framework.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.cytevo.framework.R;

public class FontableAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    /**
     * Set from the current typeface inside init and used to pick the style. Both start false.
     */
    boolean bold = false;
    boolean italic = false;

    OnBackListener listener = null;

    /**
     * Asset path of the font, which may contain the **VAL** marker. It stays null after the
     * one-argument constructor until setFontName is called.
     */
    String fontName = null;

    /**
     * Does not call init, so the typeface stays as the parent class set it until setFontName runs.
     */
    public FontableAutoCompleteTextView(Context context) {
        super(context);
    }

    public FontableAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FontableView, 0, 0);
        try {
            fontName = ta.getString(R.styleable.FontableView_fontName);
            init();
        } finally {
            ta.recycle();
        }
    }

    public FontableAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FontableView, 0, 0);
        try {
            fontName = ta.getString(R.styleable.FontableView_fontName);
            init();
        } finally {
            ta.recycle();
        }
    }

    public void setOnBackListener(OnBackListener onBackListener){
        listener = onBackListener;
    }

    /**
     * If a bold or italic face was applied before, the new font keeps that style, since init reads
     * it back from the current typeface.
     */
    public void setFontName(String fontName){
        this.fontName = fontName;
        init();
    }

    /**
     * The key is seen here before the input method takes it, so back reaches the listener even
     * while the keyboard is open. onBack runs once, on the up event, and the event
     * still goes on to super.
     */
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if(listener != null){
                listener.onBack();
            }
        }
        return super.dispatchKeyEventPreIme(event);
    }

    public void init(){
        try{
            if(getTypeface() != null) {
                // A BOLD_ITALIC style sets both flags. The flags are never cleared once set.
                if(getTypeface().isBold())
                    bold = true;
                if(getTypeface().isItalic())
                    italic = true;
            }

            // "**VAL**" in the font name is replaced by the style suffix of the matching asset
            if(fontName.contains("**VAL**")){
                // For fontName fonts/Sans-**VAL**.ttf with bold set and italic not, this loads
                // fonts/Sans-Bold.ttf and uses it as is, with no style argument.
                if(bold && italic)
                    setTypeface(Typeface.createFromAsset(getContext().getAssets(), fontName.replace("**VAL**", "BoldItalic")));
                else if(bold)
                    setTypeface(Typeface.createFromAsset(getContext().getAssets(), fontName.replace("**VAL**", "Bold")));
                else if(italic)
                    setTypeface(Typeface.createFromAsset(getContext().getAssets(), fontName.replace("**VAL**", "Italic")));
                else setTypeface(Typeface.createFromAsset(getContext().getAssets(), fontName.replace("**VAL**", "Regular")));
            } else {
                // Without the marker one asset serves every style, and setTypeface(tf, style) has
                // the platform render bold or italic on that single face.
                Typeface tf = Typeface.createFromAsset(getContext().getAssets(), fontName);
                if(bold && italic)
                    this.setTypeface(tf, Typeface.BOLD_ITALIC);
                else if(bold)
                    this.setTypeface(tf, Typeface.BOLD);
                else if(italic)
                    this.setTypeface(tf, Typeface.ITALIC);
                else this.setTypeface(tf);
            }
        }catch (Throwable e) {
            // Any failure, such as a missing asset or a null fontName, is printed and the previous
            // typeface is kept.
            e.printStackTrace();
        }
    }

    /**
     * Callers subclass this to receive back-key releases through its single method.
     */
    public static abstract class OnBackListener {
        public abstract void onBack();
    }

}
