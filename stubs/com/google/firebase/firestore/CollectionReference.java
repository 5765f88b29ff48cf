package com.google.firebase.firestore;

/**
 * Stand-in for Firestore's CollectionReference (see FirebaseFirestore).
 */
public class CollectionReference {

    private final FirebaseFirestore firestore;
    private final String path;

    CollectionReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    /**
     * No path check here, unlike Firestore, which rejects invalid document paths.
     */
    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, path + "/" + documentPath);
    }
}
