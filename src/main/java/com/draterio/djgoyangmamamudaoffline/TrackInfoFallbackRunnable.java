/*
 * Fills the activity's track-info fields from the item's title and path alone, blanking every tag
 * field, then closes dialog 3 and shows dialog 2. The end state matches the tag callback when it
 * gets null tags.
 */
package com.draterio.djgoyangmamamudaoffline;

final class TrackInfoFallbackRunnable implements Runnable {
	
	 final AudioplayerActivity audioplayer;
	 final AudioItem item;
	 
	 TrackInfoFallbackRunnable(AudioplayerActivity audioplayer, final AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void run() {
		 audioplayer.removeDialog(3);
		 audioplayer.stopScreenBacklightOverride();
		 audioplayer.trackInfoTitle = item.title;
		 audioplayer.trackInfoTagTitle = "";
		 audioplayer.trackInfoArtist = "";
		 audioplayer.trackInfoAlbum = "";
		 audioplayer.trackInfoComment = "";
		 audioplayer.trackInfoPath = item.path;
		 // As in the tag callback, the service restarts with the flag already true.
		 audioplayer.stopBackgroundService();
		 audioplayer.trackInfoShown = true;
		 audioplayer.startBackgroundService();
		 audioplayer.showDialog(2);
	}
}
