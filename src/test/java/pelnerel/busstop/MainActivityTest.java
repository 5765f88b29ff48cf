package pelnerel.busstop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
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
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private AssetServer server;

    @Before
    public void startServer() throws Exception {
        server = AssetServer.start(0);
        prefs.edit().putString("PortalURL", server.portalUrl()).putString("AppFilesURL", server.appFilesUrl())
                .putString("S3Endpoint", server.s3Endpoint()).commit();
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The service set up as a company login or the QR code would leave it. */
    private void configureService() {
        prefs.edit().putString("WebServiceURL", server.serviceUrl()).putString("WebSiteURL", server.webSiteUrl())
                .putString("WebServiceUsername", "acme-service").putString("WebServicePassword", "svc-7Hq2").commit();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /** The menu of the action bar, as the activity last prepared it. */
    private static Menu menuOf(MainActivity activity) {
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
        Intent intent = new Intent(app, MainActivity.class).putExtra("KEY_DOWNLOADED_PATH", apk.getAbsolutePath());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.busstop.manage.fileprovider/external/ManageAssets.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
