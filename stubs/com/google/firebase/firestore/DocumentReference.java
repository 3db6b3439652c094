/*
 * Stand-in for Cloud Firestore's document reference: reads and writes one document of FirebaseFirestore.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore db;
    private final String collection;
    private final String id;

    DocumentReference(FirebaseFirestore db, String collection, String id) {
        this.db = db;
        this.collection = collection;
        this.id = id;
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(id, db.read(collection, id)));
    }

    /**
     * Written at once with an already finished task, unlike Firestore's task.
     */
    public Task<Void> set(Map<String, Object> data) {
        db.write(collection, id, data, false);
        return Tasks.forResult(null);
    }

    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        db.write(collection, id, data, options.merge);
        return Tasks.forResult(null);
    }
}
