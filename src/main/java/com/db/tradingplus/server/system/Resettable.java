package com.db.tradingplus.server.system;

/**
 * Items that can be reset to their initial state
 * 
 *
 */
public interface Resettable {
	/**
	 * Brings the item back to its initial state.
	 */
	void reset();
}
