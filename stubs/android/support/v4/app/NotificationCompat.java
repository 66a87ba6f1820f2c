/*
 * Stand-in for the support library's NotificationCompat (the served support-v4 r7 jar lacks
 * build(), setPriority and setStyle). Each call hands on to android.app.Notification.Builder.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class NotificationCompat {
	public static class BigTextStyle {
		final Notification.BigTextStyle style = new Notification.BigTextStyle();

		public BigTextStyle bigText(CharSequence text) {
			style.bigText(text);
			return this;
		}
	}

	public static class Builder {
		private final Notification.Builder b;

		public Builder(Context context) {
			b = new Notification.Builder(context);
		}

		public Builder setPriority(int priority) { b.setPriority(priority); return this; }
		public Builder setContentTitle(CharSequence title) { b.setContentTitle(title); return this; }
		public Builder setContentText(CharSequence text) { b.setContentText(text); return this; }
		public Builder setWhen(long when) { b.setWhen(when); return this; }
		public Builder setSmallIcon(int icon) { b.setSmallIcon(icon); return this; }
		public Builder setLargeIcon(Bitmap icon) { b.setLargeIcon(icon); return this; }
		public Builder setContentIntent(PendingIntent intent) { b.setContentIntent(intent); return this; }
		public Builder setSound(Uri sound) { b.setSound(sound); return this; }
		public Builder setAutoCancel(boolean autoCancel) { b.setAutoCancel(autoCancel); return this; }
		public Builder setStyle(BigTextStyle style) { b.setStyle(style.style); return this; }
		public Notification build() { return b.build(); }
		public Notification getNotification() { return b.build(); }
	}
}
