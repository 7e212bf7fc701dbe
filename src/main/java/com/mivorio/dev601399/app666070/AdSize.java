package com.mivorio.dev601399.app666070;

/**
 * Banner ad sizes.
 */
final class AdSize {

    private AdSize() {
    }

    /**
     * Where on a screen a banner is placed.
     */
    enum Placement {
        /** The banner below a screen's content (its contentAdLayout). */
        CONTENT
    }
}
