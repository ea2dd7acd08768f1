/*
 * Adds a track-info step to TrackListActivity: loadTrackInfo starts a load, onTrackInfoAvailable
 * picks the next step, and onPrepareDialog, which runs before every showing, puts the current
 * fields into dialog 2.
 */
package com.draterio.djgoyangmamamudaoffline;

import android.app.AlertDialog;
import android.app.Dialog;

/**
 * The launcher screen: its playlist comes from AudioplayerPlaylistManager, and its track-info
 * callbacks fill the trackInfo fields that dialog 2 shows.
 */
public class AudioplayerActivity extends TrackListActivity {
	String trackInfoTitle;
	String trackInfoTagTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoComment;
	String trackInfoPath;
	boolean trackInfoShown;
	String trackInfoError;

	@Override
	void loadTrackInfo(AudioItem item) {
		TrackInfoLoader.load(item.path, new TrackInfoCallback(this, item));
	}

	void onTrackInfoAvailable(AudioItem item, TrackInfo trackInfo) {
		// No info posts the error runnable, info without a file posts the fallback runnable, and a
		// file starts a tag load; runOnUiThread runs at once on the main thread, else posts there.
		if (trackInfo == null) {
			runOnUiThread(new TrackInfoErrorRunnable(this));
		} else if (trackInfo.file == null) {
			runOnUiThread(new TrackInfoFallbackRunnable(this, item));
		} else {
			TrackInfoLoader.loadTags(trackInfo.file, new TagInfoCallback(this, item));
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			((AlertDialog) dialog).setMessage(getString(R.string.track_info_message, trackInfoTitle,
					trackInfoTagTitle, trackInfoArtist, trackInfoAlbum, trackInfoComment, trackInfoPath));
		}
	}
}
