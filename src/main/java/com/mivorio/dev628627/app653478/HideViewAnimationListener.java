/*
 * Animation listener tied to one view given at construction; only the end event acts, while start
 * and repeat do nothing.
 */
package com.mivorio.dev628627.app653478;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the view once the animation using this listener ends.
 */
public class HideViewAnimationListener implements Animation.AnimationListener {
  private final View view;

  public HideViewAnimationListener(View view) {
    this.view = view;
  }

  @Override
  public void onAnimationStart(Animation animation) {
  }

  @Override
  public void onAnimationEnd(Animation animation) {
    // GONE, unlike INVISIBLE, also frees the space the view took in its layout.
    view.setVisibility(View.GONE);
  }

  @Override
  public void onAnimationRepeat(Animation animation) {
  }
}
