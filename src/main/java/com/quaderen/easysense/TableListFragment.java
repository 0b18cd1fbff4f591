/*
 * Shows sample data as a scrolling table: each list row is one sample index, with a time column
 * followed by one column per displayed channel, under a header row coloured per channel. The
 * fragment observes the Interface singleton, and update sends each message to redrawTable or
 * repositionTable, which are posted to a handler on the main looper. DataTableAdapter caches the
 * sample count and hands out DataTableRowView rows; each row rebuilds its cells to match the
 * current channel list before filling them. TableRow holds the shared cell sizing and column
 * reconciliation, and DataTableRowView and DataTableHeaderView supply addCell and removeCell.
 */
package com.quaderen.easysense;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class TableListFragment extends Fragment implements Observer {
	/**
	 * The inflated root view of this fragment.
	 */
	private View mRootView = null;

	/**
	 * Created once per view; its single header view instance is what redrawHeader detaches and
	 * re-adds.
	 */
	DataTableAdapter 	mAdapter = null;
	LinearLayout 		mHeaderRow = null;
	/**
	 * Bound to the main looper so the view work in redrawTable and repositionTable is posted to
	 * the UI thread, whichever thread calls update.
	 */
	Handler 			mHandler = null;
	ListView			mListView = null;
	/**
	 * Counts TableCell constructions, both data and header cells; it is only incremented here.
	 */
	public int 			mNewCells = 0;	// Debug
	private int			mNewHeaderViews = 0;	// Debug

	//========== onCreateView =============================
	@Override public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the framework adds the returned view to the container
		// itself.
		mRootView = inflater.inflate(R.layout.fragment_tablelist, container, false);

	    super.onCreate(savedInstanceState);

	    mListView = (ListView) mRootView.findViewById( R.id.mylist );

	    // Rows and cells are built from the application context rather than the activity.
	    mAdapter = new DataTableAdapter( getActivity().getApplicationContext() );
	    mHeaderRow = (LinearLayout)mRootView.findViewById(R.id.viewTableRowHeader);
	    // The header sits outside the ListView, so it stays in place while the rows scroll under
	    // it.
	    mHeaderRow.addView( mAdapter.getHeaderView());

	    mHandler = new Handler( inflater.getContext().getMainLooper() );
    
	    mListView.setAdapter( mAdapter );
	    // Primes the cached sample count before observing, so the first layout already has its
	    // rows.
	    mAdapter.dataHasChanged();
	    // Paired with deleteObserver in onDestroyView; from here on, Interface messages reach
	    // update.
	    Interface.getInstance().addObserver( this );
	    return mRootView;
	}

	//========== onDestroyView =============================
	@Override public void onDestroyView() {
		super.onDestroyView();
		// The view registered in onCreateView stops hearing from Interface with it
		Interface.getInstance().deleteObserver( this );
	}

	
	//========== update =============================
	@Override public void update(Observable observable, Object data) {
		EasySense.tableMessage( "table message " + data.toString() );
		// New samples redraw the table only in portrait; in landscape this message is ignored.
		if ( data.equals(EasySense.InternalMessage.msgNewSamples)) {
			if ( !ViewHelper.isLandscape())
				updateTableMessage();
		}
	   	// Redraw and clear both rebuild the header and refresh every row, since channels or scale
	   	// may have changed.
	   	if ( data.equals(EasySense.InternalMessage.msgRedraw)) {
	   		updateTableMessage();
	   	}
	   	if ( data.equals(EasySense.InternalMessage.msgClear)) {
	   		updateTableMessage();
	   	}
	   	// A position change only refreshes and scrolls; the header is left as it is.
	   	if ( data.equals(EasySense.InternalMessage.msgPosition)) {
	   		updateTablePositionMessage();
	   	}
	}

	//========== runUpdateAndWait =============================
	private void runUpdateAndWait(Runnable r) {
		// The Thread is used here as a Runnable: the handler calls its run on the main looper, and
		// that calls r.
		Thread t = new Thread( r );
		mHandler.post( t );
		try {
			t.join();
		} catch( InterruptedException e ) {
			e.printStackTrace();
		}
	}
	
	//========== updateTableMessage =============================
	public void updateTableMessage() {
        Runnable r = new Runnable() { public void run() {
        	{
        		redrawTable();
        	}
        }};
        runUpdateAndWait( r );
	}

	//========== updateTablePositionMessage =============================
	public void updateTablePositionMessage() {
        Runnable r = new Runnable() { public void run() {
        	repositionTable();
        }};
        runUpdateAndWait( r );
	}

	//========== redrawHeader =============================
	public void redrawHeader() {
		// The same header instance is re-added, so it must first be detached, because adding a
		// view that already has a parent throws IllegalStateException.
		mHeaderRow.removeAllViews();
		mHeaderRow.addView( mAdapter.getHeaderView());
	}
	
	//========== redrawTable =============================
	public void redrawTable() {
		// The header is rebuilt first so its column count matches the rows that are rebound next.
		redrawHeader();
		mAdapter.dataHasChanged();
	}
	
	//========== repositionTable =============================
	public void repositionTable() {
		// The selected x position is used directly as a list row index, that is, a sample index.
		int xposition = Interface.getSelectedXPosition();
		mAdapter.dataHasChanged();
		mListView.requestFocus();
		// setSelection moves the list to the row at once; smoothScrollToPosition then scrolls to
		// the same row if it is not fully shown.
		mListView.setSelection( xposition );
		mListView.smoothScrollToPosition( xposition );
		EasySense.tableMessage( "repositionTable" );
	}
	
	//==================================================================================
	//========== class DataTableAdapter =============================
	//==================================================================================
	class DataTableAdapter extends BaseAdapter {
		Drawable mBackground = null;
		Context mContext;
		DataTableHeaderView mHeaderView = null;
		/**
		 * getCount returns this cached value, so the list size changes only together with
		 * notifyDataSetChanged in dataHasChanged.
		 */
		int mSampleCount = 0;
		
		//========== DataTableAdapter =============================
		public DataTableAdapter(Context context) {
			mContext = context;
			if ( mBackground == null )
				mBackground = ContextCompat.getDrawable( mContext, R.drawable.cell_border );
			mHeaderView = new DataTableHeaderView( context );
		}
		
		//========== dataHasChanged =============================
		public void dataHasChanged() {
			mSampleCount = Interface.getMaxActualNumberOfSamples();
			notifyDataSetChanged();
		}
		
		//========== getView =============================
		public View getView(int position, View columnView, ViewGroup parent) {
			EasySense.tableMessage( "getView " + position );
			// Recycled views come only from this adapter, so the cast always sees a
			// DataTableRowView or null.
			DataTableRowView row = (DataTableRowView)columnView;
			if ( row == null ) {
				row = new DataTableRowView( mContext, true );
			}
			// Every bind refreshes the row, because a recycled row still shows the cells of its
			// earlier position.
			row.update( position );
			
			return row;
		}
		
		//========== getCount =============================
		@Override public int getCount() {
			return mSampleCount;
		}
		
		//========== getItem =============================
		@Override public Object getItem(int position) {
			// Items carry no data object; a row is identified only by its sample index.
			return position;
		}
		
		//========== getItemId =============================
		@Override public long getItemId(int position) {
			return position;
		}
		
		//========== getHeaderView =============================
		public View getHeaderView() {
			// Refreshed before it is returned, so callers get labels for the current channel list
			// and time scale.
			mHeaderView.update();
			return mHeaderView;
		}
	}	// class DataTableAdapter
	
	//==================================================================================
	//========== class TableRow =============================
	//==================================================================================
	class TableRow extends LinearLayout {
		/**
		 * Fixes the number of columns used to split the narrowest display dimension in
		 * calculateCellWidth.
		 */
		protected static final int mNumberOfColumns = 8;
		protected int mPadding = 0;
		protected int mCellWidth = 0;
		Context mContext;
		
		//========== TableRow =============================
		TableRow( Context c ) {
			super( c );
			mContext = c;
			mPadding = ViewHelper.dpToPx( 4 );
			// Padding is added once to the measured width; the same value is used for header and
			// data cells, so their columns line up.
			mCellWidth = calculateCellWidth() + mPadding;
			AbsListView.LayoutParams rowParams = new AbsListView.LayoutParams( AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT );
			setLayoutParams( rowParams );
			setOrientation( LinearLayout.HORIZONTAL );
			setBackgroundColor( Color.WHITE );
		}

		//========== calculateCellWidth =============================
		protected int calculateCellWidth() {
			TextView t = ViewHelper.newTextViewSmall( mContext, "12345678901234" );
			// Takes the wider of a 14-character sample text and an eighth of the narrow side; for
			// example a 720 px side gives 90 px, and a text measuring 120 px wins with 120.
			return Math.max( ViewHelper.measureTextViewWidth( t ), ViewHelper.getNarrowestDisplayDimension() / mNumberOfColumns );
		}
		
		//========== makeCorrectNumberOfColumns =============================
		protected void makeCorrectNumberOfColumns(int requiredColumns, int actualColumns ) {
			// Grows or shrinks the row to requiredColumns; for example required 3 and actual 1
			// adds two cells, while required 3 and actual 5 removes two.
			for ( int column = actualColumns; column < requiredColumns; ++column ) {
				addCell();
			}
			for ( int column = requiredColumns; column < actualColumns; ++column ) {
				// Always removes at index requiredColumns, because each removal shifts the later
				// cells down by one.
				removeCell( requiredColumns );
			}
		}
		
		//========== addCell =============================
		public void addCell() {
		}
		
		//========== removeCell =============================
		public void removeCell(int position) {
		}
		
	}	// class TableRow
	

	//==================================================================================
	//========== class DataTableRowView =============================
	//==================================================================================
	class DataTableRowView extends TableRow implements View.OnClickListener {
		
		protected int mNumberOfCells = 0;
		ArrayList<TableDataCell> mColumns = new ArrayList<TableDataCell>();
		boolean mPositionSet = false;
		int mPosition = 0;

		//========== DataTableRowView =============================
		DataTableRowView( Context c, boolean addCells ) {
			super( c );
			
			// Builds one time column plus one column per displayed channel before the first bind.
			int[] onChannels = Interface.getListOfDisplayChannels();
			makeCorrectNumberOfColumns( onChannels.length + 1, mColumns.size() );
			
			// The whole row is the click target for choosing the selected sample.
			setClickable( true );
			setOnClickListener( this );
		}
		
		//========== addCell =============================
		@Override public void addCell() {
			// A blank data cell, black text, tag 0; its text is filled later by setCellText.
			TableDataCell v = new TableDataCell( mContext, mCellWidth, mPadding, "", Color.BLACK, 0 );
			addView( v );
			mColumns.add( v );
		}
		
		//========== removeCell =============================
		@Override public void removeCell(int column ) {
			TableDataCell c = mColumns.get( column );
			removeView( c );
			// column is an int, so this is the index overload of remove, matching the removeView
			// just above.
			mColumns.remove( column );
		}
		
		//========== setCellText =============================
		private void setCellText ( int column, String text ) {
			// A column past the current cell count is ignored instead of failing, since the
			// channel list can change between binds.
			if ( column < mColumns.size() ) {
				TableDataCell c = mColumns.get( column );	// May not exist after changing channel
				c.updateText( text );
			}
		}	
		
		//========== update =============================
		public void update( int position ) {
			mPositionSet = true;
			mPosition = position;
			// Column 0 holds the time of this sample index, formatted for the current x-axis
			// scale.
			setCellText( 0, xAxisScale.getFormattedTimeForCurrentScale( position ));	// Time

			boolean bHighlightSelectedPoint = Interface.isSelectedPoint( position );
			// The row turns light grey only when this sample is the selected one and highlighting
			// is enabled; otherwise it is white.
			if ( bHighlightSelectedPoint && Interface.isSelectedPositionHighlighted() ) {
				bHighlightSelectedPoint = true;
			} else
				bHighlightSelectedPoint = false;
			setBackgroundColor(  bHighlightSelectedPoint ? Color.LTGRAY : Color.WHITE );

			int[] onChannels = Interface.getListOfDisplayChannels();
			int dataColumns = onChannels.length;
			// Reconciled on every bind, because a recycled row may have been built for a different
			// channel list.
			makeCorrectNumberOfColumns( dataColumns + 1, mColumns.size() );
			
			for ( int i = 0; i < onChannels.length; ++i) {
				int	channel = onChannels[i];
				// Channel values start at column 1, after the time column, in display-channel
				// order.
				setCellText( i + 1, Interface.getFormattedSample( channel, position ));	// Channel data
			}
		}

		//========== onClick =============================
		@Override public void onClick(View view) {
			Log.d( "Click", "position " + Integer.toString( mPosition ) );
			// The selection is always stored, but a reposition is requested only when highlighting
			// is enabled.
			Interface.setSelectedPoint( mPosition );
			if ( Interface.isSelectedPositionHighlighted() )
				Interface.reposition();
		}
	}	// class DataTableRowView
	
	
	//==================================================================================
	//========== class TableCell =============================
	//==================================================================================
	class TableCell extends LinearLayout {
		
		//========== TableCell =============================
		TableCell(Context c, int w, int padding ) {
			super( c );
			mNewCells++;		// Debug
			// Fixed width w with wrapping height, so every cell in a column gets the same width as
			// its header cell.
			LayoutParams textviewParams = new LayoutParams( w, LayoutParams.WRAP_CONTENT );
			setLayoutParams( textviewParams );
			setGravity( Gravity.CENTER_HORIZONTAL );
		}
		
	}	// class TableCell
	
	
	//==================================================================================
	//========== class TableDataCell =============================
	//==================================================================================
	class TableDataCell extends TableCell {
		TextView 	mTextView;

		//========== TableDataCell =============================
		TableDataCell( Context c, int w, int padding, String legend, int textcolour, int tag ) {
			super( c, w, padding );
			// The legend is only the initial text; it is replaced with "-" two lines below until
			// updateText sets a value.
			mTextView = ViewHelper.newTextViewSmall( c, legend );
			mTextView.setTextColor( textcolour );
			mTextView.setTag( Integer.valueOf( tag ));
			mTextView.setText( "-" );
			mTextView.setPadding( padding, padding, padding, padding );
			mTextView.setGravity( Gravity.CENTER_HORIZONTAL );
			addView( mTextView );
		}
		
		//========== updateText =============================
		public void updateText( String s ) {
			mTextView.setText( s );
		}
	}	// class TableDataCell
	
	
	//==================================================================================
	//========== class DataTableHeaderView =============================
	//==================================================================================
	private class DataTableHeaderView extends TableRow {
		/**
		 * Header cells kept in their own list, separate from the data cells that rows hold.
		 */
		ArrayList<TableHeaderCell> mColumns = new ArrayList<TableHeaderCell>();
		
		//========== DataTableHeaderView =============================
		DataTableHeaderView( Context c ) {
			super( c );
			mNewHeaderViews++;	// Debugging
			// Fills the header straight away so it shows labels before the first redraw.
			update();
		}

		//========== update =============================
		public void update() {
			String scaleString = xAxisScale.getScaleLabel();
			String legend = xAxisScale.getTableTimeLegend();

			int[] displayedChannels = Interface.getListOfDisplayChannels();
			makeCorrectNumberOfColumns( displayedChannels.length + 1, mColumns.size() );

			// Column 0 shows the time scale label with the time legend on a black background.
			setCellText( 0, scaleString, legend, Color.BLACK );
			for ( int i = 0; i < displayedChannels.length; ++i ) {
				int channel = displayedChannels[ i ];
				// Each channel column shows name and units on the channel's own colour.
				setCellText( i + 1, Interface.getChannelName( channel ), Interface.getChannelUnits( channel ), Interface.getChannelColor( channel ));	
			}
		}	

		//========== addCell =============================
		@Override public void addCell() {
			// Placeholder cell; update replaces name, units and colour.
			TableHeaderCell v = new TableHeaderCell( mContext, mCellWidth, mPadding, "-", "", Color.BLACK );
			addView( v );
			mColumns.add( v );
		}
		
		//========== removeCell =============================
		@Override public void removeCell( int column ) {
			TableHeaderCell c = mColumns.get( column );
			removeView( c );
			mColumns.remove( column );
		}
		
		//========== setCellText =============================
		private void setCellText ( int column, String name, String units, int backgroundColor ) {
			// Columns past the current count are skipped, matching the data rows' setCellText.
			if ( column < mColumns.size() ) {
				TableHeaderCell c = mColumns.get( column );
				c.update( name, units, backgroundColor );
			}
		}	
	}	// class DataTableHeaderView


	//==================================================================================
	//========== class TableHeaderCell =============================
	//==================================================================================
	class TableHeaderCell extends TableCell {
		TextView 	mSensorName;
		TextView	mSensorUnits;

		//========== TableHeaderCell =============================
		TableHeaderCell( Context c, int w, int padding, String name, String units, int backgroundColor ) {
			super( c, w, padding );
			// The background carries the column colour, and setTextParameters makes both lines
			// white on top of it.
			setBackgroundColor( backgroundColor );
			setOrientation( LinearLayout.VERTICAL );
			mSensorName = ViewHelper.newTextViewSmall( c, name );
			mSensorUnits = ViewHelper.newTextViewSmall( c, units );
			setTextParameters( mSensorName );
			setTextParameters( mSensorUnits );
			addView( mSensorName );
			addView( mSensorUnits );
		}
		
		//========== setTextParameters =============================
		protected void setTextParameters(TextView t) {
			t.setTextColor( Color.WHITE );	 
			t.setGravity( Gravity.CENTER_HORIZONTAL );
			// One line each keeps the header cell at two text lines high.
			t.setLines( 1 );
		}
		
		//========== update =============================
		public void update( String name, String units, int backgroundColor ) {
			mSensorName.setText( name );
			mSensorUnits.setText( units );
			setBackgroundColor( backgroundColor );
		}
	}	// class TableHeaderCell


}	// class TableListFragment
