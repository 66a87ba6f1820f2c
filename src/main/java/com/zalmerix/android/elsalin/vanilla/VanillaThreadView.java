/*
 * Builds the thread screen: it inflates vanilla or paper layouts by appState.vanillaUi, puts a
 * header and a reply footer around the message list, and wires up a VanillaThreadAdapter.
 * refresh() reloads the adapter from appState.selectedThread and then either scrolls so the footer
 * sits near the bottom or puts the saved draft into the reply box. Getters for inbox parts return
 * null, since this view shows only a thread.
 */
package com.zalmerix.android.elsalin.vanilla;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsalin.core.inbox.ShortMessage;
import com.melviza.common.DBG;
import com.melviza.common.ui.DisplaySize;
import com.melviza.common.ui.TriggeredListView;
import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.GenericThreadView;
import com.zalmerix.android.elsalin.R;

public class VanillaThreadView implements GenericThreadView
{

  private AppState appState;

  private RelativeLayout rootViewGroup;
  private VanillaThreadAdapter threadAdapter;
  private ViewGroup headerView;
  private ViewGroup footerView;
  private TriggeredListView threadListView;
  /**
   * Starts as 30 dp and is converted to pixels once in the constructor; refresh() uses the pixel
   * value.
   */
  public int FOOT_SCROLL_OFFSET = 30;
  private View swipeImageView;
  private View swipeTouchView;
  private EditText replyEditText;

  public VanillaThreadView(AppState appState)
  {
    this.appState = appState;
    // Registers itself as the current thread view before anything is inflated.
    appState.genericThreadView = this;
    int layoutId = appState.vanillaUi ? R.layout.vanilla_thread : R.layout.paper_thread;
    rootViewGroup = (RelativeLayout)appState.layoutInflater.inflate(layoutId, null, false);
    appState.ourActionBar.add(rootViewGroup);

    threadListView = (TriggeredListView)rootViewGroup.findViewById(R.id.ThreadEntryListView);

    swipeImageView = rootViewGroup.findViewById(R.id.swipeImageView);
    swipeTouchView = rootViewGroup.findViewById(R.id.swipeTouchView);

    layoutId = appState.vanillaUi ? R.layout.vanilla_thread_top : R.layout.paper_thread_top;
    headerView = (ViewGroup)appState.layoutInflater.inflate(layoutId, null, false);
    // Header and footer are added before setAdapter, which older ListView versions require.
    threadListView.addHeaderView(headerView);

    layoutId = appState.vanillaUi ? R.layout.vanilla_thread_foot : R.layout.paper_thread_foot;
    footerView = (ViewGroup)appState.layoutInflater.inflate(layoutId, null, false);
    threadListView.addFooterView(footerView);
    appState.ourActionBar.setTypeface(footerView);

    threadAdapter = new VanillaThreadAdapter(appState, threadListView);
    replyEditText = (EditText)footerView.findViewById(R.id.replyEditText);
    replyEditText.setText("");
    threadListView.setAdapter(threadAdapter);

    // Must run before refresh() below, which subtracts this offset from the list height.
    FOOT_SCROLL_OFFSET = DisplaySize.dpToPixels(appState.displayMetrics, FOOT_SCROLL_OFFSET);
    refresh();
  }



  /**
   * Forwards to the adapter, which treats a non-null view as a press and null as the release.
   */
  @Override
  public void enforceClick(TextView tv)
  {
    threadAdapter.enforceClick(tv);
  }



  @Override
  public RelativeLayout getRootViewGroup()
  {
    return rootViewGroup;
  }



  public View getInboxFooterView()
  {
    return null;
  }



  public ViewGroup getThreadHeaderView()
  {
    return headerView;
  }



  public ViewGroup getThreadFooterView()
  {
    return footerView;
  }



  /**
   * Returns the top of foldedPaperView within the header, or 0 when no header exists.
   */
  public int getTopEdgeOffset()
  {
    int yOffset = 0;
    if (headerView != null)
    {
      final View foldedDetailPaperView = headerView.findViewById(R.id.foldedPaperView);
      yOffset = foldedDetailPaperView.getTop();
    }

    return yOffset;
  }



  @Override
  public View getSwipeImageView()
  {
    return swipeImageView;
  }



  public View getSwipeTouchView()
  {
    return swipeTouchView;
  }



  public TriggeredListView getInboxListView()
  {
    return null;
  }



  @Override
  public TriggeredListView getThreadListView()
  {
    return threadListView;
  }



  public VanillaInboxAdapter getInboxAdapter()
  {
    return null;
  }



  public VanillaThreadAdapter getThreadAdapter()
  {
    return threadAdapter;
  }



  public void setDetailVisibility(boolean contactNameVisible, boolean dateAndTimeVisible)
  {
    //nothing to do here
  }



  @Override
  public void refresh()
  {

    // Adapter positions are: header 0, messages 1 to length, footer length + 1; both branches
    // below select the footer.
    threadAdapter.reload(appState.selectedThread);
    DBG.write("*************** REFRESH in VanillaThreadView **********");

    boolean hasDraft = appState.draftDB.hasDraftMessage(appState.selectedThread.correspondent.name);

    if (!hasDraft)
    {
      // Puts the footer's top at the list height minus the offset; with a 600 px list and a 30 px
      // offset it sits 570 px from the top. Before layout the height is 0 and the offset turns
      // negative.
      int h = threadListView.getHeight();
      int a = h - FOOT_SCROLL_OFFSET;
      threadListView.setSelectionFromTop(appState.selectedThread.messages.length + 1, a);
      replyEditText.setText("");
      DBG.write("Offset From Top: " + a);
    }


    else if (hasDraft)
    {
      String dM = appState.draftDB.getDraftMessage(appState.selectedThread.correspondent.name, false);
      DBG.write("Has Draft: '" + dM + "'");
      int i = appState.selectedThread.messages.length - 1;

      // only the most recent sent message is compared with the draft
      boolean draftIsTheSame = false;
      boolean breakIt = false;
      // The loop always runs down to index 0, but once breakIt is set no further message is read.
      while (i >= 0)
      {
        if (!breakIt)
        {
          ShortMessage sms = appState.selectedThread.messages[i];
          if (sms.sent)
          {
            if (sms.text.equals(dM))
            {
              // The one-argument call's return value is discarded; only its side effect in draftDB
              // is used.
              appState.draftDB.getDraftMessage(appState.selectedThread.correspondent.name);
              replyEditText.setText("");
              draftIsTheSame = true;
              DBG.write("REM Draft is same as last message ");
            }
            breakIt = true;
          }
        }

        i--;
      }

      if (!draftIsTheSame)
      {
        DBG.write("Has Draft: '" + dM + "'");
        replyEditText.setText(dM);
      }

      // With a draft present the footer is selected without an offset from the top.
      threadListView.setSelection(appState.selectedThread.messages.length + 1);

    }

  }



  /**
   * Attaches the root view to the given parent; the decor-view lookup's result is not used.
   */
  public void layoutOffScreen(FrameLayout parent)
  {
    appState.activity.getWindow().getDecorView().findViewById(android.R.id.content);
    parent.addView(rootViewGroup);
  }



  /**
   * Drops appState and the reply box, so refresh() and other methods that read appState must not
   * be called after this.
   */
  public void discard()
  {
    appState = null;
    if (replyEditText != null)
      replyEditText.setText(null);
    replyEditText = null;
  }



}
