/*
 * Tests MainActivity and what it opens against a local server started fresh for each test. These
 * are the company and user login dialogs, group selection, QR set-up through
 * AutoConfigurationActivity, backup and restore, and the installer hand-off. The @Before hook
 * stores the portal, app-files and S3 addresses in default preferences and makes AsyncTasks run
 * inline. A click therefore runs its background step at once, and idle() delivers whatever was
 * posted to the main looper. Tests that need the SOAP service call configureService() first.
 */
package pelnerel.busstop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.busstop.manage.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import pelnerel.busstop.Models.XmlModels.AssessmentForm;
import pelnerel.busstop.Models.XmlModels.AssetItem;
import pelnerel.busstop.Models.XmlModels.AssetItemQuestion;
import pelnerel.busstop.Models.XmlModels.Building;
import pelnerel.busstop.Models.XmlModels.LocationType;
import pelnerel.busstop.Models.XmlModels.Locations;
import pelnerel.busstop.Models.XmlModels.Option;
import pelnerel.busstop.Models.XmlModels.Orders;
import pelnerel.busstop.Models.XmlModels.Pages;
import pelnerel.busstop.Models.XmlModels.Recommendation;
import pelnerel.busstop.Models.XmlModels.Vehicle;
import pelnerel.busstop.Models.XmlModels.VehicleType;
import pelnerel.busstop.utilities.DatabaseHelper;
import pelnerel.busstop.utilities.DatabaseManager;
import standin.server.AssetServer;

/** The main screen's jobs against the server stand-in; AsyncTasks run inline on the calling thread. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The same default preferences the activity reads, so values written here steer what it shows
     * and does.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private AssetServer server;

    @Before
    public void startServer() throws Exception {
        server = AssetServer.start(0);
        prefs.edit().putString("PortalURL", server.portalUrl()).putString("AppFilesURL", server.appFilesUrl())
                .putString("S3Endpoint", server.s3Endpoint()).commit();
        // Each AsyncTask's background step runs synchronously on the submitting thread. One test
        // swaps in its own executor to hold a load back.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The service set up as a company login or the QR code would leave it. */
    private void configureService() {
        // commit() so the service settings are stored before the next click or launch reads them.
        prefs.edit().putString("WebServiceURL", server.serviceUrl()).putString("WebSiteURL", server.webSiteUrl())
                .putString("WebServiceUsername", "acme-service").putString("WebServicePassword", "svc-7Hq2").commit();
    }

    private static void idle() {
        // Runs every due message on the paused main looper, such as fragment transactions,
        // AsyncTask results and toasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Resolving the launch intent also checks that the manifest's launcher entry points at
        // MainActivity.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /** The menu of the action bar, as the activity last prepared it. */
    private static Menu menuOf(MainActivity activity) {
        // invalidateOptionsMenu only schedules the rebuild; idle() runs it so the returned menu
        // reflects the current preferences.
        activity.invalidateOptionsMenu();
        idle();
        return ((androidx.appcompat.widget.Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    private static String text(Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherShowsMainActivityWithTheMenuOfTheLoginState() {
        MainActivity activity = launch();
        Menu menu = menuOf(activity);
        assertTrue(menu.findItem(R.id.action_company_login).isVisible());
        assertTrue(menu.findItem(R.id.action_user_login).isVisible());
        assertFalse(menu.findItem(R.id.action_group).isVisible());
        assertTrue(menu.findItem(R.id.action_settings).isVisible());
        assertEquals("Log in from the menu", text(activity, R.id.tv_user));
        // A first launch without permissions asks for both location permissions and external
        // storage in one request.
        assertEquals(java.util.Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE), java.util.Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once all three are granted, a fresh launch asks for nothing.
        assertNull(shadowOf(launch()).getLastRequestedPermission());

        // No relaunch: the login state is read again when the menu is prepared, and the user line
        // changes with it.
        prefs.edit().putBoolean("UserLoggedin", true).putString("SupervisorFullName", "John Doe").commit();
        menu = menuOf(activity);
        assertFalse(menu.findItem(R.id.action_company_login).isVisible());
        assertFalse(menu.findItem(R.id.action_user_login).isVisible());
        assertTrue(menu.findItem(R.id.action_group).isVisible());
        assertTrue(menu.findItem(R.id.action_backup).isVisible());
        assertEquals("Logged in as John Doe", text(activity, R.id.tv_user));
    }

    @Test
    public void updateNotificationHandsTheApkToThePackageInstaller() {
        File apk = new File(android.os.Environment.getExternalStorageDirectory(), "ManageAssets.apk");
        // A path given under this extra at start is turned into a FileProvider content URI and
        // handed to the package installer.
        Intent intent = new Intent(app, MainActivity.class).putExtra("KEY_DOWNLOADED_PATH", apk.getAbsolutePath());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The path relative to external storage follows the external segment of the provider URI.
        assertEquals("content://com.busstop.manage.fileprovider/external/ManageAssets.apk", install.getData().toString());
        // The installer can read the file only through this grant.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void companyLoginStoresTheUserServiceAndAwsKeys() {
        MainActivity activity = launch();
        // The company login is a fragment tagged "login"; idle() commits the transaction so
        // findFragmentByTag finds it.
        shadowOf(activity).clickMenuItem(R.id.action_company_login);
        idle();
        LoginDialog dialog = (LoginDialog) activity.getFragmentManager().findFragmentByTag("login");
        EditText company = dialog.getView().findViewById(R.id.companyEdiText);
        EditText user = dialog.getView().findViewById(R.id.et_userId);
        EditText password = dialog.getView().findViewById(R.id.et_password);

        user.setText("jdoe");
        password.setText("field123");
        dialog.getView().findViewById(R.id.btn_login).performClick();
        // The missing company is caught before any request, and the error sits on the company
        // field.
        assertEquals("Company Name is Required.", company.getError().toString());

        company.setText("ACME");
        password.setText("wrong");
        dialog.getView().findViewById(R.id.btn_login).performClick();
        idle();
        assertEquals("Invalid user name or password.", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("UserLoggedin", false));
        // The login's orientation lock ends with it.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        password.setText("field123");
        dialog.getView().findViewById(R.id.btn_login).performClick();
        idle();
        // The welcome toast shows the user name in upper case.
        assertEquals("Welcome JDOE", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("UserLoggedin", false));
        assertEquals("42", prefs.getString("SupervisorId", ""));
        assertEquals("John Doe", prefs.getString("SupervisorFullName", ""));
        // A successful company login stores the service address and credentials, the supervisor
        // and the storage keys from the reply. It also closes the dialog and shows the group item.
        assertEquals(server.serviceUrl(), prefs.getString("WebServiceURL", ""));
        assertEquals(server.webSiteUrl(), prefs.getString("WebSiteURL", ""));
        assertEquals("acme-service", prefs.getString("WebServiceUsername", ""));
        assertEquals("AKIASTANDINACME00001", prefs.getString("pref_BucketKey", ""));
        assertEquals("acmeStandInSecretKey0000000000000000000", prefs.getString("pref_SecretKey", ""));
        assertNull(activity.getFragmentManager().findFragmentByTag("login"));
        assertTrue(menuOf(activity).findItem(R.id.action_group).isVisible());
    }

    @Test
    public void userLoginThroughSubmitInputStoresTheUserAndSignsInToFirebase() {
        // Unlike the company login, the user login talks to the configured service, so the service
        // must be set first.
        configureService();
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_user_login);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText user = dialog.findViewById(R.id.et_userId);
        EditText password = dialog.findViewById(R.id.et_password);

        dialog.findViewById(R.id.btn_login).performClick();
        // Empty fields are checked in order, the user name before the password. Pressing GO on the
        // password field runs the same check as the button.
        assertEquals("username is Required.", user.getError().toString());
        user.setText("asmith");
        password.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("password is Required.", password.getError().toString());

        password.setText("field123");
        dialog.findViewById(R.id.btn_login).performClick();
        idle();
        assertEquals("Invalid user name or password.", ShadowToast.getTextOfLatestToast());
        // A refused login keeps the dialog open for another try.
        assertTrue(dialog.isShowing());

        // Cleared so the assertion below proves this login set the Firebase auth object again.
        MainActivity.firebaseAuth = null;
        password.setText("survey456");
        password.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("Welcome ASMITH", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("UserLoggedin", false));
        assertEquals("43", prefs.getString("SupervisorId", ""));
        assertEquals("asmith", prefs.getString("SupervisorName", ""));
        assertEquals("Anna Smith", prefs.getString("SupervisorFullName", ""));
        assertEquals("AKIASTANDINACME00001", prefs.getString("pref_BucketKey", ""));
        // The signed-in uid is the company name from the reply, and isTokenValid is set once
        // sign-in succeeds.
        assertEquals("ACME", MainActivity.firebaseAuth.getCurrentUser().getUid());
        assertTrue(prefs.getBoolean("isTokenValid", false));
    }

    @Test
    public void groupSwitchResetsTheDatabaseAndStoresTheGroupsForms() throws Exception {
        configureService();
        // GroupId 1 is the current group; the list shows it checked at position 0.
        prefs.edit().putBoolean("UserLoggedin", true).putInt("GroupId", 1).commit();
        DatabaseHelper db = DatabaseManager.getInstance().getHelper();
        Locations old = new Locations();
        old.setLocationCode("BS001");
        // A location saved before the switch must be gone afterwards, which shows the database is
        // reset.
        db.getDao(Locations.class).create(old);
        MainActivity activity = launch();

        shadowOf(activity).clickMenuItem(R.id.action_group);
        idle();
        GroupSelectionDialog dialog = (GroupSelectionDialog) activity.getFragmentManager().findFragmentByTag("group");
        ListView groups = dialog.getView().findViewById(R.id.list_groups);
        assertEquals(2, groups.getCount());
        assertEquals("Bus Stops", groups.getItemAtPosition(0).toString());
        assertEquals("Equipment", groups.getItemAtPosition(1).toString());
        assertEquals(0, groups.getCheckedItemPosition());

        // The forms download fails (the service refuses its login): no group is kept, and the
        // switch can be tried again.
        prefs.edit().putString("WebServicePassword", "wrong").commit();
        // Selects the second group, confirms the dialog, then confirms the warning alert that
        // follows.
        shadowOf(groups).performItemClick(1);
        dialog.getView().findViewById(R.id.btn_ok).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("No forms available.", ShadowToast.getTextOfLatestToast());
        // A failed download leaves GroupId at 0, not at the earlier 1.
        assertEquals(0, prefs.getInt("GroupId", -1));
        configureService();
        shadowOf(activity).clickMenuItem(R.id.action_group);
        idle();
        dialog = (GroupSelectionDialog) activity.getFragmentManager().findFragmentByTag("group");
        groups = dialog.getView().findViewById(R.id.list_groups);

        shadowOf(groups).performItemClick(1);
        dialog.getView().findViewById(R.id.btn_ok).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // The second list item carries group id 9; its forms are stored and DataSaved is set.
        assertEquals(9, prefs.getInt("GroupId", 0));
        assertTrue(prefs.getBoolean("DataSaved", false));
        assertEquals("Equipment Inspection", db.getDao(AssessmentForm.class).queryForAll().get(0).getTitle());
        assertEquals(1, db.getDao(AssessmentForm.class).countOf());
        assertEquals(1, db.getDao(Pages.class).countOf());
        assertEquals(1, db.getDao(AssetItem.class).countOf());
        assertEquals(4, db.getDao(AssetItemQuestion.class).countOf());
        assertEquals(7, db.getDao(Option.class).countOf());
        assertEquals(2, db.getDao(Recommendation.class).countOf());
        assertEquals(2, db.getDao(Orders.class).countOf());
        assertEquals(3, db.getDao(LocationType.class).countOf());
        assertEquals(2, db.getDao(VehicleType.class).countOf());
        assertEquals(3, db.getDao(Vehicle.class).countOf());
        assertEquals(5, db.getDao(Building.class).countOf());
        // The row saved before the switch is gone; the four locations are the downloaded ones.
        assertEquals(0, db.getDao(Locations.class).queryForEq("LOCATION_CODE", "BS001").size());
        assertEquals(4, db.getDao(Locations.class).countOf());

        // After the switch the activity restarts itself with CLEAR_TOP, and the group dialog is
        // closed.
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertNull(activity.getFragmentManager().findFragmentByTag("group"));
    }

    @Test
    public void groupDialogThatGetsNoListOrIsClosedWhileLoadingLeavesTheMainScreen() {
        // A service address under the portal that yields no groups, so the dialog opens with an
        // empty list.
        prefs.edit().putBoolean("UserLoggedin", true).putString("WebServiceURL", server.portalUrl()
                + "Other/webService/BusStopClientInterface.asmx").commit();
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_group);
        idle();
        GroupSelectionDialog dialog = (GroupSelectionDialog) activity.getFragmentManager().findFragmentByTag("group");
        assertEquals(0, ((ListView) dialog.getView().findViewById(R.id.list_groups)).getCount());
        dialog.getView().findViewById(R.id.btn_cancel).performClick();

        // Cancelled while the list is on its way.
        configureService();
        java.util.List<Runnable> loads = new java.util.ArrayList<>();
        // AsyncTasks are collected instead of run, so the group load can finish after the dialog
        // is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        shadowOf(activity).clickMenuItem(R.id.action_group);
        idle();
        ((GroupSelectionDialog) activity.getFragmentManager().findFragmentByTag("group")).getView().findViewById(R.id.btn_cancel).performClick();
        // The late load and its delivered result must leave no group dialog behind.
        loads.get(0).run();
        idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("group"));
    }

    /** The set-up QR code's text: "1|" and the base64 DES text of the four settings under the md5 of the passcode. */
    private static String qrPayload(String settings, String passcode) throws Exception {
        // Lower-case hex MD5 of the passcode, zero-padded to 32 digits by %032x. DESKeySpec uses
        // its first 8 bytes as the key.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(passcode.getBytes("UTF8"))));
        // "DES" with no mode resolves to the JCE provider's default transformation,
        // DES/ECB/PKCS5Padding.
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(md5.getBytes("UTF8"))));
        return "1|" + Base64.getEncoder().encodeToString(cipher.doFinal(settings.getBytes("UTF8")));
    }

    private static void enterPasscode(String passcode) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(passcode);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void qrSetUpStoresTheScannedServiceSettings() throws Exception {
        MainActivity activity = launch();
        // The first launch starts the permission request. It is consumed here so the later checks
        // see only the set-up intents.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        idle();
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = settings.getView().findViewById(android.R.id.list);

        // Item 0 of the settings list starts the QR set-up. With no app resolving the scan intent,
        // only a toast appears.
        shadowOf(list).performItemClick(0);
        assertEquals("Please download and install QR Code scanning software!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The scanner is another app: installed, it answers the scan intent.
        PackageInfo scanner = new PackageInfo();
        // Registers a CaptureActivity that answers the SCAN action in the default category, so the
        // scan intent now resolves.
        scanner.packageName = "com.google.zxing.client.android";
        shadowOf(app.getPackageManager()).installPackage(scanner);
        ComponentName capture = new ComponentName(scanner.packageName, scanner.packageName + ".CaptureActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(capture);
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(capture, filter);

        shadowOf(list).performItemClick(0);
        Intent configure = shadowOf(activity).getNextStartedActivity();
        assertEquals(AutoConfigurationActivity.class.getName(), configure.getComponent().getClassName());
        AutoConfigurationActivity configuration = Robolectric.buildActivity(AutoConfigurationActivity.class, configure).setup().get();
        // Building the configuration activity starts the scan at once.
        Intent scan = shadowOf(configuration).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        String site = server.webSiteUrl(), service = server.serviceUrl();
        // The scan returns the four settings, joined by "|", encrypted under passcode 4711.
        shadowOf(configuration).receiveResult(scan, Activity.RESULT_OK, new Intent()
                .putExtra("SCAN_RESULT", qrPayload(site + "|" + service + "|acme-service|svc-7Hq2", "4711")));

        // A wrong passcode is rejected: a toast appears, nothing is stored and the activity stays
        // open for another try.
        enterPasscode("1234");
        assertEquals("Incorrect Passcode", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getString("WebServiceURL", ""));
        assertFalse(configuration.isFinishing());

        // The right passcode stores all four settings and finishes the activity.
        enterPasscode("4711");
        assertEquals(site, prefs.getString("WebSiteURL", ""));
        assertEquals(service, prefs.getString("WebServiceURL", ""));
        assertEquals("acme-service", prefs.getString("WebServiceUsername", ""));
        assertEquals("svc-7Hq2", prefs.getString("WebServicePassword", ""));
        assertTrue(configuration.isFinishing());
    }

    @Test
    public void backupThenRestoreBringsBackTheDatabaseFile() throws Exception {
        MainActivity activity = launch();
        Locations kept = new Locations();
        kept.setLocationCode("BS001");
        DatabaseManager.getInstance().getHelper().getDao(Locations.class).create(kept);

        // The backup copies the database file into AssetsBackup in external storage. The row added
        // afterwards must not survive the restore.
        shadowOf(activity).clickMenuItem(R.id.action_backup);
        File backup = new File(android.os.Environment.getExternalStorageDirectory(), "AssetsBackup/BusStopDB.sqlite");
        assertTrue(backup.length() > 0);
        Locations later = new Locations();
        later.setLocationCode("BS002");
        DatabaseManager.getInstance().getHelper().getDao(Locations.class).create(later);

        shadowOf(activity).clickMenuItem(R.id.action_restore);
        // Restore kills the process, so the app restarts on the restored file.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // The next start opens the restored file.
        DatabaseManager.init(app);
        java.util.List<Locations> locations = DatabaseManager.getInstance().getHelper().getDao(Locations.class).queryForAll();
        // Only the row saved before the backup comes back.
        assertEquals(1, locations.size());
        assertEquals("BS001", locations.get(0).getLocationCode());
    }
}
