/*
 * Stand-in for Cloud Firestore's field value sentinels: serverTimestamp() is stored as the write's time.
 */
package com.google.firebase.firestore;

public class FieldValue {

    private static final FieldValue SERVER_TIMESTAMP = new FieldValue();

    private FieldValue() {
    }

    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }
}
