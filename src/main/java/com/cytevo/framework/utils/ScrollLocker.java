/*
 * Splits touch gestures on a RecyclerView between the RecyclerView and the child under the finger.
 * onInterceptTouchEvent stores the down event and picks the child under it as the target.
 * onTouchEvent then forwards each event to that target in the target's own coordinates. Once
 * vertical movement reaches the touch slop, lockVerticalScroll cancels the child and replays the
 * gesture to the RecyclerView. Horizontal movement of ten times the slop instead sets
 * mLockHorizontalScroll and drops the stored down event.
 */
package com.cytevo.framework.utils;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

public class ScrollLocker {

    private final RecyclerView recyclerView;

    private final int mScrollThreshold;

    private boolean mLockHorizontalScroll;
    private boolean mLockVerticalScroll;
    /**
     * True only while forwardMotionEvent is inside dispatchTouchEvent; both handlers return false
     * during that time.
     */
    private boolean forwardingMotionEvent;

    private float mLastMotionX;
    private float mLastMotionY;
    /**
     * Summed absolute movement since the last down, compared with mScrollThreshold to choose a
     * lock.
     */
    private float mXDistanceScrolledSinceLastDown;
    private float mYDistanceScrolledSinceLastDown;

    /**
     * Copy of the last down event, owned here and recycled when replaced or no longer needed;
     * lockVerticalScroll replays it to the RecyclerView.
     */
    private MotionEvent mLastTouch;
    /**
     * Current target for forwarded events: a child of the RecyclerView, the RecyclerView itself,
     * or null between gestures.
     */
    private View mNestedView;

    public ScrollLocker(RecyclerView recyclerView, Context contex) {
        this.recyclerView = recyclerView;
        mScrollThreshold = ViewConfiguration.get(contex).getScaledTouchSlop();
    }

    /**
     * Walks up from mNestedView to the RecyclerView, summing each parent's scroll minus the
     * child's position, and sends mNestedView the event moved into its own coordinates.
     */
    private void forwardMotionEvent(MotionEvent event) {
        if (mNestedView == null) {
            return;
        }

        // Works on a copy so the offset does not change the caller's event.
        event = MotionEvent.obtain(event);

        float xc = 0;
        float yc = 0;

        View view = mNestedView;
        while (view != recyclerView) {
            float mNestedViewLeft = view.getLeft();
            float mNestedViewTop = view.getTop();

            view = (View) view.getParent();
            // A view outside the RecyclerView's tree ends the walk, and nothing is sent.
            if (view == null) {
                return;
            }
            // For a child at left 40 in a RecyclerView with scrollX 0, xc becomes -40, so an event
            // at x 100 reaches the child at x 60.
            xc += (view.getScrollX() - mNestedViewLeft);
            yc += (view.getScrollY() - mNestedViewTop);
        }

        event.offsetLocation(xc, yc);

        forwardingMotionEvent = true;
        mNestedView.dispatchTouchEvent(event);
        forwardingMotionEvent = false;

        event.recycle();
    }

    /**
     * Switches the target to the RecyclerView: the current child gets a cancel built from the
     * stored down event, then the RecyclerView receives the stored down followed by the current
     * event.
     */
    private void lockVerticalScroll(MotionEvent currentMotionEvent) {
        // The RecyclerView is already the target, so there is nothing to cancel or replay.
        if (mNestedView == recyclerView) {
            return;
        }

        if (mNestedView != null && mLastTouch != null) {
            MotionEvent e = MotionEvent.obtain(mLastTouch);
            e.setAction(MotionEvent.ACTION_CANCEL);

            forwardMotionEvent(e);
            e.recycle();
        }
        mNestedView = recyclerView;
        mLockVerticalScroll = true;

        if (mLastTouch != null) {
            MotionEvent currentMotionEventNoHistory = MotionEvent.obtainNoHistory(currentMotionEvent);
            // The replayed move keeps the down's x and the current y, so the RecyclerView sees
            // purely vertical movement from the down point.
            currentMotionEventNoHistory.setLocation(mLastTouch.getX() , currentMotionEvent.getY());
            forwardMotionEvent(mLastTouch);

            mLastTouch.recycle();
            mLastTouch = null;

            forwardMotionEvent(currentMotionEventNoHistory);
            currentMotionEventNoHistory.recycle();
        }
    }

    public boolean onInterceptTouchEvent(MotionEvent e) {
        if(forwardingMotionEvent) return false;

        // Both locks are cleared on every call, so a lock set in onTouchEvent lasts only until the
        // next intercept call.
        mLockHorizontalScroll = false;
        mLockVerticalScroll = false;

        final float x = e.getX();
        final float y = e.getY();

        switch (e.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Only vertical distance is counted here, measured against the previous event's y.
                mYDistanceScrolledSinceLastDown += Math.abs(y - mLastMotionY);
                break;
            case MotionEvent.ACTION_DOWN:
                mXDistanceScrolledSinceLastDown = 0;
                mYDistanceScrolledSinceLastDown = 0;
                if(mLastTouch != null)
                    mLastTouch.recycle();
                // Kept as a copy because the system reuses the event object after dispatch.
                mLastTouch = MotionEvent.obtain(e);
                break;
        }

        if(!recyclerView.isShown()) return false;

        mLastMotionX = x;
        mLastMotionY = y;

        // Vertical movement of at least the slop hands the gesture to the RecyclerView.
        if (mYDistanceScrolledSinceLastDown >= mScrollThreshold) {
            lockVerticalScroll(e);
            return true;
        }
        else if(e.getAction() == MotionEvent.ACTION_DOWN){
            // A down stops a fling in progress, but if the RecyclerView is still dragging, the
            // gesture is left to it.
            if(recyclerView.getScrollState()==RecyclerView.SCROLL_STATE_SETTLING)
                recyclerView.stopScroll();
            if(recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING)
                return false;
            e = mLastTouch != null ? mLastTouch : e;
            float recyclerViewX = e.getX();
            float recyclerViewY = e.getY();

            View view = recyclerView;
            // The loop runs once and subtracts only the RecyclerView's own top: a down at y 300
            // over a RecyclerView with top 100 looks up the child at y 200, while x is used
            // unchanged.
            while(view != recyclerView.getParent()) {
                recyclerViewY -= view.getTop();
                view = (View) view.getParent();
            }
            View mCurrentChildView = recyclerView.findChildViewUnder(recyclerViewX, recyclerViewY);
            if (mCurrentChildView != null) {
                mNestedView = mCurrentChildView;
            }
            else{
                mNestedView = recyclerView;
            }
            return true;
        }
        return false;
    }

    /**
     * Forwards each event to the target before deciding any lock; returns false when no target is
     * set.
     */
    public boolean onTouchEvent(MotionEvent e) {
        if(forwardingMotionEvent) return false;
        if(mNestedView == null) return false;

        final float x = e.getX();
        final float y = e.getY();

        forwardMotionEvent(e);

        switch (e.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Prevent locking both vertical and horizontal scroll
                if (!mLockHorizontalScroll && !mLockVerticalScroll) {
                    // With a slop of 8, the horizontal lock needs at least 80 across with the x
                    // distance at least the y distance, and the vertical lock needs a y distance
                    // above the x distance and at least 8.
                    mXDistanceScrolledSinceLastDown += Math.abs(x - mLastMotionX);
                    mYDistanceScrolledSinceLastDown += Math.abs(y - mLastMotionY);

                    // If scrolling horizontally more than vertically
                    if (mXDistanceScrolledSinceLastDown >= mYDistanceScrolledSinceLastDown) {
                        // If scrolling horizontally more than scrollThreshold
                        if (mXDistanceScrolledSinceLastDown >= mScrollThreshold * 10) {
                            // Lock horizontal scroll
                            mLockHorizontalScroll = true;
                            // Dropping the stored down means no later replay to the RecyclerView
                            // can start from it.
                            if(mLastTouch != null){
                                mLastTouch.recycle();
                                mLastTouch = null;
                            }
                        }
                    }
                    // Else if scrolling vertically more than horizontally
                    else if (mYDistanceScrolledSinceLastDown >= mScrollThreshold) {
                        // Lock vertical scroll
                        lockVerticalScroll(e);
                        // Sends e again to the current target, which is now the RecyclerView.
                        forwardMotionEvent(e);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Clearing the target ends forwarding until the next down picks a new one.
                mNestedView = null;
                return false;
        }
        mLastMotionX = x;
        mLastMotionY = y;
        return true;
    }
}
