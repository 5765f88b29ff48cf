package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;

/**
 * Stand-in for Firebase Authentication, a Google sign-in service this app can't reach. A custom
 * token is a JWT whose payload names the user in its "uid" claim: signing in with one makes that
 * user the current user; a token that can't be read fails the returned Task. No signature is
 * checked and nothing leaves the device.
 */
public class FirebaseAuth {

    private static FirebaseAuth instance;
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        try {
            String payload = new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE), "UTF-8");
            currentUser = new FirebaseUser(new JSONObject(payload).getString("uid"));
            source.setResult(new AuthResult() { });
        } catch (Exception e) {
            source.setException(new IllegalArgumentException("The custom token format is incorrect.", e));
        }
        // Already complete here; the real sign-in finishes later, after a server round trip.
        return source.getTask();
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }
}
