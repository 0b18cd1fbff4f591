package com.quaderen.easysense;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

// Popup windows are DialogFragments that can be layed out as a series of Linear layouts inside
// another Linear layout (that has been details via xml).
// 
//  This hides a few dependencies :-)

public class Popup extends DialogFragment
{
	/**
	 * Static, so it holds the most recently created popup's view. Helpers that use it act on the
	 * newest popup, not necessarily this instance.
	 */
	protected static View mRootView = null;
	static Popup mThisPopup = null;
	protected String mTitle = "!!!!!";
	Context mContext = null;
	// used for debugging elements of delayed screen construction
	protected long mNewTime = java.lang.System.currentTimeMillis();
	protected long mCreateTime = 0;
	protected long mDestroyTime = 0;
	protected float mPickerTextSize = 20;

	@Override
	public void onAttach( Activity activity )
		{
		super.onAttach( activity );
		}

	@Override
	public void onDestroyView()
		{
		// Only clears the message for retained instances that still have a dialog.
		if( getDialog() != null && getRetainInstance() )
			getDialog().setDismissMessage( null );
		super.onDestroyView();
		}

	public void invokePopup( Popup f, String tag )
		{
		FragmentManager fragmentManager = getFragmentManager();
		// Adds f as a fragment, not via show(), and puts it on the back stack so Back removes it.
		fragmentManager.beginTransaction().add( f, tag ).addToBackStack( null ).commit();
		}

	public void invokePopupWithoutBackstack( Popup f, String tag )
		{
		FragmentManager fragmentManager = getFragmentManager();
		fragmentManager.beginTransaction().add( f, tag ).commit();
		}

	public void invokePopup( FragmentManager fragmentManager, String tag )
		{
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// show() commits the transaction itself.
		show( ft, tag );
		}

	@Override
	public void onCreate( Bundle savedInstanceState )
		{
		super.onCreate( savedInstanceState );
		EasySense.fragmentMessage( "onCreate " + this.getClass().toString() );
		mCreateTime = java.lang.System.currentTimeMillis();
		// The progress message shown here is hidden again in onStart, once the dialog is visible.
		Interface.updateProgress("Info", "Please wait");
		}

	@Override
	public void onDestroy()
		{
		super.onDestroy();
		mDestroyTime = java.lang.System.currentTimeMillis();
		// Menu visibility is restored whenever any popup is destroyed.
		EasysenseMenu.setMenuVisible(true);
		}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
		{
		super.onCreateView( inflater, container, savedInstanceState );
		long startTime = java.lang.System.currentTimeMillis();
		// Retained instances survive configuration changes. onDestroyView clears the dismiss
		// message so the retained dialog is not dismissed when its view is torn down.
		setRetainInstance( true );
		mContext = inflater.getContext();
		FragmentManager f = getFragmentManager();

		if( f == null )
			EasySense.fragmentMessage( "null fragmentManager" );

		// Inflate the layout for this fragment
		mRootView = inflater.inflate( R.layout.popup, container, false );
		// pad border
		LinearLayout list = (LinearLayout)mRootView.findViewById( R.id.idPopupItems );
		int padding = EasySense.getPopupBorder();
		// symmetrical padding
		list.setPadding( padding, padding, padding, padding );
		// top right corner
		getDialog().getWindow().setGravity( Gravity.TOP | Gravity.RIGHT );
		//making it only as wide as is needed
		WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		getDialog().getWindow().setAttributes( params );
		EasySense.fragmentMessage( "Popup createView started after" + Long.toString( startTime - mNewTime ) + " in " + Long.toString( java.lang.System.currentTimeMillis() - mNewTime ) );
		return mRootView;
		}

	public void setBackgroundColorForPopup( int c )
		{
		LinearLayout list = (LinearLayout)mRootView.findViewById( R.id.idPopupItems );
		list.setBackgroundColor( c );
		}

	// changes the margins of a linear layout, with no start margin
	public void setLinearLayoutMargin( LinearLayout l, int m )
		{
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)l.getLayoutParams();

		// Views without layout params yet, i.e. not added to a parent, are left unchanged.
		if( lp != null )
			{
			lp.setMargins( m, m, m, m );
			// The start margin is cleared after the uniform margins are set, so the left or start
			// side ends up at 0.
			lp.setMarginStart( 0 );
			l.setLayoutParams( lp );
			}
		}

	// This is sent when the dialog is on the screen, just prior to interaction
	@Override
	public void onStart()
		{
		super.onStart();
		// set layout parms on each contianer so content width determines screen width
		forceWrapContent( mRootView );
		Interface.hideProgress();
		}

	@Override
	public void onSaveInstanceState( Bundle outState )
		{
		outState.putString( "fragment", this.getClass().toString() );
		super.onSaveInstanceState( outState );
		EasySense.fragmentMessage( "onSaveInstanceState for " + this.getClass().toString() + outState.toString() );
		}

	/**
	 * Walks up from the given view and sets each ancestor's width to WRAP_CONTENT, so the dialog
	 * window is sized by its content. A layout is requested once, on the topmost view.
	 */
	protected void forceWrapContent( View v )
		{
		// Start with the provided view
		View current = v;

		// Travel up the tree until fail, modifying the LayoutParams
		do
			{
			// Get the parent
			ViewParent parent = current.getParent();

			// Check if the parent exists
			if( parent != null )
				{
				// Get the view
				try {
					// The top parent is a ViewParent that is not a View. The cast then fails and
					// ends the walk.
					current = (View)parent;
					}
				catch( ClassCastException e )
					{
					// This will happen when at the top view, it cannot be cast to a View
					break;
				}

				// Modify the layout
				if( current != null && current.getLayoutParams() != null )
					current.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
				}
			}
		while( current.getParent() != null );

		// Request a layout to be re-done
		current.requestLayout();
	}

	public View getRootView()
		{
		return mRootView;
		}

	public void addTitle( String title )
		{
		mTitle = title;
		getDialog().getWindow().setTitle( mTitle );
		}

	public LinearLayout newHorizontalLayout()
		{
		LinearLayout l = new LinearLayout( mContext );
		l.setOrientation( LinearLayout.HORIZONTAL );
		return l;
		}

	public LinearLayout newHorizontalLayout( Float w )
		{
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, w );
		LinearLayout l = newHorizontalLayout();
		l.setLayoutParams( p );
		return l;
		}

	public LinearLayout newHorizontalLayout( int x, int y, Float w )
		{
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams( x, y, w );
		LinearLayout l = newHorizontalLayout();
		l.setLayoutParams( p );
		return l;
		}

	public LinearLayout newHorizontalLayout( int x, int y )
		{
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams( x, y );
		LinearLayout l = newHorizontalLayout();
		l.setLayoutParams( p );
		return l;
		}

	public LinearLayout newVerticalLayout( Float w )
		{
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, w );
		LinearLayout l = newVerticalLayout();
		l.setLayoutParams( p );
		return l;
		}

	public LinearLayout newVerticalLayout()
		{
		LinearLayout l = new LinearLayout( mContext );
		l.setOrientation( LinearLayout.VERTICAL );
		return l;
		}

	public TextView newTextViewMedium( String s )
		{
		TextView t = new TextView( mContext );
		t.setText( s );
		t.setTextAppearance( mContext, android.R.style.TextAppearance_Medium );
		return t;
		}

	public TextView newTextViewSmall( String s )
		{
		TextView t = new TextView( mContext );
		t.setText( s );
		t.setTextAppearance( mContext, android.R.style.TextAppearance_Small );
		return t;
		}

	// creates a layout with a width depending on the content INSIDE it and the
	// padding added.
	public LinearLayout newMinimumWidth( int x )
		{
		LinearLayout minimumWidth = newHorizontalLayout();
		minimumWidth.setPadding( x, 0, 0, 0 );
		return minimumWidth;
		}

	public LinearLayout newDividerWithPadding( int padding )
		{
		LinearLayout l = newVerticalLayout();
		l.setPadding( padding, padding, padding, padding );
		return l;
		}
	
	LinearLayout newBox()
		{
		return newDividerWithPadding( 10 );
		}

	public TextView newTitle( String title )
		{
		TextView t = new TextView( mContext );
		t.setBackgroundColor( Color.DKGRAY );
		t.setTextColor( Color.WHITE );
		t.setText( title );
		t.setTextSize( 20 );
		t.setHeight( 50 );
		return t;
		}

	public Button newControlButton( String s, int g )
		{
		Button button = new Button( mContext );
		button.setText( s );
		button.setGravity( g | Gravity.CENTER_VERTICAL );
		button.setTextColor( getResources().getColor( android.R.color.holo_blue_dark ) );
		button.setTextAppearance( mContext, android.R.style.TextAppearance_Small );
		// Overrides the text color set two lines earlier. setTextAppearance may also reset the
		// color, so this line has to come after it.
		button.setTextColor( Color.WHITE );
		button.setBackgroundColor( Color.RED );
		// The background resource replaces the plain color set above. The cast needs round_corners
		// to inflate as a GradientDrawable.
		button.setBackgroundResource( R.drawable.round_corners );
		GradientDrawable drawable = (GradientDrawable)button.getBackground();
		drawable.setColor( Color.RED );
		return button;
		}

	// adds a view as a new line of the popup
	public void addLine( View v )
		{
		// Null views are ignored. The popup's view must already exist, because mRootView is used.
		if( v != null )
			{
			LinearLayout list = (LinearLayout)mRootView.findViewById( R.id.idPopupItems );
			list.addView( v );
			}
		}

	// adds a section & formats in preparation for something more complicated
	public void addSection( View v )
		{
		if( v != null )
			{
			int pad = 5;
			v.setPadding( pad, pad, pad, pad );
			LinearLayout list = (LinearLayout)mRootView.findViewById( R.id.idPopupItems );
			list.addView( v );
			// A spacer in the popup background color follows each section, so sections appear
			// separated.
			LinearLayout padding = ViewHelper.newSectionWithMargin( 0 );
			padding.setBackgroundColor( EasySense.getPopupBackgroundColor() );
			padding.setPadding( pad, pad, pad, pad );
			list.addView( padding );
			}
		}

	// used to add a line that may be short and so does not need to fill the line exactly
	public LinearLayout wrapView( View v, int g, int x, int y )
		{
		LinearLayout wrapper = newHorizontalLayout( x, y );
		wrapper.setGravity( g );
		wrapper.addView( v );
		return wrapper;
		}

	// used to add a check box to a line which may have multiple elements added to it
	public CheckBox addCheckBoxToLine( LinearLayout l, String prompt )
		{
		TextView t = new TextView( mContext );
		t.setText( prompt );
		CheckBox c = new CheckBox( mContext );
		l.addView( c );
		l.addView( t );
		return c;
		}

	// used to add a check box alone on a line
	public CheckBox addCheckbox( String prompt )
		{
		LinearLayout l = newHorizontalLayout();
		CheckBox c = addCheckBoxToLine( l, prompt );
		addLine( l );
		return c;
		}

	public Switch newSwitch()
		{
		Switch s = new Switch( mContext );
		s.setGravity( Gravity.RIGHT );
		return s;
		}

	public void addNumberPicker()
		{
		LinearLayout l = newHorizontalLayout();
		NumberPicker n = new NumberPicker( mContext );
		String[] v = {"None", "One Long String", "Two String", "Three"};
		StringFormatter f = new StringFormatter( v );
		n.setFormatter( f );
		// Values run from 1 to v.length and start at 2, so the second string is selected first.
		n.setMaxValue( v.length );
		n.setMinValue( 1 );
		n.setValue( 2 );
		n.setWrapSelectorWheel( true );
		n.setDescendantFocusability( NumberPicker.FOCUS_BLOCK_DESCENDANTS );
		n.setDisplayedValues( v );
		l.addView( n );
		addLine( l );
		}

	public NumberPicker newNumberPicker( String[] s )
		{
		NumberPicker n = new NumberPicker( mContext );
		StringFormatter f = new StringFormatter( s );
		n.setFormatter( f );
		// Needs at least two strings, because the initial value 2 must lie within 1..s.length.
		n.setMaxValue( s.length );
		n.setMinValue( 1 );
		n.setValue( 2 );
		n.setWrapSelectorWheel( true );
		n.setDisplayedValues( s );
		n.setDescendantFocusability( NumberPicker.FOCUS_BLOCK_DESCENDANTS );
		return n;
		}

	public void onButtonClick( View v )
		{
		// default is to dismiss
		dismiss();
		}

	public void OnFileClicked( File file )
		{
		}

	public View addPadding( View v, int padding )
		{
		// symmetrical padding 
		v.setPadding( padding, padding, padding, padding );
		return v;
		}

	public void onCheckedChanged( CheckBox c, boolean isChecked )
		{
		}

	public void onClick( View v )
		{
		}

	public void test()
		{
		}

	// SAMPLE CODE FOR CLASS

	public class PopupListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
		{
		@Override
		public int getCount()
			{
			return 0;
			}

		@Override
		public Object getItem( int position )
			{
			return null;
			}

		@Override
		public long getItemId( int position )
			{
			return 0;
			}

		@Override
		public View getView( int position, View convertView, ViewGroup parent )
			{
			return newVerticalLayout();
			}

		@Override
		public void onItemClick( AdapterView<?> parent, View view, int position, long id )
			{
			}

		}

	// again simple sample code.
	// In this case an integer entered into a box
	public class PopupEnterInteger extends EditText implements TextWatcher, OnFocusChangeListener
		{
		int mValue;
		int mStartValue;
		View mView;
		int mMax;
		int mMin;

		PopupEnterInteger( Context c, int current, int min, int max )
			{
			super( c );
			mValue = current;
			mStartValue = current;
			mView = this;
			mMax = max;
			mMin = min;
			setText( Integer.toString( mValue ) );
			setInputType( InputType.TYPE_CLASS_NUMBER );
			setRawInputType( InputType.TYPE_CLASS_NUMBER );
			addTextChangedListener( this );
			setFocusable( true );
			setOnFocusChangeListener( this );
			}

		public void displayValue()
			{
			setText( Integer.toString( mValue ) );
			}

		public int getValue()
			{
			return mValue;
			}

		public void setValue( int value )
			{
			mValue = value;
			displayValue();
			}

		// This is needed to get the on-screen keyboard working reliably
		@Override
		public void onFocusChange( View v, boolean hasFocus )
			{
			// Showing the keyboard is posted to run after focus has settled, which is what makes
			// the on-screen keyboard appear.
			if( hasFocus && isEnabled() && isFocusable() ) // when showing the keyboard its DEFINITELY not disabled.
				post( new Runnable() {
						@Override
						public void run()
							{
							InputMethodManager imm = (InputMethodManager)Popup.this.mContext.getSystemService( Context.INPUT_METHOD_SERVICE );
							imm.showSoftInput( mView, hasFocus ? InputMethodManager.SHOW_IMPLICIT : InputMethodManager.HIDE_IMPLICIT_ONLY );
							}
					} );
			}

		@Override
		public void onTextChanged( CharSequence s, int start, int before, int count )
			{
			String string = s.toString();
			// Empty text becomes 0, which falls back to the start value only when 0 lies outside
			// min..max.
			int value = 0;

			if( !string.contentEquals( "" ) )
				{
				try
					{
					value = Integer.valueOf( string );
					}
				catch( Exception e )
					{
					value = mStartValue;
					}
				}
			// Input above the maximum is replaced by the start value and rewritten into the field.
			// That rewrite calls this watcher again with the start value. With min 1, max 10 and
			// start 5, typing 42 puts 5 back. Input below the minimum may be the start of a longer
			// number, so it stays in the field while the start value holds.
			if( value < mMin || value > mMax )
				{
				if( value > mMax )
					setText( Integer.toString( mStartValue ) );
				value = mStartValue;
				}
			mValue = value;
			}

		@Override
		public void beforeTextChanged( CharSequence s, int start, int count, int after )
			{
			}

		@Override
		public void afterTextChanged( Editable s )
			{
			Editable t = getText();
			String string = t.toString();
			int value = 0;

			if( !string.contentEquals( "" ) )
				{
				try
					{
					value = Integer.valueOf( string );
					}
				catch( Exception e )
					{
					value = mStartValue;
					}
				}
			if( value < mMin || value > mMax )
				value = mStartValue; // maintain current value
			mValue = value;
			}

		}

	// replacement popup ListView
	public class PopupListView extends ListView
		{
		public PopupListView( Context context )
			{
			super( context );
			}

		@Override
		protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
			{
			// Width is measured from every adapter row plus horizontal padding and forced EXACTLY,
			// so the parent's width spec is ignored and the list is as wide as its widest row.
			super.onMeasure( MeasureSpec.makeMeasureSpec( meathureWidthByChilds() + getPaddingLeft() + getPaddingRight(), View.MeasureSpec.EXACTLY ), heightMeasureSpec );
			}

		public void setVisible( boolean bVisible )
			{
			setVisibility( bVisible ? VISIBLE : GONE );
			}

		/**
		 * Reuses one view across all rows as the convert view and measures each with unspecified
		 * specs (0, 0). With three rows measuring 80, 140 and 120 px it returns 140.
		 */
		public int meathureWidthByChilds()
			{
			int maxWidth = 0;
			View view = null;

			// getAdapter() is read on every pass, so this must only run once an adapter has been
			// set.
			for( int i = 0; i < getAdapter().getCount(); i++ )
				{
				view = getAdapter().getView( i, view, this );
				view.measure( 0, 0 );

				if( view.getMeasuredWidth() > maxWidth )
					maxWidth = view.getMeasuredWidth();
				}
			return maxWidth;
			}

		}

	// A vertical list of simple list items or any views wrapped as items
	public class PopupSimpleListView extends LinearLayout
		{
		Context mContext = null;

		PopupSimpleListView( Context c )
			{
			super( c );
			this.setOrientation( LinearLayout.VERTICAL );
			mContext = c;
			}

		public void addListItem( PopupSimpleListItem i )
			{
			addView( i );
			}

		public void addAnyViewAsItem( View v, int item )
			{
			PopupSimpleListItem i = new PopupSimpleListItem( mContext );
			i.addItem( v, item );
			addView( i );
			}
		}

	public class PopupTwoColumnListItem extends PopupSimpleListItem
		{
		TextView mLeftColumn = null;
		View mRightColunm = null;
		int mWidth = 0;
		int mRightColumnWidth = 0;

		PopupTwoColumnListItem( Context c, int width, int rightWidth )
			{
			super( c );
			mWidth = width;
			mRightColumnWidth = rightWidth;
			}

		PopupTwoColumnListItem( Context c, int width, int rightWidth, TextView l, View r )
			{
			super( c );
			mWidth = width;
			mRightColumnWidth = rightWidth;
			setViews( l, r );
			}

		public void setRightColumnWidth( int w )
			{
			mRightColumnWidth = w;
			}

		public void setViews( TextView l, View r )
			{
			mLeftColumn = l;
			mRightColunm = r;
			this.setOrientation( LinearLayout.HORIZONTAL );
			addView( mLeftColumn );
			addView( mRightColunm );
			// The left column takes what is left of the total width after the right column. Set
			// the right width before calling this. With 300 and 100 it gets 200.
			mLeftColumn.setWidth( mWidth - mRightColumnWidth );
			}
		}

	// This is all a list of labels and controls
	// Cursor list adaptors require a layout and in general this followes the line of
	// rows etc. - but that requires a query of the screen size.
	// A misssing control means its easy to get a jumbled layout. No point in being
	// too fancy with it.
	public class PopupTwoColumnSelectableListItem extends PopupSimpleListItem implements View.OnClickListener
		{
		boolean mSelectable = true;
		TextView mCol2View = null;
		int mArrowSize = 0;
		int mArrowPadding;
		String mLabel, mLabel2;
		int mHightlightColor;
		boolean mHasDivider;
		LinearLayout mCompoundItem;
		LinearLayout mTextArea;
		TextView mCol1View;
		TextView mTextButton;
		Popup mPopup;

		PopupTwoColumnSelectableListItem( Context c, String label, String content )
			{
			super( c );
			mLabel = label;
			mLabel2 = content;
			mContext = c;
			mHightlightColor = getResources().getColor( android.R.color.holo_blue_dark );
			int textPadding = 10;

			mCompoundItem = ViewHelper.newHorizontalLayout( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
			mCompoundItem.setOrientation( LinearLayout.HORIZONTAL );
			mCompoundItem.setBackgroundColor( Color.WHITE );

			setLayoutParams( new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT ) );
			setOrientation( LinearLayout.VERTICAL );
			setBackgroundColor( Color.WHITE );
			setPadding( 0, 0, 0, 0 );

			mTextArea = newHorizontalLayout( new Float( 0.9f ) );
			LinearLayout textBoxes = newHorizontalLayout( new Float( 0.9f ) );
			textBoxes.setLayoutParams( new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT ) );

			mCol1View = newTextViewMedium( mLabel );
			mCol2View = newTextViewMedium( mLabel2 );
			mTextButton = ViewHelper.newTextViewLarge( mContext, ">" );
			mTextButton.setGravity( Gravity.RIGHT );
			mCol2View.setGravity( Gravity.RIGHT );
			
			textBoxes.addView( mCol1View );
			textBoxes.addView( mCol2View );
			textBoxes.addView( mTextButton );
			textBoxes.setPadding( textPadding, textPadding, textPadding, textPadding );
			addView( textBoxes );

			LinearLayout buttonContainer = newHorizontalLayout( new Float( 0.1f ) );
			buttonContainer.setGravity( Gravity.RIGHT | Gravity.CENTER_VERTICAL );

			// mSelectable is always true here and mArrowPadding is still 0 at this point.
			if( mSelectable )
				{
				mTextButton.setTextColor( getResources().getColor( android.R.color.holo_blue_dark ) );
				mTextButton.setPadding( mArrowPadding, 0, 0, 0 );
				mTextButton.setOnClickListener( this );
				}
			}

		public int getFirstColumnDesiredWidth()
			{
			return getViewDesiredWidth( mCol1View );
			}

		public int getSecondColumnDesiredWidth()
			{
			return getViewDesiredWidth( mCol2View );
			}

		public int getNavigationDesiredWidth()
			{
			return getViewDesiredWidth( mTextButton );
			}

		/**
		 * Every width includes the arrow padding, even for a null view.
		 */
		public int getViewDesiredWidth( TextView t )
			{
			int width = ViewHelper.getArrowPadding( mContext );

			if( t != null )
				width += ViewHelper.measureTextViewWidth( t );
			return width;
			}

		public void setWidths( int col1Width, int col2Width, int buttonWidth )
			{
			mCol1View.setWidth( col1Width );
			mCol2View.setWidth( col2Width );
			mTextButton.setWidth( buttonWidth );
			}
		
		@Override
		public void onClick( View v )
			{
			if( mPopup != null )
				{
				// The next popup is added without a back stack entry before the current one is
				// dismissed, so Back will not return to the previous level.
				invokePopupWithoutBackstack( mPopup, "wizard" );
				mThisPopup.dismiss();
				}
			}

		}

	// A list of TwoColumn things that can be selected to move on to the next level
	public class PopupTwoColumnList extends LinearLayout
		{
		int mCol1Width = 0;
		int mCol2Width = 0;
		int mNavWidth = 0;  // width of the next button
		ArrayList<PopupTwoColumnSelectableListItem> mItems = new ArrayList<PopupTwoColumnSelectableListItem> ();

		PopupTwoColumnList( Context c )
			{
			super( c );
			setOrientation( LinearLayout.VERTICAL );
			}

		/**
		 * Each addition widens the shared column widths to the largest seen so far and reapplies
		 * them to every row, so all rows stay aligned.
		 */
		public void addListItem( PopupTwoColumnSelectableListItem l )
			{
			mItems.add( l );
			mCol1Width = Math.max( mCol1Width, l.getFirstColumnDesiredWidth() );
			mCol2Width = Math.max( mCol2Width, l.getSecondColumnDesiredWidth() );
			mNavWidth = Math.max( mNavWidth, l.getNavigationDesiredWidth() );
			addView( l );
			// Resize
			for( int i = 0; i < mItems.size(); i++ )
				{
				PopupTwoColumnSelectableListItem p = mItems.get( i );
				p.setWidths( mCol1Width, mCol2Width, mNavWidth );
				}
			}
		}

	// provided because borders i.e. dividers go with list items even if the list items aren't aware of them.
	public class PopupItemWithDivider extends LinearLayout
		{
		PopupItemWithDivider( Context c, View v )
			{
			super( c );
			setOrientation( LinearLayout.VERTICAL );
			addView( v );
			addView( ViewHelper.getDivider( Popup.this.mContext ) );
			}
		}

	// Multicolumn highlightable rows i.e. lists of item which have a asubscription that
	// should open some other UI.
	public class PopupSelectableListItem extends PopupSimpleListItem implements View.OnClickListener
		{
		// Multicolumn are in general harder. Finite arrays which move slightly
		// adding in extra columns and controlling the layout will be harder.
		// maybe provide text view only and just define rules for formatiing in code ...

		TextView mDescriptionView = null;
		int mArrowSize = 0;
		int mArrowPadding;
		String mLabel;
		int mHightlightColor;
		boolean mHasDivider;
		LinearLayout mCompoundItem;
		LinearLayout mTextArea;
		TextView mLabelView;
		TextView mTextButton;
		Popup mPopup;

		PopupSelectableListItem( Context c, String label, Popup p, boolean hasDivider )
			{
			super( c );
			mLabel = label;
			mContext = c;
			mPopup = p;
			mHasDivider = hasDivider;
			mHightlightColor = getResources().getColor( android.R.color.holo_blue_dark );
			int textPadding = 10;

			mCompoundItem = ViewHelper.newHorizontalLayout( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
			mCompoundItem.setOrientation( LinearLayout.HORIZONTAL );
			mCompoundItem.setBackgroundColor( Color.WHITE );

			setLayoutParams( new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT ) );
			setOrientation( LinearLayout.VERTICAL );
			setBackgroundColor( Color.WHITE );
			setPadding( 0, 0, 0, 0 );

			mTextArea = newVerticalLayout( new Float( 0.9f ) );
			mLabelView = newTextViewMedium( mLabel );
			mTextArea.addView( mLabelView );
			mTextArea.setPadding( textPadding, textPadding, textPadding, textPadding );
			// mArrowSize starts at 0, so the arrow metrics are always loaded here.
			if( mArrowSize == 0 )
				{
				mArrowSize = ViewHelper.getArrowWidth( mContext );
				mArrowPadding = ViewHelper.getArrowPadding( mContext );
				}
			LinearLayout buttonContainer = ViewHelper.newVerticalLayout( mArrowSize + mArrowPadding, LayoutParams.MATCH_PARENT );
			buttonContainer.setGravity( Gravity.RIGHT | Gravity.CENTER_VERTICAL );

			// The arrow is only shown when there is a next popup to open.
			if( mPopup != null )
				{
				TextView t = ViewHelper.newTextViewLarge( mContext, ">" );
				mTextButton = t;
				t.setTextColor( getResources().getColor( android.R.color.holo_blue_dark ) );
				buttonContainer.addView( t );
				buttonContainer.setPadding( mArrowPadding, 0, 0, 0 );
				t.setOnClickListener( this );
				}

			mCompoundItem.addView( mTextArea );
			mCompoundItem.addView( buttonContainer );
			// With a divider, addItem also tags the item with 0 and appends the divider below it.
			if( mHasDivider )
				{
				addItem( mCompoundItem, 0 ); // set tag etc.
				}
			else
				{
				addView( mCompoundItem );
				}

			mCompoundItem.setClickable( true );
			mCompoundItem.setOnClickListener( this );
			}

		@Override
		public void onClick( View v )
			{
			if( mPopup != null )
				{
				// Dismisses the static mThisPopup rather than this fragment, so mThisPopup must
				// point at the currently showing popup before a row is tapped.
				invokePopupWithoutBackstack( mPopup, "wizard" );
				mThisPopup.dismiss();
				}
			}

		}

	// Used as a basis for more complex list items which have selection/dividers etc.
	// May have to make this public so other can use it to create selectable lists
	public class PopupSimpleListItem extends LinearLayout
		{
		Context mContext = null;

		PopupSimpleListItem( Context c )
			{
			super( c );
			mContext = c;
			this.setOrientation( LinearLayout.VERTICAL );
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
			this.setLayoutParams( lp );
			}

		/**
		 * The tag is an Integer on this item, not on v. A divider always follows the view.
		 */
		public void addItem( View v, int tag )
			{
			setTag( new Integer( tag ) );
			addView( v );
			addView( ViewHelper.getDivider( mContext ) );
			}
		}

	public class PopupCheckbox extends PopupSimpleListItem
		{
		CheckBox mCheckbox = null;

		PopupCheckbox( Context c, String s, Boolean checked )
			{
			super( c );
			LinearLayout.LayoutParams lp;
			lp = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
			setLayoutParams( lp );
			setOrientation( LinearLayout.VERTICAL );
			setBackgroundColor( Color.WHITE );
			mCheckbox = ViewHelper.newCheckBoxViewMedium( c, s, checked );
			addItem( mCheckbox, 0 ); // set tag etc.
			}

		public void setChecked( boolean c )
			{
			mCheckbox.setChecked( c );
			}

		public void setCheckedListener( CompoundButton.OnCheckedChangeListener l )
			{
			mCheckbox.setOnCheckedChangeListener( l );
			}

		public void setCheckboxTag( int i )
			{
			mCheckbox.setTag( new Integer( i ) );
			}

		}

	// Base picker which supports any other pickers such as a finite array of text values
	// or one of the time or number pickers.
	public static abstract class PopupPicker extends NumberPicker
		{
		protected Context mContext = null;

		/**
		 * The order matters: the minimum is set to 1 before subclasses supply strings, and
		 * wrapping is turned on after they do. A non-null layout gets the picker added to it.
		 */
		PopupPicker( Context c, LinearLayout l, Float textSize )
			{
			super( c );
			mContext = c;
			setMinValue( 1 );
			setDescendantFocusability( NumberPicker.FOCUS_BLOCK_DESCENDANTS );
			initialiseStrings();
			setStrings();
			setWrapSelectorWheel( true );
			if( l != null )
				l.addView( this );
			}

		/**
		 * The text size is applied as each child is added, so the picker's inner EditText picks up
		 * the configured size whichever addView overload is used.
		 */
		protected void updateTextSize( View v )
			{
			if( v != null && v instanceof EditText )
				{
				float size = EasySense.getPickerTextSizePx();
				((EditText)v).setTextSize( TypedValue.COMPLEX_UNIT_PX, size );
				}
			}

		@Override
		public void addView( View child )
			{
			super.addView( child );
			updateTextSize( child );
			}

		@Override
		public void addView( View child, int index, android.view.ViewGroup.LayoutParams params )
			{
			super.addView( child, index, params );
			updateTextSize( child );
			}

		@Override
		public void addView( View child, android.view.ViewGroup.LayoutParams params )
			{
			super.addView( child, params );
			updateTextSize( child );
			}

		public void initialiseStrings()
			{
			}

		public abstract void setStrings();

		@Override
		public void setValue( int v )
			{
			// Zero or a negative value disables the picker and leaves the current value as it is,
			// so no valid value is needed to show "nothing selected".
			if( v > 0 )
				{
				super.setValue( v );
				setEnabled( true );
				}
			else
				{
				setEnabled( false );
				}
			}

		public void updateStrings( String[] strings )
			{
			// Reads the previous displayed values, so setDisplayedValues must have been called
			// before, as the constructor does through setStrings().
			int oldLength = getDisplayedValues().length;
			// When the list shrinks, the value and maximum are lowered before the new strings go
			// in. Otherwise the current value could point past the end of the shorter array. Going
			// from 5 strings to 3 resets the value to 1 and the maximum to 3.
			if( oldLength > strings.length )
				{
				setValue( 1 );
				setMaxValue( strings.length );
				}
			setMinValue( 1 ); // hides the first number.
			// An empty list disables the picker and leaves the old displayed values in place.
			if( strings.length > 0 )
				{
				setDisplayedValues( strings );
				setEnabled( true );
				}
			else
				{
				setEnabled( false );
				}
			// Values run from 1 to strings.length, so value n shows strings[n - 1].
			setMaxValue( strings.length );
			setWrapSelectorWheel( true );
			}

		}

	class StringFormatter implements NumberPicker.Formatter
		{
		String[] mList = null;

		StringFormatter( String[] list )
			{
			mList = list;
			}

		@Override
		public String format( int index )
			{
			// Returning null leaves display to the displayed values that are set on the picker.
			return null;
			}

		public String toString( int index )
			{
			// Indexes from 0, while the pickers' values start at 1. An index past the end gives
			// "Unknown".
			return index < mList.length ? mList[index] : "Unknown"; // This is definitely an 'optimisation'. Should throw !!!!
			}

		}

	}
