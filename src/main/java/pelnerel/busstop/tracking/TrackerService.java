/*
 * Runs as a foreground service that subscribes to fused location updates, filters and smooths each
 * fix, and uploads the result through FirestoreTracker. onCreate builds the tracker and registers
 * the battery and provider receivers. It then starts the foreground notification with both
 * location subscriptions and schedules the watchdog job. Every fix passes through
 * processLocationResult and acceptLocation to uploadLocation, which adds the distance from the
 * previous upload and calls writeLocation. isTracking is shared state: location results set it and
 * switch the notification to the started text. The warning methods, also called by
 * GpsProvidersReceiver, clear it, so the next result shows the started text again.
 */
package pelnerel.busstop.tracking;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.busstop.manage.R;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Objects;

import pelnerel.busstop.MainActivity;

/**
 * This is the Fore ground Service responsible for tracking user movements during background activity.
 */
public class TrackerService extends Service {

    private LocationManager locationManager;   // Manager of the GPS
    private NotificationCompat.Builder notificationBuilder;
    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;
    private FusedLocationProviderClient liveLocationClient;
    private LocationCallback liveLocationCallback;
    private LocationRequest locationRequest;
    private ArrayList<Location> trackedLocations;
    private Location lastLocation;       // This will keep the value of the last good location received from the GPS
    /**
     * Holds the speed of the last accepted raw fix and is fed to the filter as process noise. A
     * value of 0 makes acceptLocation fall back to 3.
     */
    private float lastSpeed = 0.0f;
    private NotificationManager notificationManager;
    private JobScheduler jobScheduler;

    private boolean isTracking = false;
    public FirestoreTracker tracker;
    private String deviceId;
    /**
     * Holds the last level from the battery broadcast, and is 0 until the first broadcast arrives.
     */
    private int batteryLevel;
    private KalmanFilter kalmanFilter;

    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        }
    };

    private GpsProvidersReceiver gpsReceiver = new GpsProvidersReceiver(this);

    long startTimeMillis;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns true only for a fix that passes every check and is uploaded. A rejected fix leaves
     * lastSpeed, the list and the upload untouched, although a fix rejected for distance has
     * already been fed to the filter.
     */
    private boolean acceptLocation(Location location) {
        //accuracy issue, filter by accuracy and increase accuracy by using Kalman Filter
        if (getLocationAgeMillis(location) > 1000 * 60 * 5) {
            Log.d(TAG, "Location is old");
            return false;
        }
        // An accuracy of 0 or less means the fix carries no usable radius.
        if (location.getAccuracy() <= 0) {
            Log.d(TAG, "Latitidue and longitude values are invalid.");
            return false;
        }
        // A radius above 40 m is rejected; exactly 40 m passes.
        if (location.getAccuracy() > 40) {
            Log.d(TAG, "Accuracy is too low." + "--" + location.getAccuracy());
            return false;
        }

        long elapsedMillis = location.getElapsedRealtimeNanos() / 1000000L;
        long timeInMillis = elapsedMillis - startTimeMillis;
        float speed;
        // The filter needs a nonzero speed to grow its variance between fixes, so 3 is used until
        // a moving fix has been accepted.
        if (lastSpeed == 0) {
            speed = 3;
        } else {
            speed = lastSpeed;
        }
        kalmanFilter.update(location.getLatitude(), location.getLongitude(), location.getAccuracy(), timeInMillis, speed);
        double kalmanLat = kalmanFilter.getLatitude();
        double kalmanLng = kalmanFilter.getLongitude();

        // This copy carries the smoothed position, the raw time and speed, and the filter's
        // accuracy. It is the copy that gets uploaded.
        Location kalmanModifiedLoc = new Location("");
        kalmanModifiedLoc.setLatitude(kalmanLat);
        kalmanModifiedLoc.setLongitude(kalmanLng);
        kalmanModifiedLoc.setTime(location.getTime());
        kalmanModifiedLoc.setSpeed(location.getSpeed());
        kalmanModifiedLoc.setAccuracy(kalmanFilter.getAccuracy());
        float kalmanDistance = kalmanModifiedLoc.distanceTo(location);

        // A raw fix more than 50 m from the smoothed estimate counts as an outlier. Over
        // consecutive outliers the counter goes 1, 2, 3, and the third replaces the filter, so the
        // next fix starts a fresh estimate.
        if (kalmanDistance > 50) {
            Log.d(TAG, "Kalman Filter detects mal GPS, we should probab0ly remove this from track");
            kalmanFilter.outlierCount++;
            if(kalmanFilter.outlierCount>2){
                kalmanFilter = new KalmanFilter(3);
            }
            return false;
        }
        // Any accepted fix ends a run of outliers.
        kalmanFilter.outlierCount = 0;

        Log.d(TAG, "Location quality is good enough.");
        // The raw speed is kept even when it is 0, which selects the default of 3 next time.
        lastSpeed = location.getSpeed();
        trackedLocations.add(location);
        uploadLocation(kalmanModifiedLoc);
        return true;
    }

    //in ms
    private long getLocationAgeMillis(Location location) {
        // From KitKat on, age is measured on the elapsed-realtime clock, which changes to the wall
        // clock do not affect. Earlier versions compare wall-clock time with the fix time.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? SystemClock.elapsedRealtimeNanos() / 1000000 - location.getElapsedRealtimeNanos() / 1000000 : System.currentTimeMillis() - location.getTime();
    }

    /**
     * Schedules job id 1 with a 15-minute period, persisted across reboots. Scheduling the same id
     * again replaces the earlier job, so each onCreate keeps a single schedule.
     */
    private void scheduleJob() {
        jobScheduler = (JobScheduler) getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName serviceName = new ComponentName(this, TrackerJobService.class);
        final int periodicTime = 1000 * 60 * 15;
        JobInfo.Builder builder = new JobInfo.Builder(1, serviceName)
                .setPeriodic(periodicTime)
                .setPersisted(true);
        JobInfo jobInfo = builder.build();
        jobScheduler.schedule(jobInfo);
    }

    private void showNotification(boolean hideSettingsButton, boolean hideLocationModeButton, String title, String contentText) {
        Notification notification = buildNotification(hideSettingsButton, hideLocationModeButton, title, contentText);
        // Uses the foreground notification id, so this replaces the ongoing notification instead
        // of adding a new one.
        notificationManager.notify(LocationModeChecker.NOTIFICATION_ID, notification);
    }

    public void showPoorModeNotification() {
        // Clearing the flag lets the next location result restore the started notification.
        isTracking = false;
        showNotification(true, true, getString(R.string.changeLocationMode), getString(R.string.unavailPoorMode));
    }

    /**
     * One builder is reused for every notification. The channel and the fixed parts are set up
     * only on the first call, while title, text, actions and time are refreshed on every call.
     */
    public Notification buildNotification(boolean hideSettingsButton, boolean hideLocationModeButton, String title, String contentText) {
        long when = System.currentTimeMillis();
        Intent notificationIntent = new Intent(this, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(notificationIntent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        // Opens the system location settings and is used by both action buttons.
        PendingIntent locationSettingsIntent = PendingIntent.getActivity(this, 0, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);

        if (notificationBuilder == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // The channel is created with high importance and lowered to default before it is
                // registered, with lights, vibration and sound turned off.
                NotificationChannel notificationChannel = new NotificationChannel("foreground_channel_id", getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);

                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                notificationChannel.setSound(null, null);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                notificationChannel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setShowBadge(true);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "foreground_channel_id");
            notificationBuilder.setSmallIcon(R.drawable.ic_track)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_track))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentTitle(title).setContentText(contentText)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText).setBigContentTitle(title))
                    .setOngoing(true)
                    .setContentIntent(pendingIntent);
        }

        // Clearing the actions first stops buttons from piling up across calls on the shared
        // builder.
        notificationBuilder.mActions.clear();
        if (!hideSettingsButton)
            notificationBuilder.addAction(R.drawable.ic_setting, getString(R.string.action_settings), locationSettingsIntent);
        if (hideLocationModeButton)
            notificationBuilder.addAction(R.drawable.ic_setting, getString(R.string.action_location_mode), locationSettingsIntent);

        notificationBuilder.setContentTitle(title).setContentText(contentText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText).setBigContentTitle(title))
                .setWhen(when);
        return notificationBuilder.build();
    }

    /**
     * ANDROID_ID is cached after the first non-empty read.
     */
    public String getAndroidId() {
        if (deviceId != null && deviceId.length() > 0) return deviceId;
        return deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Starts two fused location subscriptions: a 10 s request through startFusedUpdates and the 5
     * s / 10 m request built in startForegroundTracking. Each one is only requested once because
     * of its null check; without the location permission locationClient stays null and neither is.
     */
    public void startLiveUpdates() {
        startFusedUpdates();
        // This needs locationRequest, which startForegroundTracking builds before calling this
        // method.
        if (liveLocationClient == null && locationClient != null) {
            liveLocationClient = LocationServices.getFusedLocationProviderClient(this);
            liveLocationCallback = new LocationCallback() {
                @Override
                public void onLocationAvailability(LocationAvailability locationAvailability) {
                    super.onLocationAvailability(locationAvailability);
                    if (locationAvailability.isLocationAvailable()) {
                        //locations are available
                        if (!isTracking) {
                            isTracking = true;
                            showNotification(true, false, getString(R.string.liveTrackingStart), getString(R.string.liveTrackingStartMessage));
                        }
                    } else {
                        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            showGpsUnavailableNotification();
                        } else {
                            if (!LocationModeChecker.isLocationEnabled(getApplicationContext())) {
                                showPoorModeNotification();
                            }
                        }
                    }
                    // The profile is rewritten on every availability change, carrying the current
                    // GPS state.
                    if (tracker != null) {
                        tracker.updateUserProfile();
                    }
                }

                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);
                    if (!isTracking) {
                        isTracking = true;
                        showNotification(true, false, getString(R.string.liveTrackingStart), getString(R.string.liveTrackingStartMessage));
                    }
                    processLocationResult(locationResult);
                }
            };
            // Results are delivered on the calling thread's looper, which is the main thread when
            // this runs from onCreate.
            liveLocationClient.requestLocationUpdates(locationRequest, liveLocationCallback, Looper.myLooper());
        }
    }

    public boolean isLiveTracking() {
        return isTracking;
    }

    private static final String TAG = "ContentValues";

    /**
     * Each location in a batch is filtered on its own, and rejected ones are only logged.
     */
    public void processLocationResult(@NonNull LocationResult locationResult) {
        if (locationResult.getLocations().size() > 0) {
            for (Location location : locationResult.getLocations()) {
                if (!acceptLocation(location)) {
                    Log.e("Data Push Filtered", location.getLatitude() + " :: " + location.getLongitude());
                }
            }
        }
    }

    public void showGpsUnavailableNotification() {
        isTracking = false;
        // Unlike the poor-mode warning, this one shows the settings button.
        showNotification(false, false, getString(R.string.liveTrackingStop), getString(R.string.gpsprovider_unavailable));
    }

    /**
     * The first upload reports a distance of 0. Later uploads report the haversine metres from the
     * previous uploaded, smoothed position, so fixes 0.0005 degrees of latitude apart give about
     * 55.6 m.
     */
    public void uploadLocation(Location currentLocation) {
        double distanceFromLastLoc = 0;
        if (lastLocation == null) {
            lastLocation = currentLocation;
        } else {
            distanceFromLastLoc = DistanceCalculator.haversineDistance(lastLocation.getLatitude(), lastLocation.getLongitude(), currentLocation.getLatitude(), currentLocation.getLongitude());
            lastLocation = currentLocation;
        }
        // Time is sent as epoch milliseconds in text, which writeLocation also uses as the history
        // document id. Battery is sent as the level with a % suffix.
        tracker.writeLocation(currentLocation.getLatitude(), currentLocation.getLongitude(), getAndroidId(), currentLocation.getSpeed(), batteryLevel + "%", currentLocation.getTime() + "", currentLocation.getAccuracy() + "", distanceFromLastLoc);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        tracker = new FirestoreTracker(this.getApplicationContext());
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        trackedLocations = new ArrayList<>();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        kalmanFilter = new KalmanFilter(2);

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the current level arrives right after
        // registering.
        this.registerReceiver(this.batteryReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        this.registerReceiver(gpsReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

        startForegroundTracking();
        //setting up the job service for runtime, which will be started after 15 min interval
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scheduleJob();
        }
    }

    @Override
    public void onDestroy() {
        if (batteryReceiver != null) this.unregisterReceiver(this.batteryReceiver);
        this.unregisterReceiver(gpsReceiver);
        if (jobScheduler != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            jobScheduler.cancelAll();

        if (liveLocationClient != null && liveLocationCallback != null)
            liveLocationClient.removeLocationUpdates(liveLocationCallback);
        if (locationClient != null && locationCallback != null)
            locationClient.removeLocationUpdates(locationCallback);
        stopForeground(true);
        stopSelf();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent stops the service at once. START_NOT_STICKY keeps the system from
        // recreating the service after it is killed, which leaves restarts to the periodic job.
        if (intent == null) {
            stopForeground(true);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /**
     * Builds a 10-second high-accuracy request on every call, but creates and registers the client
     * only while none exists.
     */
    public void startFusedUpdates() {
        LocationRequest request = new LocationRequest().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(10 * 1000).setFastestInterval(10 * 1000);
        if (locationClient == null) {
            locationClient = LocationServices.getFusedLocationProviderClient(this);
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);
                    if (!isTracking) {
                        isTracking = true;
                        showNotification(true, false, getString(R.string.liveTrackingStart), getString(R.string.liveTrackingStartMessage));
                    }
                    processLocationResult(locationResult);
                }
            };
            // Either fine or coarse permission is enough to request updates.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationClient.requestLocationUpdates(request, locationCallback, Looper.myLooper());
            } else {
                Toast.makeText(this, "Missing permissions for location", Toast.LENGTH_SHORT).show();
                // Nothing was requested, so a later call tries again.
                locationClient = null;
            }
        }
    }

    /**
     * Any exception while building the notification or subscribing is logged instead of escaping
     * onCreate.
     */
    protected void startForegroundTracking() {
        try {
            Notification notification = buildNotification(true, false, getString(R.string.liveTrackingStart), getString(R.string.liveTrackingStartMessage));
            startForeground(LocationModeChecker.NOTIFICATION_ID, notification);
            // locationRequest must be set before startLiveUpdates, which subscribes with it.
            locationRequest = new LocationRequest();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(5000);
            locationRequest.setSmallestDisplacement(10);

            startLiveUpdates();
        } catch (Exception e) {
            Log.e("Couldn't start Service", Objects.toString(e.getMessage()));
        }
    }

    /**
     * Both clients are kept once created, so this only subscribes again if an earlier attempt
     * failed for lack of permission.
     */
    public void restartLocationUpdates() {
        startLiveUpdates();
    }

}
