/*
 * Runs a message compose screen. On display it inflates or reuses the compose view group cached on
 * appState, wires up a recipient search field, a contacts/keypad toggle, the message field and the
 * send button, and restores any saved draft. Recipients collect in destList as SelectedContact
 * chips inside destsLayout: tapping a filtered contact entry or pressing Enter with a typed number
 * adds one, and touching a chip's cover view removes it. The send button gathers the numbers and
 * passes them to the subclass's sendMessageToNums; sendMessageToNumsBasic sends once per number
 * and counts the results through one shared handler. Drafts go out through saveDraftWorker
 * (message into draftDB, semicolon-joined names and numbers into shared preferences) and come back
 * through getDraftMsg, which runs once per display cycle; setupToggleImagery fills the toggle ids
 * that display reads, so it needs to run beforehand.
 */
package com.zalmerix.android.elsalin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elsalin.core.tablet.SmsSyncer;
import com.elsalin.core.ui.UIStateMachine;
import com.melviza.common.DBG;
import com.melviza.common.MSISDN;
import com.melviza.common.contacts.PhoneContact;
import com.melviza.common.ui.HSwipeManager;
import com.melviza.common.ui.ImageScaler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

public abstract class GuiGenericComposeState implements GuiState
{
	/**
	 * Shared application state; its composeViewGroup keeps the inflated compose layout so later
	 * displays reuse the same views.
	 */
	private AppState appState;
	private String name;
	/**
	 * Public and reassigned both in display and in getDraftMsg, so any outside reference can point
	 * to an older view after a redisplay.
	 */
	public EditText replyEditText;
	private EditText nameSearchEt;
	private RadioButton contactsRadioButton;
	private RadioButton numbersRadioButton;
	private FilterListAdapter filterListAdapter;
	/**
	 * View returned by ourActionBar.add on each display; discard removes it from rootLayout again.
	 */
	public View actionBar;
	private Activity activity;

	/**
	 * When true, display leaves rootLayout attached to its current parent, skips setContentView,
	 * saves the draft, and clears the fields if no recipients remain.
	 */
	private boolean fromSend;
	private RelativeLayout rootLayout;

	/**
	 * Read only when display first inflates the layout (composeViewGroup still null); once the
	 * view group is cached, setting this has no further effect.
	 */
	private boolean forceHandwriting;
	
	/**
	 * The activity is copied from appState once here; checkMsgCountDown reads appState.activity
	 * directly, so the two can differ if appState's activity is later replaced.
	 */
	public GuiGenericComposeState(AppState appState_, String name_)
	{
		appState = appState_;
		name = name_;
		activity = appState.activity;
	}
	
	public void setFromSend(boolean v)
	{
		fromSend = v;
	}

	/**
	 * No method resets this flag, so handwriting stays forced for the life of this instance.
	 */
	public void forceHandwriting()
	{
		forceHandwriting = true;
	}

	//----------------------------------------------------------------------------------------------
	
	public void disableInput()
	{
		// Precondition: display must already have looked up these views, because they are null
		// before the first display.
		replyEditText.setEnabled(false);
		nameSearchEt.setEnabled(false);
		sendButton.setEnabled(false);
		// The swipe manager is optional and is only toggled when a caller has assigned it.
		if (this.swipeMgr != null)
			this.swipeMgr.setEnabled(false);
	}
	
	//----------------------------------------------------------------------------------------------

	protected void checkMsgCountDown() {
		// Only cohort users who have not paid get the countdown UI; for everyone else this method
		// leaves the layout untouched.
		if (CohortUtil.isPartOfCohort(appState) && !CohortUtil.hasPaid(appState)) {
			EditText editText = (EditText)appState.activity.findViewById(R.id.replyEditText);
			if (editText != null) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)editText.getLayoutParams();
				// 48 × 3.75 gives 180 dp, scaled by screen density; at density 2.0 the message
				// field's right margin becomes 360 px.
				layoutParams.rightMargin = (int)(48.0F * 3.75F * appState.activity.getResources()
						.getDisplayMetrics().density);
				editText.setLayoutParams(layoutParams);
			}

			TextView msgCountDown = (TextView)appState.activity.findViewById(R.id.msgCountDown);
			if (msgCountDown != null) {
				// The countdown text is shown only when CohortUtil returns a string; on null the
				// view keeps whatever visibility the layout gave it.
				String cohortMsg = CohortUtil.getTextToDisplay(appState);
				if ((msgCountDown != null) && (cohortMsg != null)) {
					msgCountDown.setText(cohortMsg);
					msgCountDown.setVisibility(View.VISIBLE);
				}
			}

			// The buy button is only revealed and wired for up-front cohort users; its click opens
			// the purchase dialog on the launch activity.
			if (CohortUtil.isUpFront(appState)) {
				Button buyButton = (Button)appState.activity.findViewById(R.id.buyUnlimited);
				if (buyButton != null) {
					buyButton.setVisibility(View.VISIBLE);
					buyButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v)
						{
							appState.launchActivity.showBuyAdvFreeDialog();
						}
					});
				}
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	
	public void enableInput()
	{
		replyEditText.setEnabled(true);
		nameSearchEt.setEnabled(true);
		sendButton.setEnabled(true);
		// The swipe manager is re-enabled only once appState.beenToInbox is set, so a swipe
		// disabled by disableInput stays off until then.
		if (this.swipeMgr != null && appState.beenToInbox)
			this.swipeMgr.setEnabled(true);
	}

	/**
	 * Always replaces the message field with draftDB's "xxx" entry first, so the field's current
	 * contents are discarded. With the feature on, the tag (which starts with a newline) is
	 * appended. An empty draft becomes a newline followed by the tag, so the tag sits on the third
	 * line; a draft "Hi" becomes "Hi" followed by the tag on the next line.
	 */
	public void addSentFromTag()
	{
		// update the injected message
		if (FeatureLogic.hasSentFromTag(LaunchActivity.getInstance()))
		{

			String sentFromMsg = "\n--Sent from my Tablet using Elsalin link.example/dl";
			this.replyEditText.setText(this.appState.draftDB.getDraftMessage("xxx", true));


			// Trimmed before appending, so trailing whitespace or newlines in the stored draft are
			// dropped ahead of the tag.
			String str = this.replyEditText.getText().toString().trim();
			if (str.length() == 0)
			{
				str = str + "\n" + sentFromMsg;
				this.replyEditText.setText(str);
				DBG.write("Inserting 'sent from' message");
			}
			else
			{
				str = str + sentFromMsg;
				this.replyEditText.setText(str);
			}
		}
		else
		{
			this.replyEditText.setText(this.appState.draftDB.getDraftMessage("xxx", true));
			DBG.write("has no sentFromTag feature logic !");
		}
	}
	
	//----------------------------------------------------------------------------------------------

	private void showSendingFailed()
	{
		// Built on the cached activity; the single neutral button only cancels the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		builder.setMessage(
			"Message Sending Failed"
		).setNeutralButton("Ok", 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				}
		);
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * The one progress dialog shared by a send batch; the result handler dismisses and nulls it on
	 * every result and opens a fresh one while results are still pending.
	 */
	private ProgressDialog sendingProgress;
	/**
	 * Tracks one send batch: how many results have come back, how many failed, and how many
	 * numbers were sent.
	 */
	public class MultiSendState
	{
		/**
		 * Also read by BasicLaunchHandler to number the next progress message.
		 */
		private int completeCount;
		private String[] nums;
		private int failCount;
		
		/**
		 * True as soon as any one result in the batch reported failure.
		 */
		public boolean hadFailures() { return failCount != 0; }
		
		
		//------------------------------------------------------------------------------------------
		
		//  Return true if all of the send requests have actually been completed
		public boolean processResult(boolean success, Bundle d)
		{
			String da = null;
			
			// The destination address comes back in the result bundle under "DA"; without it no
			// chip can be matched and removed.
			if (d.containsKey("DA"))
				da = d.getString("DA");
			
			DBG.write("sendResultHandler() da: " + da);
									
			//  Update the GUI
			if (success)
			{
				//  Scan the destList for this DA
				SelectedContact sc = null;
				// sc is reset to null after each non-matching entry, so after the loop it is
				// non-null only on a match. Only the first chip with that number is removed; a
				// duplicate number leaves later chips in place.
				Enumeration<SelectedContact> e = destList.elements();
				while (e.hasMoreElements())
				{
					sc = e.nextElement();
					DBG.write("sendResultHandler() Compare to: " + sc.number);
					if (da != null && sc.number.compareTo(da) == 0)
					{
						DBG.write("BINGO");
						break;
					}
					sc = null;
				}
				if (sc != null)
				{
					//  Fix the GUI
					destList.remove(sc);
					destsLayout.removeView(sc.view);
				}
			}
			else
			{
				//  Tell the user
				if (visible)
					showSendingFailed();
				else
				{
					// When the compose screen is no longer visible a toast is used, because a
					// dialog would appear over some other screen.
					Toast toast = Toast.makeText(activity, "Message Sending Failed", Toast.LENGTH_LONG);
					toast.show();
				}
			}
			
			// Successes and failures both count toward completion. With 3 numbers, the first two
			// results return false and the third returns true whatever its outcome.
			completeCount++;
			
			if (!success)
				failCount++;
			
			return completeCount == nums.length;
		}
		
		
		//------------------------------------------------------------------------------------------
		
		public MultiSendState(String[] nums)
		{
			// Only the length of this copy is used, as the number of results to wait for.
			this.nums = new String[nums.length];
			System.arraycopy(nums, 0, this.nums, 0, nums.length);
			completeCount = 0;
			failCount = 0;
		}
	}
	
	
	/**
	 * The Handler passed to every SmsSyncer.sendMessage call. One instance serves all batches, and
	 * setParams resets it before each batch, so a new batch started while results are still
	 * pending would share its counts.
	 */
	private class BasicLaunchHandler extends Handler
	{
		private MultiSendState mss;
		private String[] nums;
		private String text;
		private int completeCount;
		
		//------------------------------------------------------------------------------------------
		
		@Override
		public void handleMessage(Message msg)
		{
			// A message code of 0 means the send succeeded; any other value counts as a failure.
			Bundle d = msg.getData();
			
			boolean success = msg.what == 0;
			
			DBG.write("sendResultHandler(): " + msg.what);
			sendingProgress.dismiss();
			sendingProgress = null;
						
			// processResult updates the chips and counters; only when it reports the whole batch
			// is done does the screen get unlocked.
			if(mss.processResult(success, d))
			{
				enableInput();
				if (mss.hadFailures())
				{
					// On a batch with failures the message text and the failed recipients stay on
					// screen (only successful chips were removed), and only the in-flight flag is
					// cleared so the user can retry.
					sendInFlight = false;
				}
				else
				{
					// Counts one message per batch, not one per recipient.
					CohortUtil.updateMsgsSent(appState, 1);
					
					//----  Remove the draft message from the DB ----
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appState.activity);
					// The key saved by saveDraftOnExit inside sendMessageToNumsBasic, which always
					// runs before the sends.
					String draftees = prefs.getString(DRAFT_DEST_LIST, null);
					DBG.write("Draft Msg addressees are  :" + draftees);

					if(draftees != null)
					{
						DBG.write("Removing from draft DB  key is :" + draftees);
						appState.draftDB.getDraftMessage(draftees);
					}
					//------------------------------------------------
					
					replyEditText.setText("");
					// Runs after the clear, so the field ends up holding draftDB's "xxx" entry
					// (plus the tag, if enabled) rather than staying empty.
					addSentFromTag();
					destList.removeAllElements();
					destsLayout.removeAllViews();
					nameSearchEt.setText("");
					
					// Needs setUIStateMachine to have been called; uism is null until then.
					uism.cancel();
				}
			}
			else
			{
				//  Bring up an "updated" progress dialog to show the next message send action
				sendingProgress = ProgressDialog.show(activity, "", "Sending, " + (mss.completeCount+1) + "/" + nums.length + " please wait...", true);
			}
		}
		
		
		//------------------------------------------------------------------------------------------
		
		public void setParams(String[] nums, String text)
		{
			// Must run before any send is issued so that early results are counted against this
			// batch.
			this.nums = new String[nums.length];
			System.arraycopy(nums,  0,  this.nums,  0,  nums.length);
			this.text = text;
			this.completeCount = 0;
			mss = new MultiSendState(nums);
		}
	}


	BasicLaunchHandler basicLaunchHandler = new BasicLaunchHandler();

	
	
	/**
	 * Shows the progress dialog, resets the handler, and saves the draft and its recipient key
	 * before sending, because the success path in the handler reads that key back. Each number
	 * gets its own sendMessage call, and every result returns through
	 * basicLaunchHandler.handleMessage.
	 */
	public void sendMessageToNumsBasic(String[] nums, String text)
	{
		if (nums.length == 1)
			sendingProgress = ProgressDialog.show(activity, "", "Sending, please wait...", true);
		else
			sendingProgress = ProgressDialog.show(activity, "", "Sending, 1/" + nums.length + " please wait...", true);

		
		basicLaunchHandler.setParams(nums, text);
		
		saveDraftOnExit();
		
		final SmsSyncer smsSyncer = TabletController.getSmsSyncer();
		
		for (int i = 0; i < nums.length; i++)
		{
			String da = nums[i];
			
			DBG.write("Send to number: '" + da + "'");

			smsSyncer.sendMessage(da, text, 0, basicLaunchHandler);
		}
	}
	
	//----------------------------------------------------------------------------------------------
	
	public abstract void sendMessageToNums(String[] nums, String text);
	
	//----------------------------------------------------------------------------------------------

	public void showKeyboard(View v)
	{
		// The view is focused first because the input method attaches to the focused view;
		// SHOW_IMPLICIT marks this as a request the user did not make explicitly.
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	    v.requestFocus();
	    imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
	}

	//----------------------------------------------------------------------------------------------
	
	public void hideKeyboard(View v)
	{
	    InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	    // Any view in the window works here; only its window token is used.
	    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
	//----------------------------------------------------------------------------------------------

	@Override
	public void helpPressed()
	{
		// Help only dismisses the keyboard here, so the keyboard does not cover the help content.
		hideKeyboard(rootLayout);
	}

	//----------------------------------------------------------------------------------------------

	@Override
	public String getName()
	{
		return name;
	}

	//----------------------------------------------------------------------------------------------

	private SelectedContact _createSelectedContact(Bitmap imageBitmap, String name, String num)
	{
		// The subclass builds the chip views, and this wires them up: the chip goes into destList
		// but not into destsLayout, so every caller adds sc.view itself. The cover view's tag must
		// be the chip view, whose tag is the SelectedContact, because the touch handler follows
		// that chain to find what to remove. Every touch is consumed and re-checks whether sending
		// is possible.
		final SelectedContact sc = createSelectedContact(imageBitmap, name, num);
		sc.view.setTag(sc);
		
		destList.add(sc);
		
		sc.coverView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
					case MotionEvent.ACTION_UP:
						{
							View v1 = (View)v.getTag();
							SelectedContact sc = (SelectedContact)v1.getTag();
							destList.remove(sc);
							ViewGroup parent = (ViewGroup)v1.getParent();
							parent.removeView(v1);
						}
						break;
				}
				
				maybeDisableSend();
				
				return(true);
			}
		}
		);
		
		// sendButton is null until display looks it up, so the send-state check is skipped for
		// chips created before then.
		if (sendButton != null)
			maybeDisableSend();
		
		return(sc);
	}
	
	//----------------------------------------------------------------------------------------------
	
	private void updateHintText()
	{
		// The hint follows the current mode: names in contacts mode, digits in keypad mode.
		this.nameSearchEt.setHint(suggestContacts ? "Enter a Contact Name" : "Enter a Phone Number");
	}

	/**
	 * Requires the screen to be visible, no send in flight, non-blank text, and a destination. In
	 * keypad mode a typed number also counts as a destination. Example: no chips, text "hi", "555"
	 * typed gives true in keypad mode but false in contacts mode, where typed text is only a
	 * search.
	 */
	private boolean isSendPossible()
	{
		boolean x = false;
		
		if (visible)
		{
			String text = this.replyEditText.getText().toString().trim();
			String number = this.nameSearchEt.getText().toString().trim();
			
			if (!sendInFlight
			&& !(text.length() == 0)
			&& !(this.destList.size() == 0 && (this.suggestContacts || number.length() == 0))
			)
			{
				x = true;
			}
		}
				
		return(x);
	}

	private void maybeDisableSend()
	{
		// sendDisabled remembers the state last applied, so the background and enabled flag are
		// changed only on a transition between sendable and not sendable.
		if (isSendPossible())
		{
			if (sendDisabled)
			{
				sendDisabled = false;
				sendButton.setBackgroundResource(getSendButtonId(appState));
				sendButton.setEnabled(true);
			}
		}
		else if (!sendDisabled)
		{
			sendDisabled = true;
			sendButton.setBackgroundResource(getSendButtonDisabledId(appState));
			sendButton.setEnabled(false);
		}
	}
	
	
	//----------------------------------------------------------------------------------------------

	@Override
	public void preDisplay(Activity activity_)
	{
	}
	
	//----------------------------------------------------------------------------------------------
	
	private ComposeContact[] contacts;
	private LinearLayout destsLayout;
	private ListView filterLv;
	/**
	 * Mirrors the send button's applied state; display resets it to false before its final
	 * maybeDisableSend call.
	 */
	private boolean sendDisabled;
	private View netView;
	private ImageView helpImageView;
	/**
	 * Set in display and cleared in discard; it gates sending, the radio listener and the choice
	 * between a failure dialog and a toast.
	 */
	public boolean visible;
	/**
	 * Set when the send click starts a batch; cleared by a batch with failures and by discard.
	 */
	private boolean sendInFlight;
	private UIStateMachine uism;
	private Button sendButton;
	/**
	 * True in contacts mode, where search text filters the address book; false in keypad mode,
	 * where it is a raw number.
	 */
	private boolean suggestContacts;
	private Object syncObj = new Object();
		
	private ComposeContact[] rebuildFilterList(boolean firstTime)
	{
		// The search text is lowercased and trimmed to match the lowercased, trimmed contact
		// names.
		return(rebuildFilterList(nameSearchEt.getText().toString().toLowerCase().trim(), contacts, firstTime));
	}
	
	//----------------------------------------------------------------------------------------------
	
	private ComposeContact[] rebuildFilterList()
	{
		return(rebuildFilterList(false));
	}
	
	//----------------------------------------------------------------------------------------------
	
	private ComposeContact[] rebuildFilterList(String searchText, ComposeContact[] contacts, boolean firstTime)
	{
		ArrayList<ComposeContact> new_contacts = new ArrayList<ComposeContact>();
		
		if (firstTime)
		{
			for (int i = 0; i < contacts.length; i++)
			{
			}
		}
		
		DBG.write("New Text: '" + searchText + "'");

		if (searchText.length() != 0)
		{
			for (int i = 0; i < contacts.length; i++)
				{
					ComposeContact cc = contacts[i];
					if (cc.selectedCount != cc.numbers.length)
					{
						if (searchText.length() == 0)
							new_contacts.add(cc);
						else
						{
							String haystack = cc.lcName;
							int idx = haystack.indexOf(searchText);
							if (idx >= 0 && (idx == 0 || haystack.charAt(idx-1) == ' '))
								new_contacts.add(cc);
						}
					}
				}
		}
		
		return(new_contacts.toArray(new ComposeContact[0]));
	}
	

	// ==========================================================================================
		
	private class ComposeContact
	{
		View listEntry;
		MSISDN[] numbers;
		boolean[] selected;
		String name;
		String lcName;
		Bitmap image;
		int selectedCount;
		
		// ------------------------------------------------------------------------------------------
		
		ComposeContact(PhoneContact phoneContact)
		{
			name = phoneContact.getName();
			lcName = name.toLowerCase().trim();
			numbers = phoneContact.getNumbers();
			selected = new boolean[numbers.length];
			for (int i = 0; i < numbers.length; i++)
				selected[i] = false;
			if (phoneContact.hasBitmap())
				image = phoneContact.getBitmap();
			else
				image = AntiqueAnonPhotoFactory.genAnonPhoto(appState, lcName);
			selectedCount = 0;
		}
	}

	// ==========================================================================================
	
	private RadioButton.OnCheckedChangeListener radioListener = new RadioButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			if (visible)
			{
				if (buttonView == contactsRadioButton)
				{
					// Index 1 holds the "on" image id and index 0 the "off" one.
					int cIdx = isChecked ? 1 : 0;
					
					contactsRadioButton.setBackgroundResource(contactsRadioIds[cIdx]);
					contactsRadioButton.setButtonDrawable(R.drawable.transparent_pixel);
					
					if (numbersRadioButton.isChecked() == isChecked)
						numbersRadioButton.setChecked(!isChecked);
				}
				else if (buttonView == numbersRadioButton)
				{
					int nIdx = isChecked ? 1 : 0;
					
					numbersRadioButton.setBackgroundResource(numbersRadioIds[nIdx]);
					numbersRadioButton.setButtonDrawable(R.drawable.transparent_pixel);
					
					if (contactsRadioButton.isChecked() == isChecked)
						contactsRadioButton.setChecked(!isChecked);
				}
				
				// The mode follows the contacts button alone, so the input type and suggestions
				// always match the button left checked.
				if (contactsRadioButton.isChecked())
				{			
					nameSearchEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
					nameSearchEt.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

					suggestContacts = true;
				}
				else
				{
					suggestContacts = false;

					nameSearchEt.setInputType(InputType.TYPE_CLASS_PHONE);
					nameSearchEt.setImeOptions(EditorInfo.IME_ACTION_NONE);
				}
				
				// Switching mode drops any half-typed search and hides stale suggestions.
				filterLv.setVisibility(View.INVISIBLE);
	
				nameSearchEt.setText("");
				nameSearchEt.requestFocus();
				updateHintText();
			}
		}
	};
	
	//----------------------------------------------------------------------------------------------
	
	private BitmapDrawable[] contactsRadioImages = new BitmapDrawable[2];
	private BitmapDrawable[] numbersRadioImages = new BitmapDrawable[2];
	/**
	 * Indexed by checked state: 0 is off, 1 is on, as read by radioListener and display.
	 */
	private int[] contactsRadioIds = new int[2];
	private int[] numbersRadioIds = new int[2];
		
	// -----------------------------------------------------------------------------------------
	// -----------------------------------------------------------------------------------------
	// -----------------------------------------------------------------------------------------

	public void setupToggleImagery(int contactsOn, int contactsOff, int keypadOn, int keypadOff)
	{
		//  The toggle images are set programmatically rather than via a state-list drawable
		
		contactsRadioIds[0] = contactsOff;
		contactsRadioIds[1] = contactsOn;
		
		numbersRadioIds[0] = keypadOff;
		numbersRadioIds[1] = keypadOn;
		
		// Each resource is decoded into a BitmapDrawable stored at the same off/on index as its
		// id.
		Bitmap bm = BitmapFactory.decodeResource(activity.getResources(), contactsOff);
		contactsRadioImages[0] = new BitmapDrawable(activity.getResources(), bm);
		
		bm = BitmapFactory.decodeResource(activity.getResources(), contactsOn);
		contactsRadioImages[1] = new BitmapDrawable(activity.getResources(), bm);
		
		bm = BitmapFactory.decodeResource(activity.getResources(), keypadOff);
		numbersRadioImages[0] = new BitmapDrawable(activity.getResources(), bm);
		
		bm = BitmapFactory.decodeResource(activity.getResources(), keypadOn);
		numbersRadioImages[1] = new BitmapDrawable(activity.getResources(), bm);
	}
	
	// -----------------------------------------------------------------------------------------
	// -----------------------------------------------------------------------------------------
	// -----------------------------------------------------------------------------------------
	
	// ==========================================================================================

	public class SelectedContact
	{
		View view;
		View coverView;
		Bitmap image;
		String name;
		String number;
		
		/**
		 * Tagging the view with this object is what lets the cover-view touch handler get back
		 * from the view to the SelectedContact.
		 */
		public SelectedContact(View v, View cv, Bitmap i, String n, String m)
		{
			view = v;
			coverView = cv;
			image = i;
			name = n;
			number = m;
			view.setTag(this);
		}
	}
	
	/**
	 * Chip order; it supplies the numbers in a send batch and the names and numbers in draft keys.
	 */
	private Vector<SelectedContact> destList = new Vector<SelectedContact>();
	public HSwipeManager swipeMgr;
	public ViewGroup replyEditTextLayout;
	
	/**
	 * Any touch on a toggle moves focus to the search field; returning false lets the radio button
	 * still handle the touch and change state.
	 */
	private View.OnTouchListener radioButtonListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			nameSearchEt.requestFocus();
			
			return(false);
		}
	};
	
	//----------------------------------------------------------------------------------------------
	public abstract int getLayoutId(AppState appState);
	
	public abstract int getSendButtonId(AppState appState);
	public abstract int getSendButtonDisabledId(AppState appState);
	public abstract int getSendButtonPressedId(AppState appState);
	public abstract int getFilterEntryId(AppState appState);
	/**
	 * Implementations must set the cover view's tag to the chip view, which the removal handler in
	 * _createSelectedContact relies on.
	 */
	public abstract SelectedContact createSelectedContact(Bitmap imageBitmap, String name, String num);

	private TextWatcher msgTextChanged = new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// Every edit of the message re-evaluates the send button state.
			maybeDisableSend();
		}
		
		//  ---------------------------- Do Nothing beforeTextChanged() ----------------------------
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			//  Do Nothing
		}
		
		//  ----------------------------- Do Nothing afterTextChanged() ----------------------------
		@Override
		public void afterTextChanged(Editable s)
		{
			//  Do Nothing
		}
	};

	private TextWatcher searchTextChanged = new TextWatcher()
	{
		//  ----------------------------- Do Nothing onTextChanged() -------------------------------
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			//  Do Nothing
		}
		
		//  ---------------------------- Do Nothing beforeTextChanged() ----------------------------
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			//  Do Nothing
		}
		
		//-----------------------------------------------------------------------------------------
		@Override
		public void afterTextChanged(Editable s)
		{
			// Only contacts mode builds suggestions; in keypad mode the typed text is used as a
			// number.
			if (suggestContacts)
			{
				ComposeContact[] newList = rebuildFilterList();
				
				ArrayList<FilterEntry> al = new ArrayList<FilterEntry>();
				
				if (newList.length > 0)
				{
					DBG.write("**********************************");
					for (int i = 0; i < newList.length; i++)
					{
						ComposeContact cc = newList[i];
						for (int j = 0; j < cc.numbers.length; j++)
						{
							// Example: label "Mobile" gives " (Mobile) " and a missing label gives
							// " ", so the button reads "Ann (Mobile) 555" or "Ann 555".
							String label = cc.numbers[j].getLabel();
							
							if (label != null && label.length() != 0)
								label = " (" + label + ") ";
							else
								label = " ";
								
							String str = cc.name + label + cc.numbers[j].getNumber();
							
							FilterEntry e = new FilterEntry();
							e.photo = cc.image;
							e.name = cc.name;
							e.label = label;
							e.number = cc.numbers[j].getNumber();
							e.buttonText = str;
							
							al.add(e);
							
							DBG.write("[" + i + "." + j +"]: " + str);
						}
					}
					DBG.write("**********************************");
				}
				
				// Sort by button text, then drop duplicates
				if (al.size() != 0)
				{
					// After sorting, equal button texts sit next to each other. Removing the next
					// one and stepping i back rechecks the same position: [A,A,A,B] becomes
					// [A,A,B], then [A,B], and then stops.
					Collections.sort(
						al,
						new Comparator<FilterEntry>()
						{
							@Override
							public int compare(FilterEntry f1, FilterEntry f2)
							{
								return f1.buttonText.compareTo(f2.buttonText);
							}
						}
					);
					
					for (int i = 0; i < al.size()-1; i++)
					{
						FilterEntry f1 = al.get(i);
						FilterEntry f2 = al.get(i+1);
						if (f1.buttonText.compareTo(f2.buttonText) == 0)
						{
							al.remove(i+1);
							i--;
						}
					}
					
					FilterEntry[] ar = al.toArray(new FilterEntry[0]);
					// reload then re-sorts by name plus label with the adapter's own comparator.
					filterListAdapter.reload(ar);
					filterLv.setVisibility(View.VISIBLE);
				}
				else
					filterLv.setVisibility(View.INVISIBLE);
			}
		}
	};
	
	//----------------------------------------------------------------------------------------------
	
	boolean startUp = true;
			
	//----------------------------------------------------------------------------------------------
	// Preference keys for the saved draft destinations
	public static final String DRAFT_DEST_LIST = "DRAFT_DEST_LIST";
	/**
	 * Numbers saved in parallel with DRAFT_DEST_LIST: after splitting both on ';', entry i of each
	 * describes the same recipient.
	 */
	public static final String DRAFT_DEST_NUM_LIST = "DRAFT_DEST_NUM_LIST";
	/**
	 * Makes getDraftMsg restore at most once per display cycle; discard resets it.
	 */
	boolean checkedForDraft = false;
	
	/**
	 * Builds or reuses the compose view, attaches the action bar, installs the listeners, loads
	 * the address-book snapshot, restores any draft, forces contacts mode, and finally syncs the
	 * send button and enables input. Steps run in dependency order: the views are looked up before
	 * getDraftMsg fills them, and addSentFromTag runs after the restore.
	 */
	@SuppressLint("NewApi")
	@Override
	public RelativeLayout display(Activity activity)
	{
		DBG.write("ORIENTATION: " + activity.getResources().getConfiguration().orientation);

		// Resize mode shrinks the layout above the keyboard; discard switches back to
		// ADJUST_NOTHING.
		appState.activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		visible = true;
		
		// The layout is inflated only once per appState, so later displays reuse the same views
		// and the typeface choice made at that first inflation.
		if (appState.composeViewGroup == null)
		{
			appState.composeViewGroup = (ViewGroup)appState.layoutInflater.inflate(getLayoutId(appState), null, false);
			
			if (forceHandwriting)
				appState.setTypeface(appState.composeViewGroup, true);
			else
				appState.ourActionBar.setTypeface(appState.composeViewGroup);
		}
		rootLayout = (RelativeLayout)appState.composeViewGroup;

		// A view that still has a parent cannot be set as content again, so it is detached first
		// unless this display follows a send.
		if (!fromSend)
		{
			//  Tidy-up the rootLayout
			ViewGroup parent = (ViewGroup)rootLayout.getParent();
			if (parent != null)
				parent.removeView(rootLayout);
		}
		
		actionBar = appState.ourActionBar.add(rootLayout);

		ViewGroup newMsgVg = (ViewGroup)actionBar.findViewById(R.id.newMsgLayout);
		newMsgVg.setVisibility(View.INVISIBLE);

		if (!fromSend)
		{
			activity.setContentView(rootLayout);
		}
		else
		{
			saveDraftAfterSend();
		}

		//  See if we need some text to display about
		//    how many messages you have left before you need to buy
		checkMsgCountDown();
		
		this.sendButton = (Button)rootLayout.findViewById(R.id.sendButton);
		// Shows the pressed image on touch-down, or on move while sending is possible, and
		// otherwise the normal or disabled image. Returning false lets the click listener still
		// fire.
		this.sendButton.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				int action = event.getAction();
				
				boolean sendPossible = isSendPossible();
				
				if (action == MotionEvent.ACTION_DOWN || (action == MotionEvent.ACTION_MOVE && sendPossible))
					v.setBackgroundResource(getSendButtonPressedId(appState));
				else
				{
					if (sendPossible)
						v.setBackgroundResource(getSendButtonId(appState));
					else
						v.setBackgroundResource(getSendButtonDisabledId(appState));
				}
				return false;
			}
		});
				
		this.sendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//  see if we need to display the messageLimit
				if (CohortUtil.displayNotice(appState))
				{
					// The message-limit path saves the draft, then replaces the whole content view
					// with the limit screen; nothing is sent.
					hideKeyboard(rootLayout);

					saveDraftOnExit();

					GuiGenericComposeState.this.activity.setContentView(R.layout.message_limit_msg);
					RelativeLayout rootLayout = (RelativeLayout)GuiGenericComposeState.this.activity.findViewById(R.id.rootLayout);
					TextView textView = (TextView)rootLayout.findViewById(R.id.textView1);
					textView.setText(
							"You have sent " +
							CohortUtil.NUM_TEXTS_ALLOWED +
							" texts from your Tablet.  To send more, please upgrade to Elsalin Premium for unlimited usage."
							);
					
					sFocusView = rootLayout.findViewById(R.id.sfocusBgView);
					// Posted so the width is known after layout. The height keeps the image's
					// 720:573 shape, so a 720 px wide view becomes 573 px high.
					sFocusView.post(new Runnable() {
						public void run() {
							DBG.write("sFocuseView is " + sFocusView.getWidth() + "x" + sFocusView.getHeight());
							int w = sFocusView.getWidth();
							int h = (w * 573) / 720;	// aspect ratio of the image
							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w,h);
							sFocusView.setLayoutParams(lp);
						}
					});
					
					final CheckBox cb = (CheckBox)rootLayout.findViewById(R.id.tcCheckBox);
					cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
					{
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
						{
							// Only checking the box does anything; it tells the state machine the
							// app resumed.
							if (isChecked)
								uism.appResumed();
						}
					});
					
					Button buyAdvButton = (Button)rootLayout.findViewById(R.id.buyAdvButton1);
					if (buyAdvButton != null) {
						buyAdvButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								appState.launchActivity.showBuyAdvFreeDialog();
							}
						});
					}
				}
				else if (isSendPossible())
				{
					// Chip numbers come first, in destList order.
					String text = replyEditText.getText().toString().trim();
					String number = nameSearchEt.getText().toString().trim();
					
					DBG.write("Yeah maybe send destList: " + destList.size() + " ("  + String.valueOf(destList) + ")");
					
					ArrayList<String> numsAl = new ArrayList<String>();
					
					Enumeration<SelectedContact> e = destList.elements();
					while (e.hasMoreElements())
					{
						String da = e.nextElement().number;
						numsAl.add(da);
					}
					
					// In keypad mode the typed number is appended as one more destination: two
					// chips plus "555" sends to three numbers.
					if (!suggestContacts && number.length() != 0)
						numsAl.add(number);
					
					String[] nums = numsAl.toArray(new String[0]);
					// The input is locked only when there is at least one number; it stays locked
					// until a result handler or discard unlocks it.
					if (nums.length > 0)
					{
						//  Turn Off the GUI
						sendInFlight = true;
						disableInput();
						
						sendMessageToNums(nums, text);
					}
				}
				else
					DBG.write("Nah mate, no destinations or no text " + destList.size());
			}
			
			private View sFocusView;
		}
		);
		

		// Reset so the final maybeDisableSend call compares against the enabled state the button
		// starts in.
		sendDisabled = false;

		//  Make a list of all of the entries in the address book
		
		ArrayList<ComposeContact> al = new ArrayList<ComposeContact>();
		// The address book is snapshotted again on every display, so contact changes show up only
		// after a redisplay.
		PhoneContact[] pc = appState.tabletController.phoneDb.getAllContacts();
		for (int i = 0; i < pc.length; i++)
			al.add(new ComposeContact(pc[i]));
		contacts = al.toArray(new ComposeContact[0]);
		
		destsLayout = (LinearLayout)rootLayout.findViewById(R.id.destsLayout);
				
		filterLv = (ListView)rootLayout.findViewById(R.id.filterListView);
		filterLv.setVisibility(View.INVISIBLE);
				
		//  Setup the list adapter for the dropdown
		filterListAdapter = new FilterListAdapter(appState, filterLv);
		filterLv.setAdapter(filterListAdapter);
		
		nameSearchEt = (EditText)rootLayout.findViewById(R.id.searchEditText);
		nameSearchEt.addTextChangedListener(searchTextChanged);
		nameSearchEt.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// Enter is consumed in both modes, for both key-down and key-up. In keypad mode, on
		// key-down, the text is cut to digits plus a leading '+': "+1 (555) 010-2" becomes
		// "+15550102", and a '+' anywhere else is dropped. Text with no digits adds no chip and
		// stays in the field.
		nameSearchEt.setOnKeyListener(
			new View.OnKeyListener()
			{
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
		            DBG.write("Key: " + keyCode + "/" + event.getAction());
					boolean x = false;
					
					if(keyCode == KeyEvent.KEYCODE_ENTER)
					{
						DBG.write("Eating ENTER");

						x = true;
						
						if (!suggestContacts && event.getAction() == KeyEvent.ACTION_DOWN)
						{
							String number = nameSearchEt.getText().toString().trim();
							
							StringBuffer sb = new StringBuffer();
							for (int i = 0; i < number.length(); i++)
							{
								if (i == 0 && number.charAt(0) == '+')
									sb.append('+');
								else
								{
									char ch = number.charAt(i); 
									if (ch >= '0' && ch <= '9')
										sb.append(ch);
								}
							}
							number = sb.toString();
							
							if (number.length() != 0)
							{
								Bitmap photo = AntiqueAnonPhotoFactory.genAnonPhoto(appState, number);
								
								// A typed number has no name, so the number is used for both.
								SelectedContact sc = _createSelectedContact(photo, number, number);
								destsLayout.addView(sc.view);
								
								nameSearchEt.setText("");
							}
						}
					}
					else
						DBG.write("Not eating key");
					
					return x;
				}
			}
		);

		this.contactsRadioButton = (RadioButton)rootLayout.findViewById(R.id.contactsRadioButton);
		this.numbersRadioButton = (RadioButton)rootLayout.findViewById(R.id.keypadRadioButton);
		// The same listener on both toggles keeps keyboard focus on the search field whichever one
		// is touched.
		this.contactsRadioButton.setOnTouchListener(radioButtonListener);
		this.numbersRadioButton.setOnTouchListener(radioButtonListener);
		
		replyEditText = (EditText)rootLayout.findViewById(R.id.replyEditText);
		replyEditText.addTextChangedListener(msgTextChanged);
		replyEditTextLayout = (RelativeLayout)rootLayout.findViewById(R.id.replyEditTextLayout);

		// Runs after replyEditText and destsLayout are looked up, because it fills both from the
		// saved draft.
		getDraftMsg(rootLayout);
		
		// Contacts mode is forced on every display. radioListener is attached afterwards, so on
		// the first display the images and input type are set directly here rather than through
		// it.
		this.contactsRadioButton.setChecked(true);
		this.numbersRadioButton.setChecked(false);
		this.suggestContacts = true;
		this.contactsRadioButton.setBackgroundResource(contactsRadioIds[1]);
		this.contactsRadioButton.setButtonDrawable(R.drawable.transparent_pixel);
		this.numbersRadioButton.setBackgroundResource(numbersRadioIds[0]);
		this.numbersRadioButton.setButtonDrawable(R.drawable.transparent_pixel);
		this.nameSearchEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		updateHintText();
		
		this.contactsRadioButton.setOnCheckedChangeListener(radioListener);
		this.numbersRadioButton.setOnCheckedChangeListener(radioListener);
		
		
		this.helpImageView = (ImageView)rootLayout.findViewById(R.id.helpImageView);

		DBG.write("[" + this + "] fromSend: " + fromSend + " destList.size(): " + destList.size() + " (" + destList + ")");
		
		// After a send with no recipients left, the fields are cleared and a phantom swipe is
		// injected; otherwise the keyboard opens on the search field.
		if (this.fromSend && destList.size() == 0)
		{
			replyEditText.setText("");
			destList.removeAllElements();
			destsLayout.removeAllViews();
			nameSearchEt.setText("");
			
			if (swipeMgr != null)
				swipeMgr.injectPhantomSwipe();
		}
		else
			showKeyboard(nameSearchEt);
				
		// This replaces the message field's contents, including any text getDraftMsg has just
		// restored.
		addSentFromTag();

		// The help image is scaled only on this instance's first display.
		if (first)
		{
			first = false;
			ImageScaler.FitX(helpImageView);
		}

		this.maybeDisableSend();
		
		// Runs last so the fields are usable even if an earlier batch left them disabled.
		this.enableInput();
		
		return(rootLayout);
	}
	
	private boolean first = true;
	
	//----------------------------------------------------------------------------------------------
	
	@Override
	public void refresh(Activity activity)
	{
	}
	
	//----------------------------------------------------------------------------------------------
	
	@Override
	public void discard(Activity activity)
	{
		// The draft is saved before anything is cleared, because saveDraftWorker reads the message
		// field, the search field and destList.
		appState.activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		saveDraftOnExit();
		// The listeners are removed only if the screen was displayed; otherwise they were never
		// attached this cycle.
		if (this.visible)
		{
			replyEditText.removeTextChangedListener(msgTextChanged);
			nameSearchEt.removeTextChangedListener(searchTextChanged);
			nameSearchEt.setOnKeyListener(null);

			rootLayout.removeView(actionBar);
			
			this.sendButton.setOnTouchListener(null);
			this.sendButton.setOnClickListener(null);
			
			this.replyEditText.setText(null);
		}

		// destList itself is not emptied here; the next display's getDraftMsg clears it once
		// checkedForDraft is false again.
		this.destsLayout.removeAllViews();
		this.nameSearchEt.setText("");
		
		this.sendInFlight = false;
		
		this.visible = false;
		
		this.checkedForDraft = false;
	}
	
	//----------------------------------------------------------------------------------
	@SuppressLint("NewApi")
	@Override
	public void postDiscard(Activity activity)
	{
	}
	
	//----------------------------------------------------------------------------------------------
	
	public void setUIStateMachine(UIStateMachine uism)
	{
		this.uism = uism;
	}
	
	// -----------------------------------------------------------------------------------------
	
	protected void saveDraftOnExit()
	{
		// Both save entry points pass false, so the message and the recipient keys are saved
		// together.
		saveDraftWorker(false);
	}


	protected void saveDraftAfterSend()
	{
		saveDraftWorker(false);
	}
	
	/**
	 * Saves only when there is message text, or when destListOnly is true, which stores the keys
	 * but skips draftDB. With no text and false, the previous preference values stay as they were.
	 * The separator depends on the chip count: one chip "Ann" gives "Ann", while chips Ann and Bob
	 * give "Ann;Bob;". A typed keypad number "555" then gives "Ann;555" or "Ann;Bob;555".
	 */
	protected void saveDraftWorker(boolean destListOnly)
	{
		String msgDraft = replyEditText.getText().toString();
		StringBuffer nameKey = new StringBuffer();
		StringBuffer numKey = new StringBuffer();
		DBG.write("Saving draft on exit " + msgDraft);

		String number = nameSearchEt.getText().toString().trim();

		if(msgDraft.length() != 0  || destListOnly)
		{
			// Store the destination list
			if (destList.size() > 0)
			{
				for (final SelectedContact contact : destList)
				{
					nameKey.append(contact.name);
					numKey.append(contact.number);
					if(destList.size() > 1)
					{
						nameKey.append(";");
						numKey.append(";");
					}
				}
			}

			if (number != null && number.length() > 0 && !suggestContacts)
			{
				if (nameKey.length() > 0 && !nameKey.toString().endsWith(";"))
				{
					nameKey.append(";");
					numKey.append(";");
				}
				nameKey.append(number);
				numKey.append(number);
			}

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appState.activity);
			SharedPreferences.Editor editor = prefs.edit();

			DBG.write("Saving draft with key" + nameKey.toString() + " " + msgDraft);
			if (!destListOnly)
				appState.draftDB.saveDraftMessage(nameKey.toString(), msgDraft);
			editor.putString(DRAFT_DEST_LIST, nameKey.toString());
			editor.putString(DRAFT_DEST_NUM_LIST, numKey.toString());
			// commit writes synchronously, so the keys are on disk before a send handler or the
			// next display reads them.
			editor.commit();
		}
	}


	/**
	 * Restores chips and text once per display cycle. The trimmed name list is the draftDB key.
	 * Names and numbers are split on ';' (trailing empty parts are dropped) and paired by index.
	 * Each name is matched to a contact with that exact name and number. Example: names "Ann;555"
	 * with numbers "111;555" give Ann's own chip if she still has 111, and an anonymous chip for
	 * "555".
	 */
	private void getDraftMsg(RelativeLayout layout)
	{
		if(!checkedForDraft)
		{
			// If restoring from a draft, add the labels to the list
			destList.clear();
			destList.removeAllElements();
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appState.activity);
			String draftees = prefs.getString(DRAFT_DEST_LIST, null);
			String draftNums = prefs.getString(DRAFT_DEST_NUM_LIST, null);

			if(draftees != null  && draftees.trim().length() > 0)
			{
				draftees = draftees.trim();
				DBG.write("Draft key is :" + draftees);
				String msg = appState.draftDB.getDraftMessage(draftees, false);

				if(msg != null)
				{
					ArrayList<String> contacts = new ArrayList<String>();
					ArrayList<String> numbers = new ArrayList<String>();
					for (String contact : draftees.split(";"))
					{
						contacts.add(contact);
						DBG.write("Found contact :" + contact);
					}

					for (String number : draftNums.split(";"))
					{
						numbers.add(number);
						DBG.write("Found contacts number:" + number);
					}


					PhoneContact[] phoneContacts = appState.tabletController.phoneDb.getAllContacts();
					ArrayList<SelectedContact> selectedContacts = new ArrayList<SelectedContact>();

					int contactNum = 0;
					for (String contact : contacts)
					{
						boolean foundContact = false;
						for (int i = 0; i < phoneContacts.length; i++) {
							if (phoneContacts[i].getName().equals(contact)) {
								DBG.write("Found phone contact :" + phoneContacts[i].getName());
								MSISDN[] numArr = phoneContacts[i].getNumbers();
								for (MSISDN msisdn : numArr) {

									if (msisdn.getNumber().equals(numbers.get(contactNum))) {
										DBG.write("Matching MSISDN us  :" + numbers.get(contactNum));
										selectedContacts.add(_createSelectedContact(phoneContacts[i].getBitmap(),contact,numbers.get(contactNum)));
										foundContact = true;
										break;
									}
								}
								if (foundContact) {
									break;
								}
							}
						}
						// With no exact name and number match, the anonymous chip uses the name as
						// both its label and its number.
						if (!foundContact) {
							DBG.write("Phone contact not found adding anonymous :");
							Bitmap photo = AntiqueAnonPhotoFactory.genAnonPhoto(appState, contact);
							SelectedContact sc = _createSelectedContact(photo, contact, contact);
							selectedContacts.add(sc);
						}
						contactNum++;
					}
					for (SelectedContact selectedContact : selectedContacts)
					{
						// The layout passed in is searched each time, so the chips land in that
						// view group even when called from the static fixUp.
						destsLayout = (LinearLayout)layout.findViewById(R.id.destsLayout);
						destsLayout.addView(selectedContact.view);
					}

					replyEditText = (EditText)layout.findViewById(R.id.replyEditText);
					replyEditText.setText(msg);
				}

				// The keys are removed (null removes a preference) whether or not a message was
				// found, so a saved draft is offered only once.
				SharedPreferences.Editor editor = prefs.edit();
				DBG.write("Resetting draft dest list :");
				editor.putString(DRAFT_DEST_LIST, null);
				editor.putString(DRAFT_DEST_NUM_LIST, null);

				editor.commit();
			}

			checkedForDraft = true;
		}
	}
	
	//----------------------------------------------------------------------------------------------
	
	public void fixUp(RelativeLayout layout)
	{
		// fix up on exit if there are falsely added dests
		if (startUp && !startUp && !first && destList.size() > 0)
		{
			String draftMsg;
			// ensure that the draftDB has a message if any dest was added.
			// if not, clear the dest list
			StringBuffer key = new StringBuffer();
			Iterator<SelectedContact> iter = destList.iterator();
			while (iter.hasNext())
			{
				SelectedContact contact = iter.next();
				key.append(contact.name);
				if(destList.size() > 1)
				{
					key.append(";");
				}
			}

			if (!suggestContacts && nameSearchEt.getText().length() > 0)
			{
				if (key.length() > 0 && !key.toString().endsWith(";"))
				{
					key.append(";");
				}
				key.append(nameSearchEt.getText().toString());
				key.append(";");
			}

			draftMsg = appState.draftDB.getDraftMessage(key.toString(), false);

			if ((draftMsg == null) || (draftMsg.length() == 0))
			{
				iter = destList.iterator();
				while (iter.hasNext())
				{
					SelectedContact contact = iter.next();
					ViewGroup parent = (ViewGroup)contact.view.getParent();
					parent.removeView(contact.view);
				}
				destList.clear();
			}
		}
	}
	
	//----------------------------------------------------------------------------------------------

	public static void fixUp(ViewGroup composeView, AppState appState)
	{
		// Fetches the state registered as "compose" and restores its draft into the given view;
		// this does nothing if that state already checked for a draft this cycle.
		GuiGenericComposeState genericComposeState = (GuiGenericComposeState)(((LaunchActivity)appState.activity).getGuiState("compose"));
		genericComposeState.getDraftMsg((RelativeLayout)composeView);
	}

	// =========================================================================================
	
	private class FilterEntry
	{
		public Bitmap photo;
		public String name, label, number;
		public String buttonText;
	}
	
	//----------------------------------------------------------------------------------------------
	
	private class FilterListAdapter extends ArrayAdapter<FilterEntry> implements Comparator<FilterEntry>
	{
		private FilterEntry[] entries = new FilterEntry[0];
		private AppState appState;
		private ListView listView;
		
		
		//------------------------------------------------------------------------------------------
		
		public FilterListAdapter(AppState appState_, ListView listView_)
		{
			// The row layout id comes from the subclass, so each subclass chooses its own dropdown
			// row look.
			super(appState_.activity, getFilterEntryId(appState_));
			this.appState = appState_;
			this.listView = listView_;
		}
		
		
		//------------------------------------------------------------------------------------------
		
		private View initRowView()
		{
			// The ViewHolder is tagged on both the row and its button, so a button click can reach
			// its FilterEntry directly.
			View rowView = appState.layoutInflater.inflate(getFilterEntryId(appState), null);
			
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.stringButton = (Button)rowView.findViewById(R.id.filterEntryButton);
			viewHolder.stringButton.setTag(viewHolder);
			viewHolder.stringButton.setOnClickListener(filterButtonOnClickListener);
			viewHolder.filterEntry = null;
			rowView.setTag(viewHolder);
			
			return(rowView);
		}
		
		
		//------------------------------------------------------------------------------------------
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycled rows are reused, and every row is filled from the entries array, in the
			// order passed to reload.
			View rowView = convertView;
			
			DBG.write("Setup for position: " + position);
			
			if (rowView == null)
			{
				rowView = initRowView();
			}
			
			ViewHolder holder = (ViewHolder)rowView.getTag();
			holder.filterEntry = entries[position];
			holder.position = position;
			holder.stringButton.setText(holder.filterEntry.buttonText);
			
			return(rowView);
		}
		
		
		//------------------------------------------------------------------------------------------
		
		public void reload(FilterEntry[] newEntries)
		{
			// Notifications are paused while clearing and re-adding, so the list refreshes once,
			// at notifyDataSetChanged, instead of once per item.
			this.entries = new FilterEntry[newEntries.length];
			System.arraycopy(newEntries, 0, this.entries, 0, this.entries.length);
			
			this.setNotifyOnChange(false);
			this.clear();
			
			for (int i = 0; i < entries.length; i++)
			{
				this.add(this.entries[i]);
			}
			
			this.sort(this);
			this.notifyDataSetChanged();
		}
		
		
		//------------------------------------------------------------------------------------------
		
		public int compare(FilterEntry lhs, FilterEntry rhs)
		{
			// Example: "Ann (Home) " sorts before "Ann (Mobile) ", and a contact with no label
			// gets " ".
			return((lhs.name + lhs.label).compareTo(rhs.name + rhs.label));
		}
	}


	// =========================================================================================

	public static class ViewHolder
	{
		public FilterEntry filterEntry;
		
		public Button stringButton;
		public View self;
		public int position;
	}
	
	
	// =========================================================================================
	
	private View.OnClickListener filterButtonOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Clearing the search text afterwards triggers searchTextChanged with empty text. In
			// contacts mode that rebuilds an empty list, which hides the dropdown.
			ViewHolder holder = (ViewHolder)v.getTag();
			
			DBG.write("Clicked on: " + holder.filterEntry.name + "/" + holder.filterEntry.label + "/" + holder.filterEntry.number);
			
			SelectedContact sc = _createSelectedContact(holder.filterEntry.photo, holder.filterEntry.name, holder.filterEntry.number);
			destsLayout.addView(sc.view);
			nameSearchEt.setText("");
		}
	};

	@Override
	public abstract boolean backPressed(Activity activity);
	
	//----------------------------------------------------------------------------------------------
}
