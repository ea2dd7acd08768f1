/*
 * Resolves a track's path to a local file on a new worker thread, then reads that file's tags with
 * the platform metadata retriever. load checks the path and answers through a LoadCallback on its
 * worker. A caller then passes the file to loadTags, which reads on that same thread and posts the
 * result to the main thread through a TagCallback.
 */
package com.draterio.djgoyangmamamudaoffline;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

/**
 * Finds a track's file and reads its tags off the main thread. Nothing is fetched for a track that
 * is not a local file.
 */
final class TrackInfoLoader {

	interface LoadCallback {
		void onLoaded(TrackInfo trackInfo);

		/** code is -1 when the file is missing, -3 when it can't be read. */
		void onError(String message, int code);
	}

	/**
	 * Answers on a worker thread: onLoaded with the local file, or with no file for a URI of
	 * another scheme; for a file that can't be had, onError and then onLoaded(null).
	 */
	static void load(final String path, final LoadCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String scheme = Uri.parse(path).getScheme();
				File file = null;
				if (scheme == null) {
					file = new File(path);
				} else if ("file".equals(scheme)) {
					file = new File(Uri.parse(path).getPath());
				}
				if (file != null && !file.exists()) {
					callback.onError("missing file " + file, -1);
					callback.onLoaded(null);
				} else if (file != null && !(file.isFile() && file.canRead())) {
					callback.onError("unreadable file " + file, -3);
					callback.onLoaded(null);
				} else {
					// Also reached when file is null for other schemes, so onLoaded then gets a
					// TrackInfo whose file is null.
					callback.onLoaded(new TrackInfo(file));
				}
			}
		}, "TrackInfoLoader").start();
	}

	/**
	 * Reads the file's tags on the calling thread, the loader's (a LoadCallback calls this), and
	 * hands them to the callback on the main thread.
	 */
	static void loadTags(File file, final TagCallback callback) {
		TagInfo tags = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getPath());
			tags = new TagInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
		} catch (RuntimeException e) {
			// not a file the retriever can read: the callback blanks the tag fields
		} finally {
			try {
				// Runs in finally so the retriever is freed even when setDataSource throws. The
				// catch is there because release declares IOException.
				retriever.release();
			} catch (IOException e) {
				// nothing left to free
			}
		}
		final TagInfo tagInfo = tags;
		// Posted to the main looper so the callback can update views.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onTagsLoaded(tagInfo);
			}
		});
	}
}
