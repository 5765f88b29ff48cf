/*
 * Reports exceptions to Firebase Crashlytics and to logcat, reads package information from a
 * PackageManager, and manages one location-settings alert. showLocationSettingsDialog and
 * closeDialog share the static dialog field, so either of them can replace or close the dialog the
 * other one opened.
 */
package pelnerel.busstop.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Util
{
    private static final String KEY_CRASH_MESSAGE = "KEY_CRASH_MESSAGE";
    /**
     * Static, so only one dialog exists across the app; it holds the Context it was built with
     * until it is closed, when it is dropped.
     */
    static AlertDialog dialog;
    /**
     * Used throughout the package as the catch handler: it sends the message, or "" when the
     * message is null, as a Crashlytics log line, records the throwable itself, and prints the
     * stack trace.
     */
    public static void POST_EXCEPTION(Throwable e)
    {
        FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
        instance.log(e.getMessage()!=null?e.getMessage():"");
        instance.recordException(e);

        Log.e(KEY_CRASH_MESSAGE, e.getMessage()!=null?e.getMessage():"");

        e.printStackTrace();


    }

    /**
     * Clearing the field even when the dialog is not showing lets the next
     * showLocationSettingsDialog build a new one.
     */
    public static void closeDialog() {
        if (dialog!=null)
        {
            if (dialog.isShowing())
                dialog.dismiss();
            dialog = null;
        }
    }
    /**
     * An uninstalled package makes getPackageInfo throw, so this returns -1 and also reports that
     * exception to Crashlytics.
     */
    public static int getPackageVersion(String packageName
            , PackageManager packageManager)
    {
        try
        {
            return packageManager.getPackageInfo(packageName, 0).versionCode;
        }
        catch(Exception e)
        {
            POST_EXCEPTION(e);
        }
        return -1;

    }




    /**
     * Gives false for an uninstalled package, after reporting the lookup exception in the same way
     * as getPackageVersion.
     */
    public static boolean isPackageInstalled(String packageName, PackageManager packageManager)
    {
        try
        {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            if (packageInfo != null)
            {
                return true;
            }
        }
        catch(Exception e)
        {
            POST_EXCEPTION(e);

        }
        return false;
    }

    /**
     * When a dialog is already showing, it is dismissed and the method calls itself, so a new
     * dialog is built with the Context passed now.
     */
    public static void showLocationSettingsDialog(final Context context) {

        if (dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
            showLocationSettingsDialog(context);
        }
        else
        {
            // The dialog cannot be cancelled, so its only way out is the button, which opens the
            // system location settings, shows a toast and clears the shared field.
            dialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK)
                    .setMessage("To continue, turn on device location")
                    .setTitle("Alert")
                    .setCancelable(false)
                    .setNeutralButton("Location Settings",
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    Intent myIntent = new Intent(
                                            android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    context.startActivity(myIntent);
                                    Toast.makeText(context, "Turn on device location"
                                            , Toast.LENGTH_LONG).show();
                                    dialogInterface.cancel();
                                    dialog = null;

                                }
                            }).create();
            dialog.show();
        }
    }
}
