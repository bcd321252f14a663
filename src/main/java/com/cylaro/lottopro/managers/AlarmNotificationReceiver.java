/*
 * Posts a fixed "Winning Numbers" notification on each broadcast this receiver gets. onReceive
 * builds a one-shot pending intent that opens SplashActivity, configures the notification builder,
 * and hands the result to the system NotificationManager.
 */
package com.cylaro.lottopro.managers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.cylaro.lottopro.R;
import com.cylaro.lottopro.activities.SplashActivity;

public class AlarmNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        Intent notificationIntent = new Intent(context, SplashActivity.class);
        // FLAG_ONE_SHOT lets the pending intent fire only once, so the first tap opens
        // SplashActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_ONE_SHOT);

        // The second setDefaults call replaces the first, so the notification ends up with sound
        // and lights defaults only.
        builder.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.thelottoproicon)
                .setContentTitle("Winning Numbers")
                .setContentIntent(pendingIntent)
                .setContentText("Check out new recommended codes")
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 1 makes each new notification replace the previous one instead of stacking.
        notificationManager.notify(1, builder.build());
    }
}
