package com.mivorio.dev628627.app653478;

/**
 * When InterstitialHelperBase runs the pending action, as answered by getState().
 */
public final class InterstitialState {
    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int AFTER_SHOWING = 2;
    public static final int AFTER_DISMISSING = 3;
}
