/*
 * Routes anonymous-photo requests to one of three theme-specific factories based on the current UI
 * flags in AppState.
 */
package com.zalmerix.android.elsalin;

import android.graphics.Bitmap;

import com.elsalin.core.inbox.AnonPhotoFactory;
import com.zalmerix.android.elsalin.cheese.CheeseAnonPhotoFactory;
import com.zalmerix.android.elsalin.paper.PaperAnonPhotoFactory;
import com.zalmerix.android.elsalin.vanilla.VanillaAnonPhotoFactory;

public class DinamoAnonPhotoFactory implements AnonPhotoFactory {
	private VanillaAnonPhotoFactory vanillaFactory;
	private PaperAnonPhotoFactory paperFactory;
	private CheeseAnonPhotoFactory cheeseFactory;
	private AppState appState;
	
	@Override
	public Bitmap genAnonPhoto(String tag) 
	{
	    // Flags are read on every call: vanillaUi with cheeseUi picks cheese, vanillaUi alone
	    // picks vanilla, and without vanillaUi paper is used whatever cheeseUi says.
	    return (appState.vanillaUi) 
	    		? (appState.cheeseUi) 
	    				? cheeseFactory.genAnonPhoto(tag)
	    				:vanillaFactory.genAnonPhoto(tag) 
	    		: paperFactory.genAnonPhoto(tag);
	}

	/**
	 * All three factories are built up front, so a theme switch needs no new factory.
	 */
	DinamoAnonPhotoFactory(AppState appState) 
	{
		this.appState = appState;
		cheeseFactory = new CheeseAnonPhotoFactory(appState);
		paperFactory = new PaperAnonPhotoFactory(appState);
		vanillaFactory = new VanillaAnonPhotoFactory(appState);
	}
}
