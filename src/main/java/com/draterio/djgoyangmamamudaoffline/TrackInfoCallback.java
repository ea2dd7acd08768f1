package com.draterio.djgoyangmamamudaoffline;

/**
 * Passes loaded track info for one item to the activity and records why a load failed.
 */
final class TrackInfoCallback implements TrackInfoLoader.LoadCallback {

	 final AudioplayerActivity audioplayer;
	 final AudioItem item;
	 
	 TrackInfoCallback(AudioplayerActivity audioplayer, final AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public void onLoaded(TrackInfo trackInfo) {
		audioplayer.onTrackInfoAvailable(item, trackInfo);
	}

	@Override
	public void onError(final String message, int code) {
		// only these two codes record the message
		if((-3 == code) || (-1 == code)) {
			// Other codes leave the field unchanged, so it keeps the last message.
			audioplayer.trackInfoError = message;
	    }
	}
}
