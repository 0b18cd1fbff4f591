package com.quaderen.easysense;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * The main Activity: sets up the EasySense singletons, then shows the graph screen (graph, sensor
 * strip and table) or, with the home screen feature, the home screen.
 */
public class EasysenseActivity extends AppCompatActivity
{
	/**
	 * The screens the home screen tiles open.
	 */
	enum EasySenseScreen {
		sGraph(EasySense.ProgramMode.kEasylogMode),
		sTiming(EasySense.ProgramMode.kTimingMode);

		EasySense.ProgramMode mProgramMode;

		EasySenseScreen(EasySense.ProgramMode mode)
		{
			mProgramMode = mode;
		}
	}

	/**
	 * The handler for the main thread. Its one message is "Menu": refresh the menu and the
	 * toolbar's connection status.
	 */
	static class EasysenseHandler extends Handler
	{
		EasysenseHandler()
		{
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg)
		{
			CharSequence s = msg.getData().getCharSequence("EasySense");
			if (s != null && s.toString().equals("Menu"))
			{
				// The menu is prepared again (onPrepareOptionsMenu) on the Activity's own menu.
				mThis.invalidateOptionsMenu();
				EasyToolbar.update(EasySense.getStatus());
			}
		}
	}

	static EasysenseActivity mThis = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set before the handler is registered: EasysenseHandler, goHome and showScreen are static
		// and reach this Activity only through mThis.
		mThis = this;
		EasySense.getInstance();
		EasySense.setHandler(new EasysenseHandler());
		EasySense.setFilesDir(getFilesDir().getPath());
		new ViewHelper(this);
		Interface.getInstance();
		TimeSpan.Units.setStringsFromResources(this);
		Timing.getInstance(this);
		// Replaces the default handler for every thread in the process, not just the main one.
		Thread.setDefaultUncaughtExceptionHandler(new ActivityUncaughtExceptionHandler(this, this));

		setContentView(R.layout.activity_easysense);
		EasyToolbar.initialise(this);

		// On a rebuild the FragmentManager restores these fragments itself, so adding them again
		// would give a second copy of each.
		if (savedInstanceState == null)
		{
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.graphContainer, GraphFragment.getGraphFragment(fm), GraphFragment.getOurTag());
			if (ViewHelper.isLandscape())
				ft.add(R.id.sensorContainer, SensorVerticalScrollFragment.getFragment(fm), SensorVerticalScrollFragment.getOurTag());
			else
				ft.add(R.id.sensorContainer, SensorHorizontalScrollFragment.getFragment(fm), SensorHorizontalScrollFragment.getOurTag());
			ft.add(R.id.tableContainer, new TableListFragment(), EasySense.EasySenseFragment.fTable.getTag());
			ft.commit();
			// The graph screen is still built first, so goHome has a graph fragment to hide.
			if (EasySense.EasySenseFeature.featureHomeScreen.isEnabled())
				goHome();
		}
	}

	/**
	 * Shows the home screen in place of the graph screen.
	 */
	static void goHome()
	{
		FragmentManager fm = mThis.getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		HomeScreenFragment home = HomeScreenFragment.getHomeFragment(fm);
		// goHome can run more than once, and adding a fragment that is already added throws
		// IllegalStateException.
		if (!home.isAdded())
			ft.add(R.id.homeContainer, home, EasySense.EasySenseFragment.fHome.getTag());
		// The graph is hidden, not removed, so showScreen can show it again as it was.
		ft.hide(fm.findFragmentByTag(GraphFragment.getOurTag())).commit();
		mThis.findViewById(R.id.graphScreen).setVisibility(View.GONE);
		mThis.findViewById(R.id.homeContainer).setVisibility(View.VISIBLE);
	}

	/**
	 * Opens a screen from the home screen; the timing screen is the graph screen in timing mode.
	 */
	static void showScreen(EasySenseScreen screen)
	{
		// The mode is set on Interface and RecordingDetails before the graph is shown and redrawn
		// in it.
		Interface.setProgramMode(screen.mProgramMode);
		RecordingDetails.setProgramMode(screen.mProgramMode);
		FragmentManager fm = mThis.getFragmentManager();
		fm.beginTransaction().show(fm.findFragmentByTag(GraphFragment.getOurTag())).commit();
		mThis.findViewById(R.id.homeContainer).setVisibility(View.GONE);
		mThis.findViewById(R.id.graphScreen).setVisibility(View.VISIBLE);
		Interface.redraw();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.easysense, menu);
		EasysenseMenu.getInstance(menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		EasysenseMenu.getInstance().prepareMenu(menu);
		return true;
	}

	/**
	 * While the graph is shown its fragment passes the item on to EasysenseMenu; otherwise this
	 * does.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// A hidden graph fragment is how the home screen is told apart; the lookup relies on
		// onCreate having added it.
		if (getFragmentManager().findFragmentByTag(GraphFragment.getOurTag()).isHidden())
		{
			EasysenseMenu.getInstance().doPopup(getFragmentManager(), this, item.getItemId());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
