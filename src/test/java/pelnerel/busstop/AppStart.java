package pelnerel.busstop;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.server.AssetServer;

/**
 * The app's start: Robolectric boots it as Android would. It starts the server stand-in, points
 * the three settings at it, builds the Application and launches the activity that the manifest
 * names as launcher, saves its first screen to target/first-screen.png and prints its texts. Run
 * with
 * mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * (the name has no Test suffix, so the normal test run skips it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AssetServer server = AssetServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the three settings are stored before the launch below
        // reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("PortalURL", server.portalUrl())
                .putString("AppFilesURL", server.appFilesUrl())
                .putString("S3Endpoint", server.s3Endpoint())
                .commit();
        // This is null if the manifest names no launcher activity, and then the next lines throw.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Booted " + app.getClass().getName() + " (" + app.getPackageName() + "); server stand-in at "
                + server.baseUrl() + ".");
        System.out.println("Launcher: " + launcher.getComponent().getClassName());

        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcherClass = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        // setup() runs create, start, post-create, resume and visible, so the screen is laid out
        // before it is drawn.
        Activity activity = Robolectric.buildActivity(launcherClass, launcher).setup().get();
        View screen = activity.getWindow().getDecorView();
        // Width and height are only nonzero after layout. createBitmap throws on zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Real pixels are drawn only because the class runs in native graphics mode. Without it,
        // the PNG would come out blank.
        screen.draw(new Canvas(bitmap));
        File png = new File("target/first-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("First screen (" + screen.getWidth() + "x" + screen.getHeight() + ") saved to " + png.getPath() + "; its texts:");
        printTexts(screen);
        server.stop();
    }

    private static void printTexts(View view) {
        // Lists only visible texts that are not empty, so hidden views stay out of the output.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Walks the views depth-first in child order, so texts print in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
