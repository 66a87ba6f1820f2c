/*
 * Message type for the vanilla thread UI that adds nothing and passes its arguments to
 * GenericThreadMsg.
 */
package com.zalmerix.android.elsalin.vanilla;

import com.elsalin.core.inbox.ShortMessage;
import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.GenericThreadMsg;

public class VanillaThreadMsg extends GenericThreadMsg
{
  public VanillaThreadMsg(AppState appState, ShortMessage msg)
  {
    super(appState, msg);
  }
}
