// Stand-in for myTarget 4.x's InterstitialAd: there is no ad network here, so nothing is shown and
// every load ends in onNoAd, posted to the main thread.
package com.my.target.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
	private final int slotId;
	private InterstitialAdListener listener;

	public interface InterstitialAdListener {
		void onLoad(InterstitialAd ad);

		void onNoAd(String reason, InterstitialAd ad);

		void onClick(InterstitialAd ad);

		void onVideoCompleted(InterstitialAd ad);

		void onDisplay(InterstitialAd ad);

		void onDismiss(InterstitialAd ad);
	}

	public InterstitialAd(int slotId, Context context) {
		this.slotId = slotId;
	}

	public void setListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void load() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onNoAd("no ad for slot " + slotId, InterstitialAd.this);
			}
		});
	}

	public void show() {
	}
}
