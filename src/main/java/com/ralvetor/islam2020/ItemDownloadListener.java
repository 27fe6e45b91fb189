package com.ralvetor.islam2020;

/**
 * Passes results to the activity. Only progress values -3 and -1 record the URL in
 * activity.downloadUrl.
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
		activity.handleDownloadResult(activity, item, result);
	}

	@Override
	public final void onDownloadMessage(String url, int progressPercent) {
		if (progressPercent == -3 
				|| progressPercent == -1)
			activity.downloadUrl = url;
	}
}
