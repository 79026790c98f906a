package com.startapp.android.publish;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.startapp.android.publish.nativead.NativeAdDetails;

import java.util.ArrayList;

/**
 * Stand-in for StartApp's ads (an ad service that is not rebuilt here): loading native ads hands
 * a few plain placeholder ads to the listener on the main thread.
 */
public class StartAppAd {

	public interface NativeAdsListener {
		void onNativeAdsReceived(ArrayList<NativeAdDetails> ads);
	}

	private static final int[] COLORS = { Color.BLUE, Color.rgb(0, 150, 136), Color.MAGENTA };

	public StartAppAd(Context context) {
	}

	public void loadNativeAds(final NativeAdsListener listener) {
		final ArrayList<NativeAdDetails> ads = new ArrayList<NativeAdDetails>();
		for (int i = 0; i < COLORS.length; i++) {
			Bitmap image = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
			image.eraseColor(COLORS[i]);
			ads.add(new NativeAdDetails("Sponsored " + (i + 1), "Placeholder ad", image));
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onNativeAdsReceived(ads);
			}
		});
	}
}
