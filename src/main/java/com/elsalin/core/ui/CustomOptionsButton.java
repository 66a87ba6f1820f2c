/*
 * Puts an options button into a RelativeLayout and opens a PopupMenu from it. A
 * UIOptionsButtonUser supplies the layout, the drawables, the activity and the menu contents.
 * addToView reads the resource ids, inflates the layout and attaches the touch listener, so the
 * drawable fields only hold real ids after it runs. The listener swaps between the pressed and
 * normal backgrounds. When a release stays inside the view, the user fills a new popup and
 * receives its item clicks. Below Honeycomb nothing is set up, since PopupMenu needs that API
 * level.
 */
package com.elsalin.core.ui;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import com.melviza.common.DBG;

public class CustomOptionsButton implements UIOptionsButton {
	private UIOptionsButtonUser user;
	private int normalDrawableId;
	private int pressedDrawableId;
	private int layoutId;

	@SuppressLint("NewApi")
	private PopupMenu.OnMenuItemClickListener menuListener;
	
	/**
	 * The listener reads the user field only when a click arrives, so the constructor may call
	 * this before it assigns user.
	 */
	@SuppressLint("NewApi")
	private void setupMenuListener() {
		menuListener = new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return user.onCustomOptionsItemSelected(item);
			}
		};
	}
	
	private View.OnTouchListener listener = new View.OnTouchListener() {
		// Set on ACTION_DOWN and cleared on cancel or when a move leaves the view; ACTION_UP opens
		// the menu only while it is set.
		boolean pressed = false;
		@SuppressLint("NewApi")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			DBG.write("COB View: " + v + " " + v.getWidth() + "x" + v.getHeight() + 
					" (" + (int)event.getX() + "," + (int)event.getY() + ")");
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(pressedDrawableId);
				pressed = true;
				break;
			case MotionEvent.ACTION_UP:
				if ( pressed ) {
					v.setBackgroundResource(normalDrawableId);
					DBG.write("Pressed");
					// A new popup anchored to the touched view is built on each release, so the
					// user fills the menu afresh every time.
					PopupMenu popup = new PopupMenu(user.getActivity(), v);
					user.onCreateCustomOptionsMenu(popup);
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {					
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							return user.onCustomOptionsItemSelected(item);
						}
					});
					popup.show();
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				pressed = false;
				v.setBackgroundResource(normalDrawableId);
				break;
			case MotionEvent.ACTION_MOVE:
				int x = (int)event.getX();
				int y = (int)event.getY();
				int w = v.getWidth();
				int h = v.getHeight();
				// Coordinates are view-local: with a width of 100, x = 120 or x = -3 ends the
				// press, so lifting there opens nothing.
				if ( pressed && (x < 0 || x >= w || y < 0 || y >= h)) {
					pressed = false;
					v.setBackgroundResource(normalDrawableId);
				}
				break;
			}
			// Returning true for ACTION_DOWN as well is what lets the view receive the later move
			// and up events.
			return true;
		}	
	};

	public CustomOptionsButton(UIOptionsButtonUser user) {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
			setupMenuListener();
		}
		this.user = user;
	}

	@Override
	public void addToView(RelativeLayout parent) {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
			normalDrawableId = user.getUnpressedId();
			pressedDrawableId = user.getPressedId();
			layoutId = user.getLayoutId();
			ViewGroup vg = 
					(ViewGroup) user.getActivity().getLayoutInflater().inflate(layoutId, parent, true);
			View v = vg.findViewById(user.getButtonViewId());
			v.setBackgroundResource(normalDrawableId);
			v.setOnTouchListener(listener);
			v.setVisibility(View.VISIBLE);
			DBG.write("Added TouchListener for COB: " + v);
		}
	}
}
