/*
 * Drives the sign-in screen: optional terms acceptance, a sign-in button, and polling until the
 * sign-in service reports success. display() builds the views, decides whether the terms block and
 * button show, and starts a 500 ms timer. The timer posts to a handler that re-evaluates the
 * button and tells the state machine once signed in. The timer checks visible under syncObj, and
 * discard() clears it under the same lock.
 */
package com.zalmerix.android.elsalin;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsalin.core.ui.UIStateMachine;
import com.melviza.common.DBG;
import com.melviza.common.TBX;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GuiGenericGPlusSignInState implements GuiState {

	private AppState appState;
	private UIStateMachine uism;
	private boolean visible;
	private Object syncObj=new Object();
	private Timer gPlusCheckTimer;
	private View sFocusView;
	private View signInButton;
	private LinearLayout termsLL;
	private CheckBox termsCheckBox;
	private boolean askedForPassword;
	private RelativeLayout rootLayout;
	private String name;

	public GuiGenericGPlusSignInState(AppState appState,String name) {
		this.appState=appState;
		this.name=name;
	}

	/**
	 * Keeps the button disabled for 10 seconds after the recorded sign-in time. For example, a
	 * check 4000 ms after it disables the button, while one at 12000 ms enables it.
	 */
	private void maybeEnableSignInButton() {
		if (System.currentTimeMillis()-appState.launchActivity.getGPlusSignInTime()<10*1000) {
			signInButton.setEnabled(false);
		} else {
			signInButton.setEnabled(true);
		}
	}

	/**
	 * Made at field initialisation, so it runs on the thread that constructs the state. Each tick
	 * while visible reports sign-in to the state machine again for as long as the service says
	 * signed in.
	 */
	Handler gPlusChecker=new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			if (visible) {
				maybeEnableSignInButton();
				if (appState.gPlusService.isSignedInToGPlus()) {
					uism.signedInToGPlus();
				} 
			}
		}
	};

	@Override
	public void helpPressed() {
	}

	@Override
	public void preDisplay(final Activity activity) {
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean backPressed(final Activity activity) {
		return false;
	}

	/**
	 * Until the terms box is ticked, the sign-in button stays hidden; unticking hides it again.
	 */
	private CheckBox.OnCheckedChangeListener cbLsnr=new CheckBox.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(final CompoundButton buttonView,final boolean isChecked) {
			DBG.write("IS CHECKED: "+isChecked);
			if (isChecked) {
				signInButton.setVisibility(View.VISIBLE);
			} else {
				signInButton.setVisibility(View.INVISIBLE);
			}
		}
	};

	/**
	 * Keeps a reference to the checkbox, which the click handler later uses as the sign that the
	 * terms were shown this time.
	 */
	private void showTsAndCs() {
		CheckBox cb=(CheckBox)rootLayout.findViewById(R.id.tcCheckBox);
		TextView tv=(TextView)rootLayout.findViewById(R.id.tcTextView);

		termsCheckBox=cb;
		cb.setOnCheckedChangeListener(cbLsnr);

		// Every match of the phrase links to the same fixed address, whatever text matched.
		Linkify.TransformFilter transformFilter = new Linkify.TransformFilter() {
			@Override
			public final String transformUrl(final Matcher match,final String url) {
				return new String("http://www.terms-site.example/terms.html");
			}
		};

		Linkify.MatchFilter matchFilter = new Linkify.MatchFilter() {
			@Override
			public boolean acceptMatch(final CharSequence s,final int start,final int end) {
				DBG.write("************ acceptMatch: '"+s.subSequence(start, end).toString()+"'");
				return true;
			}
		};

		Pattern pattern = Pattern.compile("Terms and Conditions");
		Linkify.addLinks(tv,pattern,null, null, transformFilter);

		tv.setAutoLinkMask(Linkify.ALL);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public RelativeLayout display(final Activity activity) {
		activity.setContentView(R.layout.gplus_signin);
		visible=true;
		DBG.write("G+ display");

		// Only the tablet build clears the in-memory inbox and message database on entering
		// sign-in.
		if (!appState.isPhone) {
			appState.inbox=null;
			TabletController.nukeMsgDb();
		}

		rootLayout=(RelativeLayout)activity.findViewById(R.id.rootLayout);

		TextView tv=(TextView)rootLayout.findViewById(R.id.versionTextView);
		tv.setText(TBX.getApplicationVersion(activity));

		sFocusView=rootLayout.findViewById(R.id.sfocusBgView);
		// Posted so it runs after layout, when the width is known. Height is w*573/720, e.g. 720
		// gives 573 and 1080 gives 859 after integer division.
		sFocusView.post(new Runnable() {
			@Override
			public void run() {
				DBG.write("sFocuseView is "+sFocusView.getWidth()+"x"+sFocusView.getHeight());
				int w=sFocusView.getWidth();
				int h=w*573/720;
				RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(w,h);
				sFocusView.setLayoutParams(lp);
			} 
		});

		signInButton=rootLayout.findViewById(R.id.sign_in_button);
		maybeEnableSignInButton();

		termsLL=(LinearLayout)rootLayout.findViewById(R.id.termsLinearLayout);
		if (LaunchActivity.termsAccepted(appState.activity,appState.isPhone)) {
			termsLL.setVisibility(View.INVISIBLE);
		} else {
			termsLL.setVisibility(View.VISIBLE);
			signInButton.setVisibility(View.INVISIBLE);
			showTsAndCs();
		}

		// Checked once right away so an existing sign-in advances without waiting for the first
		// tick.
		if (appState.gPlusService.isSignedInToGPlus()) {
			uism.signedInToGPlus();
		}

		gPlusCheckTimer=new Timer();
		gPlusCheckTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The lock pairs with discard(), so once discard() has returned no new tick is
				// posted.
				synchronized (syncObj) {
					if (visible) {
						gPlusChecker.sendEmptyMessage(0);
					}
				}
			}
		}, 500, 500);

		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Saves acceptance only when the terms block was shown, since termsCheckBox is set
				// only by showTsAndCs().
				if (termsCheckBox!=null) {
					LaunchActivity.saveTermsOk(appState.activity);
				}
				appState.launchActivity.startGPlusSignIn();

				// Disabled at once to stop repeated taps; the next tick re-runs
				// maybeEnableSignInButton, which decides from the recorded sign-in time whether it
				// stays disabled.
				v.setEnabled(false);
			}
		});

		return rootLayout;
	}

	@Override
	public void refresh(final Activity activity) {
		DBG.write("G+ refresh");
	}

	@Override
	public void discard(final Activity activity) {
		DBG.write("G+ discard");
		synchronized (syncObj) {
			if (gPlusCheckTimer!=null) {
				gPlusCheckTimer.cancel();
				gPlusCheckTimer=null;
			}
			rootLayout=null;
			visible=false;
		}
	}

	@Override
	public void postDiscard(final Activity activity) {
	}

	@Override
	public void setUIStateMachine(final UIStateMachine uism) {
		this.uism=uism;
	}
}
