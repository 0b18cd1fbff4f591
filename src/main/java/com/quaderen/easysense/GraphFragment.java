package com.quaderen.easysense;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

// Fragment that handles the drawing of graphs on the app
public class GraphFragment extends Fragment 
{
	private static View mRootView=null;
	protected static Context mContext=null;
	protected static FragmentManager mFragmentManager=null;
	
	private static GraphTool mToolSelected = GraphTool.tNone; // No tools on here
	
	// Displayed graph
	private static Graph graph=null;
	
	public static GraphFragment getGraphFragment(FragmentManager fm)
	{
		// Reuses the fragment the manager already holds under this tag, so its state survives
		// being shown again.
		GraphFragment g=(GraphFragment)fm.findFragmentByTag(getOurTag());
		if(g==null) g=new GraphFragment();
		
		return g;
	}
	
	public static String getOurTag()
	{
	    return EasySense.EasySenseFragment.fGraph.getTag();
	}

	// List of tool functions
	public enum GraphTool
	{
		// tools and their menu entries
		tValues("Values",0,R.string.POP_TOOLS_S1), 
		tInterval("Interval",1,R.string.POP_TOOLS_S2), 
		tGradient("Gradient",2,R.string.POP_TOOLS_S3),
		tArea("Area",3,R.string.POP_TOOLS_S4),
		tStatistics("Statistics",4,R.string.POP_TOOLS_S6),
		tBestFit("Best Fit Line",5,R.string.POP_TOOLS_S7),
		tNone("None",6,0);
		
		private String stringValue;
		private int intValue;
		private boolean mEnabled=false;
		private int mStringResource=0;
		private int mActionId;
		
		GraphTool(String toString, int value,int stringResource) 
		{
			stringValue = toString;
			intValue = value;
			mStringResource=stringResource;
		}

		@Override
		public String toString() 
		{
			String toString=stringValue;
			// Menu tools show their localised string. tNone has no resource and falls back to its
			// plain name. This needs mContext, so it must be called after onCreateView.
			if(mStringResource!=0) toString=mContext.getString(mStringResource);
			return toString;
		}

		public int toInt() 
		{
			return intValue;
		}
		public boolean isEnabled() { return mEnabled; }
		public void setEnabled(boolean enable) { mEnabled=enable; }
		
		public int getActionId() { return mActionId; }
		
		// Turn tool on
		public void on()
		{
			setEnabled(true);
			// Routes through the shared static graph, which must already have been created by
			// onCreateView.
			selectGraphTool(GraphTool.this);
		}
		
		// Turn tool off
		public void off()
		{
			setEnabled(false);
			selectGraphTool(tNone);
		}
		
		// Get all the available tools for the mode selected
		public static GraphTool[] getAvailableTools(EasySense.DataModeType mode)
		{
			ArrayList<GraphTool> selectedTools=new ArrayList<GraphTool>();
			GraphTool[] tools=GraphTool.values();
			for(int i=0;i<tools.length;i++)
			{
				GraphTool t=tools[i];
				// Lower modes offer only the Values tool. tNone is never listed.
				if(mode.allowsAllTools() || t.equals(GraphTool.tValues)) // Higher modes allow all tools, lower modes just the values. 
				{
					if(!t.equals(GraphTool.tNone)) // None in menu or tool list
					{
						selectedTools.add(t);
					}
				}
			}
			GraphTool[] selectedArray=new GraphTool[selectedTools.size()];
			selectedArray=selectedTools.toArray(selectedArray);
			return selectedArray;
		}
	}

	public static class GraphTools
	{
		
		// Recover a tool from its menu id
		private GraphTool getToolFromId(int id)
		{
			GraphTool[] tools=GraphTool.values();
			GraphTool tool=GraphTool.tNone;
			for(int t=0;t<tools.length;t++)
			{
				// mActionId is never assigned here, so every tool reports 0 and only a menu id of
				// 0 matches; the first tool in declaration order then wins.
				if(tools[t].getActionId()==id) 
				{
					tool=tools[t];
					break;
				}
			}
			return tool;
		}
		
		// Find current on tool
		private GraphTool getOnTool()
		{
			GraphTool[] tools=GraphTool.values();
			GraphTool tool=GraphTool.tNone;
			for(int t=0;t<tools.length;t++)
			{
				// Returns the first enabled tool; the toggle in processAction keeps at most one
				// enabled.
				if(tools[t].isEnabled())
				{
					tool=tools[t];
					break;
				}
			}
			return tool;
		}
		
	    //Respond to menu use of the tools, toggles them
		public boolean processAction(int id)
	    {
	    	GraphTool t=getToolFromId(id);
	    	boolean handled=(t!=GraphTool.tNone)?true:false;
	    	if(handled)
	    	{
	    		GraphTool onTool=getOnTool();
	    		// Turns off the current tool first. Choosing the active tool again leaves it off,
	    		// so a second tap toggles it.
	    		if (onTool!=GraphTool.tNone) onTool.off();
	    		if(t!=onTool) t.on();
	    	}
	    	return handled;
	    }
		
		// Set up the menu to reflect the tool selected
		public void setMenuToolSelected(Menu menu,int currentSelected)
		{
			GraphTool[] tools=GraphTool.values();
			for(int t=0;t<tools.length;t++)
			{
			    MenuItem item=menu.findItem(tools[t].getActionId());
			    if(item!=null) 
			    {	
			    	item.setChecked(tools[t].isEnabled());
			    }
			}
			}
	}
	
	public GraphFragment()
	{
	}
	
	// Create menu
	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) 
	{
		mMenu=menu;
	}
	
	@Override
	  public void onPrepareOptionsMenu(Menu menu)
	  {
		EasysenseMenu.getInstance().prepareMenu(menu);
	  }
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Resets the tool when the fragment is destroyed so the activity does not keep a stale
		// tool selection.
		mToolSelected=GraphTool.tNone;
		EasySense.setGraphTool(mToolSelected);
	}
	
	//Respond to menu use of the tools, toggles them
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
		 // Handle item selection
    	EasysenseMenu.getInstance().doPopup(getFragmentManager(),mContext,item.getItemId());
		 return super.onOptionsItemSelected(item);
    }
    
    // Select one of the graph tools
	static void selectGraphTool(GraphTool t)
	{
		graph.selectGraphTool(t);
	}

	//*************************************************************************************
	//* 
	//* FOLLOWING METHODS RELATE TO THE DISPLAYING OF THE GRAPH
	//*
	//*************************************************************************************

    protected AlertUser.Alert mAlert=AlertUser.Alert.aNoAlert;
	boolean bUseGraphView=true;
	Menu mMenu=null;
	int mStackLevel=0;
	
	// Display this fragment
 	@Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
 	{
 		EasySense.fragmentMessage("onCreateView" + getClass().toString() + "back stack count" + getFragmentManager().getBackStackEntryCount());

 		setHasOptionsMenu(true);
 		
 	    mFragmentManager=getFragmentManager();
 		mContext=getActivity();
 		mRootView=inflater.inflate(R.layout.the_second_graph,container,false);
 		
 		// Show new graph
 		if(graph==null)
 		{ 
 			graph=new GraphGraphView(mContext,mFragmentManager);
 		}
 		else // Just update the display
 		{
 			// This cast holds only because the sole place that creates the graph makes a
 			// GraphGraphView.
 			GraphGraphView g=(GraphGraphView)graph;
			g.setFragmentManager(mFragmentManager);
		}
 		
 		graph.setContext(mContext);
 		graph.createView(mRootView);
 		
 		// Keeps the display awake while the graph is showing, for example during a long logging
 		// run.
 		mRootView.setKeepScreenOn(true);
 		// Lets this view run its own drawing instead of being skipped as a non-drawing view.
 		mRootView.setWillNotDraw(false);
 		return mRootView;
 	}  

 	@Override
	public void onStart()
 	{
        super.onStart();
        // Show the progress selection
 	    Interface.showProgress();
 	}

    public void addSamples(int sampleNumber,Float[] samples)
    {
    	
    }
}
