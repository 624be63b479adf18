/*
 * NestedScrollView with one optional listener slot. onScrollChanged passes only the new vertical
 * offset on to the listener, after the superclass has handled the change. The three constructors
 * pass straight through, so the view can be created in code or inflated from XML.
 */
package com.cytevo.framework.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

/**
 * NestedScrollView that reports its vertical scroll position on every scroll change.
 */
public class NestedScrollViewState extends NestedScrollView {

    public interface OnScrollListener {
        void onScrollChanged(int scrollY);
    }

    private OnScrollListener scrollListener;

    public NestedScrollViewState(@NonNull Context context) {
        super(context);
    }

    public NestedScrollViewState(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NestedScrollViewState(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScrollListener(OnScrollListener listener) {
        // Replaces any earlier listener; null stops the reports.
        scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // super runs first so the view's own scroll handling is done before the listener sees t.
        // l, oldl and oldt are not passed on.
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrollChanged(t);
        }
    }
}
