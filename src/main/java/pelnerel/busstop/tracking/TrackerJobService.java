/*
 * Runs as a periodic job that brings TrackerService back when live tracking is switched on in
 * preferences but the service is not running. It finds running services by class name through
 * ActivityManager. From Android O on it starts the service in its foreground form.
 */
package pelnerel.busstop.tracking;

import android.app.ActivityManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.List;

public class TrackerJobService extends JobService {

    private static String serviceClassName = TrackerService.class.getName();

    /**
     * Compares the class name of every running service reported. It returns false when none
     * matches, and also when the list is empty.
     */
    public static boolean isServiceRunning(String serviceClassName, Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            if (runningServiceInfo.service.getClassName().equals(serviceClassName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        boolean isLiveTracking = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("KEY_LIVE_TRACKING", false);
        if (isLiveTracking) {
            Log.e("CheckAfter 15min", "TrackingPref--ON");
            // Starting the service only when it is absent avoids sending a second start to one
            // that is already running.
            if (!isServiceRunning(serviceClassName, getApplicationContext())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(getApplicationContext(), TrackerService.class));
                } else {
                    startService(new Intent(getApplicationContext(), TrackerService.class));
                }
            } else {
                Log.e("CheckAfter 15min", "Service Running");
            }
        }
        // The work is done synchronously, so returning false tells the scheduler the job has
        // already finished.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.e("OnStopJob", params.toString());
        // Returning false means the interrupted run is not rescheduled.
        return false;
    }
}
