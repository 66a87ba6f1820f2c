/*
 * Central state object shared across the app's views and helpers. It holds the activity,
 * controllers, views, inbox, UI flags and purchase flags, and it also manages typefaces. The
 * constructor loads every font asset into a table keyed by name. setupTypefaces then resolves the
 * standard, sent and received faces with a fallback and per-face line spacing, and setTypeface
 * walks a view tree applying the standard face. dateToString formats timestamps for lists.
 */
package com.zalmerix.android.elsalin;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsalin.core.common.DraftMessageDB;
import com.elsalin.core.common.GPlusService;
import com.elsalin.core.inbox.AnonPhotoFactory;
import com.elsalin.core.inbox.ShortMessageInbox;
import com.elsalin.core.inbox.ShortMessageThread;
import com.elsalin.core.tablet.RawMsgDb;
import com.elsalin.core.ui.UIActionBar;
import com.elsalin.core.ui.UIOptionsButton;
import com.melviza.common.DBG;
import com.melviza.common.appstate.PrefsManager;
import com.zalmerix.android.elsalin.cheese.CheeseInboxView;
import com.zalmerix.android.elsalin.cheese.CheeseThreadView;
import com.zalmerix.android.elsalin.paper.PaperInboxHelper;
import com.zalmerix.android.elsalin.paper.PaperInboxView;
import com.zalmerix.android.elsalin.paper.PaperThreadView;
import com.zalmerix.android.elsalin.vanilla.VanillaInboxView;
import com.zalmerix.android.elsalin.vanilla.VanillaThreadView;
import com.zalmerix.android.toolbox.DateHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class AppState
{
	/**
	 * Filled only in the constructor; keys are asset file names with the ".ttf" part removed.
	 */
	private Hashtable<String, Typeface> typefaceHash = new Hashtable<String, Typeface>();

	//// Globals
	public VanillaThreadView vanillaThreadView;
	public CheeseThreadView cheeseThreadView;
	public PaperThreadView paperThreadView;

	public CheeseInboxView cheeseInboxView;
	public VanillaInboxView vanillaInboxView;
	public PaperInboxView paperInboxView;
	
	public GPlusService gPlusService;
	public boolean beenToInbox;
	public ShortMessageThread selectedThread;
	public GenericThreadView genericThreadView;
	public ViewGroup composeViewGroup;
	public RawMsgDb rawMsgDb;
	public DraftMessageDB draftDB;
	public boolean isPhone;
	public String msgToSend;
	public GuiState currentGuiState;
	public ShortMessageInbox inbox;
	public RelativeLayout threadNameplateVg;
	public NameplateRevealer threadNameplateRevealer;
	public LaunchActivity launchActivity;

	public TabletController tabletController;
	public PhoneController phoneController;
	public PaperInboxHelper paperInboxHelper;
	public Activity activity;
	public LayoutInflater layoutInflater;
	public PrefsManager prefsMgr;                
	public DisplayMetrics displayMetrics;
	public AnonPhotoFactory anonPhotoFactory;
	public UIOptionsButton customOptionsButton;
	public UIActionBar ourActionBar;
	public int betaSlot;
	public DateHelper dateHelperInstance;
	public int selectionOffset;
	public int selectionIndex;
	public int orientation;
	public boolean vanillaUi;
	public boolean cheeseUi;
	public boolean xmasCheesePurchased;
	public boolean xmasCheeseAvailable;
	public boolean reducedAnimations;
	public Resources resources;
	public Bitmap inboxSnapshot;
	public Bitmap waitForPhoneSnapshot;
	public Bitmap threadToInboxRevImg;
	public int themeInfoForLogging;

	public boolean advFreePurchased099;
	public boolean advFreePurchased199;
	public boolean advFreePurchased299;
	public boolean advFreePurchased399;
	public boolean advFreePurchased499;

	public boolean advFreeSubV1Purchased;
	public boolean advFreeSubV2Purchased;
	public boolean unlimitedPurchased299;

	/**
	 * fineFormat gives 24-hour time with seconds; otherwise anything less than 24 hours before
	 * now, future times included, shows the clock time with am/pm, and anything older shows day
	 * and short month.
	 */
	public static String dateToString(long when, boolean fineFormat)
	{
		String dstr;
		long now = System.currentTimeMillis();
		if (fineFormat)	dstr = DateFormat.format("kk:mm:ss", new Date(when)).toString();
		else if (now - when < 24 * 3600 * 1000) dstr = DateFormat.format("h:mm aa", new Date(when)).toString();
		else dstr = DateFormat.format("dd MMM", new Date(when)).toString();
		return dstr;
	}

	public static String dateToString(long when)
	{
		return dateToString(when, false);
	}

	AppState(Activity activity)
	{
		this.activity = activity;   			
		prefsMgr = new PrefsManager(activity);		

		try
		{
			//// Load every .ttf font in the assets, keyed by its name without extension
			String[] fileNames = activity.getAssets().list("fonts");
			ArrayList<String> list = new ArrayList<String>();
			for (int i = 0; i < fileNames.length; i++)
			{
				String fileName = fileNames[i];
				int j = fileName.lastIndexOf(".ttf");
				// j > 0 also skips a file named just ".ttf", which would give an empty key.
				if (j>0)
				{
					String fontName = fileName.substring(0, j); 
					typefaceHash.put(fontName, Typeface.createFromAsset(activity.getAssets(), "fonts/" + fileName));
				}
			}
		} catch (IOException e) { assert(false); }

	}
	
	/**
	 * Multipliers handed to setLineSpacing, each computed by getLineAdj for the resolved font
	 * name.
	 */
	private float stdLineAdj, txLineAdj, rxLineAdj;
	private float defaultLineAdj;
	
	private void setCustomTypeface(TextView tv, Typeface tf, float lineAdj)
	{
		tv.setTypeface(tf);
		tv.setLineSpacing(0, lineAdj);
	}

	
	private Typeface stdTypeface, txTypeface, rxTypeface;
	public void setStdTypeface(TextView tv, boolean handWriting)
	{
		// When handWriting is false the TextView is left untouched, so it keeps its current face
		// and spacing.
		if (handWriting)
			setCustomTypeface(tv, stdTypeface, stdLineAdj);
	}
	
	public void setStdTypeface(TextView tv)
	{
		// Handwriting faces apply whenever the UI is not vanilla.
		setStdTypeface(tv, !vanillaUi);
	}
	
	public void setTxTypeface(TextView tv, boolean handWriting)
	{
		if (handWriting)
			setCustomTypeface(tv, txTypeface, txLineAdj);
	}
	
	public void setTxTypeface(TextView tv)
	{
		setTxTypeface(tv, !vanillaUi);
	}
	
	public void setRxTypeface(TextView tv, boolean handWriting)
	{
		if (handWriting)
			setCustomTypeface(tv, rxTypeface, rxLineAdj);
	}
	
	public void setRxTypeface(TextView tv)
	{
		setRxTypeface(tv, !vanillaUi);
	}
	
	private float getLineAdj(String font)
	{
		float adj = defaultLineAdj;
		// A nonzero multiplier from setupTypefaceMultiplier wins for every font; the per-font
		// table is consulted only when it is 0, and a font missing from the table then gets 0.
		if (adj == 0)
		{
			if (font.compareTo("new_a_year_without_rain") == 0) adj = 0.750f;
			else if (font.compareTo("ArchitectsDaughter") == 0) adj = 0.675f;
			else if (font.compareTo("BeautifulEveryTime") == 0) adj = 0.75f;
			else if (font.compareTo("JustTheWayYouAre") == 0) adj = 0.65f;
			else if (font.compareTo("TheGreatEscape") == 0) adj = 0.65f;
		}
		
		DBG.write("Line Adj for '" + font + "': " + adj + " (" + defaultLineAdj + ")");
		return adj;
	}
	
	public void setupTypefaceMultiplier(String fval)
	{
		float m = 1;
		// Text that does not parse keeps m at 1; for example "0.8" gives 0.8 and "abc" gives 1.
		try { m = Float.valueOf(fval.trim()); } catch(NumberFormatException nfe) {};
		DBG.write("Typeface Multiplier: " + m);
		defaultLineAdj = m;
	}
	
	public void setupTypefaces(String std, String tx, String rx)
	{
		String def = "new_a_year_without_rain";
		// An unknown name falls back to def; if def was not loaded either, the face stays null.
		if ((stdTypeface = typefaceHash.get(std)) == null)
		{
			std = def;
			stdTypeface = typefaceHash.get(std);
		}
		stdLineAdj = getLineAdj(std);

		// "Default" reuses the standard font name after its own fallback, so the sent face matches
		// the standard one.
		if (tx.compareTo("Default") == 0)
			tx = std;
		if ((txTypeface = typefaceHash.get(tx)) == null)
		{
			tx = def;
			txTypeface = typefaceHash.get(tx);
		}
		txLineAdj = getLineAdj(tx);
		
		if (rx.compareTo("Default") == 0)
			rx = std;
		if ((rxTypeface = typefaceHash.get(rx)) == null)
		{
			rx = def;
			rxTypeface = typefaceHash.get(rx);
		}
		rxLineAdj = getLineAdj(rx);		
	}
	
	/**
	 * With the multiplier set to 1 first, getLineAdj returns 1 for all three faces.
	 */
	public void setupTypefaces()
	{
		String theFont = "NothingYouCouldSay";
		setupTypefaceMultiplier("1");
		setupTypefaces(theFont, theFont, theFont);
	}
	
	public void setTypeface(ViewGroup root)
	{			
		// Depth-first recursion; ViewGroups are tested first, and every TextView subclass such as
		// Button or EditText gets the standard face.
		for (int i = 0; i < root.getChildCount(); i++)
		{
			View v = root.getChildAt(i);
			if (v instanceof ViewGroup)
			{
				setTypeface((ViewGroup) v);
			} 
			else if (v instanceof TextView)
			{
				setStdTypeface((TextView) v);
			}
									
		}
	}
	
	/**
	 * Same walk, but the handwriting flag comes from the caller instead of from vanillaUi.
	 */
	public void setTypeface(ViewGroup root, boolean handWriting)
	{			
		for (int i = 0; i < root.getChildCount(); i++)
		{
			View v = root.getChildAt(i);
			if (v instanceof ViewGroup)
			{
				setTypeface((ViewGroup) v, handWriting);
			} 
			else if (v instanceof TextView)
			{
				setStdTypeface((TextView) v, handWriting);
			}
									
		}
	}

}
