// Stand-in for Fabric's Crashlytics kit: there is no crash-report service here, so it does nothing.
package com.crashlytics.android;

public class Crashlytics {
}
