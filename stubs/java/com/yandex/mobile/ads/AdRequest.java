// Stand-in for Yandex Mobile Ads 2.x's AdRequest: holds the targeting parameters of one ad request.
package com.yandex.mobile.ads;

import java.util.Map;

public class AdRequest {
	private final Map<String, String> parameters;

	private AdRequest(Map<String, String> parameters) {
		this.parameters = parameters;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		private Map<String, String> parameters;

		public Builder withParameters(Map<String, String> parameters) {
			this.parameters = parameters;
			return this;
		}

		public AdRequest build() {
			return new AdRequest(parameters);
		}
	}
}
