package com.mivorio.dev628627.app653478;

/**
 * Attribute sets of the custom views, read by index with obtainStyledAttributes.
 */
public final class ViewAttrs {
  public static final class Styleable {
    public static final int[] SlidingPanel = {R.attr.panelDuration};
    public static final int[] TintableImageView = {R.attr.imageTint};
  }
}
