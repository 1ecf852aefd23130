package com.bravenix.religiopick.mp3;

/**
 * Where the playlist manager is with its last load, expand or save. The names are stored in the
 * manager's preferences and sent in its broadcasts, so they must not change.
 */
public enum PlaylistStatus {
    /**
     * Grouped by action (load, expand, save): each action's running state comes first, then its
     * outcomes.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
