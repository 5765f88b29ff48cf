/*
 * Runs live location tracking end to end under Robolectric against a local AssetServer and
 * Firebase. The settings switch starts TrackerService, and the fixes it accepts are written to
 * Firestore under the Company collection's Live Tracking and Tracking History paths, next to the
 * user profile under Users. Setup mimics a logged-in user: it stores the service URL, credentials
 * and supervisor fields in default preferences, grants fine location, turns both providers on, and
 * runs GetFirebaseToken so Firebase has a signed-in user. AsyncTasks run inline and the main
 * looper is drained with idle after each action, so each assertion sees the effects of the step
 * before it.
 */
package pelnerel.busstop.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListView;

import com.busstop.manage.R;
import com.google.android.gms.location.LocationResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import pelnerel.busstop.AsyncTasks.GetFirebaseToken;
import pelnerel.busstop.MainActivity;
import standin.server.AssetServer;

/** Live tracking on the stand-ins: the device's fixes, filtered, go to Firestore with the user's profile. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * Started on port 0, so the system picks a free port; a test that restarts it must store the
     * new serviceUrl again.
     */
    private AssetServer server;

    /** Logged in as jdoe with the company's service, as the company login leaves it. */
    @Before
    public void loggedIn() throws Exception {
        server = AssetServer.start(0);
        prefs.edit().putString("WebServiceURL", server.serviceUrl()).putString("WebSiteURL", server.webSiteUrl())
                .putString("WebServiceUsername", "acme-service").putString("WebServicePassword", "svc-7Hq2")
                .putBoolean("UserLoggedin", true).putString("SupervisorId", "42").putString("SupervisorName", "jdoe")
                .putString("SupervisorFullName", "John Doe").commit();
        // Background work of AsyncTasks runs inline, but results are still posted to the main
        // looper, hence the idle after each execute.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // Fine location granted and both GPS and network providers on: the state the location-mode
        // test later switches off.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The user login signed in to Firebase with the service's token.
        new GetFirebaseToken(app, prefs).execute();
        idle();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Map<String, Object> document(String... path) {
        // Joins the segments with slashes into one document path under the Company collection.
        // getData is null for a document that was never written, and the history checks rely on
        // that.
        return FirebaseFirestore.getInstance().collection("Company").document(String.join("/", path)).get().getResult().getData();
    }

    private Map<String, Object> liveDocument() {
        // The live document is keyed by the device's ANDROID_ID, so one document per device holds
        // the latest accepted fix.
        return document("ACME", "Live Tracking", Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    private static Map<String, Object> historyDocument(long time) {
        // History is kept per supervisor id ("42" from setup) and per day, formatted dd-MMM-yyyy
        // in US locale from today's date. Each fix has its own document named by its time in
        // milliseconds, which is why every fix in a test gets a distinct time.
        return document("ACME", "Tracking History", "42", new SimpleDateFormat("dd-MMM-yyyy", Locale.US).format(new Date()), "" + time);
    }

    /** The device's next location update is due: it sends one each 10 s and 10 m. */
    private static void tenSecondsLater() {
        // Moves the looper clock on by 10 s and runs whatever became due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    /** A fix taken now by the GPS. */
    private static Location fix(double latitude, double longitude, float accuracy, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(time);
        // Elapsed realtime is set to now so the fix counts as fresh; the age test ages one fix by
        // six minutes against this value.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    /** The tracker as the switch or its job starts it. */
    private static TrackerService startTracker(Intent start) {
        // create, then startCommand with flags 0 and start id 1, as the system does for a started
        // service; idle lets its startup work run, such as the profile write and the foreground
        // notification.
        TrackerService service = Robolectric.buildService(TrackerService.class, start).create().startCommand(0, 1).get();
        idle();
        return service;
    }

    /** The fixes accepted out of these, by whether each one reached the tracking history. */
    private boolean[] upload(TrackerService service, Location... fixes) {
        // Hands the fixes straight to the service's result handler, bypassing the location
        // manager, so no 10 s wait is needed between them.
        service.processLocationResult(LocationResult.create(Arrays.asList(fixes)));
        idle();
        boolean[] written = new boolean[fixes.length];
        // A fix counts as accepted exactly when a history document exists under its time.
        for (int i = 0; i < fixes.length; i++) written[i] = historyDocument(fixes[i].getTime()) != null;
        return written;
    }

    @Test
    public void trackingSwitchSendsTheDevicesPositionsWithTheUsersProfile() {
        // This sticky battery broadcast at level 76 is the source of the "76%" battery value
        // checked below.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 76));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The settings screen opened from the menu is a PreferenceFragment placed in
        // android.R.id.content.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        idle();
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = settings.getView().findViewById(android.R.id.list);
        // Row 1 of the preference list is the live tracking switch; clicking it sets
        // KEY_LIVE_TRACKING and asks for TrackerService to start.
        shadowOf(list).performItemClick(1);
        assertTrue(prefs.getBoolean("KEY_LIVE_TRACKING", false));

        // Robolectric records the start request instead of running the service, so the test takes
        // the intent and starts the tracker itself.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(TrackerService.class.getName(), start.getComponent().getClassName());
        TrackerService service = startTracker(start);
        assertEquals("Live tracking on", title(shadowOf(service).getLastForegroundNotification()));
        // Starting the tracker wrote the profile under the supervisor id, with the Tracking and
        // GPS flags true.
        Map<String, Object> profile = document("ACME", "Users", "42");
        assertEquals("jdoe", profile.get("userName"));
        assertEquals("John Doe", profile.get("fullName"));
        assertEquals(true, profile.get("Tracking"));
        assertEquals(true, profile.get("GPS"));

        long time = System.currentTimeMillis();
        Location walking = fix(51.5007, -0.1246, 8, time);
        walking.setSpeed(1.5f);
        // simulateLocation goes through the tracker's location request, unlike upload, which calls
        // processLocationResult directly.
        shadowOf(locationManager).simulateLocation(walking);
        idle();
        Map<String, Object> live = liveDocument();
        assertEquals(51.5007, (Double) live.get("latitude"), 1e-9);
        assertEquals(1.5, (Double) live.get("speed"), 1e-6);
        assertEquals("42", live.get("userId"));
        assertEquals("John Doe", live.get("fullName"));
        assertEquals("76%", live.get("battery"));
        // The accepted fix reached both the live document and today's history.
        assertNotNull(historyDocument(time));

        // 60 m of accuracy is too coarse: that fix is dropped, the next good one is sent.
        tenSecondsLater();
        shadowOf(locationManager).simulateLocation(fix(51.5009, -0.1246, 60, time + 10000));
        idle();
        // Latitude is still the first fix's, so the coarse fix never reached the live document.
        assertEquals(51.5007, (Double) liveDocument().get("latitude"), 1e-9);
        assertNull(historyDocument(time + 10000));
        tenSecondsLater();
        shadowOf(locationManager).simulateLocation(fix(51.5009, -0.1246, 8, time + 20000));
        idle();
        assertNotNull(historyDocument(time + 20000));

        // A second click on the same row turns the switch off and stops the service.
        shadowOf(list).performItemClick(1);
        assertFalse(prefs.getBoolean("KEY_LIVE_TRACKING", true));
        assertEquals(TrackerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void acceptLocationDropsOldCoarseAndStrayFixesUntilThreeStrayOnesInARowMoveTheFilter() {
        TrackerService service = startTracker(new Intent(app, TrackerService.class));
        // Moves the clock on ten minutes, so subtracting six minutes from elapsed realtime below
        // stays positive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        long time = System.currentTimeMillis();
        Location old = fix(51.5, -0.12, 5, time);
        old.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - Duration.ofMinutes(6).toNanos());
        // The six-minute-old fix, the 0 m fix and the 41 m fix are rejected, while 5 m and 40 m
        // pass: 40 m is the coarsest accuracy accepted, and zero counts as invalid.
        assertTrue(Arrays.equals(new boolean[] {false, false, false, true, true},
                upload(service, old, fix(51.5, -0.12, 0, time + 1), fix(51.5, -0.12, 41, time + 2),
                        fix(51.5, -0.12, 5, time + 3), fix(51.5, -0.12, 40, time + 4))));

        // 200 m off, then an accepted fix starts the count again; the third stray fix in a row
        // replaces the filter, and the fix after that is its first.
        Location stray = fix(51.5018, -0.12, 10, time + 5);
        // The stray fix and its copy are rejected as the first and second in a row; the fix back
        // at the filter's position is accepted and resets the count.
        assertTrue(Arrays.equals(new boolean[] {false, false, true},
                upload(service, stray, fix(51.5018, -0.12, 10, time + 6), fix(51.5, -0.12, 5, time + 7))));
        // All three strays in a row are rejected, and the third replaces the filter; the fourth,
        // at the same place, then matches the new filter and is accepted.
        assertTrue(Arrays.equals(new boolean[] {false, false, false, true},
                upload(service, fix(51.5018, -0.12, 10, time + 8), fix(51.5018, -0.12, 10, time + 9),
                        fix(51.5018, -0.12, 10, time + 10), fix(51.5018, -0.12, 10, time + 11))));
        // The live document now follows the new position.
        assertEquals(51.5018, (Double) liveDocument().get("latitude"), 1e-9);
    }

    @Test
    public void aLapsedSignInLosesTheFixAndFetchesANewTokenForTheNextOne() throws Exception {
        TrackerService service = startTracker(new Intent(app, TrackerService.class));
        // Clearing FirebaseAuth's current user by reflection gives a lapsed sign-in.
        ReflectionHelpers.setField(FirebaseAuth.getInstance(), "currentUser", null);
        long time = System.currentTimeMillis();
        // That fix is lost, but handling it fetches a new token and signs in again, setting
        // isTokenValid.
        assertFalse(upload(service, fix(51.5, -0.12, 5, time))[0]);
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(prefs.getBoolean("isTokenValid", false));
        assertTrue(upload(service, fix(51.5, -0.12, 5, time + 1))[0]);

        // With the service out of reach the token is fetched again for a later fix.
        ReflectionHelpers.setField(FirebaseAuth.getInstance(), "currentUser", null);
        // With the server stopped the token fetch fails, so this fix is lost as well.
        server.stop();
        assertFalse(upload(service, fix(51.5, -0.12, 5, time + 2))[0]);
        server = AssetServer.start(0);
        // The restarted server listens on a new port, so the URL preference has to follow it.
        prefs.edit().putString("WebServiceURL", server.serviceUrl()).commit();
        // The first fix after the service is back is still lost, and only the next one is written:
        // the new sign-in takes one fix to complete.
        assertFalse(upload(service, fix(51.5, -0.12, 5, time + 3))[0]);
        assertTrue(upload(service, fix(51.5, -0.12, 5, time + 4))[0]);
    }

    @Test
    public void turningTheDeviceLocationOffAndOnShowsOnTheTrackingNotification() {
        TrackerService service = startTracker(new Intent(app, TrackerService.class));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // GPS off with network still on: the notification reports tracking stopped and the
        // profile's GPS flag turns false.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle();
        assertEquals("Live tracking stopped", title(shadowOf(notifications).getNotification(LocationModeChecker.NOTIFICATION_ID)));
        assertEquals(false, document("ACME", "Users", "42").get("GPS"));
        // With the network location off too the location mode is off.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        idle();
        assertEquals("Change the location mode", title(shadowOf(notifications).getNotification(LocationModeChecker.NOTIFICATION_ID)));
        // With both providers off, the service reports that it is not tracking.
        assertFalse(service.isLiveTracking());

        // GPS back on brings back the "on" notification and sets the GPS flag true again.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        idle();
        assertEquals("Live tracking on", title(shadowOf(notifications).getNotification(LocationModeChecker.NOTIFICATION_ID)));
        assertEquals(true, document("ACME", "Users", "42").get("GPS"));
    }

    @Test
    public void aTrackerStartedWithoutTheLocationPermissionRequestsUpdatesOnceItIsGrantedAndTheGpsComesOn() {
        // The tracker starts without the permission. Granting it afterwards is followed by a GPS
        // off and on change, and it is only after that change that the two requests are found.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startTracker(new Intent(app, TrackerService.class));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle();
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        idle();
        // The 10 s request and the 5 s / 10 m one.
        assertEquals(2, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void kalmanFilterWeighsEachFixByItsAccuracyAndTheTimeSinceTheLast() {
        // The 3 is passed again to each update; the expected values below treat it as a speed in
        // m/s.
        KalmanFilter filter = new KalmanFilter(3);
        // A first update takes the position as given. The reported accuracy of 1 for an input of
        // 0.5 shows that accuracy is raised to at least 1.
        filter.update(10, 20, 0.5f, 1000, 3);
        assertEquals(10, filter.getLatitude(), 0);
        assertEquals(20, filter.getLongitude(), 0);
        assertEquals(1, filter.getAccuracy(), 1e-6);

        filter = new KalmanFilter(3);
        filter.update(0, 0, 10, 1000, 3);
        // At the same time: equal accuracies meet halfway.
        filter.update(1, 2, 10, 1000, 3);
        assertEquals(0.5, filter.getLatitude(), 1e-9);
        assertEquals(1.0, filter.getLongitude(), 1e-9);
        // Variances of 100 and 100 combine to 100 · 100 / 200 = 50; accuracy is its square root.
        assertEquals(Math.sqrt(50), filter.getAccuracy(), 1e-5);
        // 10 s at 3 m/s add 90 m² to the 50: the new fix weighs 140 / 240.
        filter.update(1.5, 0, 10, 11000, 3);
        // Gain 140/240: latitude moves from 0.5 toward 1.5 by 140/240 of the 1.0 gap, and
        // longitude moves from 1.0 toward 0 by the same share.
        assertEquals(0.5 + 140.0 / 240, filter.getLatitude(), 1e-6);
        assertEquals(1.0 - 140.0 / 240, filter.getLongitude(), 1e-6);
        // The new variance is 100 · 140 / 240, about 58.3, so accuracy is about 7.64 m.
        assertEquals(Math.sqrt(100.0 / 240 * 140), filter.getAccuracy(), 1e-4);
    }

    @Test
    public void haversineDistanceIsInMetresOnTheEarthsSphere() {
        // Identical points give exactly 0.
        assertEquals(0, DistanceCalculator.haversineDistance(51.5, -0.12, 51.5, -0.12), 0);
        // One degree of latitude, about 111195 m, corresponds to a radius near 6371 km; swapping
        // the points gives the same distance.
        assertEquals(111195, DistanceCalculator.haversineDistance(0, 0, 1, 0), 1);
        assertEquals(111195, DistanceCalculator.haversineDistance(1, 0, 0, 0), 1);
        // A degree of longitude at 60° is half as long.
        assertEquals(55597, DistanceCalculator.haversineDistance(60, 10, 60, 11), 30);
    }
}
