package com.mivorio.dev601399.app666070;

/**
 * Attribute arrays of the app's own views, in the order their constructors read them.
 */
final class ViewAttrs {

    private ViewAttrs() {
    }

    static final class styleable {
        /** 0 mode flags, 1 height ratio, 2 ancestor id, 3 width ratio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
