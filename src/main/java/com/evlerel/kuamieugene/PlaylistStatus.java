/*
 * The states the playlist manager moves through while loading, expanding and saving, each with its
 * outcomes.
 */
package com.evlerel.kuamieugene;

/**
 * Progress of the playlist manager, stored by name in its preferences.
 */
enum PlaylistStatus {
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
