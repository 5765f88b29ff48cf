package pelnerel.busstop;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.busstop.manage.R;

/**
 * Network checks for the screens and the background jobs, the alert shown when there is no
 * network, and the time formats of the assessment upload. A session's start time is written and
 * read back with START_TIME_FORMAT; the uploaded XML carries its times in TIME_FORMAT.
 */
public class NetworkHelper {
    /**
     * This is a 12-hour clock with an AM/PM marker, so 14:05:00 is written as 02:05:00 PM. Reading
     * it back needs this same pattern. The marker's text depends on the formatter's locale.
     */
    public static final String START_TIME_FORMAT = "yyyy-MM-dd hh:mm:ss a";
    /**
     * This is a 24-hour clock with no marker, so the same time is written as 14:05:00.
     */
    public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final Context context;
    private boolean connected;

    public NetworkHelper(Context context) {
        this.context = context;
        // The first check runs here, so isConnected() has an answer before anyone calls
        // checkConnection.
        checkConnection(context);
    }

    /**
     * True when the device has an active network that is connected or connecting.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager counts as not connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * True when the system has checked that the active network reaches the internet.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = manager == null ? null : manager.getNetworkCapabilities(manager.getActiveNetwork());
        // A validated network has passed the system's internet check. So this can be false while
        // isConnected is true, for example behind a sign-in portal.
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * The id of the signed-in supervisor, sent with each uploaded assessment.
     */
    public static String getLoggerId(Context context) {
        // Returns an empty string when no supervisor id is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.SupervisorId), "");
    }

    /**
     * Checks the network now and keeps the answer for isConnected().
     */
    public boolean checkConnection(Context context) {
        connected = isConnected(context);
        return connected;
    }

    /**
     * The answer of the last check: the one made on construction or by checkConnection.
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Checks again instead of returning the last answer, and stores the new one.
     */
    public boolean isNetworkAvailable() {
        return checkConnection(context);
    }

    /**
     * Showing a dialog needs an Activity context. An application context is not enough.
     */
    public void showNetworkAlert() {
        new AlertDialog.Builder(context)
                .setTitle("No Network")
                .setMessage("Network Error! Please check internet connection and try again")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public void showNetworkError() {
        showNetworkAlert();
    }

    public void showNoConnectionDialog() {
        showNetworkAlert();
    }
}
