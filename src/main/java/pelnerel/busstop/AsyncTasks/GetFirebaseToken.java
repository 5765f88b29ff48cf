/*
 * Requests a Firebase custom token from the SOAP service in the background, then on the main
 * thread signs in to FirebaseAuth with it and marks the token as valid in the caller's
 * preferences. The FirebaseAuth instance is kept in MainActivity's static field. The shared
 * FirestoreTracker.tokenFetchInProgress flag is reset once sign-in completes, whether it succeeded
 * or not, or at once when no token arrived.
 */
package pelnerel.busstop.AsyncTasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.busstop.manage.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

import pelnerel.busstop.MainActivity;
import pelnerel.busstop.tracking.FirestoreTracker;
import pelnerel.busstop.utilities.Util;
import pelnerel.busstop.utilities.SoapHandler;

public class GetFirebaseToken extends AsyncTask<Void, Integer, String> {
    private Context context;
    private SharedPreferences preferences;

    public GetFirebaseToken(Context context, SharedPreferences preferences) {
        this.context = context;
        this.preferences = preferences;
    }

    @Override
    protected String doInBackground(Void... voids) {
        return fetchFirebaseToken();
    }

    private String fetchFirebaseToken() {
        // Null here stands for a failed call and skips the sign-in in onPostExecute.
        String response = null;
        try {
            SoapHandler soapHandler = new SoapHandler(context);
            response = soapHandler.callSoapMethod("http://tempuri.org/GetAssetTrackingFirebaseCustomToken", "GetAssetTrackingFirebaseCustomToken", null);
        } catch (IOException | XmlPullParserException ex) {
            Util.POST_EXCEPTION(ex);
        }
        // Only whether a token arrived is logged, never the token itself
        Log.e("Firebase Token==", "" + (response != null));
        return response;
    }

    @Override
    protected void onPostExecute(final String result) {
        super.onPostExecute(result);
        // Assigned before the null check, so the static field is set even when no token came back.
        MainActivity.firebaseAuth = FirebaseAuth.getInstance();
        if (result != null) {
            MainActivity.firebaseAuth.signInWithCustomToken(result)
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                Log.e("LoggedIn To Firebase", MainActivity.firebaseAuth.getCurrentUser().getUid());
                                MainActivity.firebaseAuth.getCurrentUser();
                                // Written to the preferences object the caller supplied, not
                                // necessarily the default ones.
                                preferences.edit().putBoolean(context.getString(R.string.isTokenValid), true).apply();
                            } else
                                Log.e("Login To Firebase", "Firebase Auth Error");
                            // Runs inside the completion callback, so the flag stays set until
                            // Firebase has answered.
                            FirestoreTracker.tokenFetchInProgress = false;
                        }
                    });
        } else {
            Log.e("Login To Firebase","Error while getting token");
            FirestoreTracker.tokenFetchInProgress = false;
        }
    }

}
