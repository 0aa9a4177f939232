// Stand-in for Yandex Mobile Ads 2.x's banner AdView: there is no ad network here, so it stays
// empty and every load ends in onAdFailedToLoad, posted to the main thread.
package com.yandex.mobile.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	private String blockId;
	private AdSize adSize;
	private AdEventListener listener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBlockId(String blockId) {
		this.blockId = blockId;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdEventListener(AdEventListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onAdFailedToLoad(new AdRequestError("no ad for block " + blockId));
			}
		});
	}
}
