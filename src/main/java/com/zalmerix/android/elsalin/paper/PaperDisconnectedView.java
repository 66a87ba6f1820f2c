/*
 * Inflates the paper_disconnected layout with the shared inflater and no parent, and returns its
 * root as a RelativeLayout.
 */
package com.zalmerix.android.elsalin.paper;

import android.widget.RelativeLayout;

import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.R;

public class PaperDisconnectedView
{
	public static RelativeLayout inflate (AppState appState)
	{
		return (RelativeLayout) appState.layoutInflater.inflate(R.layout.paper_disconnected, null);
	}
}
