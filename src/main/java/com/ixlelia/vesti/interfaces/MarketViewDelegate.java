/*
 * Contract for showing details of a market picked by number.
 */
package com.ixlelia.vesti.interfaces;

public interface MarketViewDelegate {

	public void showMarketDetails(int marketNumber);
	
}
