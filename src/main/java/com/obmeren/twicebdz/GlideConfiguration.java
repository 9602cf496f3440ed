package com.obmeren.twicebdz;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Module for applying an application-wide Glide configuration.
 */
public class GlideConfiguration implements a {

    /**
     * Only the decode format is set; other builder settings stay untouched.
     */
    @Override
    public final void a(f_2 builder) {
        // Decode images as ARGB_8888.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
