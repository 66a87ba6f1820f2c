/*
 * Binds inbox threads to list rows and turns touches on a row into a delayed selection that is
 * reported to a watcher. reload copies threads from the app inbox and sorts them newest first
 * through compare. getView fills new or recycled rows through a ViewHolder kept in each row's tag.
 * A touch-down starts a VHTimer whose task highlights the row after 120 ms and ends the press
 * after 500 ms. A touch-up within that window posts enactClick, which hands the chosen thread to
 * threadEntryHandler; that handler passes the thread and the list's scroll position to the
 * watcher, and enteringThread blocks coordinate-based clicks until then.
 */
package com.zalmerix.android.elsalin.cheese;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsalin.core.inbox.InboxAdapterWatcher;
import com.elsalin.core.inbox.ShortMessage;
import com.elsalin.core.inbox.ShortMessageThread;
import com.melviza.common.DBG;
import com.melviza.common.ui.DisplaySize;
import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.LaunchActivity;
import com.zalmerix.android.elsalin.R;
import com.zalmerix.android.toolbox.DateHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class CheeseInboxAdapter
        extends ArrayAdapter<ShortMessageThread>
        implements Comparator<ShortMessageThread> {
    private AppState appState;
    private ListView listView;
    StyleParams readStyleParams;
    StyleParams unreadStyleParams;
    StyleParams selectedStyleParams;
    private InboxAdapterWatcher watcher;
    private Timer entryTimer;
    private Handler threadEntryHandler;
    private boolean enteringThread;
    private ShortMessageThread selectedThread;
    private int headerHeight;
    private boolean viewingThread = false;
    private Hashtable<ShortMessageThread, ViewHolder> viewHash = new Hashtable<ShortMessageThread, ViewHolder>();
    private ViewHolder clickedViewHolder;
    /**
     * Layout templates for the message bubble. txRlp pins sent messages top-right with a 30dp left
     * and 15dp right margin, and rxRlp mirrors that on the left; displayMessageThread copies one
     * for each row.
     */
    private RelativeLayout.LayoutParams rxRlp, txRlp;

    /**
     * Photo width in dp; initRowView puts the photo's pivot at half of it, 65dp.
     */
    public static final int photoWidthDp = 130;

    /**
     * Colours and icon for one row state; deselect chooses between the unread and read sets, and
     * the touch handlers use the selected set.
     */
    private class StyleParams {
        public int bgColor;
        public Bitmap icon;
        public int nameTxtColor, tsTxtColor, msgTxtColor;

        StyleParams(int bgColor, Bitmap icon,
                    int nameTxtColor, int tsTxtColor, int msgTxtColor) {
            this.bgColor = bgColor;
            this.icon = icon;
            this.nameTxtColor = nameTxtColor;
            this.tsTxtColor = tsTxtColor;
            this.msgTxtColor = msgTxtColor;
        }
    }

    // ------------------------------------------------------------------------

    public CheeseInboxAdapter(AppState appState, ListView listView) {
        super(appState.activity, R.layout.vanilla_inbox_entry);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;

        txRlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        txRlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        txRlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        txRlp.setMargins(
                DisplaySize.dpToPixels(appState.displayMetrics, 30),
                0,
                DisplaySize.dpToPixels(appState.displayMetrics, 15),
                0
        );

        rxRlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        rxRlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rxRlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rxRlp.setMargins(
                DisplaySize.dpToPixels(appState.displayMetrics, 15),
                0,
                DisplaySize.dpToPixels(appState.displayMetrics, 30),
                0
        );

        this.appState = appState;
        this.listView = listView;
    }

    // ------------------------------------------------------------------------

    private void setupHandlers() {
        // Created lazily on the first press. A Handler built without a Looper binds to the calling
        // thread's looper, so the first startClick must run on a thread that has one.
        if (threadEntryHandler == null) {
            threadEntryHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    DBG.write("Handler to enter thread");

                    // Removes any highlight left on the pressed row before the watcher is told.
                    if (clickedViewHolder != null) {
                        deselect(clickedViewHolder);
                        clickedViewHolder = null;
                    }

                    // enteringThread is cleared before the watcher runs, so coordinate clicks are
                    // accepted again after it.
                    entryTimer = null;
                    enteringThread = false;
                    if (watcher != null) {
                        DBG.write("Send to watcher");
                        // Passes the first visible adapter position, which counts the header view,
                        // and the first child's top in pixels, or 0 when the list has no children.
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
            };
        }
    }

    // ------------------------------------------------------------------------

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only rows built by initRowView carry a ViewHolder tag; other views fall through.
            // Every event returns true, so the row consumes the whole gesture.
            Object tag = v.getTag();
            if (tag instanceof ViewHolder) {
                ViewHolder vh = ((ViewHolder) v.getTag());

                DBG.write(event.getAction() + " " + vh.thread.correspondent.name);
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startClick(vh);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Release shows the selected style at once and runs enactClick 100 ms later;
                    // if the row's timer has already ended the press, clickedViewHolder is null
                    // and enactClick does nothing.
                    applyInboxStyle(vh, selectedStyleParams);
                    vh.self.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                enactClick();
                                            }
                                        }, 100
                    );
                } else if (event.getAction() != MotionEvent.ACTION_MOVE) {
                    cancelClick();
                }
            }
            return true;
        }
    };

    // ------------------------------------------------------------------------

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View rowView = convertView;

        DBG.write("Setup for position: " + position + " with convertView: " + convertView);
        // A convertView without a ViewHolder tag, such as the header or footer, is not reused; a
        // fresh row is inflated instead.
        if ((rowView == null) || (!(rowView.getTag() instanceof ViewHolder))) {
            rowView = initRowView();
        }

        holder = (ViewHolder) rowView.getTag();
        // self and position are set on every call because recycled holders move between positions.
        holder.self = rowView;
        holder.position = position;

        ShortMessageThread messageThread = getItem(position);
        viewHash.put(messageThread, holder);

        displayMessageThread(holder,
                messageThread
        );
        holder.thread = messageThread;

        return rowView;
    }

    // ------------------------------------------------------------------------

    private void startClick(ViewHolder viewHolder) {
        // Each press gets a new VHTimer. Its first task run, at 120 ms, highlights the row, the
        // second, at 500 ms, ends the press, and later runs do nothing.
        setupHandlers();
        clickedViewHolder = viewHolder;

        viewHolder.timer = new VHTimer(viewHolder);
        viewHolder.timer.schedule(new VHTimerTask(viewHolder.timer), 120, 380);
    }

    // ------------------------------------------------------------------------

    public void startClick(int y) {
        // Hit-tests y, in the list's coordinates, against each visible child. Top is inclusive and
        // bottom exclusive, so with a row spanning 0..120, y 120 falls to the next row. The call
        // is ignored while a thread is being entered.
        if (!enteringThread) {
            int i;
            int count = listView.getChildCount();
            ViewHolder viewHolder = null;
            for (i = 0; i < count; i++) {
                View v = listView.getChildAt(i);
                Object tag = v.getTag();
                if (tag instanceof ViewHolder) {
                    if ((y >= v.getTop()) && (y < v.getBottom())) {
                        viewHolder = (ViewHolder) tag;
                        break;
                    }
                }
            }

            if (viewHolder != null) {
                startClick(viewHolder);
            }
        }
    }

    // ------------------------------------------------------------------------

    public void enactClick() {
        ViewHolder viewHolder = clickedViewHolder;

        if (viewHolder != null) {
            // cancelClick stops the timer and clears clickedViewHolder before the thread is
            // chosen, so the timer cannot end this click afterwards.
            cancelClick();

            selectedThread = viewHolder.thread;
            enteringThread = true;
            // The watcher is reached through the handler, in a later message on its looper, rather
            // than from inside this call.
            threadEntryHandler.sendEmptyMessage(0);
        }
    }

    // ------------------------------------------------------------------------

    public void cancelClick() {
        ViewHolder viewHolder = clickedViewHolder;

        if (viewHolder != null) {
            // VHTimer.cancel also nulls its own viewHolder, so any select or deselect message
            // already posted is ignored.
            viewHolder.timer.cancel();
            deselect(clickedViewHolder);
            viewHolder.timer = null;
            clickedViewHolder = null;
        }
    }

    // ------------------------------------------------------------------------

    private void deselect(ViewHolder holder) {
        // The unread style applies only when the thread has unread messages not yet read locally.
        applyInboxStyle(holder,
                ((holder.thread.hasUnreadMessages) && (!holder.thread.readLocally)) ?
                        unreadStyleParams :
                        readStyleParams
        );
    }

    private void select(ViewHolder holder) {
        applyInboxStyle(holder, selectedStyleParams);
    }

    private void populateWithChildren(ArrayList<View> dst, ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            dst.add(v);
            if (v instanceof ViewGroup) {
                populateWithChildren(dst, (ViewGroup) v);
            }
        }
    }

    /**
     * Inflates a row, caches its child views in a ViewHolder set as the tag, and installs the
     * shared touch listener; getView relies on that tag to recognise reusable rows.
     */
    @SuppressLint("NewApi")
    private View initRowView() {
        View rowView;
        rowView = appState.layoutInflater
                .inflate(R.layout.cheese_inbox_entry, null);
        ViewHolder viewHolder = new ViewHolder();

        viewHolder.self = rowView;
        rowView.setBackgroundColor(0x00000000);

        viewHolder.photoView = rowView.findViewById(R.id.photoLayout);
        // The pivot sits at the top centre of the photo frame, so the rotation set in
        // displayMessageThread tilts the frame about that point.
        viewHolder.photoView.setPivotY(0);
        viewHolder.photoView.setPivotX(DisplaySize.dpToPixelsX(appState.displayMetrics, photoWidthDp) / 2.0f);

        viewHolder.photoImageView = (ImageView) rowView.findViewById(R.id.photoImageView);
        viewHolder.tinselImageView = (ImageView) rowView.findViewById(R.id.tinselImageView);

        viewHolder.nameTextView = (TextView) rowView.findViewById(R.id.nameTextView);
        appState.setStdTypeface(viewHolder.nameTextView, true);

        viewHolder.unreadBadge = (ImageView) rowView.findViewById(R.id.unreadBadge);

        viewHolder.messageTextView = (TextView) rowView.findViewById(R.id.messageTextView);

        viewHolder.txTimestampTextView = (TextView) rowView.findViewById(R.id.txTimestampTextView);
        appState.setTxTypeface(viewHolder.txTimestampTextView, true);
        viewHolder.rxTimestampTextView = (TextView) rowView.findViewById(R.id.rxTimestampTextView);
        appState.setRxTypeface(viewHolder.rxTimestampTextView, true);

        viewHolder.dimmerView = rowView.findViewById(R.id.dimmerView);
        viewHolder.dimmerView.setVisibility(View.INVISIBLE);
        viewHolder.dimmerView.setBackgroundColor(0xFF000000);

        viewHolder.self.setOnTouchListener(touchListener);

        rowView.setTag(viewHolder);
        return rowView;
    }

    // ------------------------------------------------------------------------

    private void applyInboxStyle(ViewHolder holder, StyleParams sp) {
        holder.self.invalidate();
    }

    // ------------------------------------------------------------------------

    @SuppressLint("NewApi")
    private void displayMessageThread(ViewHolder holder, ShortMessageThread thread) {
        holder.photoImageView.setImageBitmap(thread.correspondent.photo);

        // The tilt comes from the name's first character: its code % 4 gives 0..3, minus 2 gives
        // -2..1, and values from 0 up are raised by 1, giving -2, -1, 1 or 2, times 2 degrees,
        // never zero. E.g. 'A' (65) gives 1, then -1, so -2 degrees. The name must be non-empty.
        int rot = thread.correspondent.name.charAt(0) % 4;
        rot = rot - 2;
        if (rot >= 0) {
            rot = rot + 1;
        }
        holder.photoView.setRotation(((float) rot) * 2.0f);

        // The photo and tilt above read correspondent before this refresh; the tinsel and name
        // below read it after.
        thread.maybeRefreshCorrespondent();

        int tinsImgId = LaunchActivity.getTinselId(thread.correspondent.name);
        holder.tinselImageView.setImageResource(tinsImgId);

        holder.nameTextView.setText(thread.correspondent.name);

        // The badge follows the same unread rule as deselect.
        holder.unreadBadge.setVisibility((thread.hasUnreadMessages && (!thread.readLocally)) ? View.VISIBLE : View.INVISIBLE);

        // Shows the last element of messages, so each thread must hold at least one message.
        ShortMessage msg = thread.messages[thread.messages.length - 1];
        holder.messageTextView.setText(msg.text);

        RelativeLayout.LayoutParams rlp;
        if (msg.sent) {
            holder.txTimestampTextView.setVisibility(View.VISIBLE);
            holder.txTimestampTextView.setText(DateHelper.dateToString(appState.activity, msg.timestamp));
            holder.rxTimestampTextView.setVisibility(View.INVISIBLE);

            // A copy of the template is made for each row, so no two views share one LayoutParams
            // instance.
            rlp = new RelativeLayout.LayoutParams(txRlp);
            holder.messageTextView.setBackgroundResource(R.drawable.cheese_xmas_tx_bubble);
            appState.setTxTypeface(holder.messageTextView, true);
        } else {
            holder.rxTimestampTextView.setVisibility(View.VISIBLE);
            holder.rxTimestampTextView.setText(DateHelper.dateToString(appState.activity, msg.timestamp));
            holder.txTimestampTextView.setVisibility(View.INVISIBLE);

            rlp = new RelativeLayout.LayoutParams(rxRlp);
            holder.messageTextView.setBackgroundResource(R.drawable.cheese_xmas_rx_bubble);
            appState.setRxTypeface(holder.messageTextView, true);
        }
        holder.messageTextView.setLayoutParams(rlp);

        holder.self.invalidate();
    }

    // ------------------------------------------------------------------------

    public void reset() {
        // Clears enteringThread so startClick(int) is accepted again; reload calls this after each
        // refresh.
        enteringThread = false;
        if (entryTimer != null) {
            entryTimer.cancel();
            entryTimer = null;
        }
    }

    /**
     * Runs on the Timer's thread, so it only posts to VHTimer's handler. The first run selects,
     * the second deselects and ends the press, and later runs do nothing.
     */
    private class VHTimerTask extends TimerTask {
        private VHTimer vhTimer;
        private boolean stage1 = true;
        private boolean stage2 = false;

        VHTimerTask(VHTimer vhTimer) {
            this.vhTimer = vhTimer;
        }

        @Override
        public void run() {
            DBG.write("VHTimerTask(1) pop: " + stage1 + "/" + stage2);

            if (stage1) {
                vhTimer.select();
                stage1 = false;
                stage2 = true;
            } else if (stage2) {
                vhTimer.deselect();
                stage2 = false;
            }
        }
    }

    /**
     * A Timer that also carries the pressed holder and a Handler. cancel nulls viewHolder under
     * this object's lock, which turns any later select, deselect or handler message into a no-op.
     */
    private class VHTimer extends Timer {
        private ViewHolder viewHolder;

        VHTimer(ViewHolder viewHolder) {
            this.viewHolder = viewHolder;
        }

        public void select() {
            synchronized (this) {
                if (viewHolder != null) {
                    handler.sendEmptyMessage(1);
                }
            }
        }

        public void deselect() {
            synchronized (this) {
                if (viewHolder != null) {
                    handler.sendEmptyMessage(0);
                }
            }
        }

        @Override
        public void cancel() {
            // Guarded by the null check, so a second call does nothing.
            synchronized (this) {
                if (viewHolder != null) {
                    super.cancel();
                    viewHolder = null;
                }
            }
        }

        /**
         * Built when the VHTimer is constructed, so it binds to the looper of the thread calling
         * startClick and runs the style changes there; what 1 selects, while 0 deselects and ends
         * the press.
         */
        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                DBG.write("Handler: " + msg.what);
                synchronized (VHTimer.this) {
                    if (viewHolder != null) {
                        if (msg.what != 0) {
                            CheeseInboxAdapter.this.select(viewHolder);
                        } else {
                            DBG.write("D");
                            CheeseInboxAdapter.this.deselect(viewHolder);
                            // Runs while holding this VHTimer's monitor; cancelClick may call
                            // cancel on this same timer again, which Java's reentrant monitors
                            // allow.
                            cancelClick();
                        }
                    }
                }
            }
        };
    }

    public static class ViewHolder {
        public VHTimer timer;
        public View self;
        public View photoView;
        public ImageView photoImageView;
        public ImageView tinselImageView;
        public TextView nameTextView;
        public ImageView unreadBadge;
        public TextView messageTextView;
        public TextView txTimestampTextView;
        public TextView rxTimestampTextView;
        public View dimmerView;
        public int position;
        public ShortMessageThread thread;
    }

    public void setWatcher(InboxAdapterWatcher watcher) {
        this.watcher = watcher;
    }

    public void reload() {
        reload(false);
    }

    public void reload(boolean forTransition) {
        ShortMessageThread[] allThreads = appState.inbox.threads;
        DBG.write("reload() called there appear to be " + allThreads.length + " threads");
        // Notifications are paused so clear and each add do not refresh the list; a single
        // notifyDataSetChanged follows the sort.
        setNotifyOnChange(false);
        this.clear();
        int i, max = allThreads.length;

        // For a transition only the first six threads in inbox order are loaded, and only those
        // six are sorted.
        if (forTransition && max > 6) {
            max = 6;
        }

        for (i = 0; i < max; i++) {
            ShortMessageThread thread = allThreads[i];
            add(thread);
        }

        // Sorts with this adapter's own compare, newest first.
        this.sort(this);
        notifyDataSetChanged();
        reset();
    }

    @Override
    public int compare(ShortMessageThread t1, ShortMessageThread t2) {
        // Orders by descending timestamp. With t1 at 100 and t2 at 200, val is 100 and the result
        // 1, so t1 sorts after t2. The long difference is reduced to its sign rather than cast to
        // int.
        long val = t2.timestamp - t1.timestamp;
        return ((val > 0) ?
                (1) :
                ((val < 0) ?
                        (-1) :
                        (0)
                )
        );
    }

}
