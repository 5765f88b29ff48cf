/*
 * Shows an ongoing upload notification and later replaces it with a result notification under the
 * same id. createNotification must run first because it sets mNotificationManager and
 * mContentIntent, which completed reuses; calling completed on its own throws a
 * NullPointerException. On API 26 and later, both methods register the same channel before
 * posting, because notifications there must name a channel.
 */
package pelnerel.busstop.utilities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.busstop.manage.R;

public class NotificationHelper {

    private Context mContext;
    private NotificationManager mNotificationManager;
    private PendingIntent mContentIntent;
    private static final String CHANNEL_ID = "pelnerel.busstop.utilities.NotificationHelper";
    private static final String CHANNEL_NAME = "NotificationHelperChannel";
    /**
     * Both notifications use one id, so completed can cancel the upload notification and post the
     * result in its place.
     */
    private int NOTIFICATION_ID = 1;


    public NotificationHelper(Context mContext) {
        this.mContext = mContext;
    }

    public void createNotification() {
        mNotificationManager = (NotificationManager)
                mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        int icon;
        String tickerText;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);

            mNotificationManager.createNotificationChannel(mChannel);

        }

        long when = System.currentTimeMillis();

        icon = android.R.drawable.stat_sys_upload;
        tickerText = "Uploading Assessment...";

        Intent notificationIntent = new Intent();
        mContentIntent = PendingIntent.getActivity(mContext, 0,
                notificationIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        builder.setSmallIcon(icon);
        builder.setTicker(tickerText);
        builder.setContentIntent(mContentIntent);
        // Ongoing keeps the user from swiping the notification away while the upload runs.
        builder.setOngoing(true);
        builder.setWhen(when);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID);
        }

        mNotificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    public void completed(String errorMessage) {
        // Clears the ongoing upload notification before the result is posted.
        mNotificationManager.cancel(NOTIFICATION_ID);
        int icon;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);

            mNotificationManager.createNotificationChannel(mChannel);

        }
        long when = System.currentTimeMillis();
        CharSequence contentTitle = "Assessment uploaded successfully";
        // Success is the default; the block below overrides the title, text and icon when there is
        // an error message.
        icon = R.drawable.icon_tick;

        NotificationCompat.Builder notification = new NotificationCompat.Builder(mContext);
        notification.setSmallIcon(icon);
        notification.setContentTitle(contentTitle);
        notification.setContentIntent(mContentIntent);
        notification.setWhen(when);

        // errorMessage must not be null. An empty or whitespace-only string, such as two spaces,
        // trims to length 0 and counts as success.
        if (errorMessage.trim().length() != 0) {
            notification.setContentTitle("Error while uploading assessment");
            notification.setContentText(errorMessage);
            notification.setSmallIcon(R.drawable.warning_icon);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification.setChannelId(CHANNEL_ID);
        }
        // The result notification is not ongoing, so the user can dismiss it.
        mNotificationManager.notify(NOTIFICATION_ID, notification.build());
    }

}
