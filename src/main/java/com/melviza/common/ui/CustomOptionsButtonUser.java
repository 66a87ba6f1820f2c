/*
 * Supplies a CustomOptionsButton with its drawables, layout, button view, activity and popup menu
 * content, and receives the chosen menu item.
 */
package com.melviza.common.ui;

import android.app.Activity;
import android.view.MenuItem;
import android.widget.PopupMenu;

public interface CustomOptionsButtonUser {
	
	public int getUnpressedId();
	
	public int getPressedId();
	
	public int getLayoutId();
	
	public int getButtonViewId();
	
	public Activity getActivity();
	
	public void onCreateCustomOptionsMenu(PopupMenu m);
	
	public boolean onCustomOptionsItemSelected(MenuItem i);
	
}
