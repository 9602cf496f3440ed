/*
 * Sets an app-wide Glide option through the GlideModule hooks, which Glide calls once while it is
 * set up.
 */
package com.obmeren.twicebdz;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Module for applying an application-wide Glide configuration.
 */
public class GlideConfiguration implements GlideModule {

    /**
     * Options set on the builder here become Glide's defaults for every image request.
     */
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Decode images as ARGB_8888.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Registers nothing, so Glide keeps its default loaders and decoders.
     */
    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
