package com.mivorio.dev628627.app653478;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

// Help to enable PREFER_ARGB_8888 by default
public class GlideConfiguration implements a {
    /**
     * Glide decodes bitmaps as ARGB_8888 where it can, favouring colour quality over memory.
     */
    @Override
    public final void a(final GlideBuilder builder) {
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
