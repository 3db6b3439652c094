/*
 * Stand-in for Cloud Firestore's write options: merge() merges the written fields into the document.
 */
package com.google.firebase.firestore;

public class SetOptions {

    private static final SetOptions MERGE = new SetOptions(true);

    final boolean merge;

    private SetOptions(boolean merge) {
        this.merge = merge;
    }

    public static SetOptions merge() {
        return MERGE;
    }
}
