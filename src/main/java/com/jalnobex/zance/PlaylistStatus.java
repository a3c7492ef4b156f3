package com.jalnobex.zance;

/**
 * The step Audio472694_PlaylistManager last reached for the playlist. Its name is what the
 * manager stores in preferences and sends in the STATUS extra, so constants must not be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
