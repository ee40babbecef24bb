// Stand-in for Glide's obfuscated GlideBuilder (com.bumptech.glide.f_2): holds the options a
// module sets; com.bumptech.glide.d.a_2 hands them on to the served Glide 3 GlideBuilder.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    /** Decode format for bitmaps. */
    public DecodeFormat g;
}
