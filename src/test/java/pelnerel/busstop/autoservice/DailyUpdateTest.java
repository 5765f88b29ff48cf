/*
 * Robolectric tests of the daily update chain. The settings time picker stores a time and sets a
 * wake-up alarm aimed at AutoReciever. Firing that alarm shows a notification, holds a wake lock
 * and keeps the broadcast open. It then sets the alarm again and schedules UpdateJob, which starts
 * AutoUpdateService. The service compares forms, locations and the app version with a local
 * AssetServer and posts a result notification. Before each test, the server starts, its URLs and
 * credentials go into default shared preferences, AsyncTasks run inline and the scheduler
 * singleton is reset. The paused main looper runs delayed work only when idle() or later() is
 * called.
 */
package pelnerel.busstop.autoservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.busstop.manage.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Future;

import pelnerel.busstop.MainActivity;
import pelnerel.busstop.Models.XmlModels.AssessmentForm;
import pelnerel.busstop.Models.XmlModels.Locations;
import pelnerel.busstop.utilities.DatabaseHelper;
import pelnerel.busstop.utilities.DatabaseManager;
import pelnerel.busstop.utilities.Parser;
import pelnerel.busstop.utilities.ParserTest;
import standin.server.AssetServer;

/** The daily update against the stand-in: the time set in the settings, the alarm, the job and the update service. */
@RunWith(RobolectricTestRunner.class)
public class DailyUpdateTest {

    /**
     * The fields hold one application and its system services per test. db comes from the
     * DatabaseManager singleton.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final DatabaseHelper db = DatabaseManager.getInstance().getHelper();
    private AssetServer server;

    /** Logged in as jdoe with the company's service, as the company login leaves it. */
    @Before
    public void loggedIn() throws Exception {
        // Port 0 lets the system choose a free port, so the URLs stored below are read back from
        // the server.
        server = AssetServer.start(0);
        // commit() writes the values synchronously, so they are present before any activity or
        // service reads them.
        prefs.edit().putString("AppFilesURL", server.appFilesUrl()).putString("WebServiceURL", server.serviceUrl())
                .putString("WebSiteURL", server.webSiteUrl()).putString("WebServiceUsername", "acme-service")
                .putString("WebServicePassword", "svc-7Hq2").putBoolean("UserLoggedin", true)
                .putString("SupervisorId", "42").commit();
        // AsyncTask background work runs on the calling thread, so a task has finished once its
        // caller returns.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // The scheduler keeps the first context it is given; each test has a new application.
        ReflectionHelpers.setStaticField(UpdateScheduler.class, "instance", null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void idle() {
        // Runs only the main-looper work that is due now without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void later(int seconds) {
        // Moves the main-looper clock forward and runs work posted with delays that fall inside
        // the span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** A group's forms and data, fetched and stored as GroupSelectionDialog does. */
    private void switchToGroup(int group) throws Exception {
        // The group number goes to the download as a string and to SaveModelToDb as an int.
        new Parser(app).SaveModelToDb(ParserTest.download(app, "" + group), ParserTest.NO_PROGRESS, group);
        prefs.edit().putInt("GroupId", group).putBoolean("DataSaved", true).commit();
    }

    private String text(int notificationId) {
        Notification notification = shadowOf(notifications).getNotification(notificationId);
        // Returns null when no notification with that id is showing, which the tests use to assert
        // one was cancelled or never posted.
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }

    /** The update service as UpdateJob starts it, run to its result notification. */
    private String runUpdate(Intent start) {
        // Starts with flags 0 and start id 1, as the system would for a first start.
        Robolectric.buildService(AutoUpdateService.class, start).create().startCommand(0, 1);
        idle();
        // Three seconds lets the service's delayed steps finish before its result is read from
        // notification 40.
        later(3);
        return text(40);
    }

    private void networkValidated() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Without the validated capability, the service treats the network as not reaching the
        // internet.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), validated);
    }

    private void fireTheAlarm() throws Exception {
        // getNextScheduledAlarm removes the alarm from the shadow's queue as it returns it. Later
        // checks therefore see only alarms set after the firing.
        shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
        idle();
    }

    @Test
    public void choosingTheUpdateTimeInTheSettingsStoresItAndSetsTheDailyAlarm() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        idle();
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = settings.getView().findViewById(android.R.id.list);
        // The update-time preference is the third row of the settings list.
        shadowOf(list).performItemClick(2);

        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 12:05 in 24-hour time is shown as "0:05PM" and stored as hour 0 with "PM": the hour is
        // kept within its half-day, and the alarm still lands at 12:05.
        picker.updateTime(12, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("0:05PM", settings.findPreference("KEY_UPDATE_TIME").getSummary());
        assertEquals(0, prefs.getInt("KEY_HOUR", -1));
        assertEquals(5, prefs.getInt("KEY_MINUTE", -1));
        assertEquals("PM", prefs.getString("KEY_AM_PM", ""));

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(12, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, at.get(Calendar.MINUTE));
        assertEquals(0, at.get(Calendar.SECOND));
        long wait = alarm.triggerAtTime - System.currentTimeMillis();
        // The alarm is the next 12:05 still to come, so it is at most one day away.
        assertTrue(wait > 0 && wait <= Duration.ofDays(1).toMillis());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(AutoReciever.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theAlarmReplacesNewerFormsAndRefreshesTheGroupData() throws Exception {
        switchToGroup(1);
        Locations gone = new Locations();
        gone.setLocationCode("BS999");
        // BS999 exists only on the device, so a full refresh from the server removes it.
        db.getDao(Locations.class).create(gone);
        // Form 12 is now offered at 1.5 against the stored 1.0, so it should be replaced.
        server.setFormVersion("12", "1.5");
        final List<String> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter(UpdateScheduler.ACTION_UPDATE_COMPLETED));
        // The time set in the settings: 6:30 AM.
        prefs.edit().putInt("KEY_HOUR", 6).putInt("KEY_MINUTE", 30).putString("KEY_AM_PM", "AM").commit();
        // The third argument is the half-day flag, 0 for AM and 1 for PM, as the mapping in the
        // scheduling test shows.
        UpdateScheduler.getInstance(app).scheduleAlarm(6, 30, 0);

        fireTheAlarm();
        assertEquals("Downloading...", text(AutoReciever.NOTIFICATION_ID));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The broadcast lasts until its delayed work is done, so the process is kept for it.
        BroadcastReceiver receiver = shadowOf(app).getReceiversForIntent(new Intent(AutoReciever.class.getName())).get(0);
        Future<?> broadcastDone = shadowOf(shadowOf(receiver).getOriginalPendingResult()).getFuture();
        // The receiver's pending result stays open until its delayed work finishes, about four
        // seconds later.
        assertFalse(broadcastDone.isDone());
        later(4);
        assertTrue(broadcastDone.isDone());
        assertNull(text(AutoReciever.NOTIFICATION_ID));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The alarm is set again for the stored time.
        Calendar next = Calendar.getInstance();
        // peek leaves the alarm queued. The earlier alarm was already removed when it fired.
        next.setTimeInMillis(shadowOf(alarmManager).peekNextScheduledAlarm().triggerAtTime);
        assertEquals(6, next.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, next.get(Calendar.MINUTE));

        JobInfo job = shadowOf((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(17017);
        assertEquals(UpdateJob.class.getName(), job.getService().getClassName());
        // The job is started directly with null parameters. Its effect is the service start it
        // leaves behind.
        Robolectric.buildService(UpdateJob.class).create().get().onStartJob(null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(AutoUpdateService.class.getName(), start.getComponent().getClassName());

        assertEquals("Forms are updated.No App update is available.", runUpdate(start));
        // Keys have the form "id:version", so form 12 at 1.0 is gone and 14 is unchanged.
        assertEquals(new HashSet<>(Arrays.asList("12:1.5", "14:2.0")), db.getAllFormVersionsFromDB().keySet());
        assertEquals(0, db.getDao(Locations.class).queryForEq("LOCATION_CODE", "BS999").size());
        assertEquals(4, db.getDao(Locations.class).countOf());
        // Exactly one completion broadcast is sent for the whole run.
        assertEquals(Collections.singletonList(UpdateScheduler.ACTION_UPDATE_COMPLETED), broadcasts);
    }

    @Test
    public void theAlarmWithoutNetworkNotifiesTheFailureAndWaitsForTheNextDay() throws Exception {
        switchToGroup(1);
        // With no active network info, the alarm's work fails before any job is scheduled.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        UpdateScheduler.getInstance(app).scheduleAlarm(11, 55, 1);

        fireTheAlarm();
        later(4);
        // The short text and the expanded text of the failure notification are checked separately.
        assertEquals("Internet error", text(5));
        assertEquals(app.getString(R.string.updateFailed),
                shadowOf(notifications).getNotification(5).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertNull(shadowOf((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(17017));
        // The alarm is still set for the next day, although no job was queued.
        assertTrue(shadowOf(alarmManager).peekNextScheduledAlarm() != null);
    }

    @Test
    public void aNewerAppIsDownloadedAndAnApkThatIsNotThisAppsIsDropped() throws Exception {
        switchToGroup(1);
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // The archive below reuses these signatures, so the downloaded file passes the signature
        // comparison.
        installed.signatures = new Signature[] {new Signature("a1b2c3")};
        // What the device's package parser reads from the downloaded file.
        File apk = new File(Environment.getExternalStorageDirectory(), "ManageAssets.apk");
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = installed.signatures;
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        byte[] bytes = "apk of version 2".getBytes("UTF-8");
        server.setAppVersion(2, "2.0");
        server.setApk(bytes);
        Intent start = new Intent(app, AutoUpdateService.class);

        assertEquals("No Form update is available.App update is available.", runUpdate(start));
        // The bytes served by the server are written unchanged to ManageAssets.apk on external
        // storage.
        assertTrue(Arrays.equals(bytes, Files.readAllBytes(apk.toPath())));
        Notification install = shadowOf(notifications).getNotification(1368);
        Intent opens = shadowOf(install.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        // The install notification opens MainActivity and passes the file path under
        // KEY_DOWNLOADED_PATH.
        assertEquals(apk.getAbsolutePath(), opens.getStringExtra("KEY_DOWNLOADED_PATH"));

        // Clearing notifications first makes the later null check show that no new install
        // notification was posted.
        notifications.cancelAll();
        // A signature that differs from the installed one makes the service delete the file and
        // report the download as stopped.
        archive.signatures = new Signature[] {new Signature("d4e5f6")};
        assertEquals("Error :\n-Downloading the latest app stopped.", runUpdate(start));
        assertFalse(apk.exists());
        assertNull(shadowOf(notifications).getNotification(1368));
    }

    @Test
    public void aNewerAppFromTheStoreOrAWebsiteUrlWithoutItsSiteFolderIsNotDownloadedAndTheUpdateEnds() throws Exception {
        switchToGroup(1);
        server.setAppVersion(2, "2.0");
        // With the store recorded as installer, a newer version is reported as no app update and
        // nothing is downloaded.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        Intent start = new Intent(app, AutoUpdateService.class);
        // The store offers the newer app itself.
        assertEquals("No Form update is available.No App update is available.", runUpdate(start));

        // A WebSiteURL with a folder added to the portal address makes the version check fail with
        // an error.
        prefs.edit().putString("WebSiteURL", server.portalUrl() + "ACME/").commit();
        assertEquals("Error :-Getting issue while check app update.", runUpdate(start));
    }

    @Test
    public void scheduleAlarmSetsTheNextTimeOfDayThatIsStillToCome() {
        UpdateScheduler scheduler = UpdateScheduler.getInstance(app);
        // One hour ahead is still to come today. One hour behind has passed, so it moves to the
        // next day.
        for (int hours : new int[] {1, -1}) {
            Calendar at = Calendar.getInstance();
            at.add(Calendar.HOUR_OF_DAY, hours);
            int hour = at.get(Calendar.HOUR_OF_DAY);
            // Converts the 24-hour hour to a half-day hour and flag, for example 15 becomes 3 with
            // flag 1 and 9 becomes 9 with flag 0.
            scheduler.scheduleAlarm(hour % 12, at.get(Calendar.MINUTE), hour >= 12 ? 1 : 0);
            // Seconds are dropped: the alarm is up to a minute sooner than the hour from now.
            long wait = shadowOf(alarmManager).peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
            // One hour ahead waits 1 hour, and one hour behind waits 23 hours.
            long expected = Duration.ofHours(hours > 0 ? 1 : 23).toMillis();
            assertTrue("wait " + wait, wait <= expected && wait > expected - 61000);
            // Only one alarm is kept, so the second call replaces the first.
            assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
        }
    }

    @Test
    public void formsLeftOffTheServerOrOfAnOlderVersionAreDisabledAndOnlyNewOnesFetched() throws Exception {
        switchToGroup(1);
        // A form of another group, no longer on the server's list for this one.
        new Parser(app).UpdateDbForms(ParserTest.download(app, "9"));
        Intent start = new Intent(app, AutoUpdateService.class);

        // Nothing to fetch: a stale form is disabled only once the network is seen to reach the internet.
        runUpdate(start);
        // Without a validated network, form 21 is kept even though the server list omits it.
        assertEquals(new HashSet<>(Arrays.asList("12:1.0", "14:2.0", "21:1.0")), db.getAllFormVersionsFromDB().keySet());
        networkValidated();
        runUpdate(start);
        assertEquals(new HashSet<>(Arrays.asList("12:1.0", "14:2.0")), db.getAllFormVersionsFromDB().keySet());

        server.setFormVersion("12", "1.5");
        assertEquals("Forms are updated.No App update is available.", runUpdate(start));
        assertEquals(new HashSet<>(Arrays.asList("12:1.5", "14:2.0")), db.getAllFormVersionsFromDB().keySet());
        // The count stays at 4 across this run and the next one, so an update that finds nothing
        // new adds no duplicate rows.
        assertEquals(4, db.getDao(AssessmentForm.class).countOf());
        assertEquals("No Form update is available.No App update is available.", runUpdate(start));
        assertEquals(4, db.getDao(AssessmentForm.class).countOf());

        // A server out of reach disables none of them.
        server.stop();
        // With the server unreachable, the run fetches nothing and disables no form.
        runUpdate(start);
        assertEquals(new HashSet<>(Arrays.asList("12:1.5", "14:2.0")), db.getAllFormVersionsFromDB().keySet());
    }
}
