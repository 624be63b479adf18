/*
 * Tracks a gesture's horizontal movement from its down point and sets a scrolling flag once that
 * movement passes the system touch slop.
 */
package com.cytevo.framework.utils;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.core.view.MotionEventCompat;

public class ScrollDelegate {
    private int mTouchSlop;
    boolean mIsScrolling = false;
    private float startX = 0;

    public ScrollDelegate(View v) {
        ViewConfiguration conf = ViewConfiguration.get(v.getContext());
        mTouchSlop = conf.getScaledTouchSlop();
    }

    /**
     * Returns true for every action except up and cancel, which clear the scrolling flag and
     * return false.
     */
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        final int action = MotionEventCompat.getActionMasked(event);
        switch (action) {
            default: return true;
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                if(mIsScrolling)
                    return true;
                // calculateDistanceY returns startX minus the current x, so only leftward movement
                // counts: with a slop of 8, a move from x 100 to 90 gives 10 and sets
                // mIsScrolling.
                if(calculateDistanceY(event.getX())>mTouchSlop) {
                    return mIsScrolling = true;
                }
                else
                    return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mIsScrolling = false;
                return false;
        }
    }

    private float calculateDistanceY(float x) {
        return  startX-x;
    }
}
