package com.MiveNix.myapp;

/**
 * The state of a PlaylistManager's last request. Each manager keeps its name in its
 * SharedPreferences and puts it in its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
