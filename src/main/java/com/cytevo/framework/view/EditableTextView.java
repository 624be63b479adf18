/*
 * An editable text field whose background tint reflects focus: R.color.accent while focused and
 * framework_transparent_editable_text otherwise. An optional callback is told of each focus
 * change. init makes the view its own focus listener and sets the unfocused tint to start.
 */
package com.cytevo.framework.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.cytevo.framework.R;
import com.cytevo.framework.listeners.OnEditableTextFocused;

public class EditableTextView extends FontableEditText implements View.OnFocusChangeListener{

    private OnEditableTextFocused listener;

    public EditableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public EditableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public EditableTextView(Context context) {
        super(context);
    }

    @Override
    protected void init(){
        super.init();
        // A View holds one focus listener, so a later setOnFocusChangeListener call would replace
        // this one and stop the tint changes. Use setOnEditableTextFocusable for outside
        // callbacks.
        setOnFocusChangeListener(this);

        ViewCompat.setBackgroundTintList(this, ContextCompat.getColorStateList(getContext().getApplicationContext(), R.color.framework_transparent_editable_text));
    }

    /**
     * Passing null removes the callback, and focus then changes only the tint.
     */
    public void setOnEditableTextFocusable(OnEditableTextFocused onEditableTextFocused) {
        listener = onEditableTextFocused;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if(hasFocus) {
            ViewCompat.setBackgroundTintList(this, ContextCompat.getColorStateList(getContext().getApplicationContext(), R.color.accent));
        } else {
            ViewCompat.setBackgroundTintList(this, ContextCompat.getColorStateList(getContext().getApplicationContext(), R.color.framework_transparent_editable_text));
        }
        // The tint changes whether or not a listener is set, and the callback runs after it.
        if(listener != null){
            listener.onEditableTextFocusChange(hasFocus);
        }
    }
}
