package com.zalmerix.android.elsalin.paper;

import com.elsalin.core.ui.UIStateMachine;
import com.melviza.common.DBG;
import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.GuiStateConstructor;
import com.zalmerix.android.elsalin.LaunchActivity;
import com.zalmerix.android.toolbox.vsm.TransitionHandlerNoArg;
import com.zalmerix.android.toolbox.vsm.VisualEventWithNoArg;
import com.zalmerix.android.toolbox.vsm.VisualStateMachine;
import com.zalmerix.android.toolbox.vsm.VisualStateNoArg;

import java.util.Enumeration;
import java.util.Hashtable;

public class PaperPhoneUIStateMachine extends VisualStateMachine implements UIStateMachine
{
	/*
	 * VSM States
	 */
	VisualStateNoArg phoneDashboardState;
	VisualStateNoArg gPlusCheckState;
	VisualStateNoArg gPlusSignInState;
	VisualStateNoArg gPlusWaitForTabState;
			
	VisualStateNoArg startState;
	
	/*
	 * Transitions
	 */
	VisualEventWithNoArg vsmPaired;
	VisualEventWithNoArg vsmNotPaired;
	VisualEventWithNoArg vsmPairingDiscarded;
	VisualEventWithNoArg vsmAppPaused;
	VisualEventWithNoArg vsmAppResumed;
	VisualEventWithNoArg vsmServiceStarted;
	
	VisualEventWithNoArg vsmPairingSuccess;
	VisualEventWithNoArg vsmPairingFailure;
	
	VisualEventWithNoArg vsmGPlusSignedIn;
	VisualEventWithNoArg vsmGPlusSignedOut;
	VisualEventWithNoArg vsmGPlusIdKnown;
	VisualEventWithNoArg vsmGPlusIdUnknown;
	
	VisualEventWithNoArg vsmBackPressed;
	
	/*
	 * AppState. This is the backpointer to the main application state. It is also used to notify the UI. 
	 */
	AppState appState;

	LaunchActivity activity;

	/**
	 * Tells the activity which GUI state has just been entered.
	 */
	private void newGuiState()
	{
		// The current state's name is also the key into the GUI state hash, so the activity can
		// find the matching UI object.
		activity.enteredNewGuiState(getCurrentState().getName());
	}
	
	
	private void buildPhoneStateMachine()
	{
		phoneDashboardState = new VisualStateNoArg( this, "phoneDashboard", new TransitionHandlerNoArg() 
		{
			@Override
			public	void	stateEntered()
			{
				newGuiState();
			}
		} );
		
		// gPlusCheck is a passing state that never calls newGuiState(). On entry it injects
		// IdKnown or IdUnknown at once, and that moves on to the dashboard or the sign-in screen.
		gPlusCheckState = new VisualStateNoArg( this, "gPlusCheck", new TransitionHandlerNoArg() 
		{
			@SuppressWarnings("synthetic-access")
			@Override
			public void stateEntered() 
			{
				// An empty id counts as unknown and leads to the sign-in state.
				if( appState.launchActivity.getGPlusId().length() > 0 )
				{
					vsmGPlusIdKnown.inject();
				}
				else
				{
					vsmGPlusIdUnknown.inject();
				}
			}
		} );
		
		
		/*
		 * These are roughly converted uFBP states. 
		 */
		gPlusSignInState = new VisualStateNoArg( this, "gPlusSignIn", new TransitionHandlerNoArg() 
		{
			@Override
			public void stateEntered()
			{
				newGuiState();
			}
		} );	// end of State declaration 
		
		
		gPlusWaitForTabState = new VisualStateNoArg( this, "gPlusWaitForTab", new TransitionHandlerNoArg() 
		{
			@Override
			public void stateEntered()
			{
				newGuiState();
			}
		} );
		
		// appPaused sends each screen state back to start. Only serviceStarted then leads on to
		// gPlusCheck.
		startState.addInboundVector( phoneDashboardState, vsmAppPaused ); 
		startState.addInboundVector( gPlusSignInState, vsmAppPaused ); 
		startState.addInboundVector( gPlusWaitForTabState, vsmAppPaused ); 
		
		gPlusCheckState.addInboundVector( startState, vsmServiceStarted );
		// An IdKnown event while signing in goes back through gPlusCheck, so the id is tested
		// again before the dashboard is shown.
		gPlusCheckState.addInboundVector( gPlusSignInState, vsmGPlusIdKnown );
		gPlusCheckState.addInboundVector( phoneDashboardState, vsmPairingDiscarded );
		 
		gPlusWaitForTabState.addInboundVector( gPlusSignInState, vsmGPlusSignedIn );

		phoneDashboardState.addInboundVector( gPlusCheckState, vsmGPlusIdKnown );
		phoneDashboardState.addInboundVector( gPlusWaitForTabState, vsmGPlusIdKnown );

		gPlusSignInState.addInboundVector( gPlusCheckState, vsmGPlusIdUnknown );	// Careful here. This state would 
																		// usually have two inbound vectors. 
																		// One from CheckState and one from 
																		// appPaused. ST transitioned to here 
																		// by injection.
		gPlusSignInState.addInboundVector( gPlusWaitForTabState, vsmGPlusSignedOut );
	}

	@Override
	public	void	start()
	{
		// The machine always begins in start. The service-started event is what moves it on from
		// there.
		setCurrentState( startState );
	}
	
	@Override
	public	void	startInInbox()
	{
		/* Not used */
	}
	
	@Override
	public	void	startInCompose()
	{
		/* Not used */
	}
	
	@Override
	public	void	startInThread()
	{
		/* Not used */
	}
	
	@Override
	public	void	paired()
	{
		vsmPaired.inject();
	}
	
	@Override
	public	void	notPaired()
	{
		vsmNotPaired.inject();
	}
	
	@Override
	public	void	pairingSuccess()
	{
		vsmPairingSuccess.inject();
	}
	
	@Override
	public	void	pairingFailed()
	{
		vsmPairingFailure.inject();
	}
	
	@Override
	public	void	pairingDiscarded()
	{
		vsmPairingDiscarded.inject();
	}
	
	@Override
	public	void	threadSelected()
	{
		/* Not used */
	}
	
	@Override
	public	void	composePressed()
	{
		/* Not used */
	}
	
	@Override
	public	void	showMsgLimit()
	{
		/* Not used */
	}
	
	@Override
	public	void	switchToReply()
	{
		/* Not used */
	}
	
	@Override
	public	void	replyPressed()
	{
		/* Not used */
	}
	
	@Override
	public	void	appResumed()			
	{
		vsmAppResumed.inject();
	}
	
	@Override
	public	void	appResumedWithIntent()			
	{
		// A resume that carries an intent injects the same event as a plain resume.
		vsmAppResumed.inject();
	}
	
	@Override
	public	void	appPaused()				
	{
		vsmAppPaused.inject();
	}
	
	@Override
	public	void	transitionComplete()	
	{
		/* Not used. No intermediate states */		
	}
	
	@Override
	public	void	inboxReady()			
	{
		/* Not used */		
	}
	
	@Override
	public	void	cancel()				
	{
		/* Not used */		
	}
	
	@Override
	public	void	send()					
	{
		/* Not used */		
	}
	
	@Override
	public	void	signedInToGPlus()		
	{
		vsmGPlusSignedIn.inject();
	}
	
	@Override
	public	void	signedOutOfGPlus()		
	{
		vsmGPlusSignedOut.inject();
	}
	
	@Override
	public	void	gPlusIdKnown()
	{
		// This is the same event that gPlusCheck injects. From gPlusCheck or gPlusWaitForTab it
		// leads to the dashboard, and from gPlusSignIn it leads back to gPlusCheck.
		vsmGPlusIdKnown.inject();
	}
	
	public PaperPhoneUIStateMachine( AppState appState ) 
	{
		super( "uCSM" );
		
		this.appState = appState;
		// The activity is read once, when the machine is built. gPlusCheck reads
		// appState.launchActivity again each time it is entered.
		this.activity = appState.launchActivity;
		
		setDatalogEnabled(); // DISABLE IN PRODUCTION
		
		// The start state is built here, before buildPhoneStateMachine(), because the inbound
		// vectors there need startState to exist already.
		startState = new VisualStateNoArg(this, "start", new TransitionHandlerNoArg() 
		{
			@Override
			public void stateEntered() {
				newGuiState();
			}
		} );
		
		vsmPaired 				= addEventWithNoArg( "paired" );
		vsmNotPaired 			= addEventWithNoArg( "notPaired" );
		vsmPairingDiscarded		= addEventWithNoArg( "pairingDiscarded" );
		vsmAppPaused 			= addEventWithNoArg( "appPaused" );
		vsmAppResumed 			= addEventWithNoArg( "appResumed" );
		vsmServiceStarted 		= addEventWithNoArg( "serviceStarted" );
		vsmPairingSuccess 		= addEventWithNoArg( "pairingSuccess" );
		vsmPairingFailure 		= addEventWithNoArg( "pairingFailure" );
		vsmGPlusSignedIn 		= addEventWithNoArg( "gPlusSignedIn" );
		vsmGPlusSignedOut 		= addEventWithNoArg( "gPlusSignedOut" );
		vsmGPlusIdKnown			= addEventWithNoArg( "gPlusIdKnown" );
		vsmGPlusIdUnknown		= addEventWithNoArg( "gPlusIdUnknown" );
		vsmBackPressed			= addEventWithNoArg( "backPressed" );
		
		/*
		 * The following events are only valid in *specific states of the uCSM. They can be injected
		 * at any time but should probably be processed by the head of the queue of states. It is 
		 * safe to inject them asynchronously, i.e. they should be treated like interrupts and 
		 * executed out of order.
		 */
		vsmAppPaused.setNonQueueable();
		vsmAppResumed.setNonQueueable();
		vsmServiceStarted.setNonQueueable();
		vsmGPlusSignedIn.setNonQueueable();
		vsmGPlusSignedOut.setNonQueueable();
		vsmGPlusIdKnown.setNonQueueable();
		
		// This must follow the addEventWithNoArg calls, since every addInboundVector call uses one
		// of those event fields.
		buildPhoneStateMachine();
		
		dump();
		
	}	// End of constructor
	
	
	private Hashtable<String, GuiStateConstructor> gscHash = new Hashtable<String, GuiStateConstructor>();
	/**
	 * The entries are read in pairs: a state name, then a class name. The array length must stay
	 * even, or namesToClasses[i+1] goes past the end. The state names must match the names given
	 * to the VisualStateNoArg objects exactly.
	 */
	private String [] namesToClasses = {
			// First element is the VSM state name. 
			// Second element is the Java class name.
			"phoneDashboard",	"GuiPaperPhoneDashboardState",			
			"gPlusSignIn",		"GuiPaperGPlusSignInState",
			"gPlusWaitForTab",	"GuiPaperWaitForTabState",
	};
	
	private void	addGscToHash( GuiStateConstructor gsc )
	{
		DBG.write( "Adding '" + gsc.getName() + "'" );
		// If a name appears twice, the later entry replaces the earlier one.
		gscHash.put( gsc.getName(), gsc );
	}
	
	/**
	 * Steps:
	 * 1. Build a String list of class names we know about.
	 * 2. Iterate through these and Factory a on object to build instances from
	 * 3. Store this object in a hash-table with the state name as the key.
	 * 4. We will need to search this hash at runtime and find the instance
	 *    of GuiStateConstructor for the correct state.
	 */
	private void	buildGscArr()
	{
		// Get the name of this package. 
		String pfx = getClass().getPackage().getName();
		
		// Any failure, such as a missing class, ends the process. The hash is never left partly
		// built.
		try
		{
			// For each instance...
			for( int i = 0; i < namesToClasses.length; i+= 2 )
			{
				DBG.write( "Add '" + namesToClasses[i] + "' to GscHash" );
				// Class names are looked up in this class's own package. For example,
				// "GuiPaperPhoneDashboardState" becomes pfx + ".GuiPaperPhoneDashboardState".
				addGscToHash( new GuiStateConstructor(namesToClasses[i], Class.forName(pfx + "." + namesToClasses[i+1])) );
			}
		}
		catch( Throwable t )
		{
			t.printStackTrace();
			DBG.write( "Bang" );
			System.exit( -1 );
		}
	}
	
	
	/**
	 
	 Each version of the UI state machine must be able to create objects for 
	 each of their VSM State Names listed above. We scan this list and call
	 the corresponding implementation of these classes.
	 
	 @param guiStateHash - The hashtable we will populate. It is keyed off
	        VSM state name and the value are UI implementation objects.
	        When the UI State Machine discovers that is has entered a new
	        state we know what object to call.
	*/
	@Override
	@SuppressWarnings("unchecked")
	public void setupGuiStateHash( Hashtable guiStateHash ) 
	{
		/*
		 * Crate instances of the Gui State objects. Two steps: 
		 *  1. Build a String[] array listing "known good" class names and their VSM state names.
		 *  2. Iterate through the list of States in the VSM state machine. For each one build
		 *     a hash table with it's name as the key and the UI object instance as the data.
		 */
		buildGscArr();
		
		/*
		 * Add the GUI locations to the Hashtable so we can switch to them as the VSM
		 * state machines change. For each, the key is the VSM state object name. 
		 */
		@SuppressWarnings("rawtypes")
		Enumeration e = getAllStateNames();
		while( e.hasMoreElements() )
		{
			String stateName = (String)e.nextElement();
			DBG.write( "Populate State Hash for '" + stateName + "'" );
			// Only states that show a screen get a UI object. "start" and "gPlusCheck" have no
			// entry in namesToClasses, so without these skips gscHash.get would return null and
			// create() would throw a NullPointerException. Any new state needs either a
			// namesToClasses entry or a skip here.
			if( stateName.compareTo("start") == 0 ) { continue; }
			if( stateName.compareTo("gPlusCheck") == 0 ) { continue; }
			
			/*
			 * Now we are ready to get a UI implementation object. The GSC
			 * for this state creates a new instance of the correct UI state
			 * implementation.
			 */
			guiStateHash.put( stateName, gscHash.get(stateName).create( appState, stateName ) );
		}
		
	}

	@Override
	public void	serviceStarted()
	{
		vsmServiceStarted.inject();
	}
	
}
