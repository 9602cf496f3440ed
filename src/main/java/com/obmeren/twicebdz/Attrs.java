package com.obmeren.twicebdz;

/**
 * Styleable attribute sets of TintableImageView and SlidingPanel, read by index.
 */
final class Attrs {
    static final class Styleable {
        static final int[] TintableImageView = R.styleable.TintableImageView;
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
