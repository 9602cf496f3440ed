package com.obmeren.twicebdz;

/**
 * Styleable attribute set of AspectRatioImageView, read by index.
 */
final class ViewAttrs {
    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
