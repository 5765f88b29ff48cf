/*
 * Holds preference key names, each equal to its own text, and a minimum window of one day.
 */
package pelnerel.busstop.utilities;

import android.app.AlarmManager;

public interface PrefConstant {
    String KEY_LIVE_TRACKING = "KEY_LIVE_TRACKING";
    String KEY_AM_PM = "KEY_AM_PM";
    String KEY_HOUR = "KEY_HOUR";
    String KEY_MINUTE = "KEY_MINUTE";
    String KEY_SERVICE_FORM_UPDATE = "KEY_SERVICE_FORM_UPDATE";
    String KEY_LAST_UPDATE_TIME = "KEY_LAST_UPDATE_TIME";
    /**
     * AlarmManager.INTERVAL_DAY, which is 86,400,000 milliseconds.
     */
    long MIN_WINDOW_TIME= AlarmManager.INTERVAL_DAY;
}
