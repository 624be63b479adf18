/*
 * Provides a formatting toolbar for a FontableEditText: bold, italic, underline, font color,
 * reset, a link button and two host-defined custom buttons. The host supplies the editor via
 * setEditText and a ColorView popup via setPopupView, and the toolbar wires callbacks both ways.
 * Button taps call span methods on the editor. The editor's style-change callback sets each
 * button's selected state to match the text. A color picked in the popup tints the char_paint icon
 * and sets the editor's font color. Most actions first close the popup, and typing or pressing
 * back while it is visible closes it too.
 */
package com.cytevo.framework.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.cytevo.framework.R;
import com.cytevo.framework.listeners.OnColorViewListener;
import com.cytevo.framework.view.FontableEditText;

public class FormattableToolbar extends Fragment {
    protected FontableEditText editText;
    private ImageView boldBtn,italicBtn,underLineBtn,charPaint,linkableBtn,customBtn1,customBtn2,resetFormatBtn;
    private RelativeLayout fontColorBtn;
    private View.OnClickListener listener;
    private View.OnClickListener customListener1,customListener2;
    /**
     * A separate ColorView supplied by the host; this toolbar only shows, hides and listens to it.
     */
    private ColorView popupView;
    private LinearLayout formatterView;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.framework_fragment_formattable_toolbar,container,false);
        formatterView = view.findViewById(R.id.formatterView);
        boldBtn = view.findViewById(R.id.bold_btn);
        // Bold, italic and underline all follow one pattern: close the color popup, flip this
        // button's selected state, then let the editor apply the span.
        boldBtn.setOnClickListener(view1 -> {
            hidePopup();
            view1.setSelected(!view1.isSelected());
            if(editText != null ) editText.spannableBold();
        });
        italicBtn = view.findViewById(R.id.italic_btn);
        italicBtn.setOnClickListener(view1 -> {
            hidePopup();
            view1.setSelected(!view1.isSelected());
            if(editText != null ) editText.spannableItalic();
        });
        underLineBtn = view.findViewById(R.id.underline_btn);
        underLineBtn.setOnClickListener(view1 -> {
            hidePopup();
            view1.setSelected(!view1.isSelected());
            if(editText != null ) editText.spannableUnderLine();
        });
        charPaint = view.findViewById(R.id.char_paint_btn);
        fontColorBtn= view.findViewById(R.id.font_color_btn);
        // The selected state of this button doubles as the popup's open or closed state, so both
        // are kept in step here and in hidePopup.
        fontColorBtn.setOnClickListener(view1 -> {
            view1.setSelected(!view1.isSelected());
            if (popupView != null && !view1.isSelected()) {
                popupView.hidePopup();
            } else if(popupView != null) {
                popupView.showPopup();
            }
        });
        linkableBtn = view.findViewById(R.id.add_link_btn);
        linkableBtn.setOnClickListener(view1 -> {
            if(listener != null) listener.onClick(view1);
        });
        resetFormatBtn = view.findViewById(R.id.reset_format_btn);
        // Button selection states are not cleared here; the editor's style-change callback is what
        // updates them.
        resetFormatBtn.setOnClickListener(view1 -> {
            hidePopup();
            if(editText != null ) editText.resetFormat();
        });
        customBtn1 = view.findViewById(R.id.custom_btn_1);
        customBtn1.setOnClickListener(view1 -> {
            if(customListener1 != null) customListener1.onClick(view1);
        });
        customBtn2 = view.findViewById(R.id.custom_btn_2);
        customBtn2.setOnClickListener(view1 -> {
            if(customListener2 != null) customListener2.onClick(view1);
        });
        return view;
    }
    public void hidePopup(){
        if(fontColorBtn != null) fontColorBtn.setSelected(false);
        if(popupView != null) popupView.hidePopup();
    }
    public void setCustomBtn1(int icon, int background, View.OnClickListener listener){
        if(customBtn1 != null) customBtn1.setImageResource(icon);
        // Passing -1 for background keeps the button's current background.
        if(background != -1 && customBtn1 != null) customBtn1.setBackgroundResource(background);
        this.customListener1 = listener;
    }
    public void setCustomBtn1Visible(int visibility){
        if(customBtn1 != null) customBtn1.setVisibility(visibility);
    }
    public void setCustomBtn2(int icon, View.OnClickListener listener){
        if(customBtn2 != null) customBtn2.setImageResource(icon);
        this.customListener2 = listener;
    }
    public void setCustomBtn2Visible(int visibility){
        if(customBtn2 != null) customBtn2.setVisibility(visibility);
    }
    public void setOnLinkClick(View.OnClickListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces any listener the ColorView already had. Text mode is set before the new listener,
     * so a ready signal fired by this rebuild goes to the old listener; this one hears it on the
     * ColorView's later onCreateView or setIsText.
     */
    public void setPopupView(ColorView popupView) {
        this.popupView = popupView;
        this.popupView.setIsText(true);
        this.popupView.setListener(new OnColorViewListener() {
            @Override
            public void onColorViewReady() {
                // The default text color from the popup, secondary_text in text mode or 0
                // otherwise, is given to the editor and used to tint the paint icon.
                if(editText != null && FormattableToolbar.this.popupView != null) editText.setDefaultColor(FormattableToolbar.this.popupView.getDefaultColor());
                if(charPaint != null){
                    Drawable abovePaint =  DrawableCompat.wrap(charPaint.getDrawable());
                    DrawableCompat.setTint(abovePaint,FormattableToolbar.this.popupView.getDefaultColor());
                    charPaint.setImageDrawable(abovePaint);
                }
            }

            @Override
            public void onColorSelected(int color, String stringColor) {
                // A user pick passes true here, while the echo from the editor's style-4 callback
                // below passes false.
                if(editText != null) editText.setFontColor(color, true);
                if(fontColorBtn != null) fontColorBtn.setSelected(false);
                if(FormattableToolbar.this.popupView != null) FormattableToolbar.this.popupView.hidePopup();
                if(charPaint != null){
                    Drawable abovePaint =  DrawableCompat.wrap(charPaint.getDrawable());
                    DrawableCompat.setTint(abovePaint,color);
                    charPaint.setImageDrawable(abovePaint);
                }
            }
        });
    }

    public void setLinkEnable(boolean enable){
        if(linkableBtn != null) linkableBtn.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    public void hideFormatter() {
        if(formatterView != null) formatterView.setVisibility(View.INVISIBLE);
        if(popupView != null) popupView.hidePopup();
        if(boldBtn != null) boldBtn.setSelected(false);
        if(italicBtn != null) italicBtn.setSelected(false);
        if(underLineBtn != null) underLineBtn.setSelected(false);
        if(fontColorBtn != null) fontColorBtn.setSelected(false);
    }

    public void showFormatter() {
        if(formatterView != null) formatterView.setVisibility(View.VISIBLE);
    }

    /**
     * A null editor is ignored, and any editor set earlier stays in place.
     */
    public void setEditText(FontableEditText text) {
        if (text == null) return;
        this.editText = text;
        this.editText.setOnBlockedBackListener(new FontableEditText.OnBackListener() {
            @Override
            public boolean onBack() {
                // Back is consumed only while the popup is showing; once hidePopup sets its view
                // INVISIBLE, the fragment no longer counts as visible and back passes through.
                if (popupView != null && popupView.isVisible()) {
                    hidePopup();
                    return true;
                }
                return false;
            }
        });
        this.editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Any edit to the text closes the color popup before the change is applied.
                hidePopup();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Seeds the editor and icon with the default color when the popup was set before the
        // editor.
        if(popupView != null) this.editText.setDefaultColor(popupView.getDefaultColor());
        if(charPaint != null && popupView != null){
            Drawable abovePaint =  DrawableCompat.wrap(charPaint.getDrawable());
            DrawableCompat.setTint(abovePaint,popupView.getDefaultColor());
            charPaint.setImageDrawable(abovePaint);
        }
        // style: 1 bold, 2 italic, 3 underline, 4 text color, 5 custom button 1
        this.editText.setOnSpannedStyleChange((style, enable, selectedColor) -> {
            // The editor reports one style code per call, so each branch updates only the matching
            // control.
            if(style == 1) boldBtn.setSelected(enable);
            if(style == 2) italicBtn.setSelected(enable);
            if(style == 3) underLineBtn.setSelected(enable);
            // For a color report, the popup selection, the editor's current color and the icon
            // tint are all synced to selectedColor.
            if(style == 4){
                if(FormattableToolbar.this.popupView != null) FormattableToolbar.this.popupView.setSelectedColor(selectedColor);
                if(editText != null) editText.setFontColor(selectedColor,false);
                if(charPaint != null){
                    Drawable abovePaint =  DrawableCompat.wrap(charPaint.getDrawable());
                    DrawableCompat.setTint(abovePaint,selectedColor);
                    charPaint.setImageDrawable(abovePaint);
                }
            }
            if(style == 5) customBtn1.setSelected(enable);
        });
        // Checks the current selection right away, so the buttons can reflect the text's existing
        // styles without waiting for the cursor to move.
        this.editText.checkSelection(editText.getSelectionStart(),editText.getSelectionEnd());

    }
}
