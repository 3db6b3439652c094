/*
 * Stand-in for Cloud Firestore, whose SDK and service can't be had here: documents by collection
 * and id, kept in memory for as long as the process runs. Only the members that the app calls.
 */
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    private final Map<String, Map<String, Map<String, Object>>> collections = new LinkedHashMap<>();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(this, name);
    }

    synchronized Map<String, Object> read(String collection, String id) {
        Map<String, Object> data = documents(collection).get(id);
        return data == null ? null : copy(data, null);
    }

    synchronized List<QueryDocumentSnapshot> readAll(String collection) {
        List<QueryDocumentSnapshot> list = new ArrayList<>();
        // Documents come back in the order they were first written here, whereas Cloud Firestore
        // returns an unordered query's documents sorted by document id.
        for (Map.Entry<String, Map<String, Object>> doc : documents(collection).entrySet()) {
            list.add(new QueryDocumentSnapshot(doc.getKey(), copy(doc.getValue(), null)));
        }
        return list;
    }

    synchronized void write(String collection, String id, Map<String, Object> data, boolean merge) {
        // Every serverTimestamp() of one write is stored as that write's time.
        Map<String, Object> values = copy(data, Timestamp.now());
        Map<String, Object> existing = documents(collection).get(id);
        if (merge && existing != null) mergeInto(existing, values);
        else documents(collection).put(id, values);
    }

    private Map<String, Map<String, Object>> documents(String collection) {
        return collections.computeIfAbsent(collection, name -> new LinkedHashMap<>());
    }

    @SuppressWarnings("unchecked")
    private static void mergeInto(Map<String, Object> target, Map<String, Object> values) {
        for (Map.Entry<String, Object> field : values.entrySet()) {
            Object old = target.get(field.getKey());
            if (old instanceof Map && field.getValue() instanceof Map) {
                mergeInto((Map<String, Object>) old, (Map<String, Object>) field.getValue());
            } else {
                target.put(field.getKey(), field.getValue());
            }
        }
    }

    private static Map<String, Object> copy(Map<?, ?> map, Timestamp now) {
        Map<String, Object> out = new LinkedHashMap<>();
        // Non-string map keys are turned into strings with String.valueOf here, whereas the
        // Firestore SDK rejects maps whose keys are not strings.
        for (Map.Entry<?, ?> field : map.entrySet()) out.put(String.valueOf(field.getKey()), copyValue(field.getValue(), now));
        return out;
    }

    private static Object copyValue(Object value, Timestamp now) {
        if (value instanceof FieldValue) return now;
        if (value instanceof Map) return copy((Map<?, ?>) value, now);
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object item : (List<?>) value) out.add(copyValue(item, now));
            return out;
        }
        return value;
    }
}
