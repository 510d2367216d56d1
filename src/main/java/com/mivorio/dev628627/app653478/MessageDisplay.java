package com.mivorio.dev628627.app653478;

import android.app.Activity;
import android.content.Context;

public final class MessageDisplay {
  /**
   * Where a SlideMessage sits in its root layout, and so which way it slides out.
   */
  public static final class Gravity {
    public static final int TOP = android.view.Gravity.TOP;
    public static final int BOTTOM = android.view.Gravity.BOTTOM;
  }

  public static final class Preferences {
    static final String PREFS_NAME = "MessageDisplay";
    static final String AUTO_HIDE = "AUTO_HIDE";

    /**
     * Whether shown messages slide out after their hold time; on unless switched off.
     */
    public static boolean isAutoHideEnabled(Activity activity) {
      return activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
          .getBoolean(AUTO_HIDE, true);
    }
  }
}
