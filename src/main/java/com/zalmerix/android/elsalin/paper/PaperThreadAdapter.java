/*
 * Shows one message thread in a ListView as chat bubbles, sent ones pinned right and received ones
 * left, with emoticon images spliced into the text. Row views are inflated once by initRowView,
 * carry a ViewHolder tag, and are refilled by displayMessage on each getView. A shared background
 * tile bitmap starts as a resource and is stretched once to the first measured bubble width by a
 * layout listener; until then viewHash maps messages to holders so visible rows can be given the
 * stretched tile. Touch input arrives as startClick then enactClick: a 500 ms timer on a
 * background thread posts to dimmerHandler, which marks a long press if the row is still pending,
 * and enactClick then opens the forward/delete dialog. reload refills the adapter from a thread
 * and sorts it by timestamp, with the adapter itself as the comparator.
 */
package com.zalmerix.android.elsalin.paper;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.elsalin.core.inbox.ShortMessage;
import com.elsalin.core.inbox.ShortMessageThread;
import com.elsalin.core.tablet.SmsSyncer;
import com.melviza.common.DBG;
import com.melviza.common.ui.DisplaySize;
import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.Emoticons;
import com.zalmerix.android.elsalin.LaunchActivity;
import com.zalmerix.android.elsalin.R;
import com.zalmerix.android.elsalin.TabletController;
import com.zalmerix.android.elsalin.TextViewFixTouchConsume;
import com.zalmerix.android.toolbox.DateHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * The adapter is its own Comparator, so reload can pass this to sort and get ascending timestamp
 * order.
 */
public class PaperThreadAdapter extends ArrayAdapter<ShortMessage> implements Comparator<ShortMessage> {
    private AppState appState;

    // Local copy of some appState
    private float screenDensity;

    // Current UI setup
    private ListView listView;

    /**
     * Filled by displayMessage only while the tile is unstretched; set to null after stretching,
     * and reload recreates it only if it is still non-null.
     */
    private Hashtable<ShortMessage, ViewHolder> viewHash;

    /**
     * Per-row cache of child views plus the message currently bound, stored as the row view's tag
     * so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        public TextView messageTextView;
        public TextView txTimestampTextView;
        public TextView rxTimestampTextView;
        public ImageView deliveredIv;
        public ShortMessage message;
        public View self;
        /**
         * Whether the tile drawable on this row was built from the stretched bitmap, so the layout
         * listener refits only stale rows.
         */
        public boolean withAdjustedTile;
        /**
         * Adapter position from the last bind, read only in log output.
         */
        public int position;
        public ViewGroup msgView;

        public Button deleteButton;
        public Button forwardButton;

        /**
         * Reset to zero whenever the row is rebound or cleared by clearFwdDel.
         */
        public int clickCount;
    }

    // Local, expanding, bitmap used as background tile.
    private Bitmap tileBitmap;
    /**
     * Turns true once, in onGlobalLayout, and is never reset in this class, so the tile is
     * stretched at most once per adapter.
     */
    private boolean tileAdjusted;
    /**
     * Template params built in the constructor and copied on every bind, so no two rows share one
     * params object.
     */
    private RelativeLayout.LayoutParams txRlp;
    private RelativeLayout.LayoutParams rxRlp;

    /**
     * Converts the TextView's screen y into a y relative to the list, because startClick compares
     * against child getTop/getBottom, which are list coordinates; e.g. text at screen y 620 in a
     * list starting at 200 gives startClick(420). A null view ends the gesture instead.
     */
    public void enforceClick(TextView v) {
        if (v != null) {
            final int [] loc = new int[2];
        	v.getLocationOnScreen(loc);
        	final int [] listLoc = new int[2];
        	listView.getLocationOnScreen(listLoc);

        	DBG.write("enforce click got textView=" + loc[1]);
        	startClick(loc[1] - listLoc[1]);
        } else {
        	enactClick();
        }
    }

    /**
     * Written by dimmerHandler when a press outlasts the timer, read and reset by enactClick.
     */
    private boolean longClick;
    /**
     * Guarded by syncObj; startClick cancels any earlier timer, so at most one is pending.
     */
    private Timer clickTimer;

    /**
     * Builds a two-row option list; the icon and label arrays must stay in the same order as the
     * switch cases, where index 0 forwards and 1 deletes.
     */
    private void showMessageOptionsDialog(final ViewHolder holder) {

        final Dialog dialog = new Dialog(getContext(), R.style.msg_options_dialog);
        dialog.setTitle(R.string.msg_options_title);
        dialog.setContentView(R.layout.msg_list_dialog);

        int [] msgOptionsIcon = {R.drawable.forward_icon,
                                 R.drawable.delete_icon};

        String [] msgOptions = {"Forward",
                                "Delete"};

        ArrayList<HashMap<String, String>> objArayList = new ArrayList<HashMap<String, String>>();
        for (int i = 0; i < msgOptions.length; i++) {
          HashMap<String, String> listData = new HashMap<String, String>();

          // SimpleAdapter binds a string to an ImageView by parsing it as a drawable resource id,
          // hence the id stored as text.
          listData.put("image", Integer.toString(msgOptionsIcon[i]));
          listData.put("text", msgOptions[i]);
          objArayList.add(listData);
        }

        String[] from = new String[]{"image", "text"};
        int[] to = new int[]{R.id.list_image, R.id.text};

        SimpleAdapter listAdapter = new SimpleAdapter(getContext(), objArayList, R.layout.msg_list_item_dialog, from, to);
        ListView listView = (ListView) dialog.findViewById(android.R.id.list);
        listView.setAdapter(listAdapter);

        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
          public void onItemClick(AdapterView<?> parent, View view, int listItem, long id) {
            switch (listItem) {
            case 0:
                // Forward saves the text as a draft under a fixed key and switches the GUI to
                // compose; empty text saves nothing but still switches.
                String copyMsg = holder.message.text.toString();
                DBG.write("forwardingMessageToComposeScreen");

                if (copyMsg.length() != 0) {
                	appState.draftDB.saveDraftMessage("xxx", copyMsg);
                }

                LaunchActivity.getInstance().enteredNewGuiState("compose");
            	break;

            case 1:
                TabletController tabletController = appState.tabletController;
                // Deletion goes through the syncer only when one exists; the toast is shown either
                // way.
                SmsSyncer smsSyncer = tabletController.getSmsSyncer();
                if (smsSyncer != null) {
                        smsSyncer.delete(holder.message.key);
                }
                Toast.makeText(getContext(), "Message deleted", Toast.LENGTH_SHORT).show();
                break;
            }
            // Both choices close the dialog after acting.
            dialog.dismiss();
          }
        });
        dialog.show();
    }

    /**
     * Wraps whatever tileBitmap currently is (original or stretched) in a fresh drawable repeating
     * vertically, and records which one the row got.
     */
    private void setTile(ViewHolder viewHolder) {
        // Make this a repeated tile on the right side of the message ...
        BitmapDrawable tile = new BitmapDrawable(appState.resources, tileBitmap);

        viewHolder.withAdjustedTile = tileAdjusted;
        tile.setTileModeY(Shader.TileMode.REPEAT);
        viewHolder.msgView.setBackgroundDrawable(tile);
    }

    /**
     * Hides and detaches the per-row buttons of every visible child; children not tagged with a
     * ViewHolder are skipped.
     */
    public void clearFwdDel() {
    	final int count = listView.getChildCount();
    	for (int i = 0; i < count; i++) {
            final View c = listView.getChildAt(i);
            final Object tag = c.getTag();
            if (tag instanceof ViewHolder) {
                final ViewHolder viewHolder = (ViewHolder) tag;

                viewHolder.deleteButton.setVisibility(View.INVISIBLE);
                viewHolder.deleteButton.setOnClickListener(null);

                viewHolder.forwardButton.setVisibility(View.INVISIBLE);
                viewHolder.forwardButton.setOnClickListener(null);

                viewHolder.clickCount = 0;
            }
    	}
    }

    /**
     * y is in list coordinates; the first child whose [top, bottom) contains it becomes the
     * pending row. If no child matches, only longClick is reset.
     */
    public void startClick(int y) {
        ViewHolder viewHolder = null;

        final int count = listView.getChildCount();

        // Cleared so a long press on an earlier row cannot carry over into this gesture.
        longClick = false;
        for (int i = 0; i < count; i++) {
            final View c = listView.getChildAt(i);
            final Object tag = c.getTag();
            if (tag instanceof ViewHolder &&
    			y >= c.getTop() && y < c.getBottom()) {
            	viewHolder = (ViewHolder) tag;
           		break;
            }
        }

        if (viewHolder != null) {
	        synchronized(syncObj) {
		    	// If we already have an awaiting view, cancel
		        if (clickTimer != null) {
		            clickTimer.cancel();
		                	clickTimer = null;
	            }

		        clickTimer = new Timer();
		    	// The task runs on the Timer's own thread, so it only posts to dimmerHandler
		    	// rather than touching adapter state directly.
		    	clickTimer.schedule(new TimerTask() {
		            public void run()
		        	{
		                synchronized (syncObj) {
		                	// This will be cancelled by either explicit "enact click" or
		                	// views cell recycling.
		                	if (clickTimer != null) {
		                        clickTimer.cancel();
		                        clickTimer = null;
		                        // The Handler delivers this on the thread that created the
		                        // adapter, where longClick is then set.
		                        dimmerHandler.sendEmptyMessage(0);
		                	}
		                }
		        	}
		    	}, 500);
	        }

	        // Marks this row as pending; enactClick and dimmerHandler both key off it being
	        // non-null.
	        clickedViewHolder = viewHolder;
        }
    }

    /**
     * Called on release. A tap released at 300 ms clears the pending row before the timer fires at
     * 500 ms, so the handler finds nothing and no dialog opens; a press held to 600 ms has
     * longClick true and opens the options dialog.
     */
    public void enactClick() {
        ViewHolder viewHolder = this.clickedViewHolder;
        if (viewHolder != null) {
        	 // Clears the pending row before the dialog check so a late timer message cannot flag
        	 // this press again.
        	 cancelClick();
            if (longClick == true) {
                showMessageOptionsDialog(viewHolder);
            }
        }
        longClick = false;
    }

	/**
	 * Clears the pending row under the lock; a still-running timer then fires but its handler
	 * message finds no row and sets nothing.
	 */
	public void cancelClick() {
    	synchronized(syncObj) {
    		clickedViewHolder = null;
    	}
    }

    /**
     * Inflates and wires one row and applies the current tile; it needs tileBitmap, so it is only
     * valid after the constructor has run.
     */
    private View initRowView() {
         final View rowView = appState.layoutInflater.inflate(R.layout.paper_thread_entry, null);

         // Initialize the holder with the UI elements.
         ViewHolder viewHolder = new ViewHolder();

         viewHolder.msgView = (ViewGroup) rowView.findViewById(R.id.msgView);

         viewHolder.messageTextView = (TextView) rowView.findViewById(R.id.messageTextView);
         // Linkify styles matching text, the auto-link mask re-detects links on every setText, and
         // the custom movement method handles touches on them.
         Pattern pattern = Pattern.compile("http://*");
         Linkify.addLinks(viewHolder.messageTextView, pattern, null);
         viewHolder.messageTextView.setAutoLinkMask(Linkify.ALL);
         viewHolder.messageTextView.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance());
         viewHolder.messageTextView.setLinksClickable(false);

         viewHolder.txTimestampTextView = (TextView) rowView.findViewById(R.id.txTimestampTextView);
         appState.setTxTypeface(viewHolder.txTimestampTextView);

         viewHolder.rxTimestampTextView = (TextView) rowView.findViewById(R.id.rxTimestampTextView);
         appState.setRxTypeface(viewHolder.rxTimestampTextView);

         viewHolder.deliveredIv = (ImageView) rowView.findViewById(R.id.deliveredImageView);

		 viewHolder.deleteButton = (Button) rowView.findViewById(R.id.deleteButton);
		 viewHolder.forwardButton = (Button) rowView.findViewById(R.id.forwardButton);

		 // Tag the viewHolder into the rowView. So we can retrieve it later.
         rowView.setTag(viewHolder);

         // Setup the tile. Will be refined as we see real rendering.
   		 DBG.write("Setting background tile from bitmap that is " + tileBitmap.getWidth() + " wide"); 
         // Before stretching, new rows get the original tile and are refitted later through
         // viewHash.
         setTile(viewHolder);

         return rowView;
    }

    /**
     * Must run before any getView, since it creates the tile bitmap and both layout-param
     * templates.
     */
    public PaperThreadAdapter(AppState appState, ListView listView) {
        super(appState.activity, R.layout.paper_thread_entry);
        this.appState = appState;
        this.listView = listView;

        screenDensity = appState.displayMetrics.density;

        viewHash = new Hashtable<ShortMessage, ViewHolder>();

        tileBitmap = BitmapFactory.decodeResource(appState.resources, R.drawable.paper_white_paper_msg_tile);

        // Prepare and cache layout objects for sent and received bubbles.
        txRlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Sent bubbles are pinned top-right with 60dp on the left and 15dp on the right, leaving a
        // wide gap on the left, plus 10dp above and 40dp below.
        txRlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        txRlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        txRlp.setMargins(DisplaySize.dpToPixels(appState.displayMetrics, 60),
                         DisplaySize.dpToPixels(appState.displayMetrics, 10),
                         DisplaySize.dpToPixels(appState.displayMetrics, 15),
                         DisplaySize.dpToPixels(appState.displayMetrics, 40));

        rxRlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Received bubbles mirror the sent layout: pinned top-left with the 60dp gap on the right.
        rxRlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rxRlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rxRlp.setMargins(DisplaySize.dpToPixels(appState.displayMetrics, 15),
                         DisplaySize.dpToPixels(appState.displayMetrics, 10),
                         DisplaySize.dpToPixels(appState.displayMetrics, 60),
                         DisplaySize.dpToPixels(appState.displayMetrics, 40));
    }

    /**
     * Rounds a pixel height up to whole 30dp rows and requests a background of that height.
     */
    private void fixupBg(ViewHolder holder, int w, int h) {
        // Round the height up to a whole number of 30dp rows.
        float lh = screenDensity * 30;
        // rem is the fractional part of the row count; with density 2 (row 60px) and h 100, 100/60
        // = 1.67 so rem is about 0.67 and bgHeight = 100 + 20 = 120. An exact multiple such as 120
        // gives rem 0 and still gains a full row, yielding 180.
        float rem = h / lh - (float)(Math.floor(h / lh));
        int bgHeight = h + (int)(lh * (1.0F - rem));
        float scaledH = bgHeight / screenDensity;

        // Pick a background that is the same 'size' as this view,
        // so as to minimize scaling it needs to go through.
    	PaperInboxHelper paperInboxHelper = appState.paperInboxHelper;
        // Asks the shared PaperInboxHelper for the thread background matching bgHeight.
        paperInboxHelper.getThreadBg(bgHeight);
    }

    /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when given one; displayMessage resets every view it styles, so
        // stale content from a previous message does not survive.
        View rowView = convertView;

        DBG.write("***************************** Get: " + position);

        // View recycling
        if (rowView == null) {
            rowView = initRowView();
        }

        // Initialize the holder with the UI elements.
        ViewHolder viewHolder = (ViewHolder) rowView.getTag();
        // Refreshed on every bind because a recycled holder moves between positions.
        viewHolder.self = rowView;
        viewHolder.position = position;

        // Pick up the message from the data-set and put it in the holder
        viewHolder.message = getItem(position);

        /* Set texts, issue dependency resolution of text sizes, and
         * react with setting chat bubble background to fit when done.
         */
        displayMessage(viewHolder, viewHolder.message);

        // return the view, populated with the text
        return rowView;
    }

    /**
     * Posted to the message view's queue so it runs after the pending layout and can read measured
     * sizes; it only logs them.
     */
    private class Resizer implements Runnable {
        private ViewHolder holder;

        @Override
        public void run() {
            int h = holder.messageTextView.getHeight();
            int w = holder.msgView.getWidth();

            DBG.write("(1)TV[" + holder.position + "]: " + w + "x" + h);
        }

        Resizer(ViewHolder holder) {
            this.holder = holder;
        }
    }

    /**
     * Registered on a message view's observer for each bind made before the tile is stretched;
     * each instance removes itself after its first pre-draw and first global layout.
     */
    private class ResizeLayoutListener implements
            ViewTreeObserver.OnGlobalLayoutListener,
            ViewTreeObserver.OnPreDrawListener {
        private ViewHolder holder;

        @Override
        public boolean onPreDraw() {
            int w = holder.msgView.getWidth();
            int h = holder.messageTextView.getHeight();

            DBG.write("(0)TV[" + holder.position + "]: Pre-Draw " + w + "x" + h);

            ViewTreeObserver obs = holder.messageTextView.getViewTreeObserver();
            // Removed on first use; returning true lets the draw go ahead.
            obs.removeOnPreDrawListener(this);

            return true;
        }

        @Override
        public void onGlobalLayout() {
            int w = holder.msgView.getWidth();
            int h = holder.messageTextView.getHeight();

            // We do this once ... so we better really be good at it
            if (tileAdjusted == false) {
                  DBG.write("Resizing Tile from " + tileBitmap.getWidth() + " to " + w) ;

                  // Once we have our bitmap, start adjusting the tile width
                  // so it's drawn at a neat location.
                  Bitmap bm = Bitmap.createBitmap(w, tileBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                  Canvas canvas = new Canvas(bm);
                  Rect rDst = new Rect(0, 0, bm.getWidth(), bm.getHeight());
                  canvas.drawBitmap(tileBitmap, null, rDst, null);
                  // From here on setTile hands every row the stretched bitmap.
                  tileBitmap = bm;
                  tileAdjusted = true;

                  // Now alter existing rows to fit ..
                  // The viewHash should store all relevant messages for the currently visible views
                  for (int i = listView.getFirstVisiblePosition(); i <= listView.getLastVisiblePosition(); i++) {
                	  ShortMessage msg = (ShortMessage) listView.getItemAtPosition(i);
                	  if (msg == null) { 
                		  DBG.write("Zoikes, no message at " + i);
                		  continue;
                	  }           	  
                      // This local holder shadows the listener's own field for the loop body.
                      ViewHolder holder = viewHash.get(msg);
                      if (holder != null) {
                    	if (holder.withAdjustedTile == false) {
                          DBG.write("   Adjust holder for position " + i + "(" + holder.position + ")");
                          setTile(holder);
                    	} else {
                    		DBG.write("NO Adjust holder for position " + i + "(" + holder.position + ")");
                    	}
                    }
                  }
                  // Stops displayMessage from tracking rows, since no further refit will happen.
                  viewHash = null;
            }

            DBG.write("(0)TV[" + holder.position + "]: " + w + "x" + h);

            // The observer is fetched again at removal time rather than reusing the one it was
            // added to.
            ViewTreeObserver obs = holder.messageTextView.getViewTreeObserver();
            obs.removeGlobalOnLayoutListener(this);
        }

        ResizeLayoutListener(ViewHolder holder) {
            this.holder = holder;
        }
    }

    /**
     * Binds one message: records it in viewHash while tracking is on, sets emoticon text, hides
     * buttons, applies sent or received styling and params, then schedules the size probe and,
     * before stretching, the layout listener.
     */
    private void displayMessage(final ViewHolder holder, final ShortMessage msg) {
        if (viewHash != null) {
        	viewHash.put(msg, holder);
	    }

        holder.messageTextView.setText(createEmoticonEnabledSpan(msg.text));

        holder.deleteButton.setVisibility(View.INVISIBLE);
        holder.forwardButton.setVisibility(View.INVISIBLE);
        holder.clickCount = 0;

        // Layout the display ...
        RelativeLayout.LayoutParams rlp;

        // Sent messages use the tx timestamp, bubble and typeface and show the delivered icon per
        // msg.delivered; received messages always hide that icon.
        if (msg.sent) {
            holder.txTimestampTextView.setVisibility(View.VISIBLE);
            holder.txTimestampTextView.setText(DateHelper.dateToString(appState.activity, msg.timestamp));
            holder.rxTimestampTextView.setVisibility(View.INVISIBLE);
            holder.messageTextView.setBackgroundResource(R.drawable.paper_tx_bubble);
            holder.deliveredIv.setVisibility(msg.delivered ? View.VISIBLE : View.INVISIBLE);
            appState.setTxTypeface(holder.messageTextView);
            // Copied from the template so later changes to this row's params cannot leak into
            // other rows.
            rlp = new RelativeLayout.LayoutParams(txRlp);
        } else {
            holder.rxTimestampTextView.setVisibility(View.VISIBLE);
            holder.rxTimestampTextView.setText(DateHelper.dateToString(appState.activity, msg.timestamp));
            holder.txTimestampTextView.setVisibility(View.INVISIBLE);
            holder.messageTextView.setBackgroundResource(R.drawable.paper_rx_bubble);
            holder.deliveredIv.setVisibility(View.INVISIBLE);
            appState.setRxTypeface(holder.messageTextView);
            rlp = new RelativeLayout.LayoutParams(rxRlp);
        }

        holder.messageTextView.setLayoutParams(rlp);

        holder.self.invalidate();
        holder.messageTextView.post(new Resizer(holder));

        // Until the tile has been fitted to the real width, listen for layout.
        if (tileAdjusted == false) {
        	ViewTreeObserver vto = holder.messageTextView.getViewTreeObserver();

	        ResizeLayoutListener resizeListener =
	        		new ResizeLayoutListener(holder);

	        vto.addOnGlobalLayoutListener(resizeListener);
	        vto.addOnPreDrawListener(resizeListener);
        }
    }

    /**
     * Deletes the captured message by key through the syncer when one is available, without any
     * on-screen feedback.
     */
    class DeleteListener implements View.OnClickListener {
        ViewHolder vh;
        ShortMessage msg;

        DeleteListener(ViewHolder vh, ShortMessage msg) {
        	this.vh = vh;
        	this.msg = msg;
		}


		public void onClick(View v) {
        
    		DBG.write("Would try to delete message '" + msg.text + "'");

            TabletController tabletController = appState.tabletController;
            SmsSyncer smsSyncer = tabletController.getSmsSyncer();
            if (smsSyncer != null) {
                    smsSyncer.delete(msg.key);
            }
        }
    };

    /**
     * Created with the constructing thread's looper, so long-press state is set on that thread
     * rather than the Timer thread.
     */
    private Handler dimmerHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            synchronized (syncObj) {
            	// A click still pending when the timer fires is a long click.
            	if (clickedViewHolder != null) {
                    longClick = true;
            	}
            }
        }
    };

    /**
     * Guards clickTimer and clickedViewHolder, which the UI thread and the Timer thread both
     * touch.
     */
    private Object syncObj = new Object();
    private ViewHolder clickedViewHolder;

    /**
     * Scans every index and tries each emoticon key; the first key in the map's iteration order
     * that matches wins, so with overlapping keys the result depends on that order. Empty text
     * returns an empty builder.
     */
    private SpannableStringBuilder createEmoticonEnabledSpan(String text) {
        final SpannableStringBuilder ssb = new SpannableStringBuilder(text);

        for (int i = 0; i < ssb.length(); ++i) {
            for (Map.Entry<String, Integer> emoticonEntry: Emoticons.PAPER.entrySet()) {
                final int size = emoticonEntry.getKey().length();
                // The length check keeps subSequence inside the text when a key would run past the
                // end.
                if (i + size <= ssb.length() &&
                    ssb.subSequence(i, i + size).toString().equals(emoticonEntry.getKey())) {
                    // Fix up the drawable
                    final Drawable sspD = appState.activity.getResources().getDrawable(emoticonEntry.getValue());
                    // ImageSpan draws with the drawable's bounds, so they are set to its intrinsic
                    // size first.
                    sspD.setBounds(0, 0, sspD.getIntrinsicWidth(), sspD.getIntrinsicHeight());
                    // The span
                    final ImageSpan imgSpan = new ImageSpan(sspD, ImageSpan.ALIGN_BOTTOM);
                    ssb.setSpan(imgSpan, i, i + size, 0);
                    // Done
                    i += size - 1;
                    break;
                }
            }
        }

        return ssb;
    }

    /* (non-Javadoc)
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    @Override
    public int compare(ShortMessage m1, ShortMessage m2) {
            // Returns the sign of the long difference instead of casting it to int, which could
            // truncate large gaps into the wrong sign; 1000 vs 5000 gives -1.
            long val = m1.timestamp - m2.timestamp;
            return val > 0 ? 1 : val < 0 ? -1 : 0;
    }

    /**
     * @param thread the thread whose messages to show
     */
    public void reload(ShortMessageThread thread) {
        // Replaces all items with the thread's messages and refreshes the list once.
        ShortMessage [] allMessages = thread.messages;

        // partially reset tile tracking, so all new view holders
        // have a to go through our resize drill ...
        if (viewHash != null) {
            // A fresh map drops holders from the previous thread, but only while tracking is still
            // active.
            viewHash = new Hashtable<ShortMessage, ViewHolder>();
    	}

        // Suppresses per-add and per-sort notifications so the list redraws once at the end.
        setNotifyOnChange(false);
        clear();
        // Messages are added from the array's end back to its start; the stable sort below keeps
        // that reversed order for equal timestamps.
        for (int i = allMessages.length-1; i >= 0; i--) {
            ShortMessage msg = allMessages[i];
            add(msg);
        }
        // We only sort once we've filled this stuff in, so we can compare
        // timestamps and place the new additions appropriately.
        sort(this);
        // Notifies once; ArrayAdapter also turns notify-on-change back on here.
        notifyDataSetChanged();
    }

}
