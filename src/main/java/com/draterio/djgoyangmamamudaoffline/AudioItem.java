/*
 * Immutable value: all four fields are final and set once, and the player screens and track-info
 * callbacks read title and path directly.
 */
package com.draterio.djgoyangmamamudaoffline;

/**
 * One track of a playlist: its title, the file or URI it plays from, and the description and
 * track type it was expanded with.
 */
final class AudioItem {
	final String title;
	final String path;
	final String description;
	final String type;

	AudioItem(String title, String path, String description, String type) {
		this.title = title;
		this.path = path;
		this.description = description;
		this.type = type;
	}
}
