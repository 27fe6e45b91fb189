/*
 * A serialisable, unchanging record of one playlist track; AudioService matches a play request to
 * a track by comparing url.
 */
package com.ralvetor.islam2020;

import java.io.Serializable;

/**
 * One track of a playlist: its title, the link to its file and its description. A pcmonly track is
 * uncompressed audio with no tags to read.
 */
public class AudioItem implements Serializable {

	private static final long serialVersionUID = 1L;

	final String title;
	final String url;
	final String description;
	final boolean pcmonly;

	/**
	 * The parameters run url, then title, an order that differs from the field order.
	 */
	AudioItem(final String url, final String title, final String description, final boolean pcmonly) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.pcmonly = pcmonly;
	}
}
