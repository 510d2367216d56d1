/*
 * A TextView that always reports being focused and never passes on focus loss, so behaviour that
 * needs focus, such as a marquee, keeps running even when another view holds focus.
 */
package com.mivorio.dev628627.app653478;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

  public ScrollingTextView (Context context) {
    super(context);
  }

  public ScrollingTextView (Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ScrollingTextView (Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public boolean isFocused () {
    return true;
  }

  @Override
  protected void onFocusChanged (boolean focused, int direction, Rect previouslyFocusedRect) {
    // Only gaining focus reaches TextView; a loss is dropped so its focused state is kept.
    if (focused) {
      super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }
  }

  @Override
  public void onWindowFocusChanged (boolean focused) {
    // Losing window focus is likewise not forwarded.
    if (focused) {
      super.onWindowFocusChanged(focused);
    }
  }
}
