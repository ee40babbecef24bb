// Stand-in for Glide's obfuscated GlideModule (com.bumptech.glide.d.a_2): a module that sets its
// options on f_2; runs as a served Glide 3 GlideModule (declared by meta-data in the manifest).
package com.bumptech.glide.d;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.f_2;
import com.bumptech.glide.module.GlideModule;

public interface a_2 extends GlideModule {
    void a(f_2 builder);

    @Override
    default void applyOptions(Context context, GlideBuilder builder) {
        f_2 options = new f_2();
        a(options);
        if (options.g != null) builder.setDecodeFormat(options.g);
    }

    @Override
    default void registerComponents(Context context, Glide glide) {
    }
}
