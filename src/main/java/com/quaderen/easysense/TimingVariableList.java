package com.quaderen.easysense;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * 
 * This deals with the variables and the values that they hold that is used to change from the previous experiment and used for the current experiment. Having this allows the user to have the values from the previous experiment
 *
 */
public class TimingVariableList {
	
	/**
	 * LinkedHashMap keeps insertion order, so copyToInterface applies settings in the order they
	 * were first set.
	 */
	static HashMap<Interface.InterfaceData,Object> mValues = new LinkedHashMap<Interface.InterfaceData,Object>();
	/**
	 * Clears all of the values presently stored 
	 */
	public static void clearVariables() {
		mValues = new LinkedHashMap<Interface.InterfaceData,Object>();
	}
	
	/**
	 * Starts editing from the current experiment: an empty map, so each value is read from
	 * Interface (which holds the last experiment set, opened or received) when first asked for.
	 */
	public static void startEditing() {
		clearVariables();
	}
	
	/**
	 * Copies the values into the interface
	 */
	public static void copyToInterface() {
		// step 1. count the number of setting variables
		Set keyset = mValues.keySet();
		Interface.InterfaceData[] ids = new Interface.InterfaceData[keyset.size()];
		// step 2. create and array of them
		ids = (Interface.InterfaceData[])keyset.toArray(ids);
		// step 3. loop through and set them
		for (int i=0;i<ids.length;i++) {
			Interface.InterfaceData key = ids[i];
			Object value = mValues.get(key);
			Interface.InterfaceDataItem dataItem = Interface.getInterfaceData(key);
			   
			   			//if is a float a Float is created and then the value is put in the interface
			if (dataItem.getClass().equals(Interface.InterfaceDataFloat.class)) {
			        Float f = (Float)value;
			        Interface.setDataFloat(key, f);
			      }
			   //if is an integer the InterfaceData then an integer is created with the value
			   if (dataItem.getClass().equals(Interface.InterfaceDataInteger.class)) {
				      Integer ii = (Integer)value;
				      Interface.setDataInteger(key, ii);
				      
				      
				   } 
			   if (dataItem.getClass().equals(Interface.InterfaceDataTimingMode.class)) {
				   //the stored value is the experiment type
				   Timing.TimingExperimentType t = (Timing.TimingExperimentType) value;
				   //sets the timing mode to actually be that type of experiment
				   Interface.setTimingExperimentType(t);
				      
				   }
			   if (dataItem.getClass().equals(Interface.InterfaceDataTimingChannelChoices.class)) {
				   //sets the chosen channels in the interface
				   boolean[] b = (boolean[]) value;
				   Interface.setTimingChannelChoices(b);
			   }
		}
	}
	/**
	 * On first access the value is copied from Interface and cached, so later reads return the
	 * edited value; a stored non-Float gives 0.
	 */
	public static float getFloatData(Interface.InterfaceData id) {
		if (!mValues.containsKey(id)) {
			float f = Interface.getDataFloat(id);
			Float ff = f;
			mValues.put(id, ff);
		}
		Object current = mValues.get(id);
		float answer=0;
		if (current.getClass()==Float.class) {
			answer = (Float) current;
		}
		return answer;
	}
	/**
	 * Same caching as getFloatData; a stored non-Integer gives 0.
	 */
	public static int getIntData(Interface.InterfaceData id) {
		if (!mValues.containsKey(id)) {
			int i = Interface.getDataInteger(id);
			mValues.put(id, i);
		}
		Object current = mValues.get(id);
		int answer=0;
		if (current.getClass()==Integer.class) {
			answer = (int) current;
		}
		return answer;
	}
	public static void setFloatData(Interface.InterfaceData id, float f) {
		Float ff = f;
		mValues.put(id, ff);
	}
	public static void setIntData(Interface.InterfaceData id, int i) {
		Integer ii = i;
		mValues.put(id, ii);
	}
	/**
	 * Reads the mode from Interface the first time so there is always a value.
	 */
	public static Timing.TimingExperimentType getExperimentType() {
		if (!mValues.containsKey(Interface.InterfaceData.dataTimingTimingMode)) {
			Timing.TimingExperimentType t = Interface.getTimingExperimentType();
			setExperimentType(t);
		}
		return (Timing.TimingExperimentType)mValues.get(Interface.InterfaceData.dataTimingTimingMode);
	}
	public static void setExperimentType(Timing.TimingExperimentType t) {
		
		mValues.put(Interface.InterfaceData.dataTimingTimingMode, t);
	}
	
	/**
	 * Resets every column to its always-showing default for experiment t. The existing array is
	 * reused when long enough, so entries beyond the columns keep their values.
	 */
	public static boolean[] adjustChannelChoicesForExperiment(Timing.TimingExperimentType t)  {
		Timing.TimingDataColumns columnStructure = Timing.getDataColumnsForExperiment(t);
		Timing.TimingDataColumn[] cols = columnStructure.getColumns();
		boolean[] choices = getChannelChoices();
		
		if (choices.length < cols.length) {
			choices = new boolean[cols.length];
		}
		for (int i=0;i<cols.length;i++) {
			choices[i] =  cols[i].isAlwaysShowing();
		}
		setChannelChoices(choices);
		return choices;
		
	}
	
	/**
	 * Returns an array of which channels are chosen for this experiment. If a channel is true, then it will be shown
	 */
	public static boolean[] getChannelChoices()  {
		if (!mValues.containsKey(Interface.InterfaceData.dataTimingTimingChannelChoices)) {
			// A copy: edits reach Interface only through copyToInterface
			setChannelChoices(Interface.getTimingChannelChoices().clone());
		}
		return (boolean[])mValues.get(Interface.InterfaceData.dataTimingTimingChannelChoices);
	}
	
	public static void setChannelChoices(boolean[] choices) {
		mValues.put(Interface.InterfaceData.dataTimingTimingChannelChoices, choices);		
	}
	/**
	 * Takes v directly as the working map, not a copy.
	 */
	public static void setVariables(HashMap<Interface.InterfaceData,Object> v) { 

		mValues = v;
	}
	
}
