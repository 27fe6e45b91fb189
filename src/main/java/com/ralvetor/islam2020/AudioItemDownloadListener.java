/*
 * Relays download events for one audio item to the player activity: each result goes to the
 * activity's handler with the item, and messages coded -1 or -3 become its download error message.
 */
package com.ralvetor.islam2020;

/**
 * Listener for the download events of an audio item.
 */
final class
AudioItemDownloadListener implements Downloader.DownloadListener {
	
	final AudioItem item;
	final Audioplayer_1599028724_ba78b1a1a3 activity;
	
	AudioItemDownloadListener(final Audioplayer_1599028724_ba78b1a1a3 activity,final AudioItem item) {
		
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onDownloadResult(final DownloadResult downloadResult) {
		activity.handleDownloadResult(item, downloadResult);
	}

	@Override
	public final void onDownloadMessage(final String message, final int code) {
		
		// Codes -1 and -3 carry an error message
		if (code == -1) {
			
			// Other codes are ignored, so an earlier error message stays in place.
			activity.downloadErrorMessage = message;
			
		} else if (code == -3) {

			activity.downloadErrorMessage = message;
			
		}
	}
}
