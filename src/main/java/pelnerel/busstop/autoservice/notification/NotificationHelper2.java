package pelnerel.busstop.autoservice.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.i_2;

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

    public static i_2.d_2 buildChannel1Notification(String title, String short_desc, String desc, Context context, NotificationManager mNotificationManager) {
        // Create the notification to be displayed

        i_2.d_2 nb = new i_2.d_2(context, "Accident Channel1");
        nb.s(android.R.drawable.stat_notify_sync);
        nb.k(title);

        nb.j(short_desc);
        // This priority applies only before API 26. From API 26 on, the channel importance
        // decides.
        nb.q(Notification.PRIORITY_HIGH);

        i_2.b_2 bigTextStyle = new i_2.b_2();
        bigTextStyle.g(desc);
        nb.t(bigTextStyle);

        nb.p(true);
        nb.v("Progress notification created");

        return nb;
    }

    public static i_2.d_2 buildChannel2Notification(String title, String short_desc, String desc, Context context, NotificationManager mNotificationManager) {
        // Create the notification to be displayed

        i_2.d_2 nb2 = new i_2.d_2(context, "Accident channel2");
        nb2.s(android.R.drawable.stat_notify_sync);
        nb2.k(title);
        nb2.j(short_desc);
        // Low priority here pairs with the IMPORTANCE_LOW channel, so this notification stays
        // quiet on all versions.
        nb2.q(Notification.PRIORITY_LOW);

        i_2.b_2 bigTextStyle2 = new i_2.b_2();
        bigTextStyle2.g(desc);
        nb2.t(bigTextStyle2);

        nb2.p(true);
        nb2.v("Progress notification created");

        return nb2;
    }
}
