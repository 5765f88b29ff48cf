/*
 * Handles only the providers-changed broadcast. The GPS provider state decides the branch taken,
 * and the overall location mode chooses between the two service warnings.
 */
package pelnerel.busstop.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Log;

import java.util.Objects;

import pelnerel.busstop.utilities.Util;

/**
 * TrackerService registers it with itself while it tracks, so a change of the location providers
 * restarts or warns through the service; with no service it shows or closes the location dialog.
 */
public class GpsProvidersReceiver extends BroadcastReceiver {

    /**
     * This may be null, and a null service selects the dialog branch instead of the service calls.
     */
    private TrackerService service;

    GpsProvidersReceiver(TrackerService service) {
        this.service = service;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        // matches treats the constant as a regular expression. A broadcast without an action
        // throws here through requireNonNull.
        if (LocationManager.PROVIDERS_CHANGED_ACTION.matches(Objects.requireNonNull(action))) {
            Log.i("GpsBroadCastReceiver", "Location Providers changed");
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (service != null) {
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // Restarts only when the service is not already tracking, so repeated
                    // broadcasts while fixes are arriving do nothing.
                    if (!service.isLiveTracking()) {
                        service.restartLocationUpdates();
                    }
                } else {
                    // With GPS off and a mode that is neither high accuracy nor battery saving,
                    // the poor-mode warning is shown; otherwise the GPS-unavailable warning is
                    // shown.
                    if (!LocationModeChecker.isLocationEnabled(context)) {
                        service.showPoorModeNotification();
                    } else {
                        service.showGpsUnavailableNotification();
                    }
                }
            } else {
                // Dialog errors are printed and swallowed so that the broadcast still finishes.
                try {
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        Util.showLocationSettingsDialog(context);
                    } else {
                        Util.closeDialog();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
