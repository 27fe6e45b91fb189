/*
 * An unchanging pair handed to a DownloadListener; a null path is how a failure is told apart from
 * a success.
 */
package com.ralvetor.islam2020;

/**
 * The end of one download: its url and the downloaded file's path, null when it failed.
 */
final class DownloadResult {

	final String url;
	final String path;

	DownloadResult(final String url, final String path) {
		this.url = url;
		this.path = path;
	}
}
