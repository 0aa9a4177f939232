/*
 * Callback contract passing one string to its implementer.
 */
package com.ixlelia.vesti.interfaces;

public interface DownloadOnAirDelegate {
	public void onAirUrlDownloaded(String onAirStr);
}
