// Stand-in for the Fabric SDK's Fabric: there is nowhere to report to, so starting kits does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

	public static void with(Context context, Object... kits) {
	}
}
