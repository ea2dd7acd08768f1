/*
 * A single-method callback for the tags of one track.
 */
package com.draterio.djgoyangmamamudaoffline;

/**
 * Receives, on the main thread, the tags TrackInfoLoader read from a track's file (null when none
 * could be read).
 */
interface TagCallback {
	void onTagsLoaded(TagInfo tagInfo);
}
