/*
 * Bundles a view and an animation into a Runnable, so the start can be deferred; run() starts the
 * animation on that view.
 */
package com.mivorio.dev628627.app653478;

import android.view.View;
import android.view.animation.Animation;

public class StartAnimationRunnable implements Runnable {
  private final View view;
  private final Animation animation;

  public StartAnimationRunnable(View view, Animation animation) {
    this.view = view;
    this.animation = animation;
  }

  @Override
  public void run() {
    view.startAnimation(animation);
  }
}
