/*
 * Writes the device's position and its user profile to Cloud Firestore under a per-company
 * document. The constructor derives the company code from a stored URL and binds two locations
 * under the company: this device's document in Live Tracking and the Tracking History collection.
 * It then pushes the profile at once. Each writeLocation call adds a history entry and overwrites
 * the live document, but only while the stored token flag is true. A permission-denied failure
 * either requests a new token or clears that flag, so the next write becomes a token request.
 * tokenFetchInProgress stops a second fetch from starting while one is marked as running.
 */
package pelnerel.busstop.tracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;

import com.busstop.manage.R;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import pelnerel.busstop.AsyncTasks.GetFirebaseToken;
import pelnerel.busstop.NetworkHelper;

public class FirestoreTracker {
    private CollectionReference historyCollection;
    private Context context;
    private String companyCode;
    private String deviceId;
    private String deviceModel;
    private SharedPreferences prefs;
    private DocumentReference companyDoc;
    private DocumentReference liveTrackingDoc;
    /**
     * The field is static, so every instance shares it. requestToken only ever sets it to true,
     * and while it is true no further token fetch is started from here.
     */
    public static boolean tokenFetchInProgress = false;
    /**
     * These static formats are shared by every instance. The US locale keeps month abbreviations
     * in English whatever the device language is.
     */
    private static final SimpleDateFormat dayFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.US);

    public FirestoreTracker(Context context) {
        this.context = context;
        deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String websiteUrl = prefs.getString("WebSiteURL", "");
        // Takes the text after "Asset/", drops "/website" and upper-cases the rest, so a URL
        // ending in Asset/abc/website gives ABC. If the URL has no "Asset/", as with the empty
        // default, index 1 does not exist and the constructor throws.
        companyCode = websiteUrl.split("Asset/")[1].replace("/website", "").toUpperCase();
        companyDoc = FirebaseFirestore.getInstance().collection("Company").document(companyCode);
        // There is one live document per device, keyed by ANDROID_ID, so each write replaces the
        // previous position.
        liveTrackingDoc = companyDoc.collection("Live Tracking").document(getDeviceId());
        historyCollection = companyDoc.collection("Tracking History");
        // This starts a Firestore write from inside the constructor, so prefs and companyDoc must
        // already be set above.
        updateUserProfile();
    }

    /**
     * Reads ANDROID_ID once and caches it. A null or empty result is read again on the next call.
     */
    private String getDeviceId() {
        if (deviceId != null && deviceId.length() > 0) return deviceId;
        return deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Does nothing when offline or when a fetch is already marked as in progress. Otherwise it
     * marks a fetch as started and runs the GetFirebaseToken task.
     */
    private void requestToken() {
        if (new NetworkHelper(context).isConnected()) {
            if (!tokenFetchInProgress) {
                tokenFetchInProgress = true;
                new GetFirebaseToken(context, prefs).execute();
            }
        }
    }

    /**
     * Only the GPS provider counts here; network-based location is not checked.
     */
    boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Nothing is written while the stored token flag is false; a new token is requested instead.
     */
    void writeLocation(double lat, double lng, String androidId, double speed, String batteryLevel, String timestamp, String accuracy, double distanceFromLastLoc) {
        // The flag is read fresh on each call. Clearing it in the live-tracking failure handler
        // below therefore sends the next call to the token request.
        if (prefs.getBoolean(context.getString(R.string.isTokenValid), false)) {
            Map<String, Object> liveTrackingObj = new HashMap<>();
            liveTrackingObj.put("latitude", lat);
            liveTrackingObj.put("longitude", lng);
            liveTrackingObj.put("deviceID", androidId);
            liveTrackingObj.put("deviceModel", deviceModel);
            liveTrackingObj.put("speed", speed);
            liveTrackingObj.put("battery", batteryLevel);
            liveTrackingObj.put("time", timestamp);
            liveTrackingObj.put("accuracy", accuracy);
            liveTrackingObj.put("distanceFromLastLocInMeter", distanceFromLastLoc);
            liveTrackingObj.put("userLoggedin", prefs.getBoolean(context.getString(R.string.UserLoggedin), false));
            liveTrackingObj.put("userName", Objects.requireNonNull(prefs.getString("SupervisorName", "")));
            liveTrackingObj.put("fullName", Objects.requireNonNull(prefs.getString(context.getResources().getString(R.string.SupervisorFullName), "")));
            // The history path is Tracking History / SupervisorId / current day in dd-MMM-yyyy /
            // timestamp. One day's fixes for a user share a collection, and a repeated timestamp
            // overwrites its entry.
            historyCollection
                    .document(Objects.requireNonNull(prefs.getString("SupervisorId", "")))
                    .collection(dayFormat.format(new Date()))
                    .document(timestamp)
                    .set(liveTrackingObj)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.d("onSuccess", "Data successfully written in Tracking History");
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.e("onFailure", "Error writing Tracking History", e);
                    // Only a permission-denied failure requests a token; any other failure is just
                    // logged.
                    if (e.getMessage().contains("PERMISSION_DENIED")) {
                        requestToken();
                    }
                }
            });
            // userId is added only after the history write call has been made, and it goes into
            // the map handed to the live write.
            liveTrackingObj.put("userId", Objects.requireNonNull(prefs.getString(context.getResources().getString(R.string.SupervisorId), "")));

            liveTrackingDoc.set(liveTrackingObj)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.d("onSuccess", "Data successfully written in live tracking");
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.e("onFailure", "Error writing live tracking", e);
                    if (e.getMessage().contains("PERMISSION_DENIED")) {
                        // Here the token flag is cleared instead of a token being requested. The
                        // next writeLocation call then takes the else branch and requests one.
                        prefs.edit().putBoolean(context.getString(R.string.isTokenValid), false).apply();
                    }
                }
            });

        } else {
            //request new token
            requestToken();
            Log.e("FireStore token", "Expired");
        }
    }

    /**
     * Replaces the Users document keyed by SupervisorId with the current profile, GPS state and
     * live-tracking preference. It is called from the constructor and again by TrackerService
     * whenever location availability changes.
     */
    public void updateUserProfile() {
        CollectionReference usersCollectionRef = companyDoc.collection("Users");
        Map<String, Object> userObject = new HashMap<>();

        userObject.put("userName", Objects.requireNonNull(prefs.getString("SupervisorName", "")));
        userObject.put("userId", Objects.requireNonNull(prefs.getString("SupervisorId", "")));
        userObject.put("fullName", Objects.requireNonNull(prefs.getString(context.getResources().getString(R.string.SupervisorFullName), "")));
        userObject.put("deviceModel", deviceModel);
        userObject.put("androidOs", Build.VERSION.SDK_INT);
        userObject.put("appVersion", 70);
        userObject.put("GPS", isGpsEnabled());
        // This stamps the time of this profile write, not the moment GPS was switched.
        userObject.put("GPS_Modified", timeFormat.format(new Date()));
        userObject.put("Tracking", prefs.getBoolean("KEY_LIVE_TRACKING", false));

        usersCollectionRef.document(Objects.requireNonNull(prefs.getString("SupervisorId", "")))
                .set(userObject)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.e("Firebase", "User updated...");
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                System.out.println("Failed User insertion... " + e.getMessage());
                // Unlike the location writes, this check needs the exact full message text, so any
                // other wording of a permission failure is only logged.
                if (e.getMessage().equals("PERMISSION_DENIED: Missing or insufficient permissions.")) {
                    requestToken();
                }
            }
        });
    }
}
