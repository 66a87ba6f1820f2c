package com.elsalin.core.ui;

import android.widget.RelativeLayout;

/**
 * CustomOptionsButton implements this and adds nothing below Honeycomb.
 */
public interface UIOptionsButton {
	
	/**
	 * Adds the options button to the given view
	 */
	public void addToView(RelativeLayout parent);
}
