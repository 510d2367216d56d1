/*
 * Linear layout panel with an animation duration read from a styled attribute (default 300 ms) and
 * a fade animation loaded at construction. Its listener sets the panel to GONE when an animation
 * ends, and its saved state carries the visibility through instance-state saves.
 */
package com.mivorio.dev628627.app653478;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

  private int duration = 300;
  private boolean animating = false;
  private Animation fadeAnimation = null;

  public SlidingPanel(Context context, AttributeSet attrs) {
    super(context, attrs);

    TypedArray a = context.obtainStyledAttributes(attrs, ViewAttrs.Styleable.SlidingPanel, 0, 0);
    duration = a.getInt(0, 300);
    a.recycle();

    fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
  }

  /**
   * Attach this to an animation so that the panel stops taking layout space once the animation
   * finishes.
   */
  Animation.AnimationListener animationListener = new Animation.AnimationListener() {
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
      setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
  };

  static class SavedState extends BaseSavedState {
    int savedVisibility;

    private SavedState(Parcel in) {
      super(in);
      // Must read in the same order that writeToParcel writes: superclass state first, then the
      // visibility int.
      savedVisibility = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
      super.writeToParcel(out, flags);
      out.writeInt(savedVisibility);
    }

    public static final Parcelable.Creator<SavedState> CREATOR =
        new Parcelable.Creator<SavedState>() {
          public SavedState createFromParcel(Parcel in) {
            return new SavedState(in);
          }

          public SavedState[] newArray(int size) {
            return new SavedState[size];
          }
        };
  }
}
