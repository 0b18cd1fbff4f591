package com.quaderen.easysense;

// Simple class that uses TimeSpan, and does nothing
//
class TS extends TimeSpan
{
	/**
	 * Adds nothing to TimeSpan.
	 */
	TS(Units u, long l)
	{
		super(u, l);
	}
	
}
