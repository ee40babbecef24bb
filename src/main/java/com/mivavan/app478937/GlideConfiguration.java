package com.mivavan.app478937;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Makes Glide decode images as ARGB_8888 instead of its lower-memory default format.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 builder) {
        builder.g =
                DecodeFormat.PREFER_ARGB_8888;
    }
}
