package com.quaderen.easysense;

/**
 * Exception for EasySense operations that cannot go on, such as reading a sensor's ranges.
 */
public class EasysenseException extends Exception
{
	/**
	 * Fixed, so the serialised form stays the same while the class has no fields.
	 */
	private static final long serialVersionUID = 1L;
}
