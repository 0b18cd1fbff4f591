/*
 * Four methods with empty bodies; calling any of them changes nothing.
 */
package com.quaderen.easysense;

public class BarGraphPath 
{
	public void reset()
	{
		
	}
	
	public void clear()
	{
	}
	
	public void getPath()
	{
		
	}
	
	public void addSample()
	{
	}
}
