/*
 * Named logging categories, each carrying a log tag and its own on/off flag. message writes to the
 * Android debug log only when the global debug-zones feature is on and the zone itself is enabled;
 * logStaticIp and logLogger share the tag "Logger".
 */
package com.quaderen.easysense;

import android.util.Log;

enum Zones  {
	logServer("Server",true),logViewer("Viewer",true),logToolbar("Toolbar",false),
	logOverlay("Overlay",false),logError("Error",true),logLogger("Logger",false),
	logStaticIp("Logger",false),logBle("Bluetooth",true),logDiscovery("Discovery",true),
	logLoggers("Loggers",false),logNoUdp("LoggerNoUdp",false),logFile("File",false),
	logX("X Axis",true),logY("Y Axis",true),logInterface("Interface",false),
	logNetwork("Network",false),logGraph("Graph",true),logTrigger("Trigger",false),
	logTouch("Touch",true),logTable("Table",false),logRetrieve("Retrieve",false),
	logFragment("Fragment",false),logRange("Range",true),logActivity("Activity",false),
	logBeDiscoverable("BeDiscoverable",false),logTiming("Timing",true),
	logVerticalLadder("VLadder",true),logCursors("Cursors",false),logTimeFormat("TimeFormat",true),
	logSnapshot("Snapshot",true);
	
	Zones(String str,boolean enable){
		mTag = str;
		mEnabled = enable;
	}
	String mTag=null;
	/**
	 * Boxed but always set from the constructor's primitive, so it is never null after
	 * construction.
	 */
	Boolean mEnabled=false;
	public String getString(){
		return mTag;
	}
	
	public void message(String s){
		if (EasySense.EasySenseFeature.featureDebugZones.isEnabled()&&mEnabled) Log.d(mTag, s);
	}
}
