/*
 * Both hooks overwrite the one static playlist, the last call winning; it is volatile so any
 * thread sees the newest. onBind returns null, so clients cannot bind.
 */
package com.draterio.djgoyangmamamudaoffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The background service the player screens start and stop. The playlist managers tell it of each
 * playlist they load or expand, and it keeps the last one.
 */
public class AudioService extends Service {
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
