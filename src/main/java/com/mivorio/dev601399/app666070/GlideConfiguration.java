package com.mivorio.dev601399.app666070;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder builder) {
        // Prefers ARGB_8888, four bytes per pixel, favouring image quality over memory.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
