package com.ralvetor.islam2020;

/**
 * Passes results to the activity. Only codes -3 and -1 record the message in
 * activity.downloadErrorMessage.
 */
final class ItemDownloadListener implements Downloader.DownloadListener {
	final AudioplayerActivity activity;

	final AudioItem item;

	ItemDownloadListener(AudioplayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDownloadResult(DownloadResult result) {
		activity.handleDownloadResult(item, result);
	}

	@Override
	public final void onDownloadMessage(String message, int code) {
		if (code == -3 
				|| code == -1)
			activity.downloadErrorMessage = message;
	}
}
