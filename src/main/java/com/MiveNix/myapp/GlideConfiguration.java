/*
 * A Glide module that sets the library-wide bitmap decode format when Glide builds itself, while
 * registerComponents adds no components.
 */
package com.MiveNix.myapp;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // decode images as ARGB_8888 to keep their full quality
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
