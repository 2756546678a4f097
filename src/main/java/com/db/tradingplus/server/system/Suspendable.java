package com.db.tradingplus.server.system;

/**
 * A component that can be suspended (= stop, but retain context, then resume, opposed to start/stop/restart, where context is lost)
 * 
 *
 */
public interface Suspendable {
	/** 
	 * <code>true</code> if this component is currently suspended
	 */
	boolean isSuspended();
	
	/**
	 * Suspend the component (if possible)
	 * 
	 * @exception Exception if the component is not suspendable
	 */
	void suspend() throws Exception;
	
	/**
	 * Resume the component (if possible)
	 * 
	 * @exception Exception if the component is not resumable
	 */
	void resume() throws Exception;
}
