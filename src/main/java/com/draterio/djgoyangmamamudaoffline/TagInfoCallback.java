/*
 * Copies an item and its loaded tags into the activity's track-info fields, then replaces dialog 3
 * with dialog 2.
 */
package com.draterio.djgoyangmamamudaoffline;

final class TagInfoCallback implements TagCallback {

	 final AudioplayerActivity audioplayer;
	 final AudioItem item;
	 
	 TagInfoCallback(AudioplayerActivity audioplayer, final AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	 @Override
	 public void onTagsLoaded(TagInfo tagInfo) {
		  audioplayer.removeDialog(3);
		  audioplayer.stopScreenBacklightOverride();
		  audioplayer.trackInfoTitle = item.title;
		  // Null tags set the tag title, artist and album to empty strings, overwriting values
		  // from the previous track.
		  if (tagInfo != null) {
			  audioplayer.trackInfoTagTitle = tagInfo.title;
			  audioplayer.trackInfoArtist = tagInfo.artist;
			  audioplayer.trackInfoAlbum = tagInfo.album;
		  } else {
			  audioplayer.trackInfoTagTitle = "";
			  audioplayer.trackInfoArtist = "";
			  audioplayer.trackInfoAlbum = "";
		  }
		  audioplayer.trackInfoComment = "";
		  audioplayer.trackInfoPath = item.path;
		  // The service is restarted after the flag is set, so the new start sees trackInfoShown
		  // as true.
		  audioplayer.stopBackgroundService();
		  audioplayer.trackInfoShown = true;
		  audioplayer.startBackgroundService();
		  audioplayer.showDialog(2);
	 }

}
