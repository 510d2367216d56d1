/*
 * Base for transient messages whose subclasses supply a layout, a bind step and a show condition.
 * show inflates the subclass layout, binds it and adds it to the given root layout. When auto-hide
 * is enabled and gravity is top or bottom, it then schedules a slide-out animation after a hold
 * time. The returned flag tells whether a view was actually added.
 */
package com.mivorio.dev628627.app653478;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public abstract class SlideMessage {
  boolean displayed;
  private boolean dismissed;
  SlideMessageCallback callback;

  protected abstract boolean canShow();

  protected abstract boolean bindView(Activity activity, View view);

  protected abstract int getLayoutResId();

  protected void onAttached(Activity activity) {
  }

  protected void onDismiss(Activity activity) {
  }

  protected void onDestroy(Activity activity) {
  }

  public SlideMessage() {
    displayed = false;
    dismissed = false;
  }

  /**
   * Returns false without touching the layout when either argument is null, when canShow() is
   * false or when inflation yields no view. Otherwise it returns true, whether or not a hide is
   * scheduled.
   */
  public boolean show(Activity activity, ViewGroup rootLayout, int gravity) {
    int scrollTimeMillis = 500;
    int holdTimeMillis = 20000;
    if (activity == null || rootLayout == null) {
      return false;
    }

    View messageRootView = null;

    LayoutInflater layoutInflater = activity.getLayoutInflater();
    int layoutResId = getLayoutResId();
    if (canShow() && layoutInflater != null) {
      // Inflating with a null parent means the layout params of the layout's root element are not
      // applied, so addView gives the view rootLayout's default params.
      messageRootView = layoutInflater.inflate(layoutResId, null);
      if (messageRootView != null) {
        bindView(activity, messageRootView);
      }
    }

    if (messageRootView == null) {
      return false;
    }

    rootLayout.addView(messageRootView);

    // After the hold time, slide the message out of view
    Animation animation;
    // Bottom messages slide down by their own height and top messages slide up by theirs. After a
    // 20000 ms hold, the 500 ms accelerating slide starts.
    if (gravity == MessageDisplay.Gravity.BOTTOM) {
      if (MessageDisplay.Preferences.isAutoHideEnabled(activity)) {
        Handler handler = new Handler();
        animation = new TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_SELF, 0f,
            TranslateAnimation.RELATIVE_TO_SELF, 0f,
            TranslateAnimation.RELATIVE_TO_SELF, 0f,
            TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
        animation.setDuration(scrollTimeMillis);
        animation.setInterpolator(new AccelerateInterpolator(1.0f));
        animation.setAnimationListener(new HideViewAnimationListener(messageRootView));
        handler.postDelayed(new StartAnimationRunnable(messageRootView,
            animation), holdTimeMillis);
        return true;
      }
    } else if (gravity == MessageDisplay.Gravity.TOP) {
      if (MessageDisplay.Preferences.isAutoHideEnabled(activity)) {
        Handler handler = new Handler();
        animation = new TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_SELF, 0f,
            TranslateAnimation.RELATIVE_TO_SELF, 0f,
            TranslateAnimation.RELATIVE_TO_SELF, 0f,
            TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
        animation.setDuration(scrollTimeMillis);
        animation.setInterpolator(new AccelerateInterpolator(1.0f));
        animation.setAnimationListener(new HideViewAnimationListener(messageRootView));
        handler.postDelayed(new StartAnimationRunnable(messageRootView,
            animation), holdTimeMillis);
      }
    }

    return true;
  }
}
