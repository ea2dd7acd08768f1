/*
 * Closes dialog 3 and shows a long toast saying track info is unavailable; it touches the
 * activity's UI, so run it on the UI thread.
 */
package com.draterio.djgoyangmamamudaoffline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	 final AudioplayerActivity audioplayer;
	 
	 TrackInfoErrorRunnable(AudioplayerActivity audioplayer) {
		this.audioplayer = audioplayer;
	}
	@Override
	public final void run() {
		 audioplayer.removeDialog(3);
		 Toast.makeText(audioplayer,
				 R.string.unable_to_get_track_info,
				 Toast.LENGTH_LONG).show();
	}

}
