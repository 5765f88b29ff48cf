package pelnerel.busstop;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start: Robolectric boots it as Android would, building the Application that the
 * manifest names. Run with
 * mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * (the name has no Test suffix, so the normal test run skips it). The launcher activity is not
 * written yet, so for now only the Application is booted.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Booted " + app.getClass().getName() + " (" + app.getPackageName() + ").");
        System.out.println("Launcher " + (launcher == null ? "none" : launcher.getComponent().getClassName())
                + " is not written yet: only the Application was booted.");
    }
}
