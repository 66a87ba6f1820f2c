/*
 * Contract a conversation view implements: root layout, swipe image, thread list, refresh and
 * forced text clicks.
 */
package com.zalmerix.android.elsalin;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public interface GenericThreadView {
	RelativeLayout getRootViewGroup();
	View getSwipeImageView();
	View getThreadListView();
	void refresh();
	void enforceClick(TextView textView);
}
