package com.mivorio.dev628627.app653478;

/**
 * The largest bitmap a hardware canvas takes, recorded by MaxTextureSizeLinearLayout (0 until then).
 */
public final class TextureLimits {
    public static int maxBitmapWidth;
    public static int maxBitmapHeight;
}
