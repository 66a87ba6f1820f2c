/*
 * Background service that, each time it is started, either posts a reminder notification to use
 * the app for SMS or cancels the repeating alarm that starts it. It posts only while the stored
 * end date is in the future and the launch count is below 20. During the first 24 hours after the
 * stored start date it chooses a welcome text.
 */
package com.zalmerix.android.elsalin;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.melviza.common.DBG;

public class NotificationService extends Service
{
    private NotificationManager mManager;

    @Override
    public IBinder onBind(Intent i) { return null; }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        super.onStart(intent, startId);

        // Notify only until the end date and while the launch count is low; otherwise stop the alarm.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing end date reads as 0, which is always in the past, so the alarm is cancelled.
        if (System.currentTimeMillis() < prefs.getLong("alarmEndDate", 0) &&
            prefs.getInt("launchCount", 0) < 20) {
            getApplicationContext();
            mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Intent intent1 = new Intent(this, LaunchActivity.class);
            // Reuses an existing LaunchActivity at the top of the task instead of stacking a new
            // one.
            intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingNotificationIntent = PendingIntent.getActivity(this, 0, intent1,
                            PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.BigTextStyle notiText = new NotificationCompat.BigTextStyle();
            String msg = "Don't forget you can send, receive and backup SMS messages on your tablet." +
                    "  Why not send an SMS message from Elsalin today?";
            // 1000*60*60*24 is 86,400,000 ms, one day, within int range.
            if (prefs.getLong("alarmStartDate", 0) + 1000*60*60*24 >= System.currentTimeMillis()) {
                msg = "Hi!  We hope your enjoying Elsalin.  Why not use your tablet for all your SMS " +
                        "messaging today?";
            }
            notiText.bigText(msg);
            Notification n  = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_paper_launcher_24_24)
                    .setAutoCancel(true)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_72_72))
                    .setContentIntent(pendingNotificationIntent)
                    .setContentTitle("Elsalin Tablet SMS Messaging")
                    .setContentText("Why not send an SMS from your tablet?")
                    .setStyle(notiText)
                    .build();
            // The fixed id of 0 makes each reminder replace the previous one.
            mManager.notify(0, n);
        } else {
            Intent cancelAlarmIntent = new Intent(this, NotificationReceiver.class);
            // AlarmManager.cancel drops alarms whose PendingIntent matches this one: a broadcast
            // to NotificationReceiver with request code 0.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, cancelAlarmIntent, 0);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            DBG.write("ALARM", "Cancel alarm");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
