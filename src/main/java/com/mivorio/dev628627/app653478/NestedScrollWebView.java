/*
 * Makes a WebView act as a nested-scrolling child, so a parent can take part of each vertical drag
 * before and after the page scrolls. The NestedScrollingChild methods all delegate to one
 * NestedScrollingChildHelper. onTouchEvent offers each move to the parent as a pre-scroll, works
 * out how much the page itself can take, and reports the rest back. Because the parent may shift
 * the view mid-gesture, the total shift is added to a copy of every event before WebView sees it.
 */
package com.mivorio.dev628627.app653478;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {

    public static final String TAG = NestedScrollWebView.class.getSimpleName();
    /**
     * Reused output array that the parent fills with the x and y distance it took during
     * pre-scroll.
     */
    private final int[] consumed = new int[2];
    /**
     * Total on-screen shift of this view since the gesture's ACTION_DOWN, applied to each copied
     * event.
     */
    private int nestedOffsetY;
    private NestedScrollingChildHelper childHelper;
    /**
     * Y of the previous touch, corrected for any window shift, used to derive each move's dy.
     */
    private int lastTouchY;
    private final int[] windowOffset = new int[2];

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChildHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initChildHelper();
    }

    /**
     * The helper must exist before setNestedScrollingEnabled runs, since that method delegates to
     * it.
     */
    private void initChildHelper() {
        childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent srcEvent) {
        boolean eventHandled = false;
        int eventAction = MotionEventCompat.getActionMasked(srcEvent);
        // Only this copy is offset and handed to super; the caller's srcEvent stays as it came.
        MotionEvent event = MotionEvent.obtain(srcEvent);
        if (eventAction == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }
        // Read from the unshifted srcEvent, so lastTouchY tracks raw view coordinates.
        int eventY = (int) srcEvent.getY();
        event.offsetLocation(0, nestedOffsetY);
        switch (eventAction) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = eventY;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                eventHandled = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive dy means the finger moved up, asking to scroll the content down.
                int dy = lastTouchY - eventY;

                // Let the nested scrolling parent consume part of the scroll first.
                if (dispatchNestedPreScroll(0, dy, consumed, windowOffset)) {
                    dy -= consumed[1];
                    event.offsetLocation(0, windowOffset[1]);
                    nestedOffsetY += windowOffset[1];
                }

                int oldY = getScrollY();
                lastTouchY = eventY - windowOffset[1];
                // Only the top edge is clamped: with oldY 10 and dy -25, newScrollY is 0, so -10
                // counts as consumed and -15 is offered to the parent as unconsumed.
                int newScrollY = Math.max(0, oldY + dy);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = dy - dyConsumed;

                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, windowOffset)) {
                    lastTouchY -= windowOffset[1];
                    event.offsetLocation(0, windowOffset[1]);
                    nestedOffsetY += windowOffset[1];
                }
                // The page's own scroll is done by WebView here; the figures above are only
                // reported to the parent.
                eventHandled = super.onTouchEvent(event);

                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Touch release, cancel, and a second finger going down or up all end the nested
                // scroll.
                stopNestedScroll();
                eventHandled = super.onTouchEvent(event);
                break;
        }
        // The copy from MotionEvent.obtain is recycled on every path; other actions skip the
        // switch and return false without WebView seeing them.
        event.recycle();
        return eventHandled;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enable) {
        childHelper.setNestedScrollingEnabled(enable);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }
}
