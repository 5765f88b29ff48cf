package com.google.firebase.firestore;

import java.util.Map;

/**
 * Stand-in for Firestore's DocumentSnapshot (see FirebaseFirestore): the fields a document held
 * when it was read, or null when there was no such document.
 */
public class DocumentSnapshot {

    private final Map<String, Object> data;

    DocumentSnapshot(Map<String, Object> data) {
        this.data = data;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
