/*
 * Fills a conversation's message list with speech-bubble rows and turns a press held for 500 ms
 * into a Forward/Delete dialog. reload() copies a thread's messages into the adapter in timestamp
 * order, and getView() binds each row through displayMessage(), which picks side, bubble, typeface
 * and timestamp by whether the message was sent. A press goes startClick(y) → a Timer →
 * dimmerHandler, which dims the row and sets longClick; the release goes enactClick(), which opens
 * the dialog only if longClick was set. clickTimer and clickedViewHolder are shared between the UI
 * thread and the timer thread, so both are guarded by syncObj.
 */
package com.zalmerix.android.elsalin.vanilla;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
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
 * The Handler is created in a field initializer, so it posts to the looper of the thread that
 * builds the adapter.
 */
@SuppressLint("HandlerLeak")
public class VanillaThreadAdapter extends ArrayAdapter<ShortMessage> implements Comparator<ShortMessage>
{
  private AppState appState;
  private ListView listView;
  private RelativeLayout.LayoutParams txMsgRlp;
  private RelativeLayout.LayoutParams rxMsgRlp;
  private Timer clickTimer;
  private ViewHolder clickedViewHolder;
  /**
   * Lock shared by the UI thread and the timer thread for clickTimer and clickedViewHolder.
   */
  private Object syncObj = new Object();
  /**
   * Filled by displayMessage() on every bind, so it maps each message to the holder that showed it
   * most recently; reload() starts it over.
   */
  private Hashtable<ShortMessage, ViewHolder> viewHash = new Hashtable<ShortMessage, ViewHolder>();
  /**
   * Set by dimmerHandler once the 500 ms elapse, and read by enactClick() to choose between a
   * short and a long click.
   */
  private boolean longClick;



  /**
   * Moves the dimming off the timer thread: the TimerTask only sends an empty message, and the
   * view change runs here on the looper thread. The null check drops a timer that fires after
   * cancelClick() has cleared the press.
   */
  private Handler dimmerHandler = new Handler()
  {
    @Override
    public void handleMessage(Message message)
    {
      synchronized (syncObj)
      {
        if (clickedViewHolder != null)
        {
          clickedViewHolder.dimmerView.setVisibility(View.VISIBLE);
          longClick = true;
        }
      }
    }
  };

  /**
   * Per-row cache of views and bind state, stored as the row view's tag so recycled rows skip
   * findViewById.
   */
  public static class ViewHolder
  {
    public View self;
    public ViewGroup msgView;
    public View dimmerView;
    public TextView messageTextView;
    public TextView txTimestampTextView;
    public TextView rxTimestampTextView;
    public ImageView deliveredIv;
    public Button deleteButton;
    public Button forwardButton;
    /**
     * Set back to 0 on every bind and by clearFwdDel(), so a recycled row starts with no count.
     */
    public int clickCount;
    public int position;
    public ShortMessage message;
  }

  public VanillaThreadAdapter(AppState appState, ListView listView)
  {
    super(appState.activity, R.layout.vanilla_thread_entry);
    this.appState = appState;
    this.listView = listView;

    // Shared templates for the bubble position; sent bubbles sit at the right with a 160 dp gap on
    // the left and 15 dp on the right.
    this.txMsgRlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    txMsgRlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    txMsgRlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    txMsgRlp.setMargins(DisplaySize.dpToPixels(appState.displayMetrics, 160), DisplaySize.dpToPixels(appState.displayMetrics, 10), DisplaySize.dpToPixels(appState.displayMetrics, 15), DisplaySize.dpToPixels(appState.displayMetrics, 0));

    // Received bubbles mirror this, at the left with 40 dp on the left and a 160 dp gap on the
    // right.
    this.rxMsgRlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    rxMsgRlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    rxMsgRlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    rxMsgRlp.setMargins(DisplaySize.dpToPixels(appState.displayMetrics, 40), DisplaySize.dpToPixels(appState.displayMetrics, 10), DisplaySize.dpToPixels(appState.displayMetrics, 160), DisplaySize.dpToPixels(appState.displayMetrics, 0));
  }



  /**
   * Maps a y relative to the list onto the visible row that contains it, then arms the long-click
   * timer. The test is half-open, so for a row spanning 100 to 180, y = 150 picks it and y = 180
   * falls to the next row. When no row matches, the null holder leaves any earlier press
   * untouched.
   */
  public void startClick(int y)
  {
    DBG.write("start click..... y=" + y);

    // Only attached children are searched, so a y past the last visible row finds nothing.
    int n = listView.getChildCount();

    ViewHolder viewHolder = null;
    // Cleared before the timer is armed, so a long click from an earlier press cannot carry over.
    longClick = false;

    for (int i = 0 ; i < n ; i++)
    {
      View v = listView.getChildAt(i);

      Object o = v.getTag();

      if (o instanceof ViewHolder)
      {

        if ((y >= v.getTop()) && (y < v.getBottom()))
        {
          viewHolder = (ViewHolder)o;
          break;
        }
      }
    }

    startClick(viewHolder);

  }



  /**
   * Ends a press. The dimmer is cleared first, and the dialog opens only when the timer has
   * already fired. A release before 500 ms does nothing visible.
   */
  public void enactClick()
  {
    ViewHolder vh = clickedViewHolder;

    if (vh != null)
    {
      cancelClick();

      if (longClick)
        showMessageOptionsDialog(vh);
    }

    longClick = false;
  }



  /**
   * Clears the dimming and forgets the pressed row but leaves the timer running; when that timer
   * fires later, dimmerHandler finds no holder and does nothing.
   */
  public void cancelClick()
  {
    synchronized (syncObj)
    {
      if (clickedViewHolder != null)
        clickedViewHolder.dimmerView.setVisibility(View.INVISIBLE);

      clickedViewHolder = null;
    }
  }



  /**
   * A non-null view counts as a press at its top, measured within the list. A null view counts as
   * the release.
   */
  public void enforceClick(TextView tv)
  {
    if (tv != null)
    {
      int[] xy = new int[2];
      tv.getLocationOnScreen(xy);
      int[] listXy = new int[2];
      listView.getLocationOnScreen(listXy);
      DBG.write("enforce click got textView=" + xy[1]);
      startClick(xy[1] - listXy[1]);
    }
    else
      enactClick();
  }



  /**
   * Hides the forward and delete buttons and drops their listeners on the rows now attached to the
   * list. Off-screen recycled rows are reset by displayMessage() when they are bound again.
   */
  public void clearFwdDel()
  {
    int n = listView.getChildCount();
    for (int i = 0 ; i < n ; i++)
    {
      View v = listView.getChildAt(i);
      Object o = v.getTag();

      if (o instanceof ViewHolder)
      {
        ViewHolder vh = (ViewHolder)o;
        vh.deleteButton.setVisibility(View.INVISIBLE);
        vh.deleteButton.setOnClickListener(null);
        vh.forwardButton.setVisibility(View.INVISIBLE);
        vh.forwardButton.setOnClickListener(null);
        vh.clickCount = 0;
      }
    }
  }



  /**
   * A recycled convertView already carries its ViewHolder tag, so only a new row is inflated;
   * displayMessage() then resets all per-row state left by the row's earlier message.
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    View rowView = convertView;

    DBG.write("***************************** Get: " + position);

    if (rowView == null)
      rowView = initRowView();

    ViewHolder viewHolder = (ViewHolder)rowView.getTag();
    viewHolder.self = rowView;
    viewHolder.position = position;

    viewHolder.message = getItem(position);
    displayMessage(viewHolder, viewHolder.message);

    return rowView;
  }



  /**
   * Orders by timestamp ascending, so the oldest message comes first: with timestamps 1000 and
   * 2000 the result is -1.
   */
  public int compare(ShortMessage sm1, ShortMessage sm2)
  {
    long val = sm1.timestamp - sm2.timestamp;

    if (val > 0)
      return 1;
    else if (val < 0)
      return -1;
    else
      return 0;
  }



  /**
   * Rebuilds the list from the thread. Messages are added from the last index to the first, but
   * the sort makes the final order depend only on timestamps.
   */
  public void reload(ShortMessageThread selectedThread)
  {
    ShortMessage[] allMessages = selectedThread.messages;

    // Gives a fresh map on each reload, so holders of the old thread's messages are not kept.
    if (viewHash != null)
      viewHash = new Hashtable<ShortMessage, ViewHolder>();

    setNotifyOnChange(false);  //to ensure only one refresh is requested
    clear();

    for (int i = allMessages.length - 1 ; i >= 0 ; i--)
      add(allMessages[i]);

    // ArrayAdapter.sort with this adapter as the Comparator; notifyDataSetChanged() afterwards
    // gives the single refresh and turns change notification back on.
    sort(this);
    notifyDataSetChanged();
  }



  /**
   * Starts the 500 ms long-click countdown for a row, cancelling any pending one first so that
   * only the latest press can dim a row.
   */
  private void startClick(final ViewHolder viewHolder)
  {
    DBG.write("view holder=" + viewHolder);

    if (viewHolder != null)
    {
      synchronized (syncObj)
      {
        if (clickTimer != null)
        {
          clickTimer.cancel();
          clickTimer = null;
        }

        DBG.write("scheduling new timer");
        clickTimer = new Timer();

        // after 500 ms the press counts as a long click and the row is dimmed
        clickTimer.schedule(new TimerTask()
        {
          @Override
          public void run()
          {
            synchronized (syncObj)
            {
              DBG.write("timer finished!");
              // Null means cancel or a newer press got here first, so this task then posts
              // nothing.
              if (clickTimer != null)
              {
                clickTimer.cancel();
                clickTimer = null;
                dimmerHandler.sendEmptyMessage(0);
              }
            }
          }
        }, 500);
      }

      // The row is stored once the timer is armed; the handler and cancelClick() read it under
      // syncObj.
      clickedViewHolder = viewHolder;
    }
  }



  /**
   * Builds a two-entry list dialog. The index of the tapped row picks the action, so the order of
   * msgOptions and msgOptionsIcon must stay aligned with the cases below.
   */
  private void showMessageOptionsDialog(final ViewHolder holder)
  {
    final Dialog msgOptionsDialog = new Dialog(getContext(), R.style.msg_options_dialog);
    msgOptionsDialog.setTitle(R.string.msg_options_title);
    msgOptionsDialog.setContentView(R.layout.msg_list_dialog);

    int msgOptionsIcon[] = {R.drawable.forward_icon, R.drawable.delete_icon};
    String[] msgOptions = {"Forward", "Delete"};

    ArrayList<HashMap<String, String>> objArayList = new ArrayList<HashMap<String, String>>();

    for (int i = 0 ; i < msgOptions.length ; i++)
    {
      HashMap<String, String> listData = new HashMap<String, String>();
      // SimpleAdapter receives the drawable resource id as a string and binds it to the ImageView
      // as that resource.
      listData.put("image", Integer.toString(msgOptionsIcon[i]));
      listData.put("text", msgOptions[i]);
      objArayList.add(listData);
    }

    String[] from = {"image", "text"};
    int[] to = {R.id.list_image, R.id.text};

    SimpleAdapter listAdapter = new SimpleAdapter(getContext(), objArayList, R.layout.msg_list_item_dialog, from, to);
    ListView lv = (ListView)msgOptionsDialog.findViewById(android.R.id.list);
    lv.setAdapter(listAdapter);

    lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      public void onItemClick(AdapterView<?> unusedA, View v, final int i, final long unusedId)
      {
        switch (i)
        {
          case 0:
          {
            String copyMsg = holder.message.text.toString();
            DBG.write("forwardingMessageToComposeScreen");
            // An empty text saves no draft, but the compose screen still opens.
            if (copyMsg.length() != 0)
              appState.draftDB.saveDraftMessage("xxx", copyMsg);
            LaunchActivity.getInstance().enteredNewGuiState("compose");
            break;
          }

          case 1:
          {
            TabletController tc = VanillaThreadAdapter.this.appState.tabletController;
            SmsSyncer smsSyncer = TabletController.getSmsSyncer();

            // The toast is shown even when no SmsSyncer is available and nothing was sent to
            // delete.
            if (smsSyncer != null)
              smsSyncer.delete(holder.message.key);

            Toast.makeText(VanillaThreadAdapter.this.getContext(), "Message deleted", Toast.LENGTH_SHORT).show();
            break;
          }
        }

        // Both branches close the dialog after acting.
        msgOptionsDialog.dismiss();
      }

    });

    msgOptionsDialog.show();

  }



  /**
   * Binds a message to a row, resetting buttons, dimmer and click count first because the row may
   * be recycled from another message. Sent rows get the right-hand bubble, the visible transmit
   * timestamp and the delivered icon when delivered; received rows get the left-hand bubble and
   * the receive timestamp.
   */
  private void displayMessage(ViewHolder viewHolder, ShortMessage message)
  {
    if (viewHash != null)
      viewHash.put(message, viewHolder);

    SpannableStringBuilder ssb = createEmoticonEnabledSpan(message.text);

    viewHolder.messageTextView.setText(ssb);

    viewHolder.deleteButton.setVisibility(View.INVISIBLE);
    viewHolder.forwardButton.setVisibility(View.INVISIBLE);
    viewHolder.dimmerView.setVisibility(View.INVISIBLE);
    viewHolder.clickCount = 0;

    RelativeLayout.LayoutParams rlp = null;

    if (message.sent)
    {
      viewHolder.txTimestampTextView.setVisibility(View.VISIBLE);
      viewHolder.txTimestampTextView.setText(DateHelper.dateToString(appState.activity, message.timestamp));
      viewHolder.rxTimestampTextView.setVisibility(View.INVISIBLE);
      viewHolder.rxTimestampTextView.setText("");
      selectTXBubbleInterface(viewHolder);
      viewHolder.deliveredIv.setVisibility(!message.delivered ? View.INVISIBLE : View.VISIBLE);
      appState.setTxTypeface(viewHolder.messageTextView);

      rlp = (RelativeLayout.LayoutParams)viewHolder.deleteButton.getLayoutParams();
      // Sent rows move the delete button with a -155 dp right margin; received rows use -35 dp.
      // The same params object is changed and set again so the layout picks it up.
      rlp.rightMargin = DisplaySize.dpToPixels(appState.displayMetrics, -155);
      viewHolder.deleteButton.setLayoutParams(rlp);

      // Each sent row gets its own copy of txMsgRlp, and each received row its own copy of
      // rxMsgRlp, so rows do not share computed bounds.
      rlp = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams)txMsgRlp);
      // The MarginLayoutParams copy carries only the size and margins, not the RelativeLayout
      // rules, so the alignment rules are added again.
      rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    }
    else
    {
      viewHolder.rxTimestampTextView.setVisibility(View.VISIBLE);
      viewHolder.rxTimestampTextView.setText(DateHelper.dateToString(appState.activity, message.timestamp));
      viewHolder.txTimestampTextView.setVisibility(View.INVISIBLE);
      viewHolder.txTimestampTextView.setText("");
      selectRXBubbleInterface(viewHolder);
      viewHolder.deliveredIv.setVisibility(View.INVISIBLE);
      appState.setRxTypeface(viewHolder.messageTextView);

      rlp = (RelativeLayout.LayoutParams)viewHolder.deleteButton.getLayoutParams();
      rlp.rightMargin = DisplaySize.dpToPixels(appState.displayMetrics, -35);
      viewHolder.deleteButton.setLayoutParams(rlp);

      rlp = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams)rxMsgRlp);
      rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    }

    viewHolder.messageTextView.setLayoutParams(rlp);

    viewHolder.self.invalidate();
  }



  /**
   * Inflates a row without a parent, looks up every child once into a new ViewHolder and tags the
   * row with it; getView() depends on that tag being present.
   */
  private View initRowView()
  {
    View rowView = appState.layoutInflater.inflate(R.layout.vanilla_thread_entry, null);
    ViewHolder viewHolder = new ViewHolder();
    viewHolder.msgView = (ViewGroup)rowView.findViewById(R.id.msgView);
    viewHolder.dimmerView = rowView.findViewById(R.id.dimmerView);
    viewHolder.messageTextView = (TextView)rowView.findViewById(R.id.messageTextView);
    viewHolder.deliveredIv = (ImageView)rowView.findViewById(R.id.deliveredImageView);

    viewHolder.deleteButton = (Button)rowView.findViewById(R.id.deleteButton);

    viewHolder.forwardButton = (Button)rowView.findViewById(R.id.forwardButton);

    viewHolder.txTimestampTextView = (TextView)rowView.findViewById(R.id.txTimestampTextView);
    appState.setTxTypeface(viewHolder.txTimestampTextView);

    viewHolder.rxTimestampTextView = (TextView)rowView.findViewById(R.id.rxTimestampTextView);
    appState.setRxTypeface(viewHolder.rxTimestampTextView);

    makeLinksClickable(viewHolder);

    rowView.setTag(viewHolder);

    return rowView;
  }



  /**
   * The auto-link mask takes effect on later setText calls, so links in each bound message are
   * found again. setLinksClickable(false) leaves touch handling on links to the custom movement
   * method.
   */
  private void makeLinksClickable(ViewHolder viewHolder)
  {
    Pattern httpPattern;

    httpPattern = Pattern.compile("http://*");
    Linkify.addLinks(viewHolder.messageTextView, httpPattern, null);
    viewHolder.messageTextView.setAutoLinkMask(Linkify.ALL);
    viewHolder.messageTextView.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance());
    viewHolder.messageTextView.setLinksClickable(false);
  }



  /**
   * Deletes one message through SmsSyncer on click; it holds the message so the click does not
   * depend on what the row shows later.
   */
  class DeleteListener implements View.OnClickListener
  {
    ViewHolder vh;
    ShortMessage sm;

    DeleteListener(ViewHolder vh, ShortMessage msg)
    {
      this.vh = vh;
      this.sm = msg;
    }

    public void onClick(View view)
    {
      DBG.write("Would try to delete message '" + sm.text + "'");
      TabletController tc = VanillaThreadAdapter.this.appState.tabletController;
      SmsSyncer smsSyncer = TabletController.getSmsSyncer();
      if (smsSyncer != null)
        smsSyncer.delete(sm.key);
    }
  }



  /**
   * The original vanilla theme uses a fixed drawable with white text; any other theme uses the
   * coloured drawable with 0xff5c5c5c grey text.
   */
  private void selectTXBubbleInterface(ViewHolder viewHolder)
  {
    if (LaunchActivity.currentThemeIsOriginalVanilla(getContext()))
    {
      viewHolder.messageTextView.setBackgroundResource(R.drawable.vanilla_tx_bubble);
      viewHolder.messageTextView.setTextColor(Color.WHITE);
    }
    else
    {
      viewHolder.messageTextView.setBackgroundResource(R.drawable.vanilla_colours_tx_bubble);
      viewHolder.messageTextView.setTextColor(0xff5c5c5c);
    }
  }



  /**
   * Under other themes the received bubble comes from the theme attribute rx_bubbleImg. The
   * TypedArray is recycled once its drawable has been read.
   */
  private void selectRXBubbleInterface(ViewHolder viewHolder)
  {
    if (LaunchActivity.currentThemeIsOriginalVanilla(getContext()))
    {
      viewHolder.messageTextView.setBackgroundResource(R.drawable.vanilla_rx_bubble);
      viewHolder.messageTextView.setTextColor(0xff5c5c5c);
    }
    else
    {
      final int[] attrs = new int[]{R.attr.rx_bubbleImg};
      TypedArray ta = appState.activity.obtainStyledAttributes(attrs);

      Drawable drawableFromTheme = ta.getDrawable(0);
      ta.recycle();
      viewHolder.messageTextView.setBackgroundDrawable(drawableFromTheme);
      viewHolder.messageTextView.setTextColor(Color.WHITE);
    }
  }



  /**
   * Walks the text one index at a time and, at each index, tries every emoticon key in the map's
   * iteration order; the first key that matches there wins. After a match the index jumps past the
   * key, so with a two-character key found at index 3 of a five-character text the span covers 3
   * to 5, i becomes 4, the loop's i++ makes it 5, and the scan ends.
   */
  private SpannableStringBuilder createEmoticonEnabledSpan(String aString)
  {
    SpannableStringBuilder ssb = new SpannableStringBuilder(aString);

    for (int i = 0 ; i < ssb.length() ; i++)
    {
      for (Map.Entry<String, Integer> entry : Emoticons.VANILLA.entrySet())
      {
        int tmp = entry.getKey().length();
        // The length check keeps subSequence inside the text when a key would run past its end.
        if ((i + tmp) <= ssb.length() && (ssb.subSequence(i, (i + tmp)).toString().equals(entry.getKey())))
        {
          Drawable d = appState.activity.getResources().getDrawable(entry.getValue());
          // An ImageSpan draws nothing sensible without bounds, so the drawable gets its intrinsic
          // size.
          d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
          ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
          ssb.setSpan(span, i, i + tmp, 0);
          i = i + tmp - 1;
          break;
        }
      }
    }

    return ssb;
  }
}
