/*
 * Shows a developer settings screen loaded from the developer_options XML and reacts to its
 * test-lab checkbox. Toggling the box copies the new value into the boolean "isTestLab" in the
 * default shared preferences and asks the user to sign in to Google+ again. The lifecycle methods
 * only log.
 */
package com.zalmerix.android.elsalin;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.melviza.common.DBG;

public class DeveloperOptions extends PreferenceActivity {


	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    DBG.write("Create Developer Options activity");	    
	    // Must run before findPreference, which otherwise returns null and makes the next call
	    // fail.
	    addPreferencesFromResource(R.xml.developer_options);	    
		
	    final CheckBoxPreference testLabPref = (CheckBoxPreference) findPreference("testLabPref");
	    	
	         testLabPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	         
	           @Override
	           public boolean onPreferenceChange(Preference preference, Object newValue) {
	         
	        	   SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(DeveloperOptions.this.getBaseContext());
	        	   SharedPreferences.Editor ed = sharedPrefs.edit();
	        	   // newValue holds the checkbox's pending state; its text is compared with
	        	   // "true", so any other value stores false.
	        	   ed.putBoolean("isTestLab", newValue.toString().equals("true"));
	        	   // commit writes synchronously, so the value is stored before the toast appears.
	        	   ed.commit();
	        	   Toast.makeText(getApplicationContext(), "Please re-authenticate G+ account", Toast.LENGTH_LONG).show();
	             // Returning true lets the checkbox keep and save its own new state as well.
	             return true;
	           }
	         });
	    
	  }
	 
	  	@Override
	  	protected void onDestroy() {

		    super.onDestroy();
		    
		    DBG.write("Destroy Developer Options activity");
	  	}

	  	@Override
	  	public void onResume() {
	  		
	    	super.onResume();
	    	
	    	DBG.write("Resume Developer Options activity");	    
	    	
	   }
}
