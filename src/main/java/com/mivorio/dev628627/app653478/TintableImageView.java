/*
 * Keeps the view's color filter in step with its drawable state. The tint comes from a styled
 * attribute at construction or from setTint. On each drawable-state change, the color for the
 * current state is resolved again when the list is stateful.
 */
package com.mivorio.dev628627.app653478;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that tints its content with a color state list.
 */
public class TintableImageView extends ImageView {
  private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
  private ColorStateList tintList;

  public TintableImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initTint(context, attrs, 0);
  }

  public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initTint(context, attrs, defStyle);
  }

  private void applyTint() {
    if (tintList != null) {
      // States that match no entry in the list fall back to color 0, which is fully transparent
      // black.
      setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
    }
  }

  private void initTint(Context context, AttributeSet attrs, int defStyleAttr) {
    // A missing resource throws NotFoundException, which is swallowed and leaves the view
    // untinted.
    try {
      // Read the tint attribute, either as a resource reference or as a direct color state list
      if (context != null) {
        final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, ViewAttrs.Styleable.TintableImageView, defStyleAttr, 0);

        // A resource id is resolved through AppCompatResources so that color state list resources
        // load through the support library. Without an id, the attribute is read directly as a
        // color state list.
        int tintResId = a.getResourceId(0, 0);
        if (tintResId != 0) {
          tintList = AppCompatResources.getColorStateList(context, tintResId);
        } else {
          tintList = a.getColorStateList(0);
        }

        a.recycle();
        applyTint();
      }
    } catch (Resources.NotFoundException e) {
    }
  }

  public final void setTint(ColorStateList tint, PorterDuff.Mode tintMode) {
    tintList = tint;
    this.tintMode = tintMode;

    // A null tint removes the color filter. Otherwise the filter uses the passed mode, and
    // invalidate forces a redraw.
    if (tintList != null) {
      super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
      invalidate();
    } else {
      super.clearColorFilter();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();

    if (tintList != null && tintList.isStateful()) {
      applyTint();
    }
  }

}
