/*
 * Stand-in for Cloud Firestore's collection: the documents that FirebaseFirestore keeps under one name.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class CollectionReference {

    private final FirebaseFirestore db;
    private final String name;

    CollectionReference(FirebaseFirestore db, String name) {
        this.db = db;
        this.name = name;
    }

    public DocumentReference document(String id) {
        return new DocumentReference(db, name, id);
    }

    public Task<QuerySnapshot> get() {
        return Tasks.forResult(new QuerySnapshot(db.readAll(name)));
    }
}
