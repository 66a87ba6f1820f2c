/*
 * Puts an options button into a RelativeLayout and turns a completed tap on it into a popup menu.
 * addToView picks the normal and pressed backgrounds, inflates the button layout into the parent
 * and attaches the touch listener, but only on API 11 or later, where PopupMenu exists; on older
 * versions nothing is added. The listener swaps backgrounds as the finger goes down, leaves the
 * button or is cancelled. On release it builds a PopupMenu whose items and clicks are both handed
 * to appState.launchActivity.
 */
package com.zalmerix.android.elsalin.cheese;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import com.elsalin.core.ui.UIOptionsButton;
import com.melviza.common.DBG;
import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.R;

@SuppressLint("NewApi")
public class CheeseOptionsButton implements UIOptionsButton
{
    /**
     * Drawable resources for the idle and pressed looks, assigned in addToView before the listener
     * is attached, so the listener always sees them set.
     */
    int normalDrawableId;
    int pressedDrawableId;

	// Touch listener - only attached on API 11 onwards
	private View.OnTouchListener listener = new View.OnTouchListener() {
		// True while the current gesture still counts as a press; ACTION_UP opens the menu only
		// when it is set, so dragging off the button first cancels the tap.
		boolean pressed = false;
		
		@Override
		@SuppressLint({ "NewApi", "NewApi" })
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			DBG.write("COB View: " + v + " " + v.getWidth() + "x" + v.getHeight() + " (" + (int)event.getX() + "," + (int)event.getY() + ")");
			 
			switch(action) {  
			case MotionEvent.ACTION_DOWN:   
				v.setBackgroundResource(pressedDrawableId);
				pressed = true;
				break;
			case MotionEvent.ACTION_MOVE:
				int x = (int) event.getX();
				int y = (int) event.getY();
				int w = v.getWidth();
				int h = v.getHeight();
				
				// Coordinates are relative to the view, so anything outside 0..w-1 and 0..h-1
				// means the finger has left it; for example, on a 120x80 button a move to (130,
				// 40) has x >= w and reverts the background.
				if ( pressed && ((x < 0) || (x >= w) || (y < 0) || (y >= h)) ) {
					pressed = false;
					v.setBackgroundResource(normalDrawableId);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				pressed = false;
				v.setBackgroundResource(normalDrawableId);
				break;
			case MotionEvent.ACTION_UP: 
				if ( pressed ) {
					v.setBackgroundResource(normalDrawableId);
	
					DBG.write("Pressed");
					
					// The menu is anchored to the touched view and filled by the launch activity's
					// own options-menu method, so it shows that activity's items, and a selection
					// goes back through onOptionsItemSelected.
					PopupMenu popup = new PopupMenu(appState.activity, v);
					appState.launchActivity.onCreateOptionsMenu(popup);
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
						@Override
						public boolean onMenuItemClick(final MenuItem item) 
						{
							return appState.launchActivity.onOptionsItemSelected(item);
						}
					});
					popup.show();
				}
				break;
			}
			
			// Every event is consumed, including those the switch ignores, so the view's own touch
			// handling never runs and this listener gets the whole gesture.
			return true;
		} 
	};     

	private AppState appState;
	
	@SuppressLint("NewApi")
    private PopupMenu.OnMenuItemClickListener menuListener;

	@SuppressLint("NewApi")
	private void setupMenuListener()
	{
	    // The listener reads appState only when an item is clicked, so building it in the
	    // constructor before appState is assigned does not capture a null.
	    menuListener = new PopupMenu.OnMenuItemClickListener() 
	    {
			@Override
			public boolean onMenuItemClick(MenuItem item) 
			{
				return appState.launchActivity.onOptionsItemSelected(item);
			}
		};		
	}
	
	public CheeseOptionsButton(AppState appState)
	{
	    if ( Build.VERSION.SDK_INT >= 11 )
	    {
	    	setupMenuListener();
	    }
	    
	    this.appState = appState;
	}
	
	@Override
	public void addToView(final RelativeLayout parent) 
	{
        normalDrawableId = R.drawable.cheese_xmas_options_button;
        pressedDrawableId = R.drawable.cheese_xmas_options_button_pressed;
        int layoutId = R.layout.cheese_options_button;
		
	    if ( Build.VERSION.SDK_INT >= 11 )
	    {
			// With attachToRoot true, the inflated layout is added to parent and the returned
			// ViewGroup is parent itself, which is why the button is then found in it by id.
			ViewGroup viewGroup = (ViewGroup) appState.layoutInflater.inflate(layoutId, parent, true);
			View optionsButtonView = viewGroup.findViewById(R.id.customOptionsButtonView);
			optionsButtonView.setBackgroundResource(normalDrawableId);
			optionsButtonView.setOnTouchListener(listener);
			optionsButtonView.setVisibility(View.VISIBLE);
			DBG.write("Added TouchListener for COB: " + optionsButtonView);
	    }
	}
	

}
