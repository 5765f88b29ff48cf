/*
 * Decides whether the device's location setting allows both GPS and network positioning. From
 * KitKat on it reads LOCATION_MODE; before that it reads the allowed-providers string.
 */
package pelnerel.busstop.tracking;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import pelnerel.busstop.utilities.Util;

class LocationModeChecker {
    /**
     * TrackerService uses this as its foreground notification id, so its notify calls replace that
     * notification.
     */
    static int NOTIFICATION_ID = 242441;

    static boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                // Both sensors-only mode and off return false.
                return locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY || locationMode == Settings.Secure.LOCATION_MODE_BATTERY_SAVING;
            } catch (Settings.SettingNotFoundException e) {
                // A missing setting is reported and counted as disabled.
                Util.POST_EXCEPTION(e);
                return false;
            }
        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // Both provider names must appear in the allowed list.
            return locationProviders.contains(LocationManager.GPS_PROVIDER) && locationProviders.contains(LocationManager.NETWORK_PROVIDER);
        }
    }

}
