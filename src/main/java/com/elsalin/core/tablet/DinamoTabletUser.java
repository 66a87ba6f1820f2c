/*
 * Hooks a tablet app supplies: pop-over intent filling, notification intent and icon id.
 */
package com.elsalin.core.tablet;

import android.content.Context;
import android.content.Intent;

public interface DinamoTabletUser {
	public boolean populatePopOverIntent(Intent intent,RawShortMessage msg);
	public Intent createNotificationIntent(Context context, RawShortMessage msg);
	public int getNotificationIconId();
}
