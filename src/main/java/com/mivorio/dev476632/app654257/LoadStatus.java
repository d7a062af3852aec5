/*
 * Groups states by phase: loading, expanding and saving each have a running state, a finished one
 * and an error one.
 */
package com.mivorio.dev476632.app654257;

/**
 * Status of Audio180203_PlaylistManager's work, stored by name in its prefs.
 */
public enum LoadStatus
{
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
