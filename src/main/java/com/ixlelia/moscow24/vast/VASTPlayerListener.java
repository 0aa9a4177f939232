/*
 * Callbacks an ad player raises when the user skips or an ad ends.
 */
package com.ixlelia.moscow24.vast;

public interface VASTPlayerListener {
	public void vastPlayerAdSkip();
	
	public void vastPlayerAdEnded();
}
