/*
 * Compose screen state that gives the generic compose base its layouts, send-button and toggle
 * drawables, and builds the chips for chosen contacts. display lets the base build the layout,
 * then starts a CheeseBlizzard on its surface view over the compose background; backPressed and
 * discard stop it. backPressed needs both display and setUIStateMachine to have run, since it uses
 * the blizzard, the root layout and the stored machine. Sending is delegated to the base's basic
 * send.
 */
package com.zalmerix.android.elsalin.cheese;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsalin.core.ui.UIStateMachine;
import com.zalmerix.android.elsalin.AntiqueAnonPhotoFactory;
import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.GuiGenericComposeState;
import com.zalmerix.android.elsalin.LaunchActivity;
import com.zalmerix.android.elsalin.R;

import java.util.Timer;

public class GuiCheeseComposeState extends GuiGenericComposeState
{
	private RelativeLayout rootLayout;
	private SurfaceView surfaceView;
	private CheeseBlizzard blizzard;
	private Timer launchTimer;
	private long launchStart;
	private Object syncObj = new Object();
	private AppState appState;
	private UIStateMachine uism;

	public GuiCheeseComposeState(AppState appState, String name)
	{
		super(appState, name);
		this.forceHandwriting();
		
		this.setupToggleImagery(R.drawable.cheese_xmas_toggle_contacts_on,
		  R.drawable.cheese_xmas_toggle_contacts_off,
		  R.drawable.cheese_xmas_toggle_keypad_on,
		  R.drawable.cheese_xmas_toggle_keypad_off);

		this.appState = appState;
	}
	
	@Override
	public int getFilterEntryId(AppState appState)
	{
		return R.layout.paper_compose_filter_entry;
	}

	@Override
	public int getLayoutId(AppState appState)
	{
		return R.layout.cheese_compose;
	}

	@Override
	public int getSendButtonId(AppState appState)
	{
		return R.drawable.cheese_xmas_compose_send_button;
	}

	@Override
	public int getSendButtonPressedId(AppState appState)
	{
		return R.drawable.cheese_xmas_compose_send_button_pressed;
	}
	
	/**
	 * A transparent pixel makes the disabled send button effectively invisible.
	 */
	@Override
	public int getSendButtonDisabledId(AppState appState)
	{
		return R.drawable.transparent_pixel;
	}

	/**
	 * Stops the animation, then posts the cancel to the root layout's queue so it runs after this
	 * back event is handled. Returning true marks the press as handled.
	 */
	@Override
	public boolean backPressed(Activity activity)
	{
		blizzard.stop();
		
		rootLayout.post(new Runnable()
		{
			@Override
			public void run()
			{
				uism.cancel();
			}
		});

		return true;
	}

	/**
	 * Inflates a contact chip and fills its photo, generating a placeholder from the name when no
	 * bitmap is given. It adds tinsel when the layout has that view, sets the name and shows the
	 * delete badge. The cover view is tagged with the chip, so a handler given the cover can reach
	 * the whole entry.
	 */
	@Override
    public GuiGenericComposeState.SelectedContact createSelectedContact(Bitmap bitmap, String name,
                                                                        String number)
	{
		View v = appState.layoutInflater.inflate(
		  R.layout.cheese_compose_contact_entry, null, false);
		v.setBackgroundColor(Color.TRANSPARENT);
		
		ImageView photoImageView = (ImageView)v.findViewById(R.id.photoImageView);
		if (bitmap == null)
			bitmap = AntiqueAnonPhotoFactory.genAnonPhoto(appState, name);
		photoImageView.setImageBitmap(bitmap);
		
		ImageView tinselImageView = (ImageView)v.findViewById(R.id.tinselImageView);
		// Only layouts that include a tinsel view get one.
		if (tinselImageView != null)
		{
			int tinselId = LaunchActivity.getTinselId(name);
			tinselImageView.setImageResource(tinselId);
		}
		
		TextView tv = (TextView)v.findViewById(R.id.nameTextView);
		tv.setText(name);
		View coverView = v.findViewById(R.id.coverView);
		coverView.setTag(v);

		ImageView deleteBadgeImageView = (ImageView)v.findViewById(R.id.deleteBadge);
		deleteBadgeImageView.setVisibility(View.VISIBLE);

		return new SelectedContact(v, coverView, bitmap, name, number);
	}
	
	@Override
	public void sendMessageToNums(String[] numsToSendTo, String msg)
	{
		sendMessageToNumsBasic(numsToSendTo, msg);
	}
	
	@Override
	public void setUIStateMachine(UIStateMachine uism)
	{
		super.setUIStateMachine(uism);
		this.uism = uism;
	}
	
	@Override
	public RelativeLayout display(Activity activity)
	{
		this.rootLayout = super.display(activity);
		surfaceView = (SurfaceView)this.rootLayout.findViewById(R.id.surfaceView1);
		blizzard = new CheeseBlizzard(appState, surfaceView, R.drawable.cheese_xmas_compose_bg);
		return this.rootLayout;
	}

	/**
	 * The null check covers a discard without a prior display; clearing the field makes a second
	 * discard skip stop.
	 */
	@Override
	public void discard(Activity activity)
	{
		if (blizzard != null)
		{
			blizzard.stop();
			blizzard = null;
		}
		
		surfaceView = null;
		super.discard(activity);
	}
}
