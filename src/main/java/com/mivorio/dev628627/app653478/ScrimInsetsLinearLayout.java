/*
 * Paints a drawable over the system window inset areas of a LinearLayout, sharing its attribute
 * with the frame layout version. At construction the insetForeground drawable is read and drawing
 * is turned off; fitSystemWindows records the insets and turns drawing back on when a drawable
 * exists. draw() lets the children draw first, then covers the four inset edges, and the drawable
 * is attached as callback only while the view is in a window.
 */
package com.mivorio.dev628627.app653478;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

    private Drawable scrimDrawable;

    private Rect insets;

    private Rect tempRect = new Rect();

    private OnInsetsCallback insetsCallback;

    public interface OnInsetsCallback {
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // This reuses the ScrimInsetsFrameLayout styleable.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        // With no attributes returned, the drawable stays null and the draw flag is left
        // unchanged.
        if (a == null) return;
        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();

        // Nothing to paint before insets exist, so drawing is skipped until then.
        setWillNotDraw(true);

    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Shifting by the scroll offset keeps the strips at the visible edges of a scrolled
            // view.
            canvas.translate(getScrollX(), getScrollY());

            tempRect.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            tempRect.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            // The left strip sits between the top and bottom strips. With height 1920, left 48,
            // top 72 and bottom 144, it covers (0,72,48,1776); a left inset of 0 gives an empty
            // rectangle.
            tempRect.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        this.insets = new Rect(insets);
        // Once insets are known, drawing is needed only if there is a drawable to paint.
        setWillNotDraw(scrimDrawable == null);
        // Schedules a redraw on the next animation frame so the strips appear at their new sizes.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            // Clearing the callback stops the drawable from keeping a reference to a detached
            // view.
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
