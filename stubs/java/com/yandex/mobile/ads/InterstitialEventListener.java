// Stand-in for Yandex Mobile Ads 2.x's InterstitialEventListener: fullscreen ad load callbacks.
package com.yandex.mobile.ads;

public interface InterstitialEventListener {
	void onInterstitialLoaded();

	void onInterstitialFailedToLoad(AdRequestError error);

	class SimpleInterstitialEventListener implements InterstitialEventListener {
		@Override
		public void onInterstitialLoaded() {
		}

		@Override
		public void onInterstitialFailedToLoad(AdRequestError error) {
		}
	}
}
