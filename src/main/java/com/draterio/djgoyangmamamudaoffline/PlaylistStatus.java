/*
 * Lists the states of a playlist manager's load, expand and save steps, with outcomes for success,
 * failure and cancel.
 */
package com.draterio.djgoyangmamamudaoffline;

/**
 * The states a playlist manager goes through, stored by name in its shared preferences and sent
 * in its broadcasts.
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
