/*
 * Application subclass whose startup sets up the database helper and notification channels, logs
 * the device's Android ID, and tags Crashlytics reports with the stored supervisor identity if a
 * user is logged in.
 */
package pelnerel.busstop;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.busstop.manage.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import pelnerel.busstop.autoservice.notification.NotificationHelper2;
import pelnerel.busstop.utilities.DatabaseManager;

public class ApplicationClass extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		DatabaseManager.init(this);
		NotificationHelper2.createChannels(getApplicationContext());
		logAndroidId();
		reportUserToCrashlytics();
	}

	public void reportUserToCrashlytics() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Crashlytics keys are set only when the logged-in flag is true; each stored value falls
		// back to an empty string.
		if (preferences.getBoolean(getString(R.string.UserLoggedin), false)) {
			String mUserId = preferences.getString(getString(R.string.SupervisorId), "");
			String mUserName = preferences.getString(getString(R.string.SupervisorName), "");
			String companyName = preferences.getString("WebSiteURL", "");
			// There is no separator between the id and the name label, so id "7" and name "Ann"
			// give "userID->7mUsername->Ann".
			String userDescription = "userID->" + mUserId + "mUsername->" + mUserName;
			FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
			crashlytics.setCustomKey("companyName", companyName);
			crashlytics.setCustomKey("mUserId", mUserId);
			crashlytics.setCustomKey("mUserName", mUserName);
			crashlytics.setUserId(userDescription);
		}
	}

	public void logAndroidId(){
		String android_id = Settings.Secure.getString(this.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// Logged at error level under the tag "key".
		Log.e("key",android_id);
	}
}
