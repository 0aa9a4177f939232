// Stand-in for Yandex Mobile Ads 2.x's AdRequestError: why an ad request brought no ad.
package com.yandex.mobile.ads;

public class AdRequestError {
	private final String description;

	public AdRequestError(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
