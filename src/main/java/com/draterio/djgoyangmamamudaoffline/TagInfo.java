/*
 * An immutable holder for four tag strings (title, artist, album and genre) with no checks on its
 * values.
 */
package com.draterio.djgoyangmamamudaoffline;

/**
 * The tags read from a local audio file; a tag the file does not have is null.
 */
final class TagInfo {
	final String title;
	final String artist;
	final String album;
	final String genre;

	TagInfo(String title, String artist, String album, String genre) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}
}
