/*
 * Builds Android views with the app's standard text sizes and layouts, and converts between screen
 * units. Constructing a ViewHelper records the context, display size, density and medium text size
 * in static fields that the static getters and unit conversions then read. Factories for text
 * views all start from newEasyTextView (single line, end ellipsis) and then apply a small, medium
 * or large platform text appearance. The LinearLayout factories reuse the stored context, so a
 * ViewHelper must be constructed first.
 */
package com.quaderen.easysense;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ViewHelper {

	/**
	 * Shared by every static method that uses no Context argument; it stays null until the
	 * constructor runs.
	 */
	static Context mContext = null;
	
	static int mWidth=0;
	static int mHeight=0;
	static int mDpi=0;
	static float mMediumTextSize = 0;
	/**
	 * Counts calls to newTextViewSmall, including the hidden call made by getSmallTextSize.
	 */
	public static long mNewTextViewSmallCount=0;

	/**
	 * Overwrites the static display values each time it runs, so the latest instance's context and
	 * display decide what every static getter returns.
	 */
	ViewHelper(Context c){
		mContext = c;
		Resources r = mContext.getResources();
		DisplayMetrics dm = r.getDisplayMetrics();
		WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		mWidth=size.x;
		mHeight=size.y;

		mDpi = dm.densityDpi;
		mMediumTextSize = getMediumTextSize(c);
	}

	// returns the smaller of the display width and height
	public static int getNarrowestDisplayDimension(){
		int r =mWidth; 
		if (mHeight<mWidth) r= mHeight;
		return r;
	}
	public static int getWidth(){
		return mWidth;
	}
	public static int getHeight(){
		return mHeight;
	}
	public static float getMediumTextSize(){
		return mMediumTextSize;
	}
	/**
	 * Example with a 1080x1920 display: narrow is 1080 and wide is 1920, so a request of 600 gives
	 * max(600, 960) = 960, while a request of 1200 exceeds 1080 and gives 1080.
	 */
	public static int getPopupMinimumWidth(int ifItIsntTooWide){
		int narrow = Math.min(mWidth,mHeight);
		int wide = Math.max(mWidth, mHeight);
		int answer = Math.max(ifItIsntTooWide,wide/2);  // pick the best choice
		if (ifItIsntTooWide > narrow) answer = narrow; // but never bigger than screen
		return answer;
	}
	public static boolean isLandscape(){
		return (mWidth>mHeight);	
	}
	public static int widthOneThirdOfScreen(){
		return(getNarrowestDisplayDimension()/3);
	}
	public static int getDpi(){
		return mDpi;
	}
	/**
	 * Divides by densityDpi/160, so at 480 dpi the factor is 3 and 300 px gives 100 dp; the cast
	 * truncates any fraction.
	 */
	public static int pxToDp(int px) {
		Resources r = mContext.getResources();
		DisplayMetrics dm = r.getDisplayMetrics();
		float dp = px/(dm.densityDpi/160f);
		return (int) dp;
	}
	/**
	 * At 480 dpi, 10 dp becomes 30 px; fractional results are truncated toward zero.
	 */
	public static int dpToPx(int dp) {
		Resources r = mContext.getResources();
		DisplayMetrics dm = r.getDisplayMetrics();
		float px = dp * (dm.densityDpi / 160f);
		return (int) px;
	}
	/**
	 * Measures the tight ink bounds of the current text at the view's text size, so padding,
	 * compound drawables and ellipsizing are not included.
	 */
	public static int measureTextViewWidth(TextView t){
		Paint p = new Paint();
		Rect bounds = new Rect();
		p.setTextSize(t.getTextSize());
		String s = t.getText().toString();
		p.getTextBounds(s, 0, s.length(), bounds);
		return bounds.width();
	}
	public static int measureTextWidth(String s, float textSize){
		Paint p = new Paint();
		Rect bounds = new Rect();
		p.setTextSize(textSize);
		int length = s.length();
		p.getTextBounds(s, 0, length, bounds);
		return bounds.width();
	}
	public static  long getSmallTextViewCount(){
		return mNewTextViewSmallCount;
	}
	public static TextView newTextViewSmall(Context c,String text){
		mNewTextViewSmallCount++;
		TextView t = newEasyTextView(c);
		t.setText(text);
		t.setTextAppearance(c, android.R.style.TextAppearance_Small);
		return t;
	}
	public static TextView newTextViewSmallFromResource(Context c,int id){
		return newTextViewSmall(c, c.getString(id));
	}
	public static void setAppearanceSmall(Context c,TextView t){
		t.setTextAppearance(c, android.R.style.TextAppearance_Small);
	}
	/**
	 * Builds a throwaway view to read the size the small appearance resolves to, which also
	 * increments mNewTextViewSmallCount.
	 */
	public static float getSmallTextSize(Context c){
		TextView t = newTextViewSmall(c, "");
		return t.getTextSize();
	}
	// every textview should start this way
	public static TextView newEasyTextView(Context c){
		TextView t = new TextView(c);
		t.setSingleLine();
		t.setEllipsize(TextUtils.TruncateAt.END);
		return t;
	}
	public static TextView newTextViewMedium(Context c,String text){
		TextView t = newEasyTextView(c);
		t.setText(text);
		t.setTextAppearance(c, android.R.style.TextAppearance_Medium);
		return t;
	}

	public static void setAppearanceMedium(Context c,TextView t){
		t.setTextAppearance(c, android.R.style.TextAppearance_Medium);
	}
	public static float getMediumTextSize(Context c){
		TextView t = newTextViewMedium(c, "");
		return t.getTextSize();
	}

	/**
	 * The cast binds before the multiply, so a medium size of 18.7 gives 18 * 2 = 36.
	 */
	public static int getArrowWidth(Context c){
		return (int) getMediumTextSize(c)*2;
	}
	public static int getArrowPadding(Context c){
		return (int) getMediumTextSize(c);
	}
	public static float getLargeTextSize(Context c){
		TextView t = newTextViewLarge(c, "");
		return t.getTextSize();
	}
	public static CheckBox newCheckBoxViewMedium(Context c,String text, boolean set){
		CheckBox t = new CheckBox(c);
		t.setText(text);
		t.setTextAppearance(c, android.R.style.TextAppearance_Medium);
		t.setChecked(set);
		return t;

	}

	/**
	 * INVISIBLE hides the button but keeps its space in the layout, unlike GONE.
	 */
	public static Button newButtonViewMedium(Context c,String text,boolean visible){
		Button b = new Button(c);
		b.setText(text);
		b.setTextAppearance(c, android.R.style.TextAppearance_Medium);
		int vis;
		if (visible) vis = android.view.View.VISIBLE; else vis=android.view.View.INVISIBLE;
		b.setVisibility(vis);
		return b;		
	}
	public static TextView newTextViewLarge(Context c,String text){
		TextView t = newEasyTextView(c);
		t.setText(text);
		t.setTextAppearance(c, android.R.style.TextAppearance_Large);
		return t;
	}
	public LinearLayout newDividerWithPadding(int padding){
		LinearLayout l = newVerticalLayout();
		l.setPadding(padding, padding, padding, padding);
		return l;
	}

	/**
	 * Uses the static mContext, not a caller's context, so it depends on a prior ViewHelper
	 * construction.
	 */
	public static LinearLayout newVerticalLayout(){
		LinearLayout l = new LinearLayout(mContext);
		l.setOrientation(LinearLayout.VERTICAL);
		return l;
	}
	public static LinearLayout newHorizontalLayout(){
		LinearLayout l = new LinearLayout(mContext);
		l.setOrientation(LinearLayout.HORIZONTAL);
		return l;
	}
	/**
	 * A zero-size view that can take focus in touch mode, so focus can land here instead of on
	 * another control.
	 */
	public static LinearLayout newDummyToCatchFocus(){
		LinearLayout l = newHorizontalLayout(0,0);
		l.setFocusable(true);
		l.setFocusableInTouchMode(true);
		return l;
	}
	/**
	 * The first argument becomes the LayoutParams width and the second its height, as LayoutParams
	 * takes (width, height).
	 */
	public static LinearLayout newHorizontalLayout(int hight,int width){
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(hight,width);
		LinearLayout l = newHorizontalLayout();
		l.setLayoutParams(p);
		return l;
	}
	/**
	 * The weight shares out spare space only when the parent is a LinearLayout.
	 */
	public static LinearLayout newHorizontalLayout(Float weight){
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,weight);
		LinearLayout l = newHorizontalLayout();
		l.setLayoutParams(p);
		return l;		
	}
	public static LinearLayout newVerticalLayout(int hight,int width){
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(hight,width);
		LinearLayout l = newVerticalLayout();
		l.setLayoutParams(p);
		return l;
	}
	public static LinearLayout newListBoxLayoutWithMargin(int margin){
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		p.setMargins(margin, margin, margin, margin);
		LinearLayout l = newVerticalLayout();
		l.setLayoutParams(p);
		return l;
	}
	/**
	 * Reuses existing params when present so their margins and weight survive; existing params
	 * must be LinearLayout.LayoutParams or the cast fails.
	 */
	public static void setLinearLayoutDimensions(LinearLayout l,int width,int height){
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) l.getLayoutParams();
		if (p == null) p = new LinearLayout.LayoutParams(width,height);
		else{
			p.width = width;
			p.height = height;
		}
		l.setLayoutParams(p);	
	}
	/**
	 * When no params exist the height defaults to WRAP_CONTENT.
	 */
	public static void setLinearLayoutWidth(LinearLayout l,int width){
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) l.getLayoutParams();
		if (p == null) p = new LinearLayout.LayoutParams(width,LinearLayout.LayoutParams.WRAP_CONTENT);
		else p.width = width;
		l.setLayoutParams(p);
	}
	/**
	 * Full-width white card with fixed 20 px padding inside and the given margin outside.
	 */
	public static LinearLayout newSectionWithMargin(int margin){
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		p.setMargins(margin, margin, margin, margin);
		LinearLayout l = newVerticalLayout();
		l.setLayoutParams(p);
		l.setBackgroundColor(Color.WHITE);
		l.setPadding(20, 20, 20, 20);
		return l;
	}

	public String getTick(){
		return "\u2713";	
	}

	/**
	 * A full-width, 2 px high light grey line with 10 px margins, meant to sit inside a
	 * LinearLayout.
	 */
	public static ImageView getDivider(Context c){
		ImageView divider = new ImageView(c);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
		lp.setMargins(10, 10, 10, 10);
		divider.setLayoutParams(lp);
		divider.setBackgroundColor(Color.LTGRAY);
		return divider;
	}
	/**
	 * Puts the view in a vertical yellow container that fills the parent's width with weight 1 and
	 * aligns the child by gravity.
	 */
	public static View wrapView(Context c, View v,float width,int gravity){
		LinearLayout l = new LinearLayout(c);
		l.setBackgroundColor(Color.YELLOW);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		l.setOrientation(LinearLayout.VERTICAL);
		l.setLayoutParams(lp);
		l.setGravity(gravity);
		l.addView(v);
		return l;
	}
	public static int getDarkControlColor(Context c){
		return c.getResources().getColor(android.R.color.holo_blue_dark);		
	}
}
