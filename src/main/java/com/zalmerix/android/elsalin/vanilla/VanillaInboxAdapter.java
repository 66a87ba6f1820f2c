/*
 * Shows inbox conversation threads as list rows and turns raw touch events on those rows into one
 * of two outcomes: a short click that opens a thread, or a press held past a timer that opens a
 * delete dialog. A touch down starts a per-row VHTimer whose background task first highlights the
 * row and, on its second run, flags a long click. A touch up highlights the row and, 100 ms later,
 * enactClick chooses between the two outcomes. Restyling and thread entry are posted to Handlers
 * rather than done on the timer thread, and the shared click fields tie these paths together. Rows
 * are ordered newest thread first, with the adapter acting as its own Comparator.
 */
package com.zalmerix.android.elsalin.vanilla;

import android.annotation.SuppressLint;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elsalin.core.inbox.InboxAdapterWatcher;
import com.elsalin.core.inbox.ShortMessage;
import com.elsalin.core.inbox.ShortMessageThread;
import com.melviza.common.DBG;
import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.LaunchActivity;
import com.zalmerix.android.elsalin.R;
import com.zalmerix.android.toolbox.DateHelper;

import java.util.Comparator;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The adapter is also the Comparator passed to sort in reload, so compare defines the on-screen
 * order.
 */
public class VanillaInboxAdapter extends ArrayAdapter<ShortMessageThread> implements Comparator<ShortMessageThread>  {

    private AppState                    appState;
    private ListView                    listView;

    /**
     * The three row styles are built once in the constructor from the active theme; rows switch
     * between them on selection and on read state.
     */
    StyleParams                         unreadStyleParams;
    StyleParams                         readStyleParams;
    StyleParams                         selectedStyleParams;

    private Hashtable<ShortMessageThread,ViewHolder> viewHash = new Hashtable<ShortMessageThread,ViewHolder>();

    private InboxAdapterWatcher         watcher;
    private Handler                     threadEntryHandler;
    /**
     * Set when a short click has been dispatched; while true, startClick(int) ignores new presses
     * until reset clears it, which reload does.
     */
    private boolean                     enteringThread;
    private Timer                       entryTimer;

    /**
     * Row whose press is in progress; set by startClick, cleared by cancelClick or the entry
     * handler, and the row that enactClick and processLongClick act on.
     */
    private ViewHolder                  clickedViewHolder;
    /**
     * Set on the timer thread by the second task run and read by enactClick, so a finger lifted
     * after a long press does not also open the thread.
     */
    private boolean                     longClick;
    /**
     * Thread handed to the entry handler, captured before the message is sent because
     * clickedViewHolder may be cleared before the handler runs.
     */
    private ShortMessageThread          selectedThread;

    /**
     * Cached child views of one inflated row, stored as the row's tag so getView can recycle it
     * and the touch listener can find the thread under the finger.
     */
    public static class ViewHolder {
        public int          position;
        public View         self;
        public ShortMessageThread thread;
        public View         bgView;
        public ImageView    iconIv;
        public TextView     nameTv;
        public TextView     tsTv;
        public TextView     msgTv;
        public VHTimer      timer;
    }

    private class StyleParams {
        public int      bgColor;
        public Bitmap   icon;
        public int      nameTxtColor;
        public int      tsTxtColor;
        public int      msgTxtColor;
        StyleParams(int bgColor, Bitmap icon, int nameTxtColor, int tsTxtColor, int msgTxtColor) {
            this.bgColor = bgColor;
            this.icon = icon;
            this.nameTxtColor = nameTxtColor;
            this.tsTxtColor = tsTxtColor;
            this.msgTxtColor = msgTxtColor;
        }
    }

    /**
     * Timer bound to one row; select and deselect post to its handler rather than touching views,
     * because they are called from the timer's background thread.
     */
    private class VHTimer extends Timer {
        private ViewHolder  viewHolder;

        /**
         * Created without a Looper argument, so it delivers on the thread that builds the VHTimer,
         * which is the thread running startClick. What 0 restores the row style and ends the
         * click; any other value highlights the row. Checking viewHolder under the lock drops
         * messages that arrive after cancel.
         */
        private Handler handler = new Handler() {
            public void handleMessage(Message message) {
                DBG.write("Handler: "+message.what);
                synchronized(VHTimer.this) {
                    if ( viewHolder != null ) {
                        if ( message.what == 0 ) {
                            DBG.write("D");
                            VanillaInboxAdapter.this.deselect(viewHolder);
                            cancelClick();
                        } else {
                            VanillaInboxAdapter.this.select(viewHolder);
                        }
                    }
                }
            }
        };

        VHTimer(ViewHolder viewHolder) {
            this.viewHolder = viewHolder;
        }

        public void select() {
            synchronized(VHTimer.this) {
                if ( viewHolder != null ) {
                    handler.sendEmptyMessage(1);
                }
            }
        }

        public void deselect() {
            synchronized(VHTimer.this) {
                if ( viewHolder != null ) {
                    handler.sendEmptyMessage(0);
                }
            }
        }

        /**
         * Clearing viewHolder after cancelling turns later select and deselect calls, and queued
         * handler messages, into no-ops; a second cancel does nothing.
         */
        public void cancel() {
            synchronized(VHTimer.this) {
                if ( viewHolder != null ) {
                    super.cancel();
                    viewHolder = null;
                }
            }
        }
    }

    /**
     * Two-stage task: with the schedule in startClick, the first run comes 120 ms after touch down
     * and the second 860 ms later, at 980 ms.
     */
    private class VHTimerTask extends TimerTask {
        private VHTimer vhTimer;
        private boolean stage1 = true;
        private boolean stage2 = false;

        VHTimerTask(VHTimer vhTimer) {
            this.vhTimer = vhTimer;
        }

        /**
         * Does nothing while the delete dialog is visible; the stage flags make the task act only
         * on its first two runs, and any later runs fall through.
         */
        @Override
        public void run() {
            DBG.write("VHTimerTask(1) pop: "+stage1+"/"+stage2);
            if ( !LaunchActivity.getInstance().deleteThreadVisible() ) {
                if (stage1) {
                    vhTimer.select();
                    stage1 = false;
                    stage2 = true;
                } else if (stage2) {
                    stage2 = false;
                    longClick = true;
                    // processLongClick cancels the clicked row's timer, so the deselect that
                    // follows finds viewHolder cleared and sends nothing; the entry handler
                    // restores the row style instead.
                    processLongClick();
                    vhTimer.deselect();
                }
            }
        }
    }

    /**
     * Consumes each touch on a row while the delete dialog is hidden, and returns false while it
     * is shown so the event is left for others.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean ret = true;
            if ( !LaunchActivity.getInstance().deleteThreadVisible() ) {
                Object tagObj = v.getTag();
                if (tagObj instanceof ViewHolder) {
                    ViewHolder viewHolder = (ViewHolder) v.getTag();
                    DBG.write(event.getAction() + " " + viewHolder.thread.correspondent.name);

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        startClick(viewHolder);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // The row is highlighted at once on release; enactClick runs 100 ms later,
                        // so the highlight stays for that time before cancelClick restores the
                        // style.
                        applyInboxStyle(viewHolder,selectedStyleParams);
                        viewHolder.self.postDelayed(new Runnable() {
                            public void run() {
                                enactClick();
                            }
                        }, 100);
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        ;
                    } else {
                        // Any other action, such as ACTION_CANCEL, ends the press without entering
                        // the thread.
                        cancelClick();
                    }
                }
            } else {
                ret = false;
            }
            return ret;
        }
    };

    /**
     * Creates the entry handler lazily on the first press; processLongClick and enactClick send to
     * it and rely on startClick having run first.
     */
    private void setupHandlers() {
        /**
         * Handler that enters the selected thread, or shows the delete dialog after a long click
         */
        if (threadEntryHandler == null) {
            threadEntryHandler = new Handler() {
                public void handleMessage(Message message) {
                    DBG.write("Handler to enter thread (msg.what=" + message.what + ")");
                    entryTimer = null;
                    enteringThread = false;

                    if (clickedViewHolder != null) {
                        deselect(clickedViewHolder);
                        clickedViewHolder = null;
                    }
                    // What 2 comes only from processLongClick; enactClick sends 0, which takes the
                    // else branch.
                    if (message.what == 2) {
                        DBG.write("Executing DELETE THREAD dialog for longclick");
                        LaunchActivity.getInstance().showDeleteThreadDialog(selectedThread);
                    } else {
                        if (watcher != null) {
                            DBG.write("Send to watcher");
                            // The adapter position of the first visible row (header counted) and
                            // its top offset are passed with the thread. For example, index 3 and
                            // top -40 when that row is scrolled 40 px above the list's top; with
                            // no children the offset is 0.
                            int index = listView.getFirstVisiblePosition();
                            View v = listView.getChildAt(0);
                            int top = (v == null) ? 0 : v.getTop();
                            DBG.write(" Index: " + index);
                            DBG.write("Offset: " + top);
                            watcher.threadSelected(selectedThread, index, top);
                        } else {
                            DBG.write("Zoikes no watcher");
                        }
                    }
                }
            };
        }
    }

    public VanillaInboxAdapter(AppState appState, ListView listView) {

        super(appState.activity, R.layout.vanilla_inbox_entry);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false; // Use bitmaps actual size

        // The original theme uses fixed colours and its own icons. Every other theme reads the
        // three background colours from theme attributes, falling back to the given defaults when
        // an attribute is unset, while text colours stay fixed.
        if ( LaunchActivity.currentThemeIsOriginalVanilla(getContext()) ) {
            unreadStyleParams = new StyleParams(
                    Color.WHITE, BitmapFactory.decodeResource(appState.activity.getResources(), R.drawable.vanilla_msg_unread, options),
                    Color.BLACK, Color.GRAY, Color.GRAY);
            readStyleParams = new StyleParams(
                    0xFFEDEDED, BitmapFactory.decodeResource(appState.activity.getResources(), R.drawable.vanilla_msg_read, options),
                    Color.BLACK, 0xFF444444, 0xFF555555);
            selectedStyleParams = new StyleParams(
                    0xFF0FACD9, BitmapFactory.decodeResource(appState.activity.getResources(), R.drawable.vanilla_msg_selected, options),
                    Color.WHITE, Color.WHITE, Color.WHITE);
        } else {
            int[] themePropertyIds = { R.attr.threadSelectClr };
            TypedArray ta = appState.activity.obtainStyledAttributes(themePropertyIds); //get theme item
            int selected_clr = ta.getColor(0, 0xFFAAAAAA);
            ta.recycle();

            int[] themePropertyIds2 = { R.attr.threadUnreadMsgClr };
            ta = appState.activity.obtainStyledAttributes(themePropertyIds2); //get theme item
            int unread_clr = ta.getColor(0, 0xFFFFFFFF);
            ta.recycle();

            int[] themePropertyIds3 = { R.attr.threadReadMsgClr };
            ta = appState.activity.obtainStyledAttributes(themePropertyIds3); //get theme item
            int read_clr = ta.getColor(0, 0xFFEDEDED);
            ta.recycle();

            unreadStyleParams = new StyleParams(
                    unread_clr, BitmapFactory.decodeResource(appState.activity.getResources(), R.drawable.vanilla_colours_msg_unread, options),
                    Color.BLACK, Color.GRAY, Color.GRAY);
            readStyleParams = new StyleParams(
                    read_clr, BitmapFactory.decodeResource(appState.activity.getResources(), R.drawable.vanilla_colours_msg_read, options),
                    Color.BLACK, 0xFF444444, 0xFF555555);
            selectedStyleParams = new StyleParams(
                    selected_clr, BitmapFactory.decodeResource(appState.activity.getResources(), R.drawable.vanilla_colours_msg_selected, options),
                    Color.WHITE, Color.WHITE, Color.WHITE);
        }

        this.appState = appState;
        this.listView = listView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = null;
        Object viewTag = null;

        DBG.write("Setup for position: "+position+" with convertView: "+convertView);
        row = convertView;
        if ( row != null )
            viewTag = row.getTag();

        // A convertView is reused only if its tag is a ViewHolder; any other view is replaced by a
        // freshly inflated row.
        if ( row == null || viewTag == null || !(viewTag instanceof ViewHolder) )
            row = initRowView();

        // Set up the view holder for click actions
        ViewHolder viewHolder = (ViewHolder) row.getTag();
        // Position and thread are overwritten on every bind because recycled holders still carry
        // the previous row's values.
        viewHolder.self = row;
        viewHolder.position = position;

        ShortMessageThread thread = getItem(position);
        viewHash.put(thread,viewHolder);
        displayMessageThread(viewHolder, thread);

        viewHolder.thread = thread;
        return row;
    }

    private void startClick(ViewHolder viewHolder) {
        if ( !LaunchActivity.getInstance().deleteThreadVisible() ) {
            setupHandlers();
            cancelClick();
            clickedViewHolder = viewHolder;

            viewHolder.timer = new VHTimer(viewHolder);
            // The delay is 150 - 30 = 120 ms and the period 750 + 110 = 860 ms, so the long press
            // fires 980 ms after touch down. The previous press's timer was cancelled just above.
            viewHolder.timer.schedule(new VHTimerTask(viewHolder.timer), 150 - 30, 750 + 110);
        }
        // Reset even when the dialog is visible, so a stale long click from an earlier press
        // cannot swallow the next short click.
        longClick = false;
    }

    /**
     * Starts a press from a y coordinate instead of a row touch, using the first ViewHolder-tagged
     * child with top <= y < bottom; a y inside no row does nothing. For example, with children
     * spanning 0-80 and 80-160, y = 80 picks the second.
     */
    public void startClick(int y) {
        if ( enteringThread ) {
            return;
        }

        ViewHolder viewHolder = null;
        int count = listView.getChildCount();
        for(int i=0; i<count; i++) {
            View v = listView.getChildAt(i);
            Object viewTag = v.getTag();
            if ( viewTag instanceof ViewHolder ) {
                if (y >= v.getTop() && y < v.getBottom()) {
                    viewHolder = (ViewHolder) v.getTag();
                    break;
                }
            }
        }

        if ( viewHolder != null) {
            startClick(viewHolder);
        }
    }

    /**
     * Runs on the timer thread; it only captures the thread and posts message 2, leaving the
     * dialog and restyling to the handler. Unless a second-stage run set longClick, nothing
     * happens.
     */
    public void processLongClick() {
        if ( longClick ) {
            ViewHolder viewHolder = clickedViewHolder;
            if ( viewHolder != null ) {
                VHTimer timer = viewHolder.timer;
                if ( timer != null ) {
                    timer.cancel();
                }
                viewHolder.timer = null;
                selectedThread = viewHolder.thread;
                threadEntryHandler.sendEmptyMessage(2);
            }
        }
    }

    /**
     * Called 100 ms after touch up. A long click already handled by the timer is swallowed here;
     * otherwise the thread is marked for entry and message 0 is posted. While the delete dialog is
     * visible, nothing changes, not even longClick.
     */
    public void enactClick() {
        if ( !LaunchActivity.getInstance().deleteThreadVisible() ) {
            ViewHolder viewHolder = clickedViewHolder;
            if (viewHolder != null) {
                if (longClick) {
                    // long click already handled by the timer task
                } else {
                    DBG.write("enactClick(): PROCESSING short click");
                    selectedThread = viewHolder.thread;
                    enteringThread = true;
                    threadEntryHandler.sendEmptyMessage(0);
                }

                // Stops the timer, so a still-pending first or second stage cannot fire after
                // release.
                cancelClick();
            }
            longClick = false;
        }
    }

    /**
     * Stops the pressed row's timer, restores its read or unread style and forgets the row; with
     * no press in progress it does nothing.
     */
    public void cancelClick() {
        ViewHolder viewHolder = clickedViewHolder;
        if ( viewHolder != null ) {
            VHTimer timer = viewHolder.timer;
            if ( timer != null ) {
                timer.cancel();
                viewHolder.timer = null;
            }
            if (clickedViewHolder != null) {
                deselect(clickedViewHolder);
                clickedViewHolder = null;
            }
        }
    }

    /**
     * The unread style applies only when the thread has unread messages not yet read locally;
     * every other combination uses the read style.
     */
    private void deselect(ViewHolder viewHolder) {
        applyInboxStyle(viewHolder,
                viewHolder.thread.hasUnreadMessages && !viewHolder.thread.readLocally ? unreadStyleParams : readStyleParams);
    }

    private void select(ViewHolder viewHolder) {
        applyInboxStyle(viewHolder, selectedStyleParams);
    }

    @SuppressLint("NewApi")
    private View initRowView() {
        View row = null;
        row = appState.layoutInflater.inflate(R.layout.vanilla_inbox_entry_new, null);

        ViewHolder vh = new ViewHolder();
        vh.self = row;
        vh.bgView = row.findViewById(R.id.bgView);
        vh.iconIv = (ImageView) row.findViewById(R.id.msgIcon);
        vh.nameTv = (TextView) row.findViewById(R.id.nameTextView);
        vh.tsTv = (TextView) row.findViewById(R.id.timestampTextView);
        vh.msgTv = (TextView) row.findViewById(R.id.msgTextView);

        vh.self.setOnTouchListener(touchListener);

        row.setTag(vh);
        return row;
    }


    /**
     * Sets the background on the container and on each text view, and forces all three text views
     * visible, so a style fully overwrites whatever a recycled row showed.
     */
    private void applyInboxStyle(ViewHolder vh, StyleParams sp) {
        vh.bgView.setBackgroundColor(sp.bgColor);
        vh.nameTv.setTextColor(sp.nameTxtColor);
        vh.nameTv.setBackgroundColor(sp.bgColor);
        vh.nameTv.setVisibility(View.VISIBLE);
        vh.tsTv.setTextColor(sp.tsTxtColor);
        vh.tsTv.setBackgroundColor(sp.bgColor);
        vh.tsTv.setVisibility(View.VISIBLE);
        vh.msgTv.setTextColor(sp.msgTxtColor);
        vh.msgTv.setBackgroundColor(sp.bgColor);
        vh.msgTv.setVisibility(View.VISIBLE);
        vh.iconIv.setImageBitmap(sp.icon);
        vh.self.invalidate();
    }

    @SuppressLint("NewApi")
    private void displayMessageThread(ViewHolder vh, ShortMessageThread thread) {

        // The last element of messages is taken as the latest, so the array must hold at least one
        // message; an empty array throws here.
        ShortMessage latestSMS = thread.messages[thread.messages.length-1];

        thread.maybeRefreshCorrespondent();
        vh.nameTv.setText(thread.correspondent.name);
        vh.tsTv.setText(DateHelper.dateToString(appState.activity, latestSMS.timestamp));
        // Messages the user sent are prefixed with "Me: ".
        if ( latestSMS.sent )
            vh.msgTv.setText("Me: "+latestSMS.text);
        else
            vh.msgTv.setText(latestSMS.text);

        applyInboxStyle(vh, (thread.hasUnreadMessages && !thread.readLocally) ? unreadStyleParams : readStyleParams);
    }

    /**
     * Clears the entering flag so startClick(int) accepts presses again, and cancels entryTimer if
     * one is set.
     */
    public void reset() {
        enteringThread = false;
        if ( entryTimer != null ) {
            entryTimer.cancel();
            entryTimer = null;
        }
    }

    public void setWatcher(InboxAdapterWatcher watcher) {
        this.watcher = watcher;
    }

    public void reload() {
        reload(false);
    }

    /**
     * Rebuilds the list from the inbox. With forTransition, only the first six entries of the
     * inbox array are loaded; they are picked before sorting, so they are the newest six only if
     * the inbox array is already in that order.
     */
    public void reload(boolean forTransition) {

        ShortMessageThread[] allThreads = appState.inbox.threads;
        DBG.write("reload() called there appear to be "+allThreads.length+" threads");

        // Notification is off while clearing and adding, so the list is told of the change once;
        // notifyDataSetChanged below sends it, and ArrayAdapter turns notifyOnChange back on.
        setNotifyOnChange(false);
        clear();

        int max = allThreads.length;
        if ( forTransition && max > 6 ) max = 6;
        for(int i=0; i<max; i++) {
            add(allThreads[i]);
        }

        sort(this);

        notifyDataSetChanged();

        reset();
    }


    /**
     * Orders by descending timestamp. For example, t1 = 100 and t2 = 200 give r = 100 and a result
     * of 1, so t1 sorts after t2 and the newer thread comes first; equal timestamps return 0.
     */
    @Override
    public int compare(ShortMessageThread t1, ShortMessageThread t2) {
        long r = t2.timestamp - t1.timestamp;
        return r > 0 ? 1 : r < 0 ? -1 : 0;
    }

}
