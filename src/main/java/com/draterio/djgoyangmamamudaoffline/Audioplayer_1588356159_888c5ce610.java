/*
 * Routes all playlist access to Audioplayer_1588356159_888c5ce610_PlaylistManager: the overrides
 * give TrackListActivity that manager's action prefix, class, load intent and current playlist.
 * Track info follows the same three-way path as the other screens, with a tag callback that also
 * fills trackGenre.
 */
package com.draterio.djgoyangmamamudaoffline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

/**
 * A player screen whose playlist comes from its own manager,
 * Audioplayer_1588356159_888c5ce610_PlaylistManager; its track-info callbacks fill the
 * track fields, genre among them.
 */
public class Audioplayer_1588356159_888c5ce610 extends TrackListActivity {
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackLocation;
	boolean trackInfoReady;
	String trackInfoError;

	@Override
	String getActionPrefix() {
		return Audioplayer_1588356159_888c5ce610_PlaylistManager.getActionPrefix();
	}

	@Override
	Class<?> getPlaylistManager() {
		return Audioplayer_1588356159_888c5ce610_PlaylistManager.class;
	}

	@Override
	Intent loadIntent(String filename) {
		return Audioplayer_1588356159_888c5ce610_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getPlaylist() {
		// The playlist lives in the manager's static state, not in this activity, so every
		// instance of this screen shares it.
		return Audioplayer_1588356159_888c5ce610_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audioplayer_1588356159_888c5ce610_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	void loadTrackInfo(AudioItem item) {
		TrackInfoLoader.load(item.path, new Audioplayer_1588356159_888c5ce610TrackLoadCallback(this, item));
	}

	void onTrackInfoAvailable(AudioItem item, TrackInfo trackInfo) {
		// Each outcome goes to its own runnable or callback class named after this screen.
		if (trackInfo == null) {
			runOnUiThread(new Audioplayer_1588356159_888c5ce610ToastRunnable(this));
		} else if (trackInfo.file == null) {
			runOnUiThread(new Audioplayer_1588356159_888c5ce610FallbackRunnable(this, item));
		} else {
			TrackInfoLoader.loadTags(trackInfo.file, new Audioplayer_1588356159_888c5ce610TagCallbackImpl(this, item));
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Uses track_genre_info_message, whose six arguments put genre fourth, between album and
		// comment.
		if (id == 2) {
			((AlertDialog) dialog).setMessage(getString(R.string.track_genre_info_message, trackTitle,
					trackArtist, trackAlbum, trackGenre, trackComment, trackLocation));
		}
	}
}
