package com.brimeria.hbc.refresh;

/**
 * Pullable interface for pull. If we want to pull something, the view should
 * implement Pullable interface
 * 
 *
 */

public interface Pullable {
	/**
	 * Return whether it is pulldown ready
	 */
	public boolean canPullDown();
	/**
	 * Return whether it is pullup ready; this is checked separately from pulldown.
	 */
	public boolean canPullUp();
}
