package com.elsalin.core.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.MenuItem;
import android.widget.PopupMenu;

/**
 * Supplies the resources, activity and menu callbacks that CustomOptionsButton needs. The layout
 * from getLayoutId must contain the view with getButtonViewId. The getters are read again on each
 * addToView.
 */
public interface UIOptionsButtonUser {

	/**
	 * Gets the layout Id used to add the button to a RelativeLayout
	 * @return layout resource id
	 */

	public int getLayoutId();
	
	/**
	 * Gets R.id resource id of the button view that shows the popup menu when clicked
	 * @return id
	 */
	public int getButtonViewId();
	
	/**
	 * Gets R.drawable resource of the pressed image for the options button
	 * @return id
	 */
	public int getPressedId();
	
	/**
	 * Gets R.drawable resource of the unpressed image for the options button
	 * @return id
	 */
	public int getUnpressedId();

	/**
	 * Get the Activity that this options button lies in
	 */
	public Activity getActivity();
	
	/**
	 * Replaces the Android Menu created via OnCreateOptionsMenu
	 * @param menu popup menu to fill
	 */
	@SuppressLint("NewApi")
	public void onCreateCustomOptionsMenu(PopupMenu menu);
	
	/**
	 *  Replaces the Android MenuItem selected handled in onOptionsItemSelected()
	 * @param item selected menu item
	 * @return true if item selected, else false
	 */
	public boolean onCustomOptionsItemSelected(MenuItem item);
	
}
