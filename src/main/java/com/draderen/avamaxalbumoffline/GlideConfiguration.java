package com.draderen.avamaxalbumoffline;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    /**
     * Only the decode format changes; every other builder setting keeps its default.
     */
    @Override
    public final void a(f_2 builder) {
        // decode images as ARGB_8888 by default
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
