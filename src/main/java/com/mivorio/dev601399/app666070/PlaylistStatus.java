package com.mivorio.dev601399.app666070;

/**
 * What a playlist manager is doing or last did. The managers store it by name in their shared
 * preferences and send it in their broadcasts, so a constant must not be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    EXPANDED,
    SAVED,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
