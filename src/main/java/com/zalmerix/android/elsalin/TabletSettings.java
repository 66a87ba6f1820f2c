/*
 * Runs a preference screen whose "passwordLock" checkbox drives a password dialog flow: turning
 * the lock on asks for a new password twice, and turning it off asks for the stored one. One
 * AlertDialog field holds whichever custom dialog is showing. pwd_dlg_instance records the current
 * step (0 enter, 1 re-enter, 13 unlock, -1 info), and the dialog builder, the text watcher and the
 * result handler all read it. The positive button reports to a Handler, which advances the flow,
 * saves the password under "PWD" and passes it to LaunchActivity. maybeLockSettings then enables
 * or disables four other preferences according to the checkbox.
 */
package com.zalmerix.android.elsalin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melviza.common.DBG;

public class TabletSettings extends PreferenceActivity
{
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		DBG.write("Destroy Preference Activity");
		// Dismissing here keeps a showing dialog from staying attached to the window of an
		// activity that is being destroyed.
		if( custom_dialog  != null && custom_dialog.isShowing() ) {
			custom_dialog.dismiss();
			custom_dialog = null;
		}
		if( pass_dlg  != null && pass_dlg.isShowing() ) {
			pass_dlg.dismiss();
			pass_dlg = null;
		}
	}
	
	    @Override
	    protected void onCreate(Bundle savedInstanceState)
	    {
	        super.onCreate(savedInstanceState);
	        addPreferencesFromResource(R.xml.tablet_settings);
	        
	        // password lock pref
			CheckBoxPreference dataPref = (CheckBoxPreference) findPreference("passwordLock");
			// The box is set back to its earlier state at once. The dialogs set its final state
			// only after a password step succeeds, so a cancelled or mismatched flow leaves the
			// box as it was.
			dataPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
		        	CheckBoxPreference cbf = (CheckBoxPreference) findPreference("passwordLock");
					// The checkbox has already toggled by the time this runs, so checked means the
					// user is turning the lock on and the new-password step (0) begins; otherwise
					// the unlock step (13) asks for the stored password.
					if (cbf.isChecked()) 
					{
						// un-check the box
						cbf.setChecked(false);
						
						// show dialog - enter your password
						enterPasswordDialog( 0 );
						
					} else {
						cbf.setChecked(true); // check the box
						enterPasswordDialog( 13 );	
					}
					return true;
				}				
				
			});
			
	        
	    }
	    
	    
	    /**
	     * When pveTxt is given, the positive button cancels the dialog and sends 1 to the handler.
	     * The Cancel button is added only in step 13 with a handler, and it sends 0, which the
	     * handler ignores. Any dialog still showing is dismissed first, so custom_dialog refers
	     * only to the latest one.
	     */
	    private AlertDialog showCustomDialog(  View alertView, String pveTxt, final Handler outcomeHandler )
	    {
	        AlertDialog.Builder builder = new AlertDialog.Builder( this );
	         
	        builder.setView( alertView );
	        if(pveTxt!=null){
		        builder.setPositiveButton( pveTxt , new DialogInterface.OnClickListener() 
		        {
		            @Override
		            public void onClick( DialogInterface dialog, int id )
		            {
		               dialog.cancel();
		               if( outcomeHandler != null )
		            	   outcomeHandler.sendEmptyMessage( 1 );
		            }
		        } );
	        }
	        
	        // unlock settings dialog - also offers Cancel
	        if( pwd_dlg_instance == 13 && outcomeHandler != null ) 
	        {
		        builder.setNegativeButton( "Cancel", new DialogInterface.OnClickListener() 
		        {
		            @Override
		            public void onClick( DialogInterface dialog, int id )
		            {
		               dialog.cancel();
		               if( outcomeHandler != null )
		            	   outcomeHandler.sendEmptyMessage( 0 );
		            }
		        } );
	        }
	         
	        if( custom_dialog != null && custom_dialog.isShowing() ) {
	        	custom_dialog.dismiss();
	        	custom_dialog = null;
	        }
	        
	        custom_dialog = builder.create();
	        // Back presses and outside touches are blocked, so the dialog closes only through its
	        // buttons.
	        custom_dialog.setCancelable(false);
	        custom_dialog.setCanceledOnTouchOutside(false);
	        custom_dialog.show();    
	        
	        // Buttons exist only once the dialog has been shown, so getButton runs after show();
	        // it returns null when no negative button was added.
	        Button btn = custom_dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
	        if (btn != null)
	        {
	            btn.setTextSize(20);
	        }
	        

	        return custom_dialog;
	    }


	    
	    /**
	     * pveTxt "Ok" picks the plain alert layout; any other text picks the password layout,
	     * which enterPasswordDialog later searches for its text field.
	     */
	    private AlertDialog showCustomDialog( String title, String body, String pveTxt, final Handler outcomeHandler )
	    {
	        LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	       
	       RelativeLayout rl = null;
	       
	       // INFO dialog - just Ok button
	       if (pveTxt.compareTo("Ok") == 0)
	       {
	    	   rl = (RelativeLayout)inflater.inflate( R.layout.custom_alert, null);
	       }
	       else
	       {
	    	   rl = (RelativeLayout)inflater.inflate( R.layout.custom_password_alert, null) ;
	       }
	       
	        // Title or body views that are missing from the layout are skipped, and the dialog
	        // still shows.
	        TextView tv = (TextView) rl.findViewById( R.id.titleTextView );
	        if( tv != null )
	        {
	            tv.setText( title );
	        }

	        TextView tv1 = (TextView) rl.findViewById( R.id.bodyTextView );
	        if( tv1 != null )
	        {
	            tv1.setText( body );
	        }

	        return showCustomDialog(rl, pveTxt, outcomeHandler);
	    }
	    
	    
	    public AlertDialog showInfoDialog(  String title, String body)
	    {
	        // Setting -1 keeps the Cancel button off the info dialog. It also overwrites the
	        // current step, but the handler has already read the step before it opens an info
	        // dialog.
	        pwd_dlg_instance =-1;
	        return showCustomDialog( title, body, "Ok", null );
	    }


	/**
	 * Current dialog step, shared by showCustomDialog, the text watcher and the handler.
	 */
	private int pwd_dlg_instance;
	private AlertDialog custom_dialog;
	/**
	 * Holds the same dialog object that custom_dialog held when the password dialog opened.
	 */
	private AlertDialog pass_dlg;
	private EditText backupNameEt;
	/**
	 * pwd1 keeps the first entry until the re-entry is compared against it.
	 */
	private String pwd1, pwd2;
	private Button backupButton;
	/**
	 * Strips every character that is not an ASCII letter or digit, and enables the positive button
	 * only for acceptable input.
	 */
	private TextWatcher passwordTextWatcher = new TextWatcher() {

	    @Override
	    public void afterTextChanged(Editable s) {
	        if( s == null || s.length() == 0 ) {
	            if (backupButton != null)
	                backupButton.setEnabled( false );
	            return;
	        }

	        // keep only letters and digits
	        String str = s.toString();
	        StringBuffer sb = new StringBuffer();
	        char ch;
	        for(int i=0; i<str.length(); i++) {
	            ch = str.charAt(i);
	            if(   ( ch >= 'a' && ch <= 'z' )
	               || ( ch >= 'A' && ch <= 'Z' )
	               || ( ch >= '0' && ch <= '9' ) ) {
	                sb.append( ch );
	            }
	        }
	        String s2 = sb.toString();

	        // Writing the filtered text back fires this watcher again, and on that pass the text
	        // is already clean, so no further setText happens. Example: "ab#1" becomes "ab1", and
	        // the nested call finds "ab1" unchanged.
	        if( str.compareTo( s2 ) != 0 ) {
	            backupNameEt.setText( sb.toString() );
	            // Puts the cursor back at the end of the filtered text so typing continues there.
	            backupNameEt.setSelection( backupNameEt.getText().toString().length() );
	        }
	        if( backupButton != null ) {
	                // The button is disabled on every change. In step 13 it is re-enabled only
	                // when the filtered text equals the stored password; in other steps any
	                // non-empty text re-enables it.
	                backupButton.setEnabled(false);
	            if( (str != null && str.length() > 0)
	              &&(sb != null)) {
	            	if (pwd_dlg_instance == 13)
	            	{
	            		if (sb.toString().compareTo(LaunchActivity.getPWD() ) == 0)
		            		backupButton.setEnabled( true );
	            	}
	            	else
	            	{
	            		backupButton.setEnabled( true );
	            	}
	            }
	        }
	    }

	    @Override
	    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
	            int arg3) {
	    }

	    @Override
	    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
	    }

	};
	

/**
 * Opens the password dialog for step inst with that step's title and button text. It then disables
 * the positive button and attaches the watcher to the text field, so the dialog accepts input only
 * through the watcher's rules.
 */
private void enterPasswordDialog( int inst) {
	String title = "";
	String btn = "";
	pwd_dlg_instance = inst;
	if (pwd_dlg_instance == 0)
	{
		DBG.write("Enter password dialog appears");
		title = " Please, enter your password:\n " ;
		btn = "Done";
	}
	if (pwd_dlg_instance == 1)
	{
		DBG.write("Re-enter password dialog appears");
		title = " Please, re-enter the password:\n " ;
		btn = "Set Password";
	}
	if (pwd_dlg_instance == 13)
	{
		DBG.write("unlocking settings dlg appears");
		title = " Enter password to unlock the settings: \n " ;
		btn = "Unlock";
	}
	
	
	// re-use custom dialog 
	pass_dlg = showCustomDialog(  " ", title, btn, new Handler() {
	        public void handleMessage( Message msg ) {			
	        	// if hit OK or not Cancel - proceed
				if( msg.what != 0 && backupNameEt != null ) {
					if( pwd_dlg_instance == 0 ) {
						DBG.write( "password - entered!" );
						
						// The first entry is kept in pwd1, and the step 1 dialog replaces this
						// one; this same handler runs again when that dialog is answered.
						pwd1 = backupNameEt.getText().toString();
	                	enterPasswordDialog(1);
					}
					else if( pwd_dlg_instance == 1) {
						
						DBG.write( "password - re entered!" );
							pwd2 = backupNameEt.getText().toString();
							// Only a matching re-entry stores the password, checks the box and
							// locks the settings. A mismatch shows a failure note and leaves the
							// box unchecked.
							if(pwd1.compareTo(pwd2) == 0) {
								showInfoDialog("Success", "\n Password Lock Access succcessfully activated.\n " );
								// activate Password lock access:
								// save preference
								SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(TabletSettings.this.getBaseContext());
								DBG.write("saving PWD");
								SharedPreferences.Editor ed= p.edit();
						    	ed.putString("PWD", pwd2);
						    	ed.commit();
						    	LaunchActivity.setPWD( pwd2 );
						    	
						    	// check password lock pref						    	
						    	CheckBoxPreference cbf = (CheckBoxPreference) findPreference("passwordLock");
						    	cbf.setChecked(true);
						    	
						    	// disable settings
						    	maybeLockSettings();
								
							}
							else {
								showInfoDialog("Failure", "\n Passwords you entered do not match.\n Please, try to activate Password Lock Access feature again. \n " );
								// un-check password lock pref						    	
						    	CheckBoxPreference cbf = (CheckBoxPreference) findPreference("passwordLock");
						    	cbf.setChecked(false);
							}							
					}
					else {// entered in order to de-activate Password Lock Access
						// The watcher already enables Unlock only on a match, and this compares
						// again before unchecking the box. The lock state is refreshed whatever
						// the outcome.
						if( backupNameEt.getText().toString().compareTo(LaunchActivity.getPWD() ) == 0 )
						{
							showInfoDialog("Success", "\n Password Lock Access de-activated.\n " );
							// un-check password lock pref			
						    	CheckBoxPreference cbf = (CheckBoxPreference) findPreference("passwordLock");
						    	cbf.setChecked(false);
						}
						
						// anyway - update the settings lock state
						maybeLockSettings();
					}
					
				}
	        }
	    } );

	    // Starting disabled means nothing can be submitted until the watcher sees valid text.
	    backupButton = pass_dlg.getButton( DialogInterface.BUTTON_POSITIVE );
	    if( backupButton != null )
	    {
	        backupButton.setEnabled( false );
	        backupButton.setTextSize( 20 );
	    }

	    // The field copies the button's typeface and gets fixed black-on-white styling only when
	    // the button exists; the watcher is attached in either case.
	    backupNameEt = (EditText)pass_dlg.findViewById( R.id.backupNameEditText );
	    if( backupNameEt != null )
	    {
	        if( backupButton != null ) {
	            Typeface tf = backupButton.getTypeface();
	            backupNameEt.setTypeface( tf );
	            backupNameEt.setTextColor( 0xFF000000 );
	            backupNameEt.setTextSize( 20 );
		
	            backupNameEt.setBackgroundColor( 0xFFFFFFFF );
	            backupNameEt.setWidth( 1 );
	        }
	        backupNameEt.addTextChangedListener( passwordTextWatcher );
	    }
	
}

/**
 * Enables the popOverEnabled, minAnim, RDP and newMsgSound preferences when passwordLock is
 * unchecked, and disables them when it is checked. Any of the four that is absent is skipped.
 */
private void maybeLockSettings() 
{
	
	
	boolean b;
	PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	CheckBoxPreference cbf = (CheckBoxPreference) findPreference("passwordLock");
	if( !(cbf.isChecked() ))
	{
		b = true;
	}
	else 
		b = false;
		
	
	cbf = (CheckBoxPreference)findPreference("popOverEnabled");
	if( cbf != null ) {
		cbf.setEnabled(b);
	}
	
	cbf = (CheckBoxPreference)findPreference("minAnim");
	if( cbf != null ) {
		cbf.setEnabled(b);
	}
	
	cbf = (CheckBoxPreference)findPreference("RDP");
	if( cbf != null ) {
		cbf.setEnabled(b);
	}
	
	RingtonePreference rtn = (RingtonePreference)findPreference("newMsgSound");
	if( rtn != null ) {
		rtn.setEnabled(b);
	}

}

@Override
public void onResume() {
	// Reapplies the lock state each time the screen comes back, then shows a warning while the
	// lock is on.
	maybeLockSettings();
	
	PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	CheckBoxPreference cbf = (CheckBoxPreference) findPreference("passwordLock");
	boolean b;
	if( !(cbf.isChecked() ))
	{
		b = true;
	}
	else 
		b = false;
	
	if(b==false)
	{
		showInfoDialog("Warning!","\n Password Lock Access feature is active.\n  Settings are locked.\n");
	}
	
    super.onResume();
}

}//eo PrefenceActivity
