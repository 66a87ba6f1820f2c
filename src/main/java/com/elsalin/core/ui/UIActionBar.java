/*
 * Declares an action bar that attaches to a fragment's container, returning a View, and toggles
 * new-message, help and typeface settings on given icon views.
 */
package com.elsalin.core.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public interface UIActionBar {
	
	/**
	 * Adds the action bar to the currently viewed fragment
	 */
	public View add(RelativeLayout fragmentContainer);
	
	public void showNewMsg(View actionBarIcon);
	
	public void hideNewMsg(View actionBarIcon);
	
	public void enableHelp(View actionBarIcon);
	
	public void disableHelp(View actionBarIcon);
	
	public void setTypeface(ViewGroup actionBarIcon);
}
