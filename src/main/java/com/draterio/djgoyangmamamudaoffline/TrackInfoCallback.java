package com.draterio.djgoyangmamamudaoffline;

/**
 * Passes loaded track info for one item to the activity and records the tags whose lookup failed.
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
	public void onError(final String tag, int status) {
		// only these two status codes mark the tag as failed
		if((-3 == status) || (-1 == status)) {
			// Other statuses leave the field unchanged, so it keeps the last failed tag.
			audioplayer.mLastTagInfoFailed = tag;
	    }
	}
}
