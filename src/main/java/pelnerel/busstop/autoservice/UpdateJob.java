/*
 * Runs the job that AutoReciever queues with id 17017. With a network connected it restarts
 * AutoUpdateService, as a foreground service from Android O, and otherwise posts a failure notice.
 * Both paths call jobFinished with false, and onStartJob returns false, so each job ends after one
 * run and is not retried.
 */
package pelnerel.busstop.autoservice;

import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.busstop.manage.R;

import pelnerel.busstop.NetworkHelper;
import pelnerel.busstop.autoservice.notification.NotificationHelper2;

public class UpdateJob extends JobService {

    /**
     * Fixed id 805 means a new failure notice replaces the last one; not ongoing, so it can be
     * dismissed.
     */
    public void showFailureNotification(JobParameters jobParams, String message) {
        NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = NotificationHelper2.buildChannel1Notification("App Auto Update", "Please check your network settings.", message, getApplicationContext(), mNotificationManager);

        builder.setOngoing(false);
        mNotificationManager.notify(805, builder.build());
        jobFinished(jobParams, false);
    }

    public void startUpdateService(JobParameters jobParams) {
        Intent service = new Intent(getApplicationContext(), AutoUpdateService.class);
        // Stopping first ends any running instance, so the start below creates a new one.
        stopService(service);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From O a background app must start the service this way, and the platform then
            // expects that service to call startForeground shortly after.
            startForegroundService(service);
        } else {
            startService(service);
        }

        jobFinished(jobParams, false);
    }

    @Override
    public boolean onStartJob(JobParameters jobParams) {
        if (NetworkHelper.isConnected(getApplicationContext())) {
            startUpdateService(jobParams);
        } else {
            showFailureNotification(jobParams, getString(R.string.updateFailed));
        }
        // False tells the system no work continues on another thread for this job.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParams) {
        // False means a job stopped by the system is not rescheduled.
        return false;
    }
}
