/*
 * Turns edge events from two input channels, A and B, into timing, distance, speed, acceleration,
 * momentum and kinetic-energy readings. Each TimingExperimentType constant names a state-machine
 * class, and its ordinal indexes the parallel mColumnsFromIos table of output columns.
 * setupForExperiment builds one interface channel per column and creates the machine by
 * reflection, storing it in the static mStateMachine. addEdges passes each edge to that machine;
 * when a reading is finished it writes the values into a 14-slot data row and into the channels,
 * converted to the TimingUnitType display units. Static range maps track each unit's bounds, and
 * recalculateForNewExperimentType replays stored raw edges.
 */
package com.quaderen.easysense;

import android.content.Context;
import android.util.Log;

import com.quaderen.easysense.Interface.InterfaceData;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import static com.quaderen.easysense.Timing.StateMachineState.*;

/**
 * Holds one shared instance, mInstance. The inner column and state-machine classes need it as
 * their enclosing object, and the static entry points reach it through getInstance().
 */
public class Timing
{
	/**
	 * Each constant is a measured quantity with a list of display units; the multiplier at an
	 * index turns an SI value into that unit. For speed, option 3 ("mph") gives 1 m/s × 2.236997 =
	 * 2.236997. mCurrentOption is mutable state on the shared constant, so one unit choice applies
	 * everywhere the quantity is shown.
	 */
	public enum TimingUnitType
	{
		/**
		 * Discrete states have no interface selectors, so setFromInterface never loads their unit
		 * option and their NDP reads as 0.
		 */
		kDiscreteUnitsType(0,R.string.TMG_MODE_S1,null,null,new String[]{"State"},new float[]{1f},0),
		kTimeUnitsType(1,R.string.TMG_MODE_S1,Interface.InterfaceData.dataTimingTimeIndex,Interface.InterfaceData.dataTimingTimeNDP,new String[]{"ms","s"},new float[]{1000,1f},1),
		kDistanceUnitsType(2,R.string.TMG_MODE_S2,Interface.InterfaceData.dataTimingDistanceIndex,Interface.InterfaceData.dataTimingDistanceNDP,new String[]{"mm","cm","m"},new float[]{1000f,100f,1f},0),
		kSpeedUnitsType(3,R.string.TMG_MODE_S3,Interface.InterfaceData.dataTimingVelocityIndex,Interface.InterfaceData.dataTimingVelocityNDP,new String[]{"mm/s","cm/s","m/s","mph","km/h"},new float[]{1000f,100f,1f, 2.236997f,3.6f},2),
		kAccelerationUnitsType(4,R.string.TMG_MODE_S4,Interface.InterfaceData.dataTimingAccelerationIndex,Interface.InterfaceData.dataTimingAccelerationNDP,new String[]{"mm/s\u00B2","cm/s\u00B2","m/s\u00B2"},new float[]{1000f,100f,1f},2),
		kMomentumUnitsType(5,R.string.DISP_KE_1_S3,Interface.InterfaceData.dataTimingMomentumIndex,Interface.InterfaceData.dataTimingMomentumNDP,new String[]{"g m/s","kg m/s"},new float[]{1000f,1f},1),
		kKeEnergyUnitsType(6,R.string.DISP_KE_1_S4,Interface.InterfaceData.dataTimingKEIndex,Interface.InterfaceData.dataTimingKENDP,new String[]{"mJ","J"},new float[]{1000f,1f},1);
		
		/**
		 * Cached label, filled from the resource on the first getString call and reused after
		 * that.
		 */
		String mString=null;
		
		int mUnitNumber,mResourceId,mDefaultOption;
		float[] mMultipliers;
		String[] mOptions;
		InterfaceData mIndexSelector,mNdpSelector;
		/**
		 * Index into mOptions and mMultipliers. It starts at mDefaultOption, for example 1 ("s")
		 * for time and 2 ("m/s") for speed, and setFromInterface replaces it with the stored
		 * interface setting.
		 */
		int mCurrentOption;
		
		TimingUnitType(int type,
				int resourceId,
				InterfaceData indexSelector,
				InterfaceData ndpSelector,
				String[] options,
				float[] multipliers,
				int defaultOption)
		{
			mUnitNumber=type;
			mOptions=options;
			mDefaultOption=defaultOption;
			// setToDefaultOption only copies mDefaultOption, which is assigned just above, so
			// calling it before the remaining fields are set is fine.
			setToDefaultOption();
			mMultipliers=multipliers;
			mResourceId=resourceId;
			mIndexSelector=indexSelector;
			mNdpSelector=ndpSelector;
		}
		
		/**
		 * Returns null when the current option is past the end of mOptions; only the upper bound
		 * is checked.
		 */
		public String getCurrentUnitString()
		{
			String s=null;
			if (mCurrentOption<mOptions.length)
				s=mOptions[mCurrentOption];
			return s;
		}
		
		public String[] getUnitOptionStrings()
		{
			return mOptions;
		}
		
		/**
		 * The label is resolved with the first Context passed in and reused on later calls, even
		 * when a different Context is given.
		 */
		public String getString(Context c)
		{
			if (mString==null)
				mString=c.getString(mResourceId);
			return mString;
		}
		
		/**
		 * Reads the stored number of decimal places through the NDP selector, or returns 0 when
		 * the quantity has no selector.
		 */
		public int getInterfaceNDP()
		{
			int ndp=0;
			if (mNdpSelector!=null)
				ndp=Interface.getDataInteger(mNdpSelector);
			return ndp;
		}
		
		/**
		 * Despite the local name, this reads the stored unit option index, not an NDP; it returns
		 * 0 when there is no index selector.
		 */
		public int getInterfaceIndex()
		{
			int ndp=0;
			if (mIndexSelector!=null)
				ndp=Interface.getDataInteger(mIndexSelector);
			return ndp;
		}

		public void setInterfaceNDP(int ndp)
		{
			if (mNdpSelector!=null)
				Interface.setDataInteger(mNdpSelector, ndp);
		}

		public InterfaceData getNDPselector()
		{
			return mNdpSelector;
		}

		public InterfaceData getmIndexSelector()
		{
			return mIndexSelector;
		}

		/**
		 * Stores a unit option index through the index selector; does nothing for discrete states.
		 */
		public void setInterfaceIndex(int ndp)
		{
			if (mIndexSelector!=null)
				Interface.setDataInteger(mIndexSelector, ndp);
		}
		
		public void setToDefaultOption()
		{
			mCurrentOption=mDefaultOption;
		}
		
		/**
		 * Has no bounds check, so mCurrentOption must be a valid index into mMultipliers or the
		 * array access throws.
		 */
		public float getAsCurrentOption(float SI)
		{
			return mMultipliers[mCurrentOption]*SI;
		}
		
		/**
		 * Converts an SI value to a chosen option: 0.15 m at distance option 1 (cm) gives 15. An
		 * index past the end gives 0 instead of throwing.
		 */
		public float getAsOption(float SI, int option)
		{
			float answer=0f;
			if (option<mMultipliers.length)
				answer=SI*mMultipliers[option];
			return answer;
		}
		
		/**
		 * Inverse of getAsOption: it divides by the option's multiplier, so 150 in distance option
		 * 0 (mm) gives 0.15. An out-of-range option gives 0.
		 */
		public float getAsSI(float value,int currentUnits)
		{
			float answer=0f;
			if(currentUnits<mMultipliers.length)
				answer=value/mMultipliers[currentUnits];
			return answer;
		}
		
		public void setIndexSelectorFromInterface()
		{
			mCurrentOption=getInterfaceIndex();
		}
		
		/**
		 * Loads each quantity's unit option from the interface, skipping those without an index
		 * selector. It runs at the start of setupForExperiment so unit strings and conversions
		 * follow the saved choice before channels are built.
		 */
		public static void setFromInterface()
		{
			TimingUnitType[] types=TimingUnitType.values();
			for (int i=0;i<types.length;i++)
			{
				TimingUnitType t=types[i];
				if (t.getmIndexSelector()!=null)
				{
					t.setIndexSelectorFromInterface();
				}
			}				
		}
	}

	public enum TimingParamaterType
	{
		kTimingLengthSIType(0),
		kTimingLengthDIType(1),
		kTimingLengthAtoBType(2),
		kTimingLengthPicketType(3),
		kTimingIncrementType(4),
		kTimingMassOfAType(5),
		kTimingMassOfBType(6);

		int mTimingType;
		
		TimingParamaterType(int type)
		{
			mTimingType=type;
		}
	}
	
	public enum SpeedVelocityType
	{
		kSpeedVelocityAtAType(0),
		kSpeedVelocityAtAorBType(1),
		kSpeedVelocityFromAtoBType(2),
		kSpeedVelocityAtAthenBType(3);
		
		int mSpeedVelocity;
		
		SpeedVelocityType(int type)
		{
			mSpeedVelocity=type;
		}
	}

	public enum DistanceType
	{
		kDistanceFromAtoBType(0);

		int mDistanceType;
		
		DistanceType(int type)
		{
			mDistanceType=type;
		}
	}

	/**
	 * Time-measurement options with labels. getStrings lists every constant's label in declaration
	 * order, so a picker position equals the constant's ordinal.
	 */
	public enum TimeType implements ExperimentDetails
	{
		kTimeAtAType(0,R.string.MEAS_TIME_S1),
		kTimeAtAorBType(1,R.string.MEAS_TIME_S2),
		kTimeFromAtoBType(2,R.string.MEAS_TIME_S3),
		kTimeAtAthenBType(3,R.string.MEAS_TIME_S4),
		kTimeFromAtoAType(4,R.string.MEAS_TIME_S5),
		kTimePeriodAtAType(5,R.string.MEAS_TIME_S6);
		
		int mTimeType;
		int mStringResource;
		String mString=null;
		
		TimeType(int type,int resource)
		{
			mTimeType=type;
			mStringResource=resource;
		}
		
		@Override
		public ExperimentApparatusOptions getApparatusOptions()
		{
			// Returns null: no apparatus choices are attached to a time option.
			return null;
		}

		/**
		 * Loads the label once from the resource and reuses it on later calls, whatever Context is
		 * passed.
		 */
		public String getString(Context c)
		{
			if (mString==null)
				mString=c.getString(mStringResource);
			return mString;
		}

		@Override
		public String[] getStrings(Context c)
		{
			TimeType[] t=TimeType.values();
			String[] s=new String[t.length];
			for (int i=0;i<t.length;i++)
				s[i]=t[i].getString(c);
			return s;
		}
	}
	
	/**
	 * mStringResource here is implicitly static and final as an interface field, so the enum's own
	 * mStringResource hides it rather than overriding it.
	 */
	interface ExperimentDetails
	{
		public int mStringResource=0;
		public ExperimentApparatusOptions getApparatusOptions();
		public String[] getStrings(Context c);
	}
	
	public enum TimingStateType
	{
		kRawAtAorB,
		kTimeAtoA,
		kTimeAtoADiv2,
		kPicketPulley,
		kAtAorBSingleInterrupt,
		kAtoBGap,
		kAtAthenBSingleInterrupt,
		kAtAthenASingleInterrupt,
		kAtAorBDoubleInterrupt,
		kAtADoubleInterrupt2R,
		kAtAthenBDoubleInterrupt
	}
	
	/**
	 * handle only dispatches S0–S3 for each channel, so a channel left in S4–S7 would get no
	 * action. The machines in this class use S0–S3.
	 */
	public enum StateMachineState
	{
		kTimingStateS0,
		kTimingStateS1,
		kTimingStateS2,
		kTimingStateS3,
		kTimingStateS4,
		kTimingStateS5,
		kTimingStateS6,
		kTimingStateS7
	}
	
	/**
	 * Where a measurement is taken. The first five entries share label resources with TimeType;
	 * AtAthenA and the two change entries use other labels.
	 */
	public enum Where
	{
		AtA(0,R.string.MEAS_TIME_S1),
		AtAorB(1,R.string.MEAS_TIME_S2),
		FromAtoB(2,R.string.MEAS_TIME_S3),
		AtAthenB(3,R.string.MEAS_TIME_S4),
		FromAtoA(4,R.string.MEAS_TIME_S5),
		AtAthenA(5,R.string.MEAS_KE_S4),
		ChangeFromAtoA(6,R.string.MEAS_KE_S5),
		PeriodAtA(7,R.string.MEAS_TIME_S6),
		ChangeFromAtoB(8,R.string.MEAS_KE_S7);
		
		int mType;
		int mResourceId;
		String mString=null;
		
		Where(int type,int resource)
		{
			mType=type;
			mResourceId=resource;
		}

		public String getString(Context c)
		{
			if (mString==null)
				mString=c.getString(mResourceId);
			return mString;
		}

		public ExperimentApparatusOptions getApparatusOptions()
		{
			return null;
		}
	}
	
	/**
	 * Top-level measurement families. getStrings returns their labels in declaration order, so a
	 * chosen position maps back through values().
	 */
	public enum TimingType
	{
		kTime(0,R.string.TMG_MODE_S1),
		kDistance(1,R.string.TMG_MODE_S2),
		kSpeedVelocity(2,R.string.TMG_MODE_S3),
		kAcceleration(3,R.string.TMG_MODE_S4),
		kMomentumAndKE(4,R.string.TMG_MODE_S5),
		kRawTime(5,R.string.TMG_MODE_S6);
		
		int mTypeNumber,mResourceId;
		
		TimingType(int type,int stringResource)
		{
			mTypeNumber=type;
			mResourceId=stringResource;
		}
		public String getString(Context c)
		{
			if (mString==null)
			{
				mString=c.getString(mResourceId);
			}
			return mString;
		}
		public static String[] getStrings(Context c)
		{
			TimingType[] t=TimingType.values();
			String[] strings=new String[t.length];
			for (int i=0;i<t.length;i++)
				strings[i]=t[i].getString(c);
			return strings;
		}
		
		String mString=null;
		Where mWhere=null;
	}

	/**
	 * Apparatus choices. Those given a view class can build their view by reflection; None has no
	 * class, so getNewView returns null for it.
	 */
	public enum Apparatus
	{
		None(0,R.string.POP_NEW_EXP_S9),
		PicketFence(1,R.string.APP_DIST_1_S1,ApparatusPicketView.class),
		Pulley(2,R.string.APP_DIST_2_S1,ApparatusPulleyView.class),
		SingleInterrupt(3,R.string.APP_SPEED_1_S1,ApparatusSingleInterruptView.class),
		DoubleInterrupt(4,R.string.APP_SPEED_2_S1,ApparatusDoubleInterruptView.class),
		Distance(5,R.string.DISP_DISTANCE_1_S1,ApparatusDistanceView.class);
		
		int mApparatusType;
		int mResourceId;
		Class mApparatusViewClass=null;
		ApparatusView mView=null;
		String mString=null;
		
		Apparatus(int type,int resourceId)
		{
			mApparatusType=type;
			mResourceId=resourceId;
		}
		
		Apparatus(int type,int resourceId,Class viewClass)
		{
			mApparatusType=type;
			mResourceId=resourceId;
			mApparatusViewClass=viewClass;
		}
		
		public String getString(Context c)
		{
			if (mString==null)
				mString=c.getString(mResourceId);
			return mString;
		}
		
		/**
		 * Looks up a public constructor taking (Context, TimingExperimentType, Boolean, Boolean)
		 * and passes whether the experiment uses channel B and mass. Any reflection exception is
		 * swallowed and null is returned, so callers must allow for a null view.
		 */
		public ApparatusView getNewView(Context c,TimingExperimentType t)
		{
			ApparatusView apparatusView=null;
			if(mApparatusViewClass!=null)
			{
				try
				{
					Class[] args={Context.class,TimingExperimentType.class,Boolean.class,Boolean.class};
					Constructor con=mApparatusViewClass.getConstructor(args);
					apparatusView=(ApparatusView)con.newInstance(c,t,t.isUsingChannelB(),t.isUsingMass());
				}
				catch (Exception e)
				{}
			}
			return apparatusView;
		}
		
		/**
		 * Caches the first view built. Later calls return that same view even when a different
		 * experiment type is passed.
		 */
		public ApparatusView getView(Context c,TimingExperimentType t)
		{
			if (mView==null)
				mView=getNewView(c,t);
			return mView;			
		}
	}
	
	class ExperimentOptions
	{
		TimingExperimentType mExperimentType;
		Apparatus mApparatus;
		
		ExperimentOptions(int apparatus,int type)
		{
			
		}
	}
	
	/**
	 * Each constant binds a state-machine class, a measurement family, a location, an apparatus, a
	 * dataset code and an x-axis scale. Declaration order matters: the ordinal is the experiment
	 * number used by getExperimentTypeFromIndex, getExperimentNumber and the parallel
	 * mColumnsFromIos table. Adding or moving a constant needs the same change in that table.
	 */
	public enum TimingExperimentType
	{
		/**
		 * Dataset codes need not be unique. Several constants use 0xFFFF, and
		 * getExperimentTypeFromDatasetCode returns the first of them, Time_atAthenB at index 3.
		 */
		Time_atA(false,machineAtAorBSingleInterrupt.class,TimingType.kTime,Where.AtA,Apparatus.None, 16,xAxisScale.xReading),
		Time_atAorB(true,machineAtAorBSingleInterrupt.class,TimingType.kTime,Where.AtAorB,Apparatus.None, 17,xAxisScale.xReading),
		Time_fromAtoB(false,MachineAtoBGap.class,TimingType.kTime,Where.FromAtoB,Apparatus.None, 18,xAxisScale.xReading),
		Time_atAthenB(true,MachineAtAthenBSingleInterrupt.class,TimingType.kTime,Where.AtAthenB,Apparatus.None,0xFFFF,xAxisScale.xReading),
		Time_edgeAtoA(false,MachineTimeAtoA.class,TimingType.kTime,Where.FromAtoA,Apparatus.None, 19,xAxisScale.xReading),
		Time_edgeAtoAD2(false,MachineTimeAtoADiv2.class,TimingType.kTime,Where.PeriodAtA,Apparatus.None, 20,xAxisScale.xReading),
		/**
		 * Picket and pulley experiments also pass a PicketPulleyModeType, which tells
		 * MachinePicketPulley whether to report distance, velocity or acceleration.
		 */
		Distance_atA_Picket(false,MachinePicketPulley.class,PicketPulleyModeType.kPicketPulleyDistanceType,TimingType.kDistance,Where.AtA, Apparatus.PicketFence, 32,xAxisScale.xTime),
		Distance_atA_Pulley(false,MachinePicketPulley.class,PicketPulleyModeType.kPicketPulleyDistanceType,TimingType.kDistance,Where.AtA, Apparatus.Pulley, 33,xAxisScale.xTime),
		Speed_atA_SInt(false,machineAtAorBSingleInterrupt.class, TimingType.kSpeedVelocity, Where.AtA, Apparatus.SingleInterrupt, 48,xAxisScale.xReading),
		/**
		 * Uses the single-interrupt machine; newStateMachine swaps its card length for the segment
		 * length for this constant only.
		 */
		Speed_atA_DInt(false,machineAtAorBSingleInterrupt.class, TimingType.kSpeedVelocity, Where.AtA, Apparatus.DoubleInterrupt, 49,xAxisScale.xReading),
		Speed_atA_Picket(false,MachinePicketPulley.class, PicketPulleyModeType.kPicketPulleyVelocityType, TimingType.kSpeedVelocity, Where.AtA, Apparatus.PicketFence, 50,xAxisScale.xTime),
		Speed_atA_Pulley(false,MachinePicketPulley.class, PicketPulleyModeType.kPicketPulleyVelocityType, TimingType.kSpeedVelocity, Where.AtA, Apparatus.Pulley, 51,xAxisScale.xTime),
		Speed_atAorB_SInt(true,machineAtAorBSingleInterrupt.class, TimingType.kSpeedVelocity, Where.AtAorB, Apparatus.SingleInterrupt, 52,xAxisScale.xReading),
		Speed_fromAtoB_Gap(true,MachineAtoBGap.class, TimingType.kSpeedVelocity, Where.FromAtoB, Apparatus.Distance, 54,xAxisScale.xReading),
		Speed_atAthenB_SInt(true,MachineAtAthenBSingleInterrupt.class, TimingType.kSpeedVelocity, Where.AtAthenB, Apparatus.SingleInterrupt, 0xFF,xAxisScale.xReading),
		Accel_atA_DInt(false,MachineAtAorBDoubleInterrupt.class, TimingType.kAcceleration, Where.AtA, Apparatus.DoubleInterrupt, 64,xAxisScale.xReading),
		Accel_atA_Picket(false,MachinePicketPulley.class, PicketPulleyModeType.kPicketPulleyAccelerationType, TimingType.kAcceleration, Where.AtA, Apparatus.PicketFence, 65,xAxisScale.xTime),
		Accel_atA_Pulley(false,MachinePicketPulley.class, PicketPulleyModeType.kPicketPulleyAccelerationType, TimingType.kAcceleration, Where.AtA, Apparatus.Pulley, 66,xAxisScale.xTime),
		Accel_atAorB_DInt(true,MachineAtAorBDoubleInterrupt.class, TimingType.kAcceleration, Where.AtAorB, Apparatus.DoubleInterrupt, 0xFFFF,xAxisScale.xReading),
		Accel_fromAtoB_SInt(true,MachineAtAthenBSingleInterrupt.class, TimingType.kAcceleration, Where.FromAtoB, Apparatus.SingleInterrupt, 67,xAxisScale.xReading),
		Accel_atAthenB_DInt(true,MachineAtAthenBDoubleInterrupt.class, TimingType.kAcceleration, Where.AtAthenB, Apparatus.DoubleInterrupt, 0xFFFF,xAxisScale.xReading),
		Accel_atAthenBDif_DInt(true,MachineAtAthenBDoubleInterrupt.class, TimingType.kAcceleration, Where.ChangeFromAtoB, Apparatus.DoubleInterrupt, 0xFFFF,xAxisScale.xReading),
		MKE_atA_SInt(false,machineAtAorBSingleInterrupt.class, TimingType.kMomentumAndKE, Where.AtA, Apparatus.SingleInterrupt,0xFFFF,xAxisScale.xReading),
		MKE_atA_DInt(false,MachineAtADoubleInterruptTwoReadings.class, TimingType.kMomentumAndKE, Where.AtA, Apparatus.DoubleInterrupt,0xFFFF,xAxisScale.xReading),
		MKE_atA_Picket(false,MachinePicketPulley.class, PicketPulleyModeType.kPicketPulleyVelocityType,TimingType.kMomentumAndKE, Where.AtA, Apparatus.PicketFence,0xFFFF,xAxisScale.xTime),
		MKE_atA_Pulley(false,MachinePicketPulley.class, PicketPulleyModeType.kPicketPulleyVelocityType,TimingType.kMomentumAndKE, Where.AtA, Apparatus.Pulley,0xFFFF,xAxisScale.xTime),
		MKE_atAorB_SInt(true,machineAtAorBSingleInterrupt.class, TimingType.kMomentumAndKE, Where.AtAorB, Apparatus.SingleInterrupt,0xFFFF,xAxisScale.xReading),
		MKE_fromAtoB_Gap(true,MachineAtoBGap.class, TimingType.kMomentumAndKE, Where.FromAtoB, Apparatus.Distance,0xFFFF,xAxisScale.xReading),
		MKE_atAthenA_SInt(false,MachineAtAthenASingleInterrupt.class, TimingType.kMomentumAndKE, Where.AtAthenA, Apparatus.SingleInterrupt,0xFFFF,xAxisScale.xReading),
		MKE_atAthenADif_SInt(false,MachineAtAthenASingleInterrupt.class,TimingType.kMomentumAndKE,Where.ChangeFromAtoA,Apparatus.SingleInterrupt,0xFFFF,xAxisScale.xReading),
		MKE_atAthenB_SInt(true,MachineAtAthenBSingleInterrupt.class,TimingType.kMomentumAndKE,Where.AtAthenB,Apparatus.SingleInterrupt,0xffff,xAxisScale.xReading),
		MKE_atAthenBDif_SInt(true,MachineAtAthenBSingleInterrupt.class,TimingType.kMomentumAndKE,Where.ChangeFromAtoB,Apparatus.SingleInterrupt,0xffff,xAxisScale.xReading),
		Raw_atA(false, MachineRawTimeAtAorB.class, TimingType.kRawTime, Where.AtA, Apparatus.None , 0,xAxisScale.xReading),
		Raw_atAorB(true, MachineRawTimeAtAorB.class, TimingType.kRawTime, Where.AtAorB, Apparatus.None , 1,xAxisScale.xReading);

		/**
		 * Defaults that the constructors overwrite; every constant declared above uses one of the
		 * two full constructors.
		 */
		boolean mUsesB=true;
		TimingType mTimingType=null;
		Where mWhere=null;
		Apparatus mApparatus=null;
		xAxisScale mXscale=xAxisScale.xReading;
		PicketPulleyModeType mPicketPulleyMode=null;
		/**
		 * The GenericStateMachine subclass that newStateMachine creates for each run.
		 */
		Class mStateMachine=null;
		TimingDataColumn[] mColumns=null;
		int mDatasetCode=0;
		
		TimingExperimentType(boolean usesB)
		{
			mUsesB=usesB;
		}
		
		TimingExperimentType(boolean usesB,Class stateMachine)
		{
			mUsesB=usesB;
			mStateMachine=stateMachine;
		}
		
		TimingExperimentType(boolean usesB,Class stateMachine,TimingType t)
		{
			mUsesB=usesB;
			mStateMachine=stateMachine;
			mTimingType=t;
		}

		TimingExperimentType(boolean usesB,Class stateMachine,PicketPulleyModeType p,TimingType t,Where w,Apparatus a, int datasetCode,xAxisScale xScale)
		{
			mUsesB=usesB;
			mStateMachine=stateMachine;
			mPicketPulleyMode=p;
			mTimingType=t;
			mWhere=w;
			mApparatus=a;
			mDatasetCode=datasetCode;
			mXscale=xScale;
		}

		TimingExperimentType(boolean usesB,Class stateMachine,TimingType t,Where w,Apparatus a, int datasetCode,xAxisScale xScale)
		{
			mUsesB=usesB;
			mStateMachine=stateMachine;
			mTimingType=t;
			mWhere=w;
			mApparatus=a;
			mDatasetCode=datasetCode;
			mXscale=xScale;
		}

		TimingExperimentType()
		{
		}
		
		/**
		 * Builds "<family> <location>". When an apparatus other than None is set, it adds a CRLF
		 * and the apparatus label, so the description takes two lines.
		 */
		public String getDescription(Context c)
		{
			StringBuilder b=new StringBuilder();
			b.append(getType().getString(c));
			b.append(" ");
			b.append(getWhere().getString(c));
			if (getApparatus()!=Apparatus.None)
			{
				b.append("\r\n");
				b.append(getApparatus().getString(c));
			}
			return b.toString(); 
		}
		
		public Where getWhere()
		{
			return mWhere;
		}

		public TimingType getType()
		{
			return mTimingType;
		}

		public Apparatus getApparatus()
		{
			return mApparatus;
		}
		
		public int getDatasetCode()
		{
			return mDatasetCode;
		}
		
		public Class getStateMachineClass()
		{
			return mStateMachine;
		}
		
		/**
		 * Falls back to the first constant, Time_atA, when the index is too large; a negative
		 * index still throws.
		 */
		public static TimingExperimentType getExperimentTypeFromIndex(int i)
		{
			TimingExperimentType[] types=TimingExperimentType.values();
			TimingExperimentType t=types[0];
			if (i<types.length)
				t=types[i];
			return t;
		}
		
		/**
		 * Linear scan returning the last matching ordinal, or 0 when t is absent, which is also
		 * Time_atA's index.
		 */
		public static int getIndexForExperimentType(TimingExperimentType t)
		{
			int index=0;
			TimingExperimentType[] types=TimingExperimentType.values();
			for (int i=0;i<types.length;i++)
				if (types[i].equals(t))
					index=i;
			return index;
		}
		
		/**
		 * The state machines are inner classes, so their reflected constructor takes the enclosing
		 * Timing instance first and then the Boolean; the singleton must exist before this runs.
		 * The new machine then gets the columns it fills and the picket/pulley mode.
		 * MachinePicketPulley's override of that mode setter also picks the pulley pitch.
		 */
		public GenericStateMachine newStateMachine(TimingDataColumn[] cols,TimingExperimentType t)
		{
			GenericStateMachine g=null;
			try
			{
				Class machineClass=getStateMachineClass();
				Class[] args={Timing.class,Boolean.class};
				Timing timing=Timing.getInstance();
				g=(GenericStateMachine)machineClass.getDeclaredConstructor(args).newInstance(timing,mUsesB);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			g.setColumns(cols);
			g.setPicketPulleyMode(mPicketPulleyMode, mApparatus);
			// Speed_atA_DInt reuses the single-interrupt machine, so its card length becomes the
			// segment length and the machine times one segment of the double-interrupt card.
			if (t.equals(Speed_atA_DInt))
			{
				g.setDoubleInterruptLengthForSingleInterruptMachine();
			}
			return(g);
		}

		/**
		 * Collects the locations of every experiment in family t, then passes them through a
		 * LinkedHashSet to drop repeats while keeping first-seen order. Speed gives AtA, AtAorB,
		 * FromAtoB, AtAthenB.
		 */
		public static Where[] getWheresForTimingType(TimingType t)
		{
			TimingExperimentType[] experiments=TimingExperimentType.values();
			ArrayList<Where> wheres=new ArrayList<Where>();
			for (int i=0;i<experiments.length;i++)
			{
				TimingExperimentType experiment=experiments[i];
				if ((experiment.getType()!=null)&&(experiment.getType().equals(t)))
					wheres.add(experiment.getWhere());
			}
			Set<Where> hs = new LinkedHashSet<Where>();
			hs.addAll(wheres);
			wheres.clear();
			wheres.addAll(hs);			
			Where[] whereArray=new Where[wheres.size()];
			return wheres.toArray(whereArray);
		}
		
		/**
		 * Returns the ordinal of the first constant matching all three arguments: speed, AtA and
		 * PicketFence give 10. It returns 0, Time_atA's ordinal, when nothing matches.
		 */
		public static int getExperimentNumber(TimingType t,Where where,Apparatus apparatus)
		{
			int experimentNumber=0;
			TimingExperimentType[] experiments=TimingExperimentType.values();
			for (int i=0;i<experiments.length;i++)
			{
				TimingExperimentType experiment=experiments[i];
				if ((experiment.getType()!=null)&&(experiment.getType().equals(t))&&(experiment.getWhere().equals(where))&&(experiment.getApparatus().equals(apparatus)))
				{
					experimentNumber=i;
					break;
				}
			}			
			return experimentNumber;
		}
		
		/**
		 * Returns the first constant with that code, or null when none has it.
		 */
		public static TimingExperimentType getExperimentTypeFromDatasetCode(int datasetCode)
		{
			TimingExperimentType t=null;
			TimingExperimentType[] experiments=TimingExperimentType.values();
			for (int i=0;i<experiments.length;i++)
			{
				TimingExperimentType experiment=experiments[i];
				if (experiment.getDatasetCode()==datasetCode)
				{
					t=experiment;
					break;
				}
			}			
			return t;
		}

		/**
		 * Removes repeats from the apparatus list in first-seen order and drops None. It returns
		 * null rather than an empty array when nothing remains; time at A offers only None and so
		 * yields null.
		 */
		public static Apparatus[] getApparatusOptionsExcludingNone(TimingType t,Where w)
		{
			ArrayList<Apparatus> list=getApparatusOptionsArrayList(t,w);
			getExperimentTypeFromDatasetCode(4);
			Set<Apparatus> set=new LinkedHashSet<Apparatus>();
			set.addAll(list);
			if (set.contains(Apparatus.None))
				set.remove(Apparatus.None);
			Apparatus[] result=null;
			if (set.size()>0)
			{
				result=new Apparatus[set.size()];
				result=set.toArray(result);
			}
			return result;
		}

		/**
		 * Keeps repeats in declaration order: speed at A gives SingleInterrupt, DoubleInterrupt,
		 * PicketFence, Pulley.
		 */
		public static ArrayList<Apparatus> getApparatusOptionsArrayList(TimingType t,Where w)
		{
			TimingExperimentType[] experiments=TimingExperimentType.values();
			ArrayList<Apparatus> apparatuses=new ArrayList<Apparatus>();
			for (int i=0;i<experiments.length;i++)
			{
				TimingExperimentType experiment=experiments[i];
				if ((experiment.getType()!=null)&&(experiment.getType().equals(t))&&(experiment.getWhere().equals(w)))
				{
					Apparatus app=experiment.getApparatus();
					if (app!=null)
						apparatuses.add(app);
				}
			}			
			return apparatuses;
		}
		
		/**
		 * The same list as an array, or null when it is empty.
		 */
		public static Apparatus[] getApparatusOptions(TimingType t,Where w)
		{
			ArrayList<Apparatus> apparatuses=getApparatusOptionsArrayList(t, w);
			Apparatus[] apparatusArray=null;
			if (apparatuses.size()>0)
			{
				apparatusArray=new Apparatus[apparatuses.size()];
				apparatusArray=apparatuses.toArray(apparatusArray);
			}
			return apparatusArray;
		}
		
		public boolean isUsingChannelB()
		{
			return mUsesB;
		}
		
		/**
		 * Only the momentum-and-energy family needs the mass inputs.
		 */
		public boolean isUsingMass()
		{
			return(getType().equals(TimingType.kMomentumAndKE));
		}
		
		public xAxisScale getXAxisScale()
		{
			return mXscale;
		}
		

	}

	/**
	 * Constant order matches the kAccelerationUnitsType options (mm, cm, m), so an ordinal equals
	 * the option index.
	 */
	public enum AccelerationUnitsType
	{
		kAccelMillimetresPerSec,
		kAccelCentimetresPerSec,
		kAccelMetresPerSec;
	}

	/**
	 * Constant order matches the kSpeedUnitsType option order.
	 */
	public enum SpeedUnitsType
	{
		kSpeedMillimetresPerSec,
		kSpeedCentimetresPerSec,
		kSpeedMetresPerSec,
		kSpeedMilesPerHour,
		kSpeedKilometresPerHour;
	}

	/**
	 * Constant order matches the kDistanceUnitsType option order.
	 */
	public enum DistanceUnitsType
	{
		kDistanceMillimetres,
		kDistanceCentimetres,
		kDistanceMetres;
	}

	/**
	 * Constant order matches the kTimeUnitsType options (ms, s).
	 */
	public enum TimeUnitsType
	{
		kTimeMilliseconds,
		kTimeSeconds;
	}

	public enum RemoteTimingModeType
	{
		Remote_Raw_atA,
		Remote_Raw_atAorB,
		Remote_Time_atA,
		Remote_Time_atAorB,
		Remote_Time_fromAtoB,
		Remote_Time_fromAtoA,
		Remote_Time_fromAtoEveryOtherA,
		Remote_Distance_PF,
		Remote_Distance_Pulley,
		Remote_Speed_AtA_SIC,
		Remote_Speed_atA_DIC,
		Remote_Speed_atA_PF,
		Remote_Speed_atA_Pulley,
		Remote_Speed_atAorB_SIC,
		Remote_Speed_atAorB_SIC_Three,
		Remote_Speed_fromAtoB,
		Remote_Accel_atA_DIC,
		Remote_Accel_atA_PF,
		Remote_Accel_atA_Pulley,
		Remote_Accel_fromAtoB_SIC,
		Remote_CountAtA,
		Remote_CountAtB,
		Remote_CountAandB;
	}

	/**
	 * Tells MachinePicketPulley which event completes a row: each picket for distance, each full
	 * window of pickets for velocity, or each velocity after the first for acceleration.
	 */
	public enum PicketPulleyModeType
	{
		kPicketPulleyDistanceType,
		kPicketPulleyVelocityType,
		kPicketPulleyAccelerationType
	}

	/**
	 * Constant order matches the kKeEnergyUnitsType options (mJ, J).
	 */
	public enum KineticEnergyUnitsType
	{
		kKeMilliJoules,
		kKeJoules;
	}

	public enum MomentumUnitsType
	{
		kGrammesMetresPerSec,
		kGrammesKilometresPerSec;
	}
	
	/**
	 * Keys for the values a state machine stores per reading. Each TimingDataColumn names one key,
	 * and addEdges reads only those keys, so a value set under a key no column names is not
	 * written out.
	 */
	public enum ColumnType
	{
		MomentumAtA,
		MomentumAtA1,
		MomentumAtA2,
		MomentumAtB,
		MomentumAtoB,
		KineticEnergyAtA,
		KineticEnergyAtA1,
		KineticEnergyAtA2,
		KineticEnergyAtoB,
		KineticEnergyAtB,
		SpeedAtA,
		SpeedAtB,
		SpeedAtoB,
		TimeAtA,
		TimeAtB,
		TimeAtoB,
		TimeAtoA,
		PeriodAtA,
		DistanceAtA,
		VelocityAtoB,
		Velocity1atA,
		Velocity2atB,
		AccelerationAtA,
		AccelerationAtB,
		SpeedA1,
		SpeedA2,
		SpeedB1,
		SpeedB2,
		TimeA1,
		TimeA2,
		TimeB1,
		TimeB2,
		TimeA1toA2,
		TimeB1toB2,
		StateAtA,
		StateAtB,
		EventTime,
		DeltaMomentumAtoB,
		DeltaKineticEnergyAtoB,
		DeltaMomentumAtA,
		DeltaKineticEnergyAtA,
		DeltaAccelerationAtoB;
	}

	/**
	 * One experiment's output columns plus its apparatus view, built on first request. Entries sit
	 * in mColumnsFromIos in TimingExperimentType order.
	 */
	public class TimingDataColumns
	{
		TimingDataColumn[] mColumns;
		int mExperimentNumber;
		TimingExperimentType mExperimentType;
		Class mApparatusClass=null;
		ApparatusView mApparatusView=null;
		
		/**
		 * Resolves the experiment type from its position, so the number passed must be that
		 * constant's ordinal.
		 */
		TimingDataColumns(int experimentNumber,TimingDataColumn[] columns)
		{
			mColumns=columns;
			mExperimentNumber=experimentNumber;
			mExperimentType=TimingExperimentType.getExperimentTypeFromIndex(mExperimentNumber);
		}
		
		/**
		 * Builds the view on first request and reuses it for this column set. If the build returns
		 * null, the next call tries again.
		 */
		public ApparatusView getApparatusView(Context c)
		{
			if (mApparatusView==null)
			{
				Apparatus a=mExperimentType.getApparatus();
				if (a!=null)
				{
					mApparatusView=a.getNewView(c, mExperimentType);
				}
			}
			return mApparatusView;			
		}
		
		public int getNumberOfColumns()
		{
			return mColumns.length;
		}
		
		/**
		 * Unit types of the columns without repeats, in column order: Speed_atA_SInt gives speed,
		 * then time.
		 */
		public TimingUnitType[] getActiveUnitTypes()
		{
			ArrayList<TimingUnitType> types=new ArrayList<TimingUnitType>();
			for (int i=0;i<mColumns.length;i++)
				types.add(mColumns[i].getUnitType());
			Set<TimingUnitType> hs = new LinkedHashSet<TimingUnitType>();
			hs.addAll(types);
			TimingUnitType[] typeArray=new TimingUnitType[hs.size()];
			return hs.toArray(typeArray);
		}
		
		public TimingDataColumn[] getColumns()
		{
			return mColumns;
		}
	}
	
	/**
	 * Returns null until the constructor or getInstance(Context) has run.
	 */
	public static Timing getInstance()
	{
		return mInstance;
	}
	
	/**
	 * Creates the singleton on first call and resolves every column title of every experiment
	 * once, because TimingDataColumn.getString only returns the cached text. Later calls with
	 * another Context do not reload the titles.
	 */
	public static Timing getInstance(Context c)
	{
		if (mInstance==null)
		{
			mInstance=new Timing();
			for (int i=0;i<mInstance.mColumnsFromIos.length;i++)
			{
				TimingDataColumn[] cols=mInstance.mColumnsFromIos[i].getColumns();
				for (int j=0;j<cols.length;j++)
				{
					TimingDataColumn col=cols[j];
					col.initialiseStringResources(c);
				}
			}
		}
		return mInstance;
	}

	/**
	 * Same result as TimingExperimentType.getIndexForExperimentType: the ordinal, or 0 when t is
	 * absent.
	 */
	public static int getExperimentNumber(TimingExperimentType t)
	{
		TimingExperimentType[] types=TimingExperimentType.values();
		int number=0;
		for (int i=0;i<types.length;i++)
			if (types[i].equals(t))
				number=i;
		return number;
	}
	
	static Timing mInstance=null;
	/**
	 * Machine for the current experiment, replaced by setupForExperiment and fed by addEdges;
	 * addEdges ignores edges while this is null.
	 */
	static GenericStateMachine mStateMachine=null;
	
	/**
	 * Display-range bounds per unit type, built up during capture. The stored minimum is always at
	 * most 0 and the maximum at least 0.0001 (see updateRangeMap). Insertion order is kept, so
	 * changed types come back in first-change order.
	 */
	protected static HashMap<TimingUnitType,Float> mMinRange=new LinkedHashMap<TimingUnitType,Float>();
	protected static HashMap<TimingUnitType,Float> mMaxRange=new LinkedHashMap<TimingUnitType,Float>();
	protected static HashMap<TimingUnitType,Boolean> mRangeChanged=new LinkedHashMap<TimingUnitType,Boolean>();

	/**
	 * Field initialisers, including the column table, run before this body, so mInstance is set
	 * only once the table is built.
	 */
	Timing()
	{
		mInstance=this;
	}
	
	// Running experiment index, one per entry of mColumnsFromIos in TimingExperimentType order
	int experimentIndex=0;
	
	/**
	 * Entry i holds the columns for TimingExperimentType constant i, built in textual order. Each
	 * column gives a title resource, a unit type, an always-on flag, its slot in the 14-value data
	 * row written by addEdges (the highest slot used is 13), and the ColumnType the state machine
	 * fills.
	 */
	TimingDataColumns[] mColumnsFromIos=new TimingDataColumns[]{
			new TimingDataColumns(experimentIndex++, new TimingDataColumn[] {new TimingDataColumn(R.string.TMG_EXP0_S1,TimingUnitType.kTimeUnitsType,true,6,ColumnType.TimeAtA)}), //Time_atA
			new TimingDataColumns(experimentIndex++, new TimingDataColumn[] {new TimingDataColumn(R.string.TMG_EXP1_S1,TimingUnitType.kTimeUnitsType,true,6,ColumnType.TimeAtA), new TimingDataColumn(R.string.TMG_EXP1_S2,TimingUnitType.kTimeUnitsType,true,7,ColumnType.TimeAtB)}), //Time_atAorB
			new TimingDataColumns(experimentIndex++, new TimingDataColumn[] {new TimingDataColumn(R.string.TMG_EXP2_S1,TimingUnitType.kTimeUnitsType,true,3,ColumnType.TimeAtoB)}), //Time_fromAtoB
			new TimingDataColumns(experimentIndex++, new TimingDataColumn[] {new TimingDataColumn(R.string.TMG_EXP3_S1,TimingUnitType.kTimeUnitsType,true,9,ColumnType.TimeAtA),new TimingDataColumn(R.string.TMG_EXP3_S2,TimingUnitType.kTimeUnitsType,true,10,ColumnType.TimeAtB),new TimingDataColumn(R.string.TMG_EXP3_S3,TimingUnitType.kTimeUnitsType,false,11,ColumnType.TimeAtoB)}), //Time_atAthenB
			new TimingDataColumns(experimentIndex++, new TimingDataColumn[] {new TimingDataColumn(R.string.TMG_EXP4_S1,TimingUnitType.kTimeUnitsType,true,0,ColumnType.TimeAtoA)}), //Time_edgeAtoA
			new TimingDataColumns(experimentIndex++, new TimingDataColumn[] {new TimingDataColumn(R.string.TMG_EXP5_S1,TimingUnitType.kTimeUnitsType,true,0,ColumnType.PeriodAtA)}), //Time_edgeAtoAD2
			new TimingDataColumns(experimentIndex++, new TimingDataColumn[] {new TimingDataColumn(R.string.TMG_EXP6_S1,TimingUnitType.kDistanceUnitsType,true,4,ColumnType.DistanceAtA)}), //Distance_atA_Picket
			new TimingDataColumns(experimentIndex++, new TimingDataColumn[] {new TimingDataColumn(R.string.TMG_EXP7_S1,TimingUnitType.kDistanceUnitsType,true,4,ColumnType.DistanceAtA)}), //Distance_atA_Pulley
			new TimingDataColumns(experimentIndex++, new TimingDataColumn[] {new TimingDataColumn(R.string.TMG_EXP8_S1,TimingUnitType.kSpeedUnitsType,true,4,ColumnType.SpeedAtA),new TimingDataColumn(R.string.TMG_EXP8_S2,TimingUnitType.kTimeUnitsType,false,6,ColumnType.TimeAtA)}), //Speed_atA_SInt
			new TimingDataColumns(experimentIndex++, new TimingDataColumn[] {new TimingDataColumn(R.string.TMG_EXP9_S1,TimingUnitType.kSpeedUnitsType,true,4,ColumnType.SpeedAtA),new TimingDataColumn(R.string.TMG_EXP9_S2,TimingUnitType.kTimeUnitsType,false,6,ColumnType.TimeAtA)}), //Speed_atA_DInt
			new TimingDataColumns(experimentIndex++, new TimingDataColumn[] {new TimingDataColumn(R.string.TMG_EXP10_S1,TimingUnitType.kSpeedUnitsType,true,3,ColumnType.SpeedAtA)}), //Speed_atA_Picket
			new TimingDataColumns(experimentIndex++, new TimingDataColumn[] {new TimingDataColumn(R.string.TMG_EXP11_S1,TimingUnitType.kSpeedUnitsType,true,3,ColumnType.SpeedAtA)}), //Speed_atA_Pulley
			new TimingDataColumns(experimentIndex++, new TimingDataColumn[] {new TimingDataColumn(R.string.TMG_EXP12_S1,TimingUnitType.kSpeedUnitsType,true,4,ColumnType.SpeedAtA),new TimingDataColumn(R.string.TMG_EXP12_S2,TimingUnitType.kSpeedUnitsType,true,5,ColumnType.SpeedAtB),new TimingDataColumn(R.string.TMG_EXP12_S3,TimingUnitType.kTimeUnitsType,false,6,ColumnType.TimeAtA),new TimingDataColumn(R.string.TMG_EXP12_S4,TimingUnitType.kTimeUnitsType,false,7,ColumnType.TimeAtB)}), //Speed_atAorB_SInt
			new TimingDataColumns(experimentIndex++, new TimingDataColumn[] {new TimingDataColumn(R.string.TMG_EXP13_S1,TimingUnitType.kSpeedUnitsType,true,2,ColumnType.VelocityAtoB),new TimingDataColumn(R.string.TMG_EXP13_S2,TimingUnitType.kTimeUnitsType,false,3,ColumnType.TimeAtoB)}), //Speed_fromAtoB_Gap
			new TimingDataColumns(experimentIndex++, new TimingDataColumn[] {new TimingDataColumn(R.string.TMG_EXP14_S1,TimingUnitType.kSpeedUnitsType,true,7,ColumnType.Velocity1atA),new TimingDataColumn(R.string.TMG_EXP14_S2,TimingUnitType.kSpeedUnitsType,true,8,ColumnType.Velocity2atB),new TimingDataColumn(R.string.TMG_EXP14_S3,TimingUnitType.kTimeUnitsType,false,9,ColumnType.TimeAtA),new TimingDataColumn(R.string.TMG_EXP14_S4,TimingUnitType.kTimeUnitsType,false,10,ColumnType.TimeAtB),new TimingDataColumn(R.string.TMG_EXP14_S5,TimingUnitType.kTimeUnitsType,false,11,ColumnType.TimeAtoB)}), //Speed_atAthenB_SInt
			new TimingDataColumns(experimentIndex++, new TimingDataColumn[] {new TimingDataColumn(R.string.TMG_EXP15_S1,TimingUnitType.kAccelerationUnitsType,true,2,ColumnType.AccelerationAtA),new TimingDataColumn(R.string.TMG_EXP15_S2,TimingUnitType.kSpeedUnitsType,false,3,ColumnType.SpeedA1),new TimingDataColumn(R.string.TMG_EXP15_S3,TimingUnitType.kSpeedUnitsType,false,4,ColumnType.SpeedA2),new TimingDataColumn(R.string.TMG_EXP15_S4,TimingUnitType.kTimeUnitsType,false,5,ColumnType.TimeA1),new TimingDataColumn(R.string.TMG_EXP15_S5,TimingUnitType.kTimeUnitsType,false,6,ColumnType.TimeA2),new TimingDataColumn(R.string.TMG_EXP15_S6,TimingUnitType.kTimeUnitsType,false,7,ColumnType.TimeA1toA2)}), //Accel_atA_DInt
			new TimingDataColumns(experimentIndex++, new TimingDataColumn[] {new TimingDataColumn(R.string.TMG_EXP16_S1,TimingUnitType.kAccelerationUnitsType,true,0,ColumnType.AccelerationAtA)}), //Accel_atA_Picket
			new TimingDataColumns(experimentIndex++, new TimingDataColumn[] {new TimingDataColumn(R.string.TMG_EXP17_S1,TimingUnitType.kAccelerationUnitsType,true,0,ColumnType.AccelerationAtA)}), //Accel_atA_Pulley
			new TimingDataColumns(experimentIndex++, new TimingDataColumn[] {new TimingDataColumn(R.string.TMG_EXP18_S1,TimingUnitType.kAccelerationUnitsType,true,2,ColumnType.AccelerationAtA),new TimingDataColumn(R.string.TMG_EXP18_S2,TimingUnitType.kAccelerationUnitsType,true,8,ColumnType.AccelerationAtB),new TimingDataColumn(R.string.TMG_EXP18_S3,TimingUnitType.kSpeedUnitsType,false,3,ColumnType.SpeedA1),new TimingDataColumn(R.string.TMG_EXP18_S4,TimingUnitType.kSpeedUnitsType,false,4,ColumnType.SpeedA2),new TimingDataColumn(R.string.TMG_EXP18_S5,TimingUnitType.kSpeedUnitsType,false,9,ColumnType.SpeedB1),new TimingDataColumn(R.string.TMG_EXP18_S6,TimingUnitType.kSpeedUnitsType,false,10,ColumnType.SpeedB2),new TimingDataColumn(R.string.TMG_EXP18_S7,TimingUnitType.kTimeUnitsType,false,5,ColumnType.TimeA1),new TimingDataColumn(R.string.TMG_EXP18_S8,TimingUnitType.kTimeUnitsType,false,6,ColumnType.TimeA2),new TimingDataColumn(R.string.TMG_EXP18_S9,TimingUnitType.kTimeUnitsType,false,11,ColumnType.TimeB1),new TimingDataColumn(R.string.TMG_EXP18_S10,TimingUnitType.kTimeUnitsType,false,12,ColumnType.TimeB2),new TimingDataColumn(R.string.TMG_EXP18_S11,TimingUnitType.kTimeUnitsType,false,7,ColumnType.TimeA1toA2),new TimingDataColumn(R.string.TMG_EXP18_S12,TimingUnitType.kTimeUnitsType,false,13,ColumnType.TimeB1toB2)}), //Accel_atAorB_DInt
			new TimingDataColumns(experimentIndex++, new TimingDataColumn[] {new TimingDataColumn(R.string.TMG_EXP19_S1,TimingUnitType.kAccelerationUnitsType,true,6,ColumnType.DeltaAccelerationAtoB),new TimingDataColumn(R.string.TMG_EXP19_S2,TimingUnitType.kSpeedUnitsType,false,7,ColumnType.Velocity1atA),new TimingDataColumn(R.string.TMG_EXP19_S3,TimingUnitType.kSpeedUnitsType,false,8,ColumnType.Velocity2atB),new TimingDataColumn(R.string.TMG_EXP19_S4,TimingUnitType.kTimeUnitsType,false,11,ColumnType.TimeAtoB)}), //Accel_fromAtoB_SInt
			new TimingDataColumns(experimentIndex++, new TimingDataColumn[] {new TimingDataColumn(R.string.TMG_EXP20_S1,TimingUnitType.kAccelerationUnitsType,true,1,ColumnType.AccelerationAtA),new TimingDataColumn(R.string.TMG_EXP20_S2,TimingUnitType.kAccelerationUnitsType,true,7,ColumnType.AccelerationAtB),new TimingDataColumn(R.string.TMG_EXP20_S3,TimingUnitType.kSpeedUnitsType,false,2,ColumnType.SpeedA1),new TimingDataColumn(R.string.TMG_EXP20_S4,TimingUnitType.kSpeedUnitsType,false,3,ColumnType.SpeedA2),new TimingDataColumn(R.string.TMG_EXP20_S5,TimingUnitType.kSpeedUnitsType,false,8,ColumnType.SpeedB1),new TimingDataColumn(R.string.TMG_EXP20_S6,TimingUnitType.kSpeedUnitsType,false,9,ColumnType.SpeedB2),new TimingDataColumn(R.string.TMG_EXP20_S7,TimingUnitType.kTimeUnitsType,false,4,ColumnType.TimeA1),new TimingDataColumn(R.string.TMG_EXP20_S8,TimingUnitType.kTimeUnitsType,false,5,ColumnType.TimeA2),new TimingDataColumn(R.string.TMG_EXP20_S9,TimingUnitType.kTimeUnitsType,false,10,ColumnType.TimeB1),new TimingDataColumn(R.string.TMG_EXP20_S10,TimingUnitType.kTimeUnitsType,false,11,ColumnType.TimeB2),new TimingDataColumn(R.string.TMG_EXP20_S11,TimingUnitType.kTimeUnitsType,false,6,ColumnType.TimeA1toA2),new TimingDataColumn(R.string.TMG_EXP20_S12,TimingUnitType.kTimeUnitsType,false,12,ColumnType.TimeB1toB2)}), //Accel_atAthenB_DInt
			new TimingDataColumns(experimentIndex++, new TimingDataColumn[] {new TimingDataColumn(R.string.TMG_EXP21_S1,TimingUnitType.kAccelerationUnitsType,true,0,ColumnType.DeltaAccelerationAtoB),new TimingDataColumn(R.string.TMG_EXP21_S2,TimingUnitType.kAccelerationUnitsType,false,1,ColumnType.AccelerationAtA),new TimingDataColumn(R.string.TMG_EXP21_S3,TimingUnitType.kAccelerationUnitsType,false,7,ColumnType.AccelerationAtB),new TimingDataColumn(R.string.TMG_EXP21_S4,TimingUnitType.kSpeedUnitsType,false,2,ColumnType.SpeedA1),new TimingDataColumn(R.string.TMG_EXP21_S5,TimingUnitType.kSpeedUnitsType,false,3,ColumnType.SpeedA2),new TimingDataColumn(R.string.TMG_EXP21_S6,TimingUnitType.kSpeedUnitsType,false,8,ColumnType.SpeedB1),new TimingDataColumn(R.string.TMG_EXP21_S7,TimingUnitType.kSpeedUnitsType,false,9,ColumnType.SpeedB2),new TimingDataColumn(R.string.TMG_EXP21_S8,TimingUnitType.kTimeUnitsType,false,4,ColumnType.TimeA1),new TimingDataColumn(R.string.TMG_EXP21_S9,TimingUnitType.kTimeUnitsType,false,5,ColumnType.TimeA2),new TimingDataColumn(R.string.TMG_EXP21_S10,TimingUnitType.kTimeUnitsType,false,10,ColumnType.TimeB1),new TimingDataColumn(R.string.TMG_EXP21_S11,TimingUnitType.kTimeUnitsType,false,11,ColumnType.TimeB2),new TimingDataColumn(R.string.TMG_EXP21_S12,TimingUnitType.kTimeUnitsType,false,6,ColumnType.TimeA1toA2),new TimingDataColumn(R.string.TMG_EXP21_S13,TimingUnitType.kTimeUnitsType,false,12,ColumnType.TimeB1toB2)}), //Accel_atAthenBDif_DInt
			new TimingDataColumns(experimentIndex++, new TimingDataColumn[] {new TimingDataColumn(R.string.TMG_EXP22_S1,TimingUnitType.kMomentumUnitsType,true,0,ColumnType.MomentumAtA),new TimingDataColumn(R.string.TMG_EXP22_S2,TimingUnitType.kKeEnergyUnitsType,true,1,ColumnType.KineticEnergyAtA),new TimingDataColumn(R.string.TMG_EXP22_S3,TimingUnitType.kSpeedUnitsType,false,4,ColumnType.SpeedAtA),new TimingDataColumn(R.string.TMG_EXP22_S4,TimingUnitType.kTimeUnitsType,false,6,ColumnType.TimeAtA)}), //MKE_atA_SInt
			new TimingDataColumns(experimentIndex++, new TimingDataColumn[] {new TimingDataColumn(R.string.TMG_EXP23_S1,TimingUnitType.kMomentumUnitsType,true,0,ColumnType.MomentumAtA),new TimingDataColumn(R.string.TMG_EXP23_S2,TimingUnitType.kKeEnergyUnitsType,true,1,ColumnType.KineticEnergyAtA),new TimingDataColumn(R.string.TMG_EXP23_S3,TimingUnitType.kSpeedUnitsType,false,4,ColumnType.SpeedAtA),new TimingDataColumn(R.string.TMG_EXP23_S4,TimingUnitType.kTimeUnitsType,false,6,ColumnType.TimeAtA)}), //MKE_atA_DInt
			new TimingDataColumns(experimentIndex++, new TimingDataColumn[] {new TimingDataColumn(R.string.TMG_EXP24_S1,TimingUnitType.kMomentumUnitsType,true,1,ColumnType.MomentumAtA),new TimingDataColumn(R.string.TMG_EXP24_S2,TimingUnitType.kKeEnergyUnitsType,true,2,ColumnType.KineticEnergyAtA),new TimingDataColumn(R.string.TMG_EXP24_S3,TimingUnitType.kSpeedUnitsType,false,3,ColumnType.SpeedAtA)}), //MKE_atA_Picket
			new TimingDataColumns(experimentIndex++, new TimingDataColumn[] {new TimingDataColumn(R.string.TMG_EXP25_S1,TimingUnitType.kMomentumUnitsType,true,1,ColumnType.MomentumAtA),new TimingDataColumn(R.string.TMG_EXP25_S2,TimingUnitType.kKeEnergyUnitsType,true,2,ColumnType.KineticEnergyAtA),new TimingDataColumn(R.string.TMG_EXP25_S3,TimingUnitType.kSpeedUnitsType,false,3,ColumnType.SpeedAtA)}), //MKE_atA_Pulley
			new TimingDataColumns(experimentIndex++, new TimingDataColumn[] {new TimingDataColumn(R.string.TMG_EXP26_S1,TimingUnitType.kMomentumUnitsType,true,0,ColumnType.MomentumAtA),new TimingDataColumn(R.string.TMG_EXP26_S2,TimingUnitType.kKeEnergyUnitsType,true,1,ColumnType.KineticEnergyAtA),new TimingDataColumn(R.string.TMG_EXP26_S3,TimingUnitType.kMomentumUnitsType,true,2,ColumnType.MomentumAtB),new TimingDataColumn(R.string.TMG_EXP26_S4,TimingUnitType.kKeEnergyUnitsType,true,3,ColumnType.KineticEnergyAtB),new TimingDataColumn(R.string.TMG_EXP26_S5,TimingUnitType.kSpeedUnitsType,false,4,ColumnType.SpeedAtA),new TimingDataColumn(R.string.TMG_EXP26_S6,TimingUnitType.kSpeedUnitsType,false,5,ColumnType.SpeedAtB),new TimingDataColumn(R.string.TMG_EXP26_S7,TimingUnitType.kTimeUnitsType,false,6,ColumnType.TimeAtA),new TimingDataColumn(R.string.TMG_EXP26_S8,TimingUnitType.kTimeUnitsType,false,7,ColumnType.TimeAtB)}), //MKE_atAorB_SInt
			new TimingDataColumns(experimentIndex++, new TimingDataColumn[] {new TimingDataColumn(R.string.TMG_EXP27_S1,TimingUnitType.kMomentumUnitsType,true,0,ColumnType.MomentumAtoB),new TimingDataColumn(R.string.TMG_EXP27_S2,TimingUnitType.kKeEnergyUnitsType,true,1,ColumnType.KineticEnergyAtoB),new TimingDataColumn(R.string.TMG_EXP27_S3,TimingUnitType.kSpeedUnitsType,false,2,ColumnType.SpeedAtoB),new TimingDataColumn(R.string.TMG_EXP27_S4,TimingUnitType.kTimeUnitsType,false,3,ColumnType.TimeAtoB)}), //MKE_fromAtoB_Gap
			new TimingDataColumns(experimentIndex++, new TimingDataColumn[] {new TimingDataColumn(R.string.TMG_EXP28_S1,TimingUnitType.kMomentumUnitsType,true,2,ColumnType.MomentumAtA1),new TimingDataColumn(R.string.TMG_EXP28_S2,TimingUnitType.kKeEnergyUnitsType,true,3,ColumnType.KineticEnergyAtA1),new TimingDataColumn(R.string.TMG_EXP28_S3,TimingUnitType.kMomentumUnitsType,true,4,ColumnType.MomentumAtA2),new TimingDataColumn(R.string.TMG_EXP28_S4,TimingUnitType.kKeEnergyUnitsType,true,5,ColumnType.KineticEnergyAtA2),new TimingDataColumn(R.string.TMG_EXP28_S5,TimingUnitType.kSpeedUnitsType,false,7,ColumnType.SpeedA1),new TimingDataColumn(R.string.TMG_EXP28_S6,TimingUnitType.kSpeedUnitsType,false,8,ColumnType.SpeedA2),new TimingDataColumn(R.string.TMG_EXP28_S7,TimingUnitType.kTimeUnitsType,false,9,ColumnType.TimeA1),new TimingDataColumn(R.string.TMG_EXP28_S8,TimingUnitType.kTimeUnitsType,false,10,ColumnType.TimeA2)}), //MKE_atAthenA_SInt
			new TimingDataColumns(experimentIndex++, new TimingDataColumn[] {new TimingDataColumn(R.string.TMG_EXP29_S1,TimingUnitType.kMomentumUnitsType,true,0,ColumnType.DeltaMomentumAtA),new TimingDataColumn(R.string.TMG_EXP29_S2,TimingUnitType.kKeEnergyUnitsType,true,1,ColumnType.DeltaKineticEnergyAtA),new TimingDataColumn(R.string.TMG_EXP29_S3,TimingUnitType.kMomentumUnitsType,false,2,ColumnType.MomentumAtA1),new TimingDataColumn(R.string.TMG_EXP29_S4,TimingUnitType.kKeEnergyUnitsType,false,3,ColumnType.KineticEnergyAtA1),new TimingDataColumn(R.string.TMG_EXP29_S5,TimingUnitType.kMomentumUnitsType,false,4,ColumnType.MomentumAtA2),new TimingDataColumn(R.string.TMG_EXP29_S6,TimingUnitType.kKeEnergyUnitsType,false,5,ColumnType.KineticEnergyAtA2),new TimingDataColumn(R.string.TMG_EXP29_S7,TimingUnitType.kSpeedUnitsType,false,7,ColumnType.SpeedA1),new TimingDataColumn(R.string.TMG_EXP29_S8,TimingUnitType.kSpeedUnitsType,false,8,ColumnType.SpeedA2),new TimingDataColumn(R.string.TMG_EXP29_S9,TimingUnitType.kTimeUnitsType,false,9,ColumnType.TimeA1),new TimingDataColumn(R.string.TMG_EXP29_S10,TimingUnitType.kTimeUnitsType,false,10,ColumnType.TimeA2),new TimingDataColumn(R.string.TMG_EXP29_S11,TimingUnitType.kTimeUnitsType,false,11,ColumnType.TimeA1toA2)}), //MKE_atAthenADif_SInt
			new TimingDataColumns(experimentIndex++, new TimingDataColumn[] {new TimingDataColumn(R.string.TMG_EXP30_S1,TimingUnitType.kMomentumUnitsType,true,2,ColumnType.MomentumAtA),new TimingDataColumn(R.string.TMG_EXP30_S2,TimingUnitType.kKeEnergyUnitsType,true,3,ColumnType.KineticEnergyAtA),new TimingDataColumn(R.string.TMG_EXP30_S3,TimingUnitType.kMomentumUnitsType,true,4,ColumnType.MomentumAtB),new TimingDataColumn(R.string.TMG_EXP30_S4,TimingUnitType.kKeEnergyUnitsType,true,5,ColumnType.KineticEnergyAtB),new TimingDataColumn(R.string.TMG_EXP30_S5,TimingUnitType.kSpeedUnitsType,false,7,ColumnType.Velocity1atA),new TimingDataColumn(R.string.TMG_EXP30_S6,TimingUnitType.kSpeedUnitsType,false,8,ColumnType.Velocity2atB),new TimingDataColumn(R.string.TMG_EXP30_S7,TimingUnitType.kTimeUnitsType,false,9,ColumnType.TimeAtA),new TimingDataColumn(R.string.TMG_EXP30_S8,TimingUnitType.kTimeUnitsType,false,10,ColumnType.TimeAtB),new TimingDataColumn(R.string.TMG_EXP30_S9,TimingUnitType.kTimeUnitsType,false,11,ColumnType.TimeAtoB)}), //MKE_atAthenB_SInt
			new TimingDataColumns(experimentIndex++, new TimingDataColumn[] {new TimingDataColumn(R.string.TMG_EXP31_S1,TimingUnitType.kMomentumUnitsType,true,0,ColumnType.DeltaMomentumAtoB),new TimingDataColumn(R.string.TMG_EXP31_S2,TimingUnitType.kKeEnergyUnitsType,true,1,ColumnType.DeltaKineticEnergyAtoB),new TimingDataColumn(R.string.TMG_EXP31_S3,TimingUnitType.kMomentumUnitsType,false,2,ColumnType.MomentumAtA),new TimingDataColumn(R.string.TMG_EXP31_S4,TimingUnitType.kKeEnergyUnitsType,false,3,ColumnType.KineticEnergyAtA),new TimingDataColumn(R.string.TMG_EXP31_S5,TimingUnitType.kMomentumUnitsType,false,4,ColumnType.MomentumAtB),new TimingDataColumn(R.string.TMG_EXP31_S6,TimingUnitType.kKeEnergyUnitsType,false,5,ColumnType.KineticEnergyAtB),new TimingDataColumn(R.string.TMG_EXP31_S7,TimingUnitType.kSpeedUnitsType,false,7,ColumnType.Velocity1atA),new TimingDataColumn(R.string.TMG_EXP31_S8,TimingUnitType.kSpeedUnitsType,false,8,ColumnType.Velocity2atB),new TimingDataColumn(R.string.TMG_EXP31_S9,TimingUnitType.kTimeUnitsType,false,9,ColumnType.TimeAtA),new TimingDataColumn(R.string.TMG_EXP31_S10,TimingUnitType.kTimeUnitsType,false,10,ColumnType.TimeAtB),new TimingDataColumn(R.string.TMG_EXP31_S11,TimingUnitType.kTimeUnitsType,false,11,ColumnType.TimeAtoB)}), //MKE_atAthenBDif_SInt
			new TimingDataColumns(experimentIndex++, new TimingDataColumn[] {new TimingDataColumn(R.string.TMG_EXP32_S1,TimingUnitType.kTimeUnitsType,true,0,ColumnType.EventTime),new TimingDataColumn(R.string.TMG_EXP32_S2,TimingUnitType.kDiscreteUnitsType,true,1,ColumnType.StateAtA)}),
			new TimingDataColumns(experimentIndex++, new TimingDataColumn[] {new TimingDataColumn(R.string.TMG_EXP33_S1,TimingUnitType.kTimeUnitsType, true, 0,ColumnType.EventTime),new TimingDataColumn(R.string.TMG_EXP33_S2,TimingUnitType.kDiscreteUnitsType, true, 1,ColumnType.StateAtA),new TimingDataColumn(R.string.TMG_EXP33_S3,TimingUnitType.kDiscreteUnitsType, true, 2,ColumnType.StateAtB) }),
	};

	/**
	 * One output column. Interface channel i is built from column i, and mStateIndex is the
	 * data-row slot that receives its SI value.
	 */
	public class TimingDataColumn
	{
		int mStateIndex;
		int mTitleResourceId;
		String mString=null;
		TimingUnitType mUnits;
		boolean mShowing;
		ColumnType mColumnType=null;

		TimingDataColumn(int titleId,TimingUnitType t,boolean showing,int stateIndex,ColumnType columnType)
		{
			set(titleId,t,showing,stateIndex);
			mColumnType=columnType;
		}
		
		public void set(int titleId,TimingUnitType t,boolean showing,int stateIndex)
		{
			mTitleResourceId=titleId;
			mUnits=t;
			mShowing=showing;
			mStateIndex=stateIndex;
		}

		/**
		 * Must run before getString is useful; until then the title is null.
		 */
		public void initialiseStringResources(Context c)
		{
			mString=c.getString(mTitleResourceId);
		}
		
		/**
		 * Columns with this flag are switched on when channels are built, whatever the stored
		 * choice.
		 */
		public boolean isAlwaysShowing()
		{
			return mShowing;
		}
		
		public String getString()
		{
			return mString;
		}
		
		public TimingUnitType getUnitType()
		{
			return mUnits;
		}
		
		public ColumnType getColumnType()
		{
			return mColumnType;
		}
		
		
		/**
		 * Slot in the 14-value data row, not the channel number; channel number is the column's
		 * position in the array.
		 */
		public int getColumnIndex()
		{
			return mStateIndex;
		}
	}
	
	/**
	 * Prepares a capture in this order: sets the interval and the log interval, loads unit
	 * choices, clears ranges, and rebuilds channels from the columns. It then creates the machine
	 * and sets the x-axis scale and bar plotting. Column i becomes channel i, which addEdges
	 * relies on when it writes values.
	 */
	public static TimingDataColumn[] setupForExperiment(TimingExperimentType t) {
		Interface.setIntervalInMicroSeconds(1);
		Interface.setLogIntervalFromIntervalInMicroSeconds();
		// Unit options must be loaded before setColumnsForExperiment reads each column's unit
		// string and NDP.
		TimingUnitType.setFromInterface();
		// Drops ranges from a previous run so the new channels scale only from this run's
		// readings.
		resetRangeMap();
		TimingDataColumn[] cols = getDataColumnsForExperiment(t).getColumns();
		setColumnsForExperiment(t, cols);
		mStateMachine = t.newStateMachine(cols, t);
		xAxisScale.setXaxisScale(t.getXAxisScale());
		EasySense.PlotType.set(EasySense.PlotType.plotBar);
		return cols;
	}

	/**
	 * Indexes the column table by ordinal, so the singleton must already exist.
	 */
	public static TimingDataColumns getDataColumnsForExperiment(TimingExperimentType t) {
		return getInstance().mColumnsFromIos[getExperimentNumber(t)];
	}

	/**
	 * Clears all channels, then adds one per column in column order so channel i matches cols[i].
	 */
	public static void setColumnsForExperiment(TimingExperimentType t,TimingDataColumn[] cols)
	{
		Interface.clearAllChannels();
		for (int i = 0; i < cols.length; i++) {
			TimingDataColumn c = cols[i];
			boolean[] channelChoices = Interface.getTimingChannelChoices();
			// A channel is on when the stored choice for its slot or the column's always-on flag
			// is set. The choices array must have at least as many entries as there are columns,
			// up to 13 for Accel_atAthenBDif_DInt.
			channelChoices[i] = channelChoices[i] | c.isAlwaysShowing();
			TimingUnitType unitType = c.getUnitType();
			String units = unitType.getCurrentUnitString();
			int ndp = unitType.getInterfaceNDP();
			// Each channel takes the column title, the current unit string and the quantity's NDP,
			// and draws the next colour from the interface.
			ChannelInfo ci = new ChannelInfo(0, c.getString());
			ci.initWithSensorId(i, 0, c.getString(), units, 0f, 0.00001f, 0, 0f,
					0f, ndp, null, false, false, Interface
							.getColorForNextSensor());
			Interface.addChannel(ci);
			Interface.setChannelOn(i, channelChoices[i]);
		}
	}
	
	protected static void resetRangeMap()
	{
		mMinRange.clear();
		mMaxRange.clear();
		mRangeChanged.clear();
	}
	
	/**
	 * Widens the stored range for the unit type when the value falls outside it, and marks the
	 * type changed. A type seen for the first time starts at 0..0.0001, so the range always
	 * includes zero. First speed 2.5 gives 0..2.5; then -1 gives -1..2.5; then 1.0 changes
	 * nothing.
	 */
	protected static void updateRangeMap(TimingUnitType t,float value)
	{
		Float min=0f;
		Float max=0.0001f;
		boolean updateNeeded=false;
		if (mMinRange.containsKey(t))
		{
			min=mMinRange.get(t);
		}
		if (mMaxRange.containsKey(t))
		{
			max=mMaxRange.get(t);
		}
		updateNeeded=false;
		if (value<min)
		{
			updateNeeded=true;
		}
		if (value>max)
		{
			updateNeeded=true;
		}
		if (updateNeeded)
		{
			min=Math.min(value,min);
			max=Math.max(value,max);
			mMaxRange.put(t,max);
			mMinRange.put(t,min);
			mRangeChanged.put(t,true);
			Zones.logTiming.message("Range "+min+" .. "+max);
		}
		return;
	}
	
	/**
	 * Reads and consumes the changed flag, so a second call returns false until the range widens
	 * again.
	 */
	protected static boolean isRangeChanged(TimingUnitType t)
	{
		boolean changed=false;
		if (mRangeChanged.containsKey(t))
		{
			changed=mRangeChanged.get(t);
			mRangeChanged.remove(t);
		}
		return changed;
	}
	
	/**
	 * The key set is a live view of the map, so it is copied to an array before clear(); clearing
	 * first would return an empty array.
	 */
	protected static TimingUnitType[] getListOfChangedRanges()
	{
		Set<TimingUnitType> changed=mRangeChanged.keySet();
		TimingUnitType[] changedArray=new TimingUnitType[changed.size()];
		changedArray=changed.toArray(changedArray);
		mRangeChanged.clear();
		return changedArray;
	}
	
	/**
	 * Returns 0 when nothing is stored for the type.
	 */
	protected static float getMapRangeMin(TimingUnitType t)
	{
		float min=0f;
		if (mMinRange.containsKey(t))
		{
			min=mMinRange.get(t);
		}
		return min;
	}
	
	/**
	 * Returns 0.001 when nothing is stored for the type.
	 */
	protected static float getMapRangeMax(TimingUnitType t)
	{
		float max=0.001f;
		if (mMaxRange.containsKey(t))
		{
			max=mMaxRange.get(t);
		}
		return max;
	}
	
	/**
	 * For each unit type whose range changed since the last call, rescales every channel whose
	 * column has that unit. It feeds the stored bounds, the unit's NDP and a fixed 8 to
	 * VerticalLadder.getCurriculumRange. Channel i is paired with cols[i], so cols must have at
	 * least as many entries as there are channels.
	 */
	protected static void updateInterfaceChannelRangesFromMap(TimingDataColumn[] cols, boolean isTimestamp)
	{
		TimingUnitType[] changed=getListOfChangedRanges();
		for (int changedIndex=0;changedIndex<changed.length;changedIndex++)
		{
			for (int i=0;i<Interface.getNumberOfChannels();i++)
			{
				{
					TimingDataColumn c=cols[i];
					TimingUnitType u=c.getUnitType();
					if (u.equals(changed[changedIndex]))
					{
						// The rounded range comes from the raw stored bounds plus the unit's
						// decimal places, so a change of NDP changes the scale too.
						VerticalLadder.Range r=VerticalLadder.getCurriculumRange(getMapRangeMin(u), getMapRangeMax(u), u.getInterfaceNDP(),8);
						Interface.updateChannelRange(i, r.getMin(), r.getMax(), isTimestamp);
						if (r.getMin()<0)
							Log.d("Oh","dear");
					}
				}
			}
		}
	}
	
	/**
	 * Uses the column set of the interface's current experiment type.
	 */
	protected static void updateInterfaceChannelRangesFromMap(boolean isTimestamp)
	{
		Timing.TimingDataColumns cols=getDataColumnsForExperiment(Interface.getTimingExperimentType());
		updateInterfaceChannelRangesFromMap(cols.getColumns(),isTimestamp);
	}
	
	/**
	 * Entry point for each edge event. Bit 0 of edges is channel A's level and bit 1 is B's, so 3
	 * means both are high. The raw sample is stored only when addRawData is set, which lets a
	 * replay run the same path without recording again.
	 */
	public static void addEdges(int edges,double time, boolean addRawData)
	{
		if (addRawData)
		{
			Interface.addTimingRawDataSample(edges, time);
		}
		if (mStateMachine!=null) 
		{
			boolean stateA=((edges&1)!=0);
			boolean stateB=((edges&2)!=0);
			// The machine returns true only when a full reading is ready; otherwise the edge just
			// advances its state.
			boolean dataValid=mStateMachine.handle(stateA,stateB,time);
			if (dataValid)
			{
				// Slots start as NaN, so a slot no column fills reads as missing.
				float[] scData=new float[14];
				for (int s=0;s<scData.length;s++)
				{
					scData[s]=Float.NaN;
				}
				TimeSpan eventTime=mStateMachine.getEventTime();
				// One timestamp is added per reading, taken from the machine's EventTime value.
				Interface.addTimestamp(eventTime);
				TimingDataColumn[] cols=mStateMachine.getColumns();
				for (int i=0;i<cols.length;i++)
				{
					TimingDataColumn col=cols[i];
					ColumnType t=col.getColumnType();
					// getValue returns NaN for a column the machine did not set in this reading.
					float v=mStateMachine.getValue(t);
					// The data row keeps the SI value; only the channel below receives the
					// converted value.
					scData[col.getColumnIndex()]=v;
					TimingUnitType tt=col.getUnitType();
					// Converted to the chosen unit: 0.5 m/s at speed option 1 (cm/s) becomes 50.
					v=tt.getAsCurrentOption(v);
					ChannelInfo ci=Interface.getChannel(i);
					int nextSample=ci.getNoOfSamples();
					// Only channels that are on widen the range, so hidden columns do not affect
					// scaling.
					if (ci.isOn())
						updateRangeMap(tt,v);
					// The sample goes to the channel's next free index, which is its current
					// sample count.
					ci.processAutorangeDataSample(nextSample, v,xAxisScale.isTimestamp());
				}
				Interface.addSCdata(scData);
				// Cleared so values from this reading cannot fill columns of the next one.
				mStateMachine.clearValues();
				long numberSamples=Interface.getNumberOfSamples();
				// The interface sample count rises by one per reading, not per edge.
				Interface.setNumberOfSamples(1+numberSamples);
				Interface.setLatestValuesFromLastReading(xAxisScale.isTimestamp());
			}
		}
	}
	
	
	/**
	 * Re-derives every reading after a change of experiment: it sets up afresh, drops the old
	 * readings, then replays the stored raw edges in order through the new machine. The replay
	 * passes false for addRawData so it does not append to the list it is walking, which would
	 * keep growing. Ranges built during the replay are pushed to the channels once, before the
	 * redraw.
	 */
	public static void recalculateForNewExperimentType(boolean isTimestamp)
	{
		TimingDataColumn[] cols=setupForExperiment(Interface.getTimingExperimentType());
		// The readings are made afresh from the raw edges, so the old ones are dropped first.
		Interface.clearTimestamps();
		Interface.getInterfaceData(Interface.InterfaceData.dataTimingTimingSCData).reset();
		Interface.setNumberOfSamples(0);
		ArrayList<Interface.TimingRawSample> rawSamples=Interface.getRawTimingData();
		for (int i=0;i<rawSamples.size();i++)
		{
			Interface.TimingRawSample t=rawSamples.get(i);			
			Timing.addEdges(t.getEdges(), t.getTime(),false);
			
		}
		Timing.updateInterfaceChannelRangesFromMap(cols,isTimestamp);
		Interface.recalculatePaths(xAxisScale.isTimestamp());
		Interface.updateChannelColors();
		Interface.redraw();
	}
	
	/**
	 * Base class for the per-experiment machines. Each edge goes through handle, which calls the
	 * S?action methods for A's state and, if B is used, for B's state. Those methods may change
	 * mStateA or mStateB and return true once setValue has filled a full reading, and
	 * afterStateActions lets a machine combine both channels. Subclasses must supply S0actionA;
	 * the other hooks do nothing by default.
	 */
	public abstract class GenericStateMachine
	{
		public GenericStateMachine(Boolean usingB)
		{
			mUsingChannelB=usingB;
		}
		
		public abstract boolean S0actionA(boolean a,boolean b,double timestamp);
		
		public boolean S0actionB(boolean a,boolean b,double timestamp)
		{
			return false;
		}
		
		public boolean S1actionA(boolean a,boolean b,double timestamp)
		{
			return false;
		}
		
		public boolean S2actionA(boolean a,boolean b,double timestamp)
		{
			return false;
		}
		
		public boolean S3actionA(boolean a,boolean b,double timestamp)
		{
			return false;
		}

		public boolean S1actionB(boolean a,boolean b,double timestamp)
		{
			return false;
		}
		
		public boolean S2actionB(boolean a,boolean b,double timestamp)
		{
			return false;
		}

		public boolean S3actionB(boolean a,boolean b,double timestamp)
		{
			return false;
		}

		public boolean afterStateActions()
		{
			return false;
		}

		public StateMachineState mState=kTimingStateS0;
		boolean isUsingChannelB=false;
		/**
		 * Per-channel states that handle dispatches on.
		 */
		StateMachineState mStateA=kTimingStateS0;
		StateMachineState mStateB=kTimingStateS0;
		double mEventTime=0;
		boolean mIsDataValid=false;
		boolean mUsingChannelB=false;
		/**
		 * Time of the first edge this machine handled; setEventTime measures every event time from
		 * it.
		 */
		double mFirstEdgeTime=0;
		boolean mFirstEdgeFound=false;
		TimingDataColumn[] mColumns=null;		
		/**
		 * Values of the reading being built, keyed by column type and stored as float. addEdges
		 * reads them and clears them after each reading.
		 */
		public HashMap<ColumnType,Float> mValues=new HashMap<ColumnType,Float>(); 
		/**
		 * These parameters are read from the interface when the machine is built. Later changes
		 * only take effect in the next machine created by setupForExperiment.
		 */
		double mInterruptCardLength=Interface.getDataFloat(InterfaceData.dataTimingSICLength);
		double mMassA=Interface.getDataFloat(InterfaceData.dataTimingMassA);
		double mMassB=Interface.getDataFloat(InterfaceData.dataTimingMassB);
		double mSegmentLength=Interface.getDataFloat(InterfaceData.dataTimingSegLength);
		double mPicketDistance=Interface.getDataFloat(InterfaceData.dataTimingPicketPitch);
		/**
		 * Number of pitches per velocity window for the picket/pulley machine; the pulley mode
		 * replaces it with 10.
		 */
		int mPicketIncrement=Interface.getDataInteger(InterfaceData.dataTimingPicketIncrement);
		double mDistance;
		
		/**
		 * Narrows the value to float before storing it.
		 */
		public void setValue(ColumnType c,double value)
		{
			mValues.put(c,(float)value);
		}
		
		/**
		 * Returns NaN for a key not set since the last clearValues.
		 */
		public float getValue(ColumnType c)
		{
			float f=Float.NaN;
			if (mValues.containsKey(c))
				f=mValues.get(c);
			return f;
		}
		
		public void clearValues()
		{
			mValues.clear();
		}
		
		public void setColumns(TimingDataColumn[] cols)
		{
			mColumns=cols;
		}
		
		public TimingDataColumn[] getColumns()
		{
			return mColumns;
		}		
		
		/**
		 * Builds a TimeSpan by scaling the EventTime value by 10^6 and rounding to whole
		 * microseconds: 0.0125 gives 12500. If no event time was set, the NaN rounds to 0.
		 */
		public TimeSpan getEventTime()
		{
			double eventTime=getValue(ColumnType.EventTime)*1E06F;
			long eventUs=Math.round(eventTime);
			TimeSpan t=new TimeSpan(TimeSpan.Units.us,eventUs);
			t.optimiseUnits();
			return t;
		}

		/**
		 * Ignores the mode by default; only MachinePicketPulley overrides it.
		 */
		public boolean setPicketPulleyMode(PicketPulleyModeType p,Apparatus a)
		{
			return false;
		}
		
		/**
		 * Makes a single-interrupt machine time one segment of a double-interrupt card instead of
		 * the whole card.
		 */
		public void setDoubleInterruptLengthForSingleInterruptMachine()
		{
			mInterruptCardLength=mSegmentLength;
		}

		/**
		 * Validity is reset on each call. The A handler runs, then the B handler if the machine
		 * uses channel B, then afterStateActions; any of them returning true makes this event a
		 * reading. The first call also fixes mFirstEdgeTime.
		 */
		public boolean handle(boolean stateA,boolean stateB,double time)
		{
			mIsDataValid=false;
			if (!mFirstEdgeFound)
			{
				mFirstEdgeFound=true;
				mFirstEdgeTime=time;
			}
			switch (mStateA)
			{
				case kTimingStateS0:
					mIsDataValid=S0actionA(stateA, stateB, time);
					break;

				case kTimingStateS1:
					mIsDataValid=S1actionA(stateA, stateB, time);
					break;

				case kTimingStateS2:
					mIsDataValid=S2actionA(stateA, stateB, time);
					break;

				case kTimingStateS3:
					mIsDataValid=S3actionA(stateA, stateB, time);
					break;
			}
			// B's handlers also receive A's level, so they can check whether A has started.
			if (mUsingChannelB)
			{
				switch (mStateB)
				{
					case kTimingStateS0:
						mIsDataValid|=S0actionB(stateA, stateB, time);
						break;
	
					case kTimingStateS1:
						mIsDataValid|=S1actionB(stateA, stateB, time);
						break;
	
					case kTimingStateS2:
						mIsDataValid|=S2actionB(stateA, stateB, time);
						break;
	
					case kTimingStateS3:
						mIsDataValid|=S3actionB(stateA, stateB, time);
						break;
				}
			}
			mIsDataValid|=afterStateActions();			
			return mIsDataValid;
		}
		
		/**
		 * Speed is distance over time; a zero time gives Infinity, or NaN for 0/0, rather than an
		 * exception.
		 */
		public double setVelocity(ColumnType t,double distance,double time)
		{
			double v=distance/time;
			setValue(t,v);
			return v;
		}

		public double setAcceleration(ColumnType t,double changeVelocity,double time)
		{
			double a=changeVelocity/time;
			setValue(t,a);
			return a;
		}
		
		/**
		 * Mass times velocity: 0.5 × 2 gives 1.0.
		 */
		public double setMomentum(ColumnType t,double mass,double velocity)
		{
			double momentum=mass*velocity;
			setValue(t,momentum);
			return momentum;
		}
		
		/**
		 * Half m v squared: mass 0.5 and speed 2 give 1.0.
		 */
		public double setKE(ColumnType t,double mass,double velocity)
		{
			double ke=mass*velocity*velocity/2.0;
			setValue(t,ke);
			return ke;
		}
		
		/**
		 * Midpoint of the interval, measured from the first edge. With first edge 10.0, start 10.2
		 * and end 10.4 it gives (20.6 − 20.0)/2 = 0.3. Argument order does not matter.
		 */
		public void setEventTime(double startTime,double endTime)
		{
			double eventTime=(startTime+endTime-mFirstEdgeTime*2.0)/2.0;
			setValue(ColumnType.EventTime,eventTime);
		}
		
		public double getMidTime(double startTime,double endTime)
		{
			return (startTime+endTime)/2.0;
		}
		
		public double getTimeDifference(double startTime, double endTime)
		{
			return (endTime-startTime);
		}
		
	}

	/**
	 * Never leaves S0, so every event is a reading. A's level is recorded as 1 or 0 and, when B is
	 * used, so is B's, both in the same row with the event's own time.
	 */
	class MachineRawTimeAtAorB extends GenericStateMachine
	{
		public MachineRawTimeAtAorB(Boolean usingB)
		{
			super(usingB);
		}

		@Override
		public boolean S0actionA(boolean a, boolean b, double timestamp)
		{
			setEventTime(timestamp,timestamp);
			setValue(ColumnType.StateAtA,(a?1:0));
			return true;
		}

		@Override
		public boolean S0actionB(boolean a, boolean b, double timestamp)
		{
			setEventTime(timestamp,timestamp);
			setValue(ColumnType.StateAtB,(b?1:0));
			return true;
		}
	}
	

	/**
	 * Counts pickets or pulley spokes each time A goes high. It reports distance per picket, or
	 * velocity and acceleration over a sliding window of picket times.
	 */
	class MachinePicketPulley extends GenericStateMachine
	{
		PicketPulleyModeType mPicketPulleyMode;
		/**
		 * Starts one pitch below zero so the first picket reports distance 0.
		 */
		double mPicketTotalDistance=0;
		double mNewTotalDistance=0;
		int mNumberReadings=0;
		/**
		 * Sliding window of up to mPicketIncrement past edge times; velocity uses its oldest
		 * entry.
		 */
		ArrayList<Double> mTimes=new ArrayList<Double>();
		double mPicketVelocityMidTimeHistory=0;
		double mPicketVelocityHistory=0;
		boolean mPicketAccelerationAvailable=false;
		
		public MachinePicketPulley(Boolean usingB)
		{
			super(usingB);
			mPicketTotalDistance=-mPicketDistance;			
		}
		
		@Override
		public boolean setPicketPulleyMode(PicketPulleyModeType p, Apparatus a)
		{
			mPicketPulleyMode=p;
		    // For the pulley, the pitch is the circumference divided by the spoke count, and the
		    // window is fixed at 10 spokes. Diameter 0.05 with 10 spokes gives about 0.0157 per
		    // spoke.
		    if (a.equals(Apparatus.Pulley))
		    {
		    	mPicketDistance=Math.PI*Interface.getDataFloat(Interface.InterfaceData.dataTimingPulleyDiameter)/Interface.getDataInteger(Interface.InterfaceData.dataTimingPulleyNumSpokes);
				mPicketTotalDistance=-mPicketDistance;
				mPicketIncrement=10;
		    }
		    return true;
		}
		
		@Override
		public boolean S0actionA(boolean a, boolean b, double timestamp)
		{
			boolean dataValid=false;
			double picketVelocityMidTime=0;
			double picketVelocity=0;
			// Counts only when A is high in S0; S1 then waits for A to go low before the next
			// picket can count.
			if (a)
			{	
				mPicketTotalDistance+=mPicketDistance;
				setValue(ColumnType.DistanceAtA,mPicketTotalDistance);
				if (mPicketPulleyMode==PicketPulleyModeType.kPicketPulleyDistanceType)
				{
					setEventTime(timestamp,timestamp);
					dataValid=true;
				}
				else
				{
					// Until the window holds mPicketIncrement times no velocity can be formed, so
					// velocity and mid-time stay 0.
					if (mTimes.size()<mPicketIncrement)
						mTimes.add(timestamp);
					else
					{
						picketVelocityMidTime=getMidTime(mTimes.get(0),timestamp);
						// The window spans exactly mPicketIncrement pitches. With increment 3 and
						// pitch 0.01, edges at 0.00 and 0.06 give 0.03/0.06 = 0.5.
						picketVelocity=setVelocity(ColumnType.SpeedAtA,mPicketDistance*mPicketIncrement,(timestamp-mTimes.get(0)));
						setMomentum(ColumnType.MomentumAtA,mMassA,picketVelocity);
						setKE(ColumnType.KineticEnergyAtA,mMassA,picketVelocity);
						if (mPicketPulleyMode==PicketPulleyModeType.kPicketPulleyVelocityType)
						{
							setEventTime(mTimes.get(0),timestamp);
							dataValid=true;
						}
						else
							if (mPicketPulleyMode==PicketPulleyModeType.kPicketPulleyAccelerationType)
							{
								// The first velocity only primes the history, so the zeros stored
								// while the window filled never enter an acceleration.
								if (!mPicketAccelerationAvailable)
									mPicketAccelerationAvailable=true;
								else
								{
									setEventTime(picketVelocityMidTime, mPicketVelocityMidTimeHistory);
									// Acceleration is the change between consecutive window
									// velocities over the gap between their mid-times.
									setAcceleration(ColumnType.AccelerationAtA, picketVelocity-mPicketVelocityHistory, picketVelocityMidTime-mPicketVelocityMidTimeHistory);
									dataValid=true;
								}
							}
						// Slides the window by dropping the oldest time and appending the current
						// one.
						mTimes.remove(0);
						mTimes.add(timestamp);
					}
					// History is updated on every counted edge, so the next acceleration uses the
					// velocity just before it.
					mPicketVelocityMidTimeHistory=picketVelocityMidTime;
					mPicketVelocityHistory=picketVelocity;
				}
				mStateA=kTimingStateS1;
			}
			return dataValid;
		}

		@Override
		public boolean S1actionA(boolean a, boolean b, double timestamp)
		{
			if (!a)
				mStateA=kTimingStateS0;
			return false;
		}
		
	}
	
	
	/**
	 * Times two passes of one card through A, over four edges: rise, fall, rise, fall. On the
	 * fourth edge the two blocked times give speeds from the card length, then momenta, energies
	 * and their changes using mass A. Edges at 0.00, 0.05, 1.00 and 1.10 with a 0.1 card give
	 * speeds 2 and 1, and a 1.025 gap between pass centres.
	 */
	class MachineAtAthenASingleInterrupt extends GenericStateMachine
	{
		double mS0Time;
		double mS1Time;
		double mS2Time;
		double mS3Time;
		
		public MachineAtAthenASingleInterrupt(Boolean usingB)
		{
			super(usingB);
		}

		@Override
		public boolean S0actionA(boolean a, boolean b, double timestamp)
		{
			if (a)
			{
				mS0Time=timestamp;
				mStateA=kTimingStateS1;
			}
			return false;
		}

		@Override
		public boolean S1actionA(boolean a, boolean b, double timestamp)
		{
			if (!a)
			{
				mS1Time=timestamp;
				mStateA=kTimingStateS2;
			}
			return false;
		}

		@Override
		public boolean S2actionA(boolean a, boolean b, double timestamp)
		{
			if (a)
			{
				mS2Time=timestamp;
				mStateA=kTimingStateS3;
			}
			return false;
		}

		@Override
		public boolean S3actionA(boolean a, boolean b, double timestamp)
		{
			boolean dataValid=false;
			if (!a)
			{
				dataValid=true;
				mS3Time=timestamp;
				double timeAtA1=mS1Time-mS0Time;
				double timeAtA2=mS3Time-mS2Time;
				double A1time=getMidTime(mS0Time,mS1Time);
				double A2time=getMidTime(mS2Time,mS3Time);
				setValue(ColumnType.TimeA1,timeAtA1);
				setValue(ColumnType.TimeA2,timeAtA2);
				// The time between passes is measured between the centres of the two blocked
				// periods, not between their starts.
				setValue(ColumnType.TimeA1toA2,A2time-A1time);
				double velocityA1=setVelocity(ColumnType.SpeedA1,mInterruptCardLength,timeAtA1);
				double velocityA2=setVelocity(ColumnType.SpeedA2,mInterruptCardLength,timeAtA2);
				double momentumA1=setMomentum(ColumnType.MomentumAtA1,mMassA,velocityA1);
				double momentumA2=setMomentum(ColumnType.MomentumAtA2,mMassA,velocityA2);
				setValue(ColumnType.DeltaMomentumAtA,momentumA2-momentumA1);
				double keA1=setKE(ColumnType.KineticEnergyAtA1,mMassA,velocityA1);
				double keA2=setKE(ColumnType.KineticEnergyAtA2,mMassA,velocityA2);
				setValue(ColumnType.DeltaKineticEnergyAtA, keA2-keA1);
				// The reading is stamped at the centre of the first pass.
				setEventTime(mS0Time,mS1Time);
				mStateA=kTimingStateS0;
			}
			return dataValid;
		}
		
	}
	
	/**
	 * Times from A going high until B goes high. All steps run in A's state slot, using the B
	 * level passed with each event, so the B handlers are not needed. Speed is the configured
	 * A-to-B distance over that time: 0.5 over 0.25 gives 2.
	 */
	class MachineAtoBGap extends GenericStateMachine
	{
		protected double mStartTime;
		public MachineAtoBGap(Boolean usingB)
		{
			super(usingB);
			mDistance=Interface.getDataFloat(InterfaceData.dataTimingDistanceAtoB);
		}

		@Override
		public boolean S0actionA(boolean a, boolean b, double timestamp)
		{
			if (a)
			{	
				mStartTime=timestamp;
				// If B is already high at the start, the machine first waits for B to go low so
				// the reading ends on a new rise at B rather than at once.
				if (b)
					mStateA=kTimingStateS1;
				else
					mStateA=kTimingStateS2;
			}
			return false;
		}

		@Override
		public boolean S1actionA(boolean a, boolean b, double timestamp)
		{
			if (!b) // only care about falling B trigger
				mStateA=kTimingStateS2;
			return false;
		}

		@Override
		public boolean S2actionA(boolean a, boolean b, double timestamp)
		{
			boolean dataValid=false;
			if (b) // ...when B comes back high
			{
				double t=timestamp-mStartTime;
				double speed=mDistance/t;
				setValue(ColumnType.TimeAtoB, t);
				setValue(ColumnType.VelocityAtoB, speed);
				setValue(ColumnType.SpeedAtoB, speed);
				setMomentum(ColumnType.MomentumAtoB, mMassA, speed);
				setKE(ColumnType.KineticEnergyAtoB, mMassA, speed);
				setEventTime(mStartTime,timestamp);
				mStateA=kTimingStateS0;
				dataValid=true;
			}
			return dataValid;
		}
		
	}
	
	/**
	 * Records one blocked period on A, then one on B, and combines them in afterStateActions once
	 * both are done. A cannot start again until the pair is reported, and B is ignored until A has
	 * started. With A at 0.00–0.10, B at 1.00–1.05 and a 0.1 card, speeds are 1 and 2, the centre
	 * gap is 0.975 and the acceleration is about 1.026.
	 */
	class MachineAtAthenBSingleInterrupt extends GenericStateMachine
	{
		double mStateAtimeStart;
		double mStateAtimeEnd;
		double mStateBtimeStart;
		double mStateBtimeEnd;
		boolean mStateAdone=false;
		boolean mStateAstarted=false;
		boolean mStateBstarted=false;
		boolean mStateBdone=false;
		
		public MachineAtAthenBSingleInterrupt(Boolean usingB)
		{
			super(usingB);
			mInterruptCardLength=Interface.getDataFloat(InterfaceData.dataTimingSICLength);
			mMassA=Interface.getDataFloat(InterfaceData.dataTimingMassA);
			mMassB=Interface.getDataFloat(InterfaceData.dataTimingMassB);
		}

		@Override
		public boolean S0actionA(boolean a, boolean b, double timestamp)
		{
			if (a && !mStateAdone)
			{	
				mStateAtimeStart=timestamp;
				mStateAstarted=true;
				mStateA=kTimingStateS1;
			}
			return false;
		}

		@Override
		public boolean S1actionA(boolean a, boolean b, double timestamp)
		{
			if (!a)
			{	
				mStateAtimeEnd=timestamp;
				mStateAdone=true;
				mStateA=kTimingStateS0;
			}
			return false;
		}

		@Override
		public boolean S0actionB(boolean a, boolean b, double timestamp)
		{
			if (b && mStateAstarted)
			{	
				mStateBtimeStart=timestamp;
				mStateBstarted=true;
				mStateB=kTimingStateS1;
			}
			return false;
		}

		@Override
		public boolean S1actionB(boolean a, boolean b, double timestamp)
		{
			if (!b && mStateBstarted)
			{
				mStateBtimeEnd=timestamp;
				mStateBdone=true;
				mStateB=kTimingStateS0;
			}
			return false;
		}

		@Override
		public boolean afterStateActions()
		{
			boolean dataValid=false;
			if (mStateAdone && mStateBdone)
			{
				double timeAtA=mStateAtimeEnd-mStateAtimeStart;
				double timeAtB=mStateBtimeEnd-mStateBtimeStart;
				setValue(ColumnType.TimeAtA, timeAtA);
				setValue(ColumnType.TimeAtB, timeAtB);
				// Gap between the centres of the two blocked periods; it is the time used for the
				// acceleration.
				double difference=((mStateBtimeStart+mStateBtimeEnd)/2.0-(mStateAtimeEnd+mStateAtimeStart)/2.0); 
				setValue(ColumnType.TimeAtoB, difference);
				double velocityA=setVelocity(ColumnType.Velocity1atA, mInterruptCardLength, timeAtA);
				double velocityB=setVelocity(ColumnType.Velocity2atB, mInterruptCardLength, timeAtB);
				setValue(ColumnType.DeltaAccelerationAtoB, (velocityB-velocityA)/difference);
				double momentumA=setMomentum(ColumnType.MomentumAtA, mMassA, velocityA);
				double momentumB=setMomentum(ColumnType.MomentumAtB, mMassB, velocityB);
				setValue(ColumnType.DeltaMomentumAtoB, momentumB-momentumA);
				double keA=setKE(ColumnType.KineticEnergyAtA, mMassA, velocityA);
				double keB=setKE(ColumnType.KineticEnergyAtB, mMassB, velocityB);
				setValue(ColumnType.DeltaKineticEnergyAtoB, keB-keA);
				// The event time is the centre of the A pass.
				setEventTime(mStateAtimeStart, mStateAtimeEnd);
				dataValid=true;
				// Clearing all four flags and both states readies the machine for the next pair.
				mStateAdone=false;
				mStateBdone=false;
				mStateAstarted=false;
				mStateBstarted=false;
				mStateA=kTimingStateS0;
				mStateB=kTimingStateS0;
				}
			return dataValid;
		}
		
	}
	
	/**
	 * Times a double-interrupt card on A and on B separately; each channel reports on its own
	 * after four edges. Each segment's speed is segment length over blocked time, and acceleration
	 * is the speed change over the gap between segment centres. With A1 at 0.00–0.02, A2 at
	 * 0.10–0.11 and segment 0.02, speeds are 1 and 2 and the acceleration is about 10.5.
	 */
	class MachineAtAorBDoubleInterrupt extends GenericStateMachine
	{
		double mS0Atime;
		double mS1Atime;
		double mS2Atime;
		double mS3Atime;

		double mS0Btime;
		double mS1Btime;
		double mS2Btime;
		double mS3Btime;

		public MachineAtAorBDoubleInterrupt(Boolean usingB)
		{
			super(usingB);
		}

		@Override
		public boolean S0actionA(boolean a, boolean b, double timestamp)
		{
			if (a)
			{	
				mS0Atime=timestamp;
				mStateA=kTimingStateS1;
			}
			return false;
		}

		@Override
		public boolean S1actionA(boolean a, boolean b, double timestamp)
		{
			if (!a)
			{	
				mS1Atime=timestamp;
				mStateA=kTimingStateS2;
			}
			return false;
		}

		@Override
		public boolean S2actionA(boolean a, boolean b, double timestamp)
		{
			if (a)
			{	
				mS2Atime=timestamp;
				mStateA=kTimingStateS3;
			}
			return false;
		}

		@Override
		public boolean S3actionA(boolean a, boolean b, double timestamp)
		{
			boolean dataValid=false;
			if (!a)
			{
				mS3Atime=timestamp;
				double timeA1=getMidTime(mS0Atime,mS1Atime);
				double timeA2=getMidTime(mS2Atime,mS3Atime);
				double timeAtA1=mS1Atime-mS0Atime;
				double timeAtA2=mS3Atime-mS2Atime;
				double timeDifference=timeA2-timeA1;
				setValue(ColumnType.TimeA1,timeAtA1);
				setValue(ColumnType.TimeA2,timeAtA2);
				setValue(ColumnType.TimeA1toA2,timeDifference);
				double velocityA1=setVelocity(ColumnType.SpeedA1,mSegmentLength,timeAtA1);
				// Also fills the single-reading keys, so columns keyed SpeedAtA or TimeAtA get the
				// first segment's values.
				setValue(ColumnType.SpeedAtA, velocityA1);
				setValue(ColumnType.TimeAtA, timeAtA1);
				double velocityA2=setVelocity(ColumnType.SpeedA2,mSegmentLength,timeAtA2);
				setValue(ColumnType.AccelerationAtA,(velocityA2-velocityA1)/timeDifference);
				setKE(ColumnType.KineticEnergyAtA1, mMassA, velocityA1);
				setMomentum(ColumnType.MomentumAtA1, mMassA, velocityA1);
				setEventTime(mS0Atime,mS1Atime);
				mStateA=kTimingStateS0;
				dataValid=true;
			}
			return dataValid;
		}

		@Override
		public boolean S0actionB(boolean a, boolean b, double timestamp)
		{
			if (b)
			{	
				mS0Btime=timestamp;
				mStateB=kTimingStateS1;
			}
			return false;
		}

		@Override
		public boolean S1actionB(boolean a, boolean b, double timestamp)
		{
			if (!b)
			{	
				mS1Btime=timestamp;
				mStateB=kTimingStateS2;
			}
			return false;
		}

		@Override
		public boolean S2actionB(boolean a, boolean b, double timestamp)
		{
			if (b)
			{	
				mS2Btime=timestamp;
				mStateB=kTimingStateS3;
			}
			return false;
		}

		@Override
		public boolean S3actionB(boolean a, boolean b, double timestamp)
		{
			boolean dataValid=false;
			if (!b)
			{
				mS3Btime=timestamp;
				double timeB1=getMidTime(mS0Btime,mS1Btime);
				double timeB2=getMidTime(mS2Btime,mS3Btime);
				double timeAtB1=mS1Btime-mS0Btime;
				double timeAtB2=mS3Btime-mS2Btime;
				double timeDifference=timeB2-timeB1;
				setValue(ColumnType.TimeB1,timeAtB1);
				setValue(ColumnType.TimeB2,timeAtB2);
				setValue(ColumnType.TimeB1toB2,timeDifference);
				double velocityB1=setVelocity(ColumnType.SpeedB1,mSegmentLength,timeAtB1);
				double velocityB2=setVelocity(ColumnType.SpeedB2,mSegmentLength,timeAtB2);
				setValue(ColumnType.AccelerationAtB,(velocityB2-velocityB1)/timeDifference);
				setEventTime(mS0Btime,mS1Btime);
				mStateB=kTimingStateS0;
				dataValid=true;
			}
			return dataValid;
		}
		
	}
	
	/**
	 * Each blocked period on A is one reading: segment length over blocked time gives speed, then
	 * momentum and energy with mass A.
	 */
	class MachineAtADoubleInterruptTwoReadings extends GenericStateMachine
	{
		double mS0time;
		double mS1time;
		
		public MachineAtADoubleInterruptTwoReadings(Boolean usingB)
		{
			super(usingB);
		}

		@Override
		public boolean S0actionA(boolean a, boolean b, double timestamp)
		{
			if (a)
			{
				mS0time=timestamp;
				mStateA=kTimingStateS1;
			}
			return false;
		}

		@Override
		public boolean S1actionA(boolean a, boolean b, double timestamp)
		{
			boolean dataValid=false;
			if (!a)
			{
				mS1time=timestamp;
				double timeAtA=(mS1time-mS0time);
				setValue(ColumnType.TimeAtA, timeAtA);
				double speedAtA=setVelocity(ColumnType.SpeedAtA,mSegmentLength,timeAtA);
				setMomentum(ColumnType.MomentumAtA, mMassA, speedAtA);
				setKE(ColumnType.KineticEnergyAtA, mMassA, speedAtA);
				setEventTime(mS0time,mS1time);
				dataValid=true;
				mStateA=kTimingStateS0;
			}
			return dataValid;
		}
		
	}
	

	/**
	 * Needs four edges on A and four on B before afterStateActions reports both accelerations and
	 * their difference. B counts only after A has started, and A cannot restart until the pair is
	 * reported.
	 */
	class MachineAtAthenBDoubleInterrupt extends GenericStateMachine
	{
		double mTimeAS0;
		double mTimeAS1;
		double mTimeAS2;
		double mTimeAS3;

		double mTimeBS0;
		double mTimeBS1;
		double mTimeBS2;
		double mTimeBS3;
		
		boolean mStateDoneA=false;
		boolean mStateDoneB=false;
		boolean mStateStartedA=false;
		
		public MachineAtAthenBDoubleInterrupt(Boolean usingB)
		{
			super(usingB);
		}

		@Override
		public boolean S0actionA(boolean a, boolean b, double timestamp)
		{
			if (a && !mStateDoneA)
			{
				mTimeAS0=timestamp;
				mStateA=kTimingStateS1;
				mStateStartedA=true;
			}
			return false;
		}

		@Override
		public boolean S1actionA(boolean a, boolean b, double timestamp)
		{
			if (!a)
			{
				mTimeAS1=timestamp;
				mStateA=kTimingStateS2;
			}
			return false;
		}

		@Override
		public boolean S2actionA(boolean a, boolean b, double timestamp)
		{
			if (a)
			{	
				mTimeAS2=timestamp;
				mStateA=kTimingStateS3;
			}
			return false;
		}

		@Override
		public boolean S3actionA(boolean a, boolean b, double timestamp)
		{
			if (!a)
			{
				mTimeAS3=timestamp;
				mStateA=kTimingStateS0;
				mStateDoneA=true;
			}
			return false;
		}

		@Override
		public boolean S0actionB(boolean a, boolean b, double timestamp)
		{
			if (b && mStateStartedA)
			{
				mTimeBS0=timestamp;
				mStateB=kTimingStateS1;
			}
			return false;
		}

		@Override
		public boolean S1actionB(boolean a, boolean b, double timestamp)
		{
			if (!b)
			{
				mTimeBS1=timestamp;
				mStateB=kTimingStateS2;
			}
			return false;
		}

		@Override
		public boolean S2actionB(boolean a, boolean b, double timestamp)
		{
			if (b)
			{
				mTimeBS2=timestamp;
				mStateB=kTimingStateS3;
			}
			return false;
		}

		@Override
		public boolean S3actionB(boolean a, boolean b, double timestamp)
		{
			if (!b)
			{
				mTimeBS3=timestamp;
				mStateB=kTimingStateS0;
				mStateDoneB=true;
			}
			return false;
		}

		@Override
		public boolean afterStateActions()
		{
			boolean dataValid=false;
			if (mStateDoneA && mStateDoneB)
			{
				double timeA1=getMidTime(mTimeAS0,mTimeAS1);
				double timeA2=getMidTime(mTimeAS2,mTimeAS3);
				double timeAtA1=getTimeDifference(mTimeAS0,mTimeAS1);
				double timeAtA2=getTimeDifference(mTimeAS2,mTimeAS3);
				setValue(ColumnType.TimeA1, timeAtA1);
				setValue(ColumnType.TimeA2, timeAtA2);
				setValue(ColumnType.TimeA1toA2, timeA2-timeA1);
				double velocityA1=setVelocity(ColumnType.SpeedA1,mSegmentLength,timeAtA1);
				double velocityA2=setVelocity(ColumnType.SpeedA2,mSegmentLength,timeAtA2);
				double acclerationA=setAcceleration(ColumnType.AccelerationAtA,(velocityA2-velocityA1),(timeA2-timeA1));
				// The second setEventTime below overwrites this one, so the reading is stamped at
				// the centre of B's first segment.
				setEventTime(mTimeAS0,mTimeAS1);
				double timeB1=getMidTime(mTimeBS0,mTimeBS1);
				double timeB2=getMidTime(mTimeBS2,mTimeBS3);
				double timeAtB1=getTimeDifference(mTimeBS0,mTimeBS1);
				double timeAtB2=getTimeDifference(mTimeBS2,mTimeBS3);
				setValue(ColumnType.TimeB1, timeAtB1);
				setValue(ColumnType.TimeB2, timeAtB2);
				setValue(ColumnType.TimeB1toB2, timeB2-timeB1);
				double velocityB1=setVelocity(ColumnType.SpeedB1,mSegmentLength,timeAtB1);
				double velocityB2=setVelocity(ColumnType.SpeedB2,mSegmentLength,timeAtB2);
				double accelerationB=setAcceleration(ColumnType.AccelerationAtB,(velocityB2-velocityB1),(timeB2-timeB1));
				setValue(ColumnType.DeltaAccelerationAtoB,accelerationB-acclerationA);
				setEventTime(mTimeBS0,mTimeBS1);
				dataValid=true;
				// mStateA and mStateB are already back in S0 from the fourth-edge handlers, so
				// only the flags need resetting.
				mStateDoneB=false;
				mStateDoneA=false;
				mStateStartedA=false;
			}
			return dataValid;
		}
		
	}

	/**
	 * Times a single card on A and on B independently: each fall after a rise gives a blocked time
	 * and a card-length speed. Momentum and energy use mass A for channel A and mass B for channel
	 * B.
	 */
	class machineAtAorBSingleInterrupt extends GenericStateMachine
	{
		double mTimeA=0; // a
		double mTimeB=0; // b

		machineAtAorBSingleInterrupt(Boolean usingb)
		{
			super(usingb);
			Zones.logTiming.message("machineAtAorBSingleInterrupt");
		}

		@Override
		public boolean S0actionA(boolean a, boolean b, double tmsStamp)
		{
			if (a)
			{
				mTimeA=tmsStamp; // a
				mStateA=kTimingStateS1;
			}
			return false;
		}

		@Override
		public boolean S1actionA(boolean a, boolean b, double tmsStamp)
		{
			if (!a)
			{	
				// Blocked time of the card; a 0.1 card over 0.05 gives speed 2.
				double time=tmsStamp-mTimeA;
				double speed=mInterruptCardLength/time;
				setValue(ColumnType.TimeAtA, time);
				setValue(ColumnType.SpeedAtA, speed);
				setMomentum(ColumnType.MomentumAtA, mMassA, speed);
				setKE(ColumnType.KineticEnergyAtA, mMassA, speed);
				// Centres the event time on the blocked period; setEventTime ignores argument
				// order.
				setEventTime(tmsStamp,mTimeA);
				mEventTime=(mTimeA+time)/2.0;
				mStateA=kTimingStateS0;
				// Sets the shared flag that handle cleared at the start of this call. A call
				// without the falling edge returns that cleared flag.
				mIsDataValid=true;
			}
			return mIsDataValid;
		}

		@Override
		public boolean S0actionB(boolean a, boolean b, double tmsStamp)
		{
			if (b)
			{
				mTimeB=tmsStamp; // b
				mStateB=kTimingStateS1;
			}
			return false;
		}

		@Override
		public boolean S1actionB(boolean a, boolean b, double tmsStamp)
		{
			if (!b)
			{	
				double time=tmsStamp-mTimeB;
				double speed=mInterruptCardLength/time;
				setValue(ColumnType.TimeAtB, time);
				setValue(ColumnType.SpeedAtB, speed);
				setMomentum(ColumnType.MomentumAtB, mMassB, speed);
				setKE(ColumnType.KineticEnergyAtB, mMassB, speed);
				setEventTime(tmsStamp,mTimeB);
				mEventTime=(mTimeB+time)/2.0;
				mStateB=kTimingStateS0;
				mIsDataValid=true;
			}
			// May return a flag already set by A's handler in the same call; handle ORs it in
			// either way.
			return mIsDataValid;
		}
	}
	
	/**
	 * Reports a period on every second high seen on A. The first high arms S1, the next moves to
	 * S2 without a reading, and the one after gives the time since the arming edge and re-arms in
	 * S1. Highs at 0.0, 0.5 and 1.0 give 1.0, stamped at 0.5 from the first edge.
	 */
	class MachineTimeAtoADiv2 extends GenericStateMachine
	{
		double mTimeS0;
		
		MachineTimeAtoADiv2(Boolean usingB)
		{
			super(usingB);
		}
		
		@Override
		public boolean S0actionA(boolean a,boolean b,double timestamp)
		{
			if (a)
			{
				mTimeS0=timestamp;
				mStateA=kTimingStateS1;
			}
			return false;
		}

		@Override
		public boolean S1actionA(boolean a,boolean b,double timestamp)
		{
			if (a)
			{
				mStateA=kTimingStateS2;
			}
			return false;
		}

		@Override
		public boolean S2actionA(boolean a,boolean b,double timestamp)
		{
			boolean dataValid=false;
			if (a)
			{
				mStateA=kTimingStateS1;
				setEventTime(timestamp,mTimeS0);
				setValue(ColumnType.PeriodAtA, timestamp-mTimeS0);
				// The edge that closes one period also opens the next.
				mTimeS0=timestamp;
				dataValid=true;
			}
			return dataValid;
		}
	}

	/**
	 * Reports the time between successive highs on A. The first high only arms the machine; each
	 * later one gives the gap from the one before, so highs at 0.0 and 0.8 give 0.8.
	 */
	class MachineTimeAtoA extends GenericStateMachine
	{
		double mStartTime=0;
		
		MachineTimeAtoA(Boolean usingb)
		{
			super(usingb);
			Zones.logTiming.message("machineTimeAtoA");
		}
		
		@Override
		public boolean S0actionA(boolean a,boolean b,double timestamp)
		{
			boolean dataValid=false;
			if (a)
			{
				mStartTime=timestamp;
				mStateA=kTimingStateS1;
			}
			return dataValid;
		}

		@Override
		public boolean S1actionA(boolean a,boolean b,double timestamp)
		{
			boolean dataValid=false;
			if (a)
			{
				setValue(ColumnType.TimeAtoA, timestamp-mStartTime);
				setEventTime(mStartTime, timestamp);
				// This edge starts the next interval, so readings chain without skipping an edge.
				mStartTime=timestamp;
				dataValid=true;
			}
			return dataValid;
		}
	}
}
