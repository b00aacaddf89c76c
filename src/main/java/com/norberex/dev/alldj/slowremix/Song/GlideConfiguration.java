/*
 * Glide module whose one setting makes Glide prefer 32-bit ARGB_8888 decoding for images.
 */
package com.norberex.dev.alldj.slowremix.Song;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {

        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Empty, so no custom loaders or decoders are registered.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }

}
