/*
 * A clickable text span that passes its stored URL to an OnUrlClickedListener on click; until
 * setUrlListener is called, clicks do nothing.
 */
package com.cytevo.framework.utils;

import android.text.style.ClickableSpan;
import android.view.View;

import com.cytevo.framework.listeners.OnUrlClickedListener;

public class CustomClickableSpan extends ClickableSpan{

    private String url;
    private OnUrlClickedListener listener;

    public void setUrlListener(String url, OnUrlClickedListener listener){
        this.url = url;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if(listener != null) listener.onUrlClicked(url);
    }

}
