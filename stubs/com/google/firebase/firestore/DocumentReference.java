package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firestore's DocumentReference (see FirebaseFirestore). set() takes a Map of fields
 * and replaces the document with a copy of it.
 */
public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + collectionPath);
    }

    /**
     * Only a Map is accepted here, while Firestore also takes plain objects and writes their
     * fields.
     */
    public Task<Void> set(Object data) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            return Tasks.forException(new Exception("PERMISSION_DENIED: Missing or insufficient permissions."));
        }
        synchronized (firestore.documents) {
            firestore.documents.put(path, new HashMap<>((Map<String, Object>) data));
        }
        return Tasks.forResult(null);
    }

    public Task<DocumentSnapshot> get() {
        synchronized (firestore.documents) {
            return Tasks.forResult(new DocumentSnapshot(firestore.documents.get(path)));
        }
    }
}
