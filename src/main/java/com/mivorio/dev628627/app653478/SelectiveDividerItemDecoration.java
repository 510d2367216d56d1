package com.mivorio.dev628627.app653478;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A custom divider decoration that allows items to be selectively hidden from dividers by implementing the
 * {@link DividerControl} interface on the item view's view holder
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
  /**
   * Implemented by a view holder to decide, per item, whether a divider is drawn above it and
   * space is reserved for it.
   */
  public interface DividerControl {
    boolean shouldDivide();
  }

  private Drawable divider;
  private int orientation;
  /**
   * Never assigned here, so holders that do not implement DividerControl get no divider.
   */
  private boolean showByDefault;
  /**
   * When true, position 0 is a header and the first content item is position 1.
   */
  private boolean headerPresent;

  // The top and bottom padding
  private int padding;

  // The padding between the end of list and edge
  private int spacing;

  /**
   * Constructor
   *
   * @param context     the context object
   * @param attr        the attribute set
   * @param orientation the orientation to display the dividers in
   */
  public SelectiveDividerItemDecoration(Context context, AttributeSet attr, int orientation) {
    final int[] ATTRS = new int[]{
        android.R.attr.listDivider
    };
    // The divider drawable comes from the theme's listDivider attribute.
    TypedArray a = context.obtainStyledAttributes(attr, ATTRS);
    this.divider = a.getDrawable(0);
    a.recycle();

    // Only the two LinearLayoutManager orientations are accepted; anything else throws.
    if (orientation != LinearLayoutManager.VERTICAL &&
        orientation != LinearLayoutManager.HORIZONTAL) {
      throw new IllegalArgumentException("invalid orientation");
    }

    this.orientation = orientation;
    headerPresent = true;
    // Spacing before the first item and after the last item uses the same value as the divider
    // padding.
    padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
    spacing = padding;
  }

  /**
   * Holders that implement DividerControl decide for themselves; all other holders fall back to
   * showByDefault.
   */
  private boolean shouldDrawDivider(View view, RecyclerView parent) {
    RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
    if (viewHolder instanceof DividerControl) {
      DividerControl control = (DividerControl) viewHolder;
      return control.shouldDivide();
    }
    return showByDefault;
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    // Requires an adapter to be set, since the item count is read from it.
    int position = parent.getChildLayoutPosition(view);
    int itemCount = parent.getAdapter().getItemCount();

    int before = 0;
    int after = 0;
    // The first content item gets leading spacing and the last item gets trailing spacing. With a
    // header and two items, position 1 only takes the first branch and gets no trailing spacing.
    if (position == (headerPresent ? 1 : 0)) {
      before = spacing;
      after = 0;
    } else if (position == (itemCount - 1)) {
      after = spacing;
      before = 0;
    }

    // Position 0 never reserves divider space. With padding 16, a 1px divider and a header,
    // position 1 gets a top offset of 16 + 16 + 1 = 33, and a middle item gets 0 + 16 + 1 = 17.
    if (position > 0 && shouldDrawDivider(view, parent)) {
      int dividerSize = before + padding;
      if (orientation == LinearLayoutManager.VERTICAL) {
        outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
        outRect.set(0, dividerSize + divider.getIntrinsicHeight(), 0, after);
      } else {
        outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
        outRect.set(dividerSize + divider.getIntrinsicWidth(), 0, after, 0);
      }
    } else {
      if (orientation == LinearLayoutManager.VERTICAL) {
        outRect.set(0, before, 0, after);
      } else {
        outRect.set(before, 0, after, 0);
      }
    }
  }

  @Override
  public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
    if (orientation == LinearLayoutManager.VERTICAL) {
      int left = parent.getPaddingLeft();
      int right = parent.getWidth() - parent.getPaddingRight();
      int childCount = parent.getChildCount();
      int dividerHeight = divider.getIntrinsicHeight();

      // Child index 0 is the first visible view, not necessarily adapter position 0.
      for (int i = 1; i < childCount; i++) {  // Start at 1 so we never draw above the first item
        final View child = parent.getChildAt(i);
        if (shouldDrawDivider(child, parent)) {
          final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
          // Rounding the translation keeps the divider moving with item animations, and
          // subtracting the top margin and its height places it in the reserved offset above the
          // child, ending at the child's top edge.
          final int dividerTop = (int) (child.getTranslationY() + 0.5f) + child.getTop() - params.topMargin - dividerHeight;
          divider.setBounds(left, dividerTop, right, dividerTop + dividerHeight);
          divider.draw(canvas);
        }
      }
    } else {
      int top = parent.getPaddingTop();
      int bottom = parent.getHeight() - parent.getPaddingBottom();
      int childCount = parent.getChildCount();
      int dividerWidth = divider.getIntrinsicWidth();

      for (int i = 1; i < childCount; i++) {  // Start at 1 so we never draw above the first item
        final View child = parent.getChildAt(i);
        if (shouldDrawDivider(child, parent)) {
          final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
          // Same as the vertical case, but along the x axis with the left margin.
          final int dividerLeft = (int) (child.getTranslationX() + 0.5f) + child.getLeft() - params.leftMargin - dividerWidth;
          divider.setBounds(dividerLeft, top, dividerLeft + dividerWidth, bottom);
          divider.draw(canvas);
        }
      }
    }
  }
}
