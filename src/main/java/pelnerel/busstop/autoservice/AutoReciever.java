/*
 * Handles the broadcast from the daily alarm that UpdateScheduler arms. onReceive shows an
 * indeterminate progress notification, takes a timed wake lock and, four seconds later, clears the
 * notification and calls scheduleUpdate. scheduleUpdate re-arms the next alarm and, when a network
 * is connected, hands the update to UpdateJob through JobScheduler, or restarts AutoUpdateService
 * directly before Lollipop; offline it posts an error notification instead. The work is shared
 * through instance fields that onReceive fills and the posted runnables read, and goAsync keeps
 * the broadcast open until that work ends.
 */
package pelnerel.busstop.autoservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.busstop.manage.R;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import pelnerel.busstop.NetworkHelper;
import pelnerel.busstop.autoservice.notification.NotificationHelper2;

public class AutoReciever extends androidx.legacy.content.WakefulBroadcastReceiver {
    /**
     * Id of the progress notification, so the delayed runnable can cancel exactly that one; it
     * differs from errorNotificationId, so an error notice is never replaced by it.
     */
    public static final Integer NOTIFICATION_ID = 12865;
    /**
     * Fixed id, so each new failure notice replaces the previous one instead of stacking.
     */
    int errorNotificationId = 5;
    SharedPreferences preferences;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;//wakelock to make cpu active

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;


    /**
     * Uses channel one, with the message as the expanded text; setOngoing(false) undoes the
     * ongoing flag the helper sets, so the user can swipe the notice away.
     */
    public void notifyUpdateFailed(Context context, String message) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = NotificationHelper2.buildChannel1Notification("App update failed.", "Internet error", message, context, notificationManager);
        builder.setSmallIcon(android.R.drawable.stat_notify_error);
        builder.setOngoing(false);
        notificationManager.notify(errorNotificationId, builder.build());
    }

    private SharedPreferences lastUpdatePrefs;

    Handler handler;
    Runnable updateRunnable;
    PendingResult pendingResult;

    public void scheduleUpdate(final Context context) {

        // Reads the handler, preferences, lastUpdatePrefs and pendingResult fields. onReceive must
        // set these first, or this method fails on null.
        updateRunnable = new Runnable() {
            @Override
            public void run() {
                // Writes 0 on every run, whether or not the update can start below.
                lastUpdatePrefs.edit().putLong("KEY_LAST_UPDATE_TIME", 0).apply();

                // Re-arms the next daily alarm before the update is tried, so the daily chain goes
                // on even when offline. The defaults of 11, 55 and PM match showTimePicker.
                if (preferences.getString("KEY_AM_PM", "PM").equals("PM")) {
                    UpdateScheduler.getInstance(context).scheduleAlarm(preferences.getInt("KEY_HOUR", 11), preferences.getInt("KEY_MINUTE", 55), Calendar.PM);
                } else {
                    UpdateScheduler.getInstance(context).scheduleAlarm(preferences.getInt("KEY_HOUR", 11), preferences.getInt("KEY_MINUTE", 55), Calendar.AM);
                }

                if (NetworkHelper.isConnected(context)) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ComponentName serviceComponent = new ComponentName(context, UpdateJob.class);
                        // The same id is cancelled before scheduling, so at most one update job is
                        // queued at a time.
                        JobInfo.Builder builder = new JobInfo.Builder(17017, serviceComponent);
                        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                        builder.setBackoffCriteria(TimeUnit.MINUTES.toMillis(2), JobInfo.BACKOFF_POLICY_LINEAR);
                        builder.setPersisted(false);
                        // The job may start after 1 second, and the 3-second override deadline
                        // makes it run by then even if the network constraint is still unmet.
                        builder.setMinimumLatency(1000);
                        builder.setOverrideDeadline(3000);//if late excute on schedule time

                        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                        if (jobScheduler != null) {
                            jobScheduler.cancel(17017);
                            jobScheduler.schedule(builder.build());
                        }
                    } else {
                        // Stopping first destroys any running instance, so the start creates a
                        // fresh service.
                        Intent service = new Intent(context, AutoUpdateService.class);
                        context.stopService(service);
                        context.startService(service);
                    }

                } else {
                    notifyUpdateFailed(context, context.getString(R.string.updateFailed));
                }
                // The broadcast ends only now, so the process is kept until the work is done.
                pendingResult.finish();
            }
        };

        // The handler was built in onReceive on the main thread, so the runnable runs there after
        // onReceive has returned.
        handler.post(updateRunnable);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // goAsync keeps the broadcast active after onReceive returns; finish is called only at the
        // end of the runnable in scheduleUpdate.
        pendingResult = goAsync();
        handler=new Handler();

        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // Same default preferences as the preferences field; the runnable writes the last-update
        // time through this reference.
        lastUpdatePrefs = PreferenceManager.getDefaultSharedPreferences(context);

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationBuilder = NotificationHelper2.buildChannel1Notification("Check App Updates","Downloading...", "", context, notificationManager);

        notificationBuilder.setSmallIcon(android.R.drawable.ic_popup_reminder);
        notificationBuilder.setPriority(Notification.PRIORITY_MAX);

        notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
        notificationBuilder.setVibrate(null);
        notificationBuilder.setCategory(NotificationCompat.CATEGORY_EMAIL);

        notificationBuilder.setContentTitle("Update.. ");

        notificationBuilder.setSubText("service");

        notificationBuilder.setAutoCancel(true);

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        notificationBuilder.setLargeIcon(bitmap);
        int PROGRESS_MAX = 100;
        int PROGRESS_CURRENT = 0;
        // The bar is indeterminate, so it animates and the max and current values are not drawn.
        notificationBuilder.setProgress(PROGRESS_MAX, PROGRESS_CURRENT, true);

        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());

        if (powerManager != null) {
            // ACQUIRE_CAUSES_WAKEUP turns the screen on, dimmed, when the lock is taken, not just
            // the CPU.
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, this.getClass().getName());

            // Timeout of 120,000 ms, so the lock is dropped even if the delayed release never
            // runs.
            wakeLock.acquire(2 * 60 * 1000L);
        }


        // After 4,000 ms the notification is removed, the update is scheduled and the wake lock is
        // released, all on this thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                notificationManager.cancel(NOTIFICATION_ID);
                scheduleUpdate(context);

                // Null when the power service was unavailable and no lock was taken.
                if (wakeLock != null) {
                    wakeLock.release();
                }
            }
        }, 4 * 1000);
    }
}
