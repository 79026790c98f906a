package com.startapp.android.publish.nativead;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stand-in for a StartApp native ad (an ad service that is not rebuilt here): a title, a
 * description and a plain image; impressions and clicks are only counted.
 */
public class NativeAdDetails {

	private final String title;
	private final String description;
	private final Bitmap image;
	public int impressions = 0;
	public int clicks = 0;

	public NativeAdDetails(String title, String description, Bitmap image) {
		this.title = title;
		this.description = description;
		this.image = image;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public Bitmap getImageBitmap() {
		return image;
	}

	public void sendImpression(Context context) {
		impressions++;
	}

	public void sendClick(Context context) {
		clicks++;
	}
}
