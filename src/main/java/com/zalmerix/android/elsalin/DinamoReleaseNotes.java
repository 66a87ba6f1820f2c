/*
 * Supplies the app's release-note table to the ReleaseNotes base class and offers static shortcuts
 * to its text, dialog-view and first-line helpers. getTextArray returns the same static table on
 * every call. Each static helper creates a throwaway instance and calls the matching inherited
 * method, so no state lasts between calls.
 */
package com.zalmerix.android.elsalin;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.melviza.common.relnotes.ReleaseNotes;

public class DinamoReleaseNotes extends ReleaseNotes {

	/**
	 * Returns the static array directly, not a copy. Rows run newest first, from v2.12.02 down to
	 * v1.01.21, and each holds a version label followed by one text element.
	 */
	@Override
	public String[][] getTextArray() {
		return textArray;
	}

	/**
	 * This is the best place to define the text you
	 * want to display to the user when their app version
	 * changes.
	 *
	 * The text for one version is stored in a String.
	 * To support multiple versions you must store each
	 * String in an array. The first element in the array
	 * is the version number. Each additional element is
	 * a text string describing update 1-n.
	 */

    private static final String[][] textArray = {
    	{"v2.12.02", "Major update now using Google+ sign in to authenticate and "
    	+ "link the phone and tablet instead of the Bluetooth linking mechanism. "
    	+ "Bluetooth can still be used for day to day use after the initial Google+ "
    	+ "sign in has been performed. There now is a web interface for your SMS messages. "
    	+ "When the phone has gone through the Google+ sign in process, go to https://web.app.example "
    	+ "to access your SMS messages from the web. You do not need to have a Tablet in order to use "
    	+ "the web interface. Messages can now be forwarded from the thread view. "
    	},
    	 {"v2.08.00", "Emoticons support "
     	},
     	 {"v2.07.03", "Minor bugfixes "
      	},
        {"v2.06.01", "\"Sent from\" tag will not appear for paid users.  New app icon. Paper theme will run on any device with Android 4.0+. "
         	},
             {"v2.06.00", "Added \"Follow us\" feature. Please follow us on Facebook, Twitter and Google+. "
    		+ "Fixed crash on Samsung Galaxy Tab 10\" tablet. "
    		+ "Due to recent Playstore restrictions, Paper theme is only available " 
			+ " to Nexus 7 users unitl refactored for 10\" screens. "
			+ "Please note, that \"Compatibility warning\" message appears on all devices, except Nexus 7.  "
            	},
            	 {"v2.05.03", "Fixed delete messages problem (now working) "
             	},
            	 {"v2.05.00", "Now you can purchase an Ad-Free option that permanently removes the ads. "
            			 + "Full support for HTML links and e-mail addresses in the message thread. "
            	},
            	 {"v2.04.00", "'Delete thread' feature added. To activate, press and hold (long click) on contact in the Inbox screen. "
            			 + "In all themes, long click in Thread screen is used to delete single message. "
            			 + "Added messages restore progress dialog on the Tablet. "
            	},
            	 {"v2.03.00", "Fixes/Add-ons: "
            			  + "- T&C screen loses focus at startup - fixed "
            			  + "- When click \"reply\" in the thread now keyboard shows up "
            			  + "- Backup/restore/delete messages post-confirmation dialog added "
            	},
            	 {"v2.02.00", "Fix crash at startup on ASUS Transformer. "
             	},
             	{"v2.00.00", "Official launch release (v2.0) "
            	},
            	 {"v1.14.00", "App size now is 60% less than v1-13 (around 8.5meg). "
            	},
           	 {"v1.13.01", "\"Password Access Lock\" feature enhanced with more security: settings cannot be changed unless PWA is disabled (to do so the password must be provided).   "
            	},
            	 {"v1.13.00", "Added new Color Themes (now selection of 8) "
            			 + "Original (old) Vanilla theme is back (under name \"Vanilla Theme\") "
            			 + "Added \"Password Access Lock\" feature.  "
            			 + "Pop-over dialog layout is aligned with Colour Theme. "
            	},
            	 {"v1.12.00", "Added different \"flavours\" to Vanilla interface. Now it can be PINK as well as original blue. "
            			 + "More flavours are coming soon ! "
            			 + "Corrected \"send\" button in pop-over dialog for Paper theme. "
            			 + "In paper theme \"disable send\" button added for pop-over and "
            			 + "compose thread dialogs. "
            	},
            	 {"v1.11.00", 
            		"Updated Vanilla interface - looks much nicer now! "
        	     	+ "Main menu structure completely re-worked. "
        	     	+ "Added \"feedback\" window. Suggest new feature, report technical "
        	     	+ " problem or share your opinion about Elsalin. Whatever you type in "
        	     	+ "  will be sent directly to us within minutes. All information sent is  "
        	     	+ "discreet and has no associated costs or charges.  "
        	     	+ "Added \"About\" popup - provides version info etc. "
             	 	+ "\"Delete backup\" option added. "
            		+ "Now you don't have to wait for 5 backups accumulated in order to be able to "
            		+ "delete one of them. NB: max storage capacity is still 5 backups though. "
            	},
            	 {"v1.10.00", "Made connection between Tablet and 4.2.2 Phones (particularly Nexus 4) more stable, "
            	 		+ "in particular when the Phone is off power and in \"sleep\" mode.  "
            	 		+ "Improve the efficiency of the exchange of contacts between Tablet and "
            	 		+ "the Phone. This should greatly reduce the data usage seen by users with large "
            	 		+ "contact databases. "
            	 		+ "Improve the speed with which the Tablet picks up newly created contacts associated "
            	 		+ "with existing threads. "

         	},
             	 {"v1.09.05", "The entry in the Notification bar is now richer, containing the senders name/number "
             	 		+ "as well as the text of the message. Clicking on it will bring you directly "
             	 		+ "to the related thread. All dates shown are sensitive to the System Setting "
             	 		+ "which specifies dd/mm/yy or mm/dd/yy. "        	
         	},  
            	 {"v1.08.00", "When first started and Bluetooth is enabled, we now make both devices discoverable for 5 minutes "
            	 		+ "and initiate a device scan. This simplifies and streamlines the initial Linking stage. "
             	 		+ "Work around Bluetooth stack issue that would eventually lead to Bluetooth becoming "
             	 		+ "unusable and needed either Bluetooth Enable/Disable or even a phone reboot. "
             	 		+ "Fix intermittent crash after deleting the Phone link. "
         	}, 
            	 {"v1.07.04", "Allow Elsalin to run on Tablets other than the Nexus 7. "
            	 		+ "Note that the Vanilla UI theme is the only theme that works in landscape mode "
            	 		+ "at this point.  "       		
            	},
            	 {"v1.07.01", "Fixed problem when all messages are deleted on the phone using a single operation. "
            	 		+ "Sometimes, the Tablet doesn't notice that all the messages are gone. "
            	 		+ "Remove any duplicates when presenting the filtered list of contacts in the "
            	 		+ "Compose Screen. "       		
            	},
            	 {"v1.06.03", "Fixed connection problem that could cause Tablet and Phone to never connect. "
            	 		+ "Add support for Landscape orientation in the Vanilla theme. "
            	 		+ "Added mechanism to backup and restore the entire SMS inbox. This facilitates "
            	 		+ "moving all existing SMS messages to a new or replacement phone. Up to 5 backups "
            	 		+ "can exist concurrently. "
            	 		+ "Minimise the data exchange between the Tablet and the Phone when they connect/disconnect in a mobile environment. "       		
            	},
            	 {"v1.04.01", "Christmas Theme available for purchase. "
            			 + "Fixed problem with Internet connection timeouts not being recognised causing devices to remain disconnected indefinitely. "      		
            	},
            	 {"v1.03.04",   "Added help dialogs for Linking process. "
            	 		+ "Extended the Contacts used by the Tablet to handle multiple Contact sources "
            	 		+ "on the Phone more robustly. "

            	},
            	 {"v1.03.00",   "The connectivity options have been extended considerably and the pairing "
            	 		+ "mechanism (now called linking) has been changed. We now support Bluetooth, Local "
            	 		+ "WiFi and Internet connectivty. The application will try the various options "
            	 		+ "until it finds one that works, preferring Bluetooth, followed by Local Wifi "
            	 		+ "followed by Internet. "
            	 		+ "Linking is now performed over Bluetooth using already paired devices. "
            	 		+ "The Linking screen provides a shortcut into the Bluetooth Settings screen "
            	 		+ "to facilitate this. "
            	 		+ "Bluetooth is only mandated for the initial Linking. If you wish, "
            	 		+ "you can disable Bluetooth after this is complete. "
            	 		+ "The default theme is now the Vanilla theme and the Phone always uses this theme. "
             	},
            	 {"v1.02.00",   "Added a new Vanilla theme that is much cleaner and simpler "
            	 		+ "(though perhaps less fun) than the Paper theme. It is possible to switch "
            	 		+ "between the themes via the menu button (three vertical dots). "
            	 		+ "For the ultimate in speed, the Settings screen contains a \"Reduced "
            	 		+ "Animations\" setting. When enabled, this gives the fastest switching "
            	 		+ "between screens in whichever theme is in use. "
            	 		+ "Fixed bugs reported by users including repeat notifications for new "
            	 		+ "messages when the WiFi connection is unstable. "
            	 },
            	 {"v1.01.25", "Added a settings option to reduce the use of animations between screens. "
            	  },
            	 {"v1.01.23", "Added a mechanism to display Recent Changes after upgrade. "
            	 		+  "Extend to support Nexus 7 hanging off a Wifi Hotspot "
            	 		+ "provided by the paired phone. Pairing must still take place on "
            	 		+ "a common WiFi though. "
            	 },
            	 {"v1.01.21", "Added swipe-right in thread-view to reveal the Inbox, allowing the user to quickly "
            			+ "move between threads without having to go back to the Inbox. "
            	}
        };
	
    public static String getText() {

    	// A new instance is made per call because the inherited methods need an instance.
    	return new DinamoReleaseNotes().getTextInternal();
    }

    public static View getDialogView(Dialog d, Context ctx) {

    	// Same as the three-argument form, but with no caller-supplied first line.
    	return new DinamoReleaseNotes().getDialogViewInternal(d, ctx);
    }
    
    public static View getDialogView(Dialog d, Context ctx, String storedFirstLine) {

    	// storedFirstLine is passed through unchanged to the inherited method.
    	return new DinamoReleaseNotes().getDialogViewInternal(d, ctx, storedFirstLine);
    }
    
    public static String getFirstLine() {
    	// Delegates through a fresh instance, like the other helpers.
    	return new DinamoReleaseNotes().getFirstLineInternal();
    }
}
