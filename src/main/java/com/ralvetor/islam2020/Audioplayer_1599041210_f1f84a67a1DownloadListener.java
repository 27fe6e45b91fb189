/*
 * Links Downloader callbacks for one AudioItem to the player: each result goes to
 * handleDownloadResult together with that item, and some messages are stored in the player's
 * downloadErrorMessage, replacing any earlier one.
 */
package com.ralvetor.islam2020;

final class Audioplayer_1599041210_f1f84a67a1DownloadListener implements Downloader.DownloadListener {
	final Audioplayer_1599041210_f1f84a67a1 outer;
	final AudioItem item;

	Audioplayer_1599041210_f1f84a67a1DownloadListener( final Audioplayer_1599041210_f1f84a67a1 outer, final AudioItem item ) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onDownloadResult( final DownloadResult downloadResult ) {
		this.outer.handleDownloadResult( this.item, downloadResult );
	}

	@Override
	public final void onDownloadMessage( final String message, final int code ) {
		// Only these two codes record the message in downloadErrorMessage; all others are ignored.
		if(( code == -3 ) ||
		   ( code == -1 ))
		{
			this.outer.downloadErrorMessage = message;
		}
	}
}
