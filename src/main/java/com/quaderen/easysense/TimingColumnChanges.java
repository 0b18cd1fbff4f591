/*
 * Callback for reporting that a timing column was shown or hidden.
 */
package com.quaderen.easysense;

public interface TimingColumnChanges {
	void OnTimingColumnVisibilityChange( int column, boolean visible );
}
