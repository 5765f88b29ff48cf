package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's FirebaseUser (see FirebaseAuth): the signed-in user and its uid.
 */
public class FirebaseUser {

    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
