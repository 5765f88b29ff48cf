package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Cloud Firestore, a Google cloud database this app can't reach. It keeps the
 * documents it is given in memory, by path, so that what is written can be read back with
 * DocumentReference.get(). Like a database whose rules admit signed-in users only, a write fails
 * with PERMISSION_DENIED while no one is signed in to FirebaseAuth.
 */
public class FirebaseFirestore {

    private static FirebaseFirestore instance;
    final Map<String, Map<String, Object>> documents = new HashMap<>();

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }
}
