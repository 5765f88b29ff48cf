package pelnerel.busstop.autoservice.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class NotificationHelper2 {

    //NotificationChannel only for >=8.0 version
    public static void createChannels(Context context) {

        // create android channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only on API 26 and later. Creating a channel whose id already exists
            // does not change its importance, so edits here do not reach channels already on a
            // device.
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            //high importance with  emergencies, which will show heads-up notifications
            NotificationChannel androidChannel = new NotificationChannel("Accident Channel1", "Accident channel1 description", NotificationManager.IMPORTANCE_HIGH);

            androidChannel.enableLights(true);
            androidChannel.enableVibration(true);
            androidChannel.setLightColor(Color.GREEN);
            androidChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            mNotificationManager.createNotificationChannel(androidChannel);

            // Note the lowercase "channel2". buildChannel2Notification uses the same spelling, and
            // the two must stay equal.
            NotificationChannel androidChannel2 = new NotificationChannel("Accident channel2", "Accident channel2 description", NotificationManager.IMPORTANCE_LOW);
            // Sets whether notifications posted to this channel should display notification lights
            androidChannel2.enableLights(true);
            // Sets whether notification posted to this channel should vibrate.
            androidChannel2.enableVibration(false);
            // Notifications posted to this channel play no sound
            androidChannel2.setSound(null, null);
            androidChannel2.setLightColor(Color.GRAY);
            // Sets whether notifications posted to this channel appear on the lockscreen or not
            androidChannel2.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mNotificationManager.createNotificationChannel(androidChannel2);
        }
    }

    public static NotificationCompat.Builder buildChannel1Notification(String title, String short_desc, String desc, Context context, NotificationManager mNotificationManager) {
        // Create the notification to be displayed

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Accident Channel1");
        builder.setSmallIcon(android.R.drawable.stat_notify_sync);
        builder.setContentTitle(title);

        builder.setContentText(short_desc);
        // This priority applies only before API 26. From API 26 on, the channel importance
        // decides.
        builder.setPriority(Notification.PRIORITY_HIGH);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(desc);
        builder.setStyle(bigTextStyle);

        builder.setOngoing(true);
        builder.setTicker("Progress notification created");

        return builder;
    }

    public static NotificationCompat.Builder buildChannel2Notification(String title, String short_desc, String desc, Context context, NotificationManager mNotificationManager) {
        // Create the notification to be displayed

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Accident channel2");
        builder.setSmallIcon(android.R.drawable.stat_notify_sync);
        builder.setContentTitle(title);
        builder.setContentText(short_desc);
        // Low priority here pairs with the IMPORTANCE_LOW channel, so this notification stays
        // quiet on all versions.
        builder.setPriority(Notification.PRIORITY_LOW);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(desc);
        builder.setStyle(bigTextStyle);

        builder.setOngoing(true);
        builder.setTicker("Progress notification created");

        return builder;
    }
}
