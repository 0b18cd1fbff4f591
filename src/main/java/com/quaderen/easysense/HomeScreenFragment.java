/*
 * Builds the home screen entirely in code: a vertical layout holding a white header with one
 * combined logo-and-title image, then a horizontal row of two tappable options. Each option pairs
 * a drawable with a label and, when clicked, asks EasysenseActivity to show the screen it was
 * built with. The header image is composed on each view creation by scaling two bitmap resources
 * onto one canvas, with the layout picked by whether the display is wider than tall.
 * getHomeFragment returns the fragment already registered under the home tag, or a new one.
 */
package com.quaderen.easysense;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HomeScreenFragment 
	extends 
		Fragment 
{
	Context mContext;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{

		mContext=inflater.getContext();
		// A vertical layout to contain the widgets we create.
		LinearLayout topLayout=ViewHelper.newVerticalLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	
		// Start with a header
		LinearLayout header=ViewHelper.newHorizontalLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		header.setBackgroundColor(Color.WHITE);
		int width=ViewHelper.getWidth();
		int height=ViewHelper.getHeight();
		// Landscape is true only when width strictly exceeds height, e.g. 1280 by 800 gives true,
		// 800 by 800 gives false.
		CombinedLogo image=new CombinedLogo(mContext,width,ViewHelper.getHeight()/5,(width>height));
	
		header.addView(image);
		topLayout.addView(header);
		topLayout.addView(new OptionsView(mContext));

		return topLayout; 
    }
	
	// Display this fragment
	public static HomeScreenFragment getHomeFragment(FragmentManager fm)
	{
		HomeScreenFragment h=(HomeScreenFragment)fm.findFragmentByTag(EasySense.EasySenseFragment.fHome.getTag());
		// A new instance is unattached; the caller must add it under the home tag for later
		// lookups to find it.
		if(h==null) h=new HomeScreenFragment();
		
		return h;
	}

	class OptionsView extends LinearLayout
	{
		OptionsView(Context c)
		{
			super(c);
			setOrientation(LinearLayout.HORIZONTAL);
			// Each option image is a fifth of the screen width wide, so the two options together
			// span about two fifths.
			int width=ViewHelper.getWidth()/5;
			addView(new OptionView(c,getResources().getString(R.string.HOME_GRAPH_BTN),R.drawable.modegraph,EasysenseActivity.EasySenseScreen.sGraph,width));
			addView(new OptionView(c,getResources().getString(R.string.HOME_TIMING_BTN),R.drawable.modetiming,EasysenseActivity.EasySenseScreen.sTiming,width));
		}
	}
	
	class OptionView extends LinearLayout
	{
		EasysenseActivity.EasySenseScreen mTargetScreen;
		
		OptionView(Context c,String label,int pictureId,EasysenseActivity.EasySenseScreen screen,int width)
		{
			super(c);
			mTargetScreen=screen;
			// The listener sits on the whole option layout, so tapping either the image or the
			// label triggers it.
			setOnClickListener(new OnClickListener() {
				public void onClick(View v)
				{
					EasysenseActivity.showScreen(mTargetScreen);
				}
			});
			setOrientation(LinearLayout.VERTICAL);
			LayoutParams p=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			setLayoutParams(p);
			ImageView image=new ImageView(c);
			image.setImageResource(pictureId);
			
			image.setLayoutParams(new LayoutParams(width,LayoutParams.WRAP_CONTENT));
			addView(image);
			TextView t=ViewHelper.newTextViewMedium(c,label);
			t.setBackgroundColor(Color.DKGRAY);
			addView(t);
		}
	}
	
	class CombinedLogo extends LinearLayout
	{
		Bitmap mLogo;
		CombinedLogo(Context context,int width,int height,boolean landscape)
		{
			super(context);
			setOrientation(LinearLayout.VERTICAL);
			
			// The logo takes a fifth of the width in landscape and a third in portrait, e.g. width
			// 1200 gives 240 or 400.
			int logoW;
			if (landscape)
				logoW=width/5;
			else
				logoW=width/3;
			
			Bitmap sourceLogo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);
			// Logo height keeps the source aspect ratio; multiplying before the integer divide
			// keeps precision, e.g. 240*300/600 = 120.
			int logoH = logoW * sourceLogo.getHeight()/sourceLogo.getWidth();
			Rect sourceR=new Rect(0,0,sourceLogo.getWidth(),sourceLogo.getHeight());
			Rect destR=new Rect(0,0,logoW,logoH);
			Bitmap sourceTitle = BitmapFactory.decodeResource(context.getResources(), R.drawable.easysensetitle);
			
			int titleWidth;
			int titleHeight;
			int combinedH;
			
			// In landscape the title shares the logo height and sits beside it; in portrait it
			// spans the width minus half a logo and starts half a logo height down.
			if (landscape)
			{
				combinedH=logoH;
				titleHeight=logoH;
				titleWidth=combinedH * sourceTitle.getWidth()/sourceTitle.getHeight();
			}
			else
			{
				titleWidth=(width-(logoW/2));
				titleHeight=titleWidth*sourceTitle.getHeight()/sourceTitle.getWidth();
				combinedH=titleHeight+(logoH/2);
			}
			mLogo=Bitmap.createBitmap(width,combinedH,sourceLogo.getConfig());
			Rect titleR=new Rect(0,0,sourceTitle.getWidth(),sourceTitle.getHeight());
			// The title is anchored to the bottom-right corner; drawn after the top-left logo, it
			// covers any overlap between them.
			Rect destTitle=new Rect((width-titleWidth),combinedH-titleHeight,width,combinedH);
			Canvas c=new Canvas(mLogo);
			// Draw logo into combined image
			c.drawBitmap(sourceLogo,sourceR,destR,null);
			c.drawBitmap(sourceTitle,titleR,destTitle,null);
			ImageView image=new ImageView(context);
			// Padding is a tenth of the logo height on every side, e.g. 12 pixels for a 120-pixel
			// logo.
			int padding=logoH/10;
			image.setPadding(padding,padding,padding,padding);
			image.setImageBitmap(mLogo);
			addView(image);
		}
	}

}
