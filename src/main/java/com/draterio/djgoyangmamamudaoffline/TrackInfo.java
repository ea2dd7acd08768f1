/*
 * An immutable holder for one track's file, which may be null.
 */
package com.draterio.djgoyangmamamudaoffline;

import java.io.File;

/**
 * What TrackInfoLoader found for a track: its local file, or null when the track's path is a URI
 * of another scheme.
 */
final class TrackInfo {
	final File file;

	TrackInfo(File file) {
		this.file = file;
	}
}
