/*
 * Same track-info flow as AudioplayerActivity, with its own callback and runnable classes and its
 * own fields: loadTrackInfo starts the load, onTrackInfoAvailable picks the next step,
 * onPrepareDialog fills dialog 2.
 */
package com.draterio.djgoyangmamamudaoffline;

import android.app.AlertDialog;
import android.app.Dialog;

/**
 * A player screen whose playlist, under its own file name, comes from AudioplayerPlaylistManager
 * (whose actions carry this screen's id); its track-info callbacks fill the info fields.
 */
public class Audioplayer_1588316647_a6fd4eec37 extends TrackListActivity {
	String infoName;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoComment;
	String infoPath;
	boolean showingTrackInfo;
	String trackInfoError;

	@Override
	void loadTrackInfo(AudioItem item) {
		TrackInfoLoader.load(item.path, new Audioplayer_1588316647_a6fd4eec37TrackLoadCallback(this, item));
	}

	void onTrackInfoAvailable(AudioItem item, TrackInfo trackInfo) {
		// Null info posts the toast runnable, info without a file posts the fallback runnable, and
		// a file goes on to a tag load.
		if (trackInfo == null) {
			runOnUiThread(new Audioplayer_1588316647_a6fd4eec37ToastRunnable(this));
		} else if (trackInfo.file == null) {
			runOnUiThread(new Audioplayer_1588316647_a6fd4eec37FallbackRunnable(this, item));
		} else {
			TrackInfoLoader.loadTags(trackInfo.file, new Audioplayer_1588316647_a6fd4eec37TagCallbackImpl(this, item));
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// onPrepareDialog runs before each showing, so a reused dialog 2 gets the current fields;
		// infoName takes the first format slot.
		if (id == 2) {
			((AlertDialog) dialog).setMessage(getString(R.string.track_info_message, infoName, infoTitle,
					infoArtist, infoAlbum, infoComment, infoPath));
		}
	}
}
