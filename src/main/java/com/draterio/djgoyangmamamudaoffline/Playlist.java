/*
 * Holds a playlist's tracks and player state, along with two helpers that produce one.
 * PlaylistStorage loads a playlist from a JSON file in private storage or saves one to it, and
 * exposes volatile flags that another thread can poll and a cancel mode it can set.
 * PlaylistExpander builds a playlist from four parallel string arrays and copies the player state
 * set on it; another thread can cancel it while build runs.
 */
package com.draterio.djgoyangmamamudaoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id, its name, its tracks, and the player state (current track, shuffle, repeat
 * and position) that an expansion carries over.
 */
public class Playlist {
	final String id;
	final String name;
	/**
	 * The list is kept as given, not copied. The two-argument constructor passes the shared
	 * immutable empty list, so adding to that list throws.
	 */
	final List<AudioItem> tracks;
	int currentIndex;
	boolean shuffle;
	boolean repeat;
	int currentPosition;

	Playlist(String id, String name) {
		this(id, name, Collections.<AudioItem>emptyList());
	}

	Playlist(String id, String name, List<AudioItem> tracks) {
		this.id = id;
		this.name = name;
		this.tracks = tracks;
	}

	/**
	 * Reads and writes one playlist as a JSON file in the app's private files. A CANCEL set while
	 * a load or save runs stops it: the load ends with no playlist, the save throws an
	 * InterruptedIOException before it writes.
	 */
	static class PlaylistStorage {
		enum CancelMode { NONE, CANCEL }

		volatile CancelMode cancelMode = CancelMode.NONE;
		/** When the playlist was saved, as stored in its file. */
		long timestamp;
		/**
		 * Set by the constructor or by a successful load. save reads it, so one of those two must
		 * happen before save.
		 */
		private Playlist playlist;
		private volatile boolean loading;
		private volatile boolean saving;
		private volatile boolean failed;

		PlaylistStorage() {
		}

		PlaylistStorage(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isLoading() {
			return loading;
		}

		boolean isSaving() {
			return saving;
		}

		boolean isCancelled() {
			return CancelMode.CANCEL == cancelMode;
		}

		boolean hasFailed() {
			return failed;
		}

		Playlist getPlaylist(Context context) {
			return playlist;
		}

		/**
		 * Throws FileNotFoundException when the file is missing, and IOException when it can't be
		 * read or parsed.
		 */
		void load(Context context, String filename) throws IOException {
			loading = true;
			failed = false;
			// openFileInput reads from the app's private files directory, and the stream closes
			// however the block ends.
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					bytes.write(buffer, 0, n);
				}
				// A cancel during the read leaves playlist and timestamp as they were, and failed
				// stays false.
				if (isCancelled()) {
					return;
				}
				// Every key read below is required. A missing key or a wrong type throws
				// JSONException, which the catch rethrows as IOException.
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				JSONArray items = json.getJSONArray("tracks");
				List<AudioItem> tracks = new ArrayList<>();
				for (int i = 0; i < items.length(); i++) {
					if (isCancelled()) {
						return;
					}
					JSONObject item = items.getJSONObject(i);
					tracks.add(new AudioItem(item.getString("title"), item.getString("path"),
							item.getString("description"), item.getString("type")));
				}
				Playlist result = new Playlist(json.getString("id"), json.getString("name"), tracks);
				result.currentIndex = json.getInt("currentIndex");
				result.shuffle = json.getBoolean("shuffle");
				result.repeat = json.getBoolean("repeat");
				result.currentPosition = json.getInt("currentPosition");
				timestamp = json.getLong("timestamp");
				// timestamp and playlist change only after every field has parsed, so a failed
				// load keeps the previous values.
				playlist = result;
			} catch (IOException | JSONException e) {
				failed = true;
				// A JSONException is wrapped so that callers handle a single exception type.
				throw (e instanceof IOException) ? (IOException) e : new IOException(e);
			} finally {
				loading = false;
			}
		}

		void save(Context context, String filename) throws IOException {
			saving = true;
			failed = false;
			try {
				JSONArray items = new JSONArray();
				for (AudioItem track : playlist.tracks) {
					items.put(new JSONObject().put("title", track.title).put("path", track.path)
							.put("description", track.description).put("type", track.type));
				}
				// The save time is taken before the cancel check, so a cancelled save still
				// updates timestamp.
				timestamp = System.currentTimeMillis();
				JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
						.put("currentIndex", playlist.currentIndex).put("shuffle", playlist.shuffle)
						.put("repeat", playlist.repeat).put("currentPosition", playlist.currentPosition)
						.put("timestamp", timestamp).put("tracks", items);
				// The check comes before the file is opened, so a cancelled save leaves any
				// existing file untouched. openFileOutput in MODE_PRIVATE replaces the file's
				// contents.
				if (isCancelled()) {
					throw new InterruptedIOException("cancelled");
				}
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(json.toString().getBytes("UTF-8"));
				}
			} catch (IOException | JSONException e) {
				failed = true;
				throw (e instanceof IOException) ? (IOException) e : new IOException(e);
			} finally {
				saving = false;
			}
		}
	}

	/**
	 * Builds a new playlist with one track for each entry of the string arrays it is given,
	 * keeping the player state set on it. build() does the work; a cancel while it runs makes it
	 * return null.
	 */
	static class PlaylistExpander {
		private final String id;
		private final String name;
		int currentIndex;
		boolean shuffle;
		boolean repeat;
		int currentPosition;
		/**
		 * Empty by default, so build without addTracks gives a playlist with no tracks.
		 */
		private String[] files = {};
		private String[] titles;
		private String[] descriptions;
		private String[] trackTypes;
		/**
		 * True until build is first called.
		 */
		private volatile boolean pending = true;
		private volatile boolean running;
		private volatile boolean cancelled;

		PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * The four arrays are parallel. titles, descriptions and trackTypes need at least
		 * files.length entries, because build indexes them by position in files.
		 */
		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.trackTypes = trackTypes;
			return this;
		}

		Playlist build() {
			running = true;
			pending = false;
			try {
				List<AudioItem> tracks = new ArrayList<>();
				// Cancel is checked before each track is added. With three files, a cancel after
				// the second track is added returns null at the third check.
				for (int i = 0; i < files.length; i++) {
					if (cancelled) {
						return null;
					}
					tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
				}
				Playlist result = new Playlist(id, name, tracks);
				result.currentIndex = currentIndex;
				result.shuffle = shuffle;
				result.repeat = repeat;
				result.currentPosition = currentPosition;
				// A cancel that arrives after the last track is added still gives null.
				return cancelled ? null : result;
			} finally {
				running = false;
			}
		}

		boolean isPending() {
			return pending;
		}

		boolean isRunning() {
			return running;
		}

		void cancel() {
			cancelled = true;
		}

		boolean isCancelled() {
			return cancelled;
		}
	}
}
