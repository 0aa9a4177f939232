// Stand-in for Yandex Mobile Ads 2.x's AdSize: a banner's size in dp.
package com.yandex.mobile.ads;

public class AdSize {
	public static final AdSize BANNER_320x50 = new AdSize(320, 50);

	private final int width, height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
