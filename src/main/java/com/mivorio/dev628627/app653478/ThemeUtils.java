package com.mivorio.dev628627.app653478;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id that the theme attribute attr refers to, or 0 when the theme does not set it.
     */
    static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The primary colour of the theme style themeResId.
     */
    static int getThemeColor(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[]{R.attr.colorPrimary});
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /**
     * White on dark colours, black on light ones.
     */
    static int contrastingTextColor(int color) {
        return (luminance(color) < 0.5) ? Color.WHITE : Color.BLACK;
    }

    /**
     * The theme colour when text of textColor reads well on it; otherwise the colour opposite the
     * text.
     */
    static int contrastingColor(int themeColor, int textColor) {
        if (Math.abs(luminance(themeColor) - luminance(textColor)) >= 0.4) {
            return themeColor;
        }
        return (luminance(textColor) < 0.5) ? Color.WHITE : Color.BLACK;
    }

    private static double luminance(int color) {
        return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
    }
}
