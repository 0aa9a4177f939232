// Stand-in for Yandex Mobile Ads 2.x's AdEventListener: banner load callbacks.
package com.yandex.mobile.ads;

public interface AdEventListener {
	void onAdLoaded();

	void onAdFailedToLoad(AdRequestError error);

	class SimpleAdEventListener implements AdEventListener {
		@Override
		public void onAdLoaded() {
		}

		@Override
		public void onAdFailedToLoad(AdRequestError error) {
		}
	}
}
