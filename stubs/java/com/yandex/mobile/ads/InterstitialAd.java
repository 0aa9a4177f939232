// Stand-in for Yandex Mobile Ads 2.x's InterstitialAd: there is no ad network here, so nothing is
// shown and every load ends in onInterstitialFailedToLoad, posted to the main thread.
package com.yandex.mobile.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
	private String blockId;
	private InterstitialEventListener listener;

	public InterstitialAd(Context context) {
	}

	public void setBlockId(String blockId) {
		this.blockId = blockId;
	}

	public void setInterstitialEventListener(InterstitialEventListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onInterstitialFailedToLoad(new AdRequestError("no ad for block " + blockId));
			}
		});
	}

	public void show() {
	}
}
