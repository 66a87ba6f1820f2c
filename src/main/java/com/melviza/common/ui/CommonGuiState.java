/*
 * Declares the callbacks a screen state gives an activity: naming, preparing and building its
 * layout, refreshing, back and help handling, and discarding.
 */
package com.melviza.common.ui;

import android.app.Activity;
import android.widget.RelativeLayout;

public interface CommonGuiState {
	public String getName();
	public void preDisplay(Activity activity);
	public RelativeLayout display(Activity activity);
	public void refresh(Activity activity);
	public boolean backPressed(Activity activity);
	public void helpPressed();
	public void discard(Activity activity);
	public void postDiscard(Activity activity);
}
