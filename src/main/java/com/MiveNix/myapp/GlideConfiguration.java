package com.MiveNix.myapp;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    /**
     * Only this one builder setting is changed, and all other builder defaults stay as they are.
     */
    @Override
    public final void a(f_2 builder) {
        // decode images as ARGB_8888 to keep their full quality
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
