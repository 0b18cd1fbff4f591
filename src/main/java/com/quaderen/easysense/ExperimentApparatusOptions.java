/*
 * Empty class with only a package-private no-argument constructor.
 */
package com.quaderen.easysense;

public class ExperimentApparatusOptions
{
	ExperimentApparatusOptions()
	{
	}
}
