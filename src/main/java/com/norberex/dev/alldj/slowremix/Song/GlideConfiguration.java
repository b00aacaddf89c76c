package com.norberex.dev.alldj.slowremix.Song;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {

    @Override
    public final void a(GlideBuilder android) {

        // Prefer 32-bit ARGB_8888 decoding, trading memory for image quality.
        android.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }

}
