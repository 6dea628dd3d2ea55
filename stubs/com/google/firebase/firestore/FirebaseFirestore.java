// Stand-in for the Firebase Firestore SDK (com.google.firebase.firestore.FirebaseFirestore): an
// in-memory, process-local document database, one per default FirebaseApp. It also holds the
// engine shared by the other classes of this package: the store, writes, queries and listeners.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.StandInTasks;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static FirebaseApp instanceApp;
    private static FirebaseFirestore instance;

    /** Marks a field that is not there (a stored null is a value). */
    static final Object MISSING = new Object();

    /** Document data by full path ("families/f1/joinRequests/u1"); stored maps are never changed. */
    private final TreeMap<String, Map<String, Object>> docs = new TreeMap<>();
    private final List<Watch> watches = new ArrayList<>();

    private FirebaseFirestore() {}

    /** One instance per default FirebaseApp; throws IllegalStateException when there is none. */
    public static synchronized FirebaseFirestore getInstance() {
        // FirebaseApp.equals compares names only, so a re-initialised default app is told apart by
        // identity.
        FirebaseApp app = FirebaseApp.getInstance();
        if (app != instanceApp) {
            instance = new FirebaseFirestore();
            instanceApp = app;
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    /** Runs the function once, then applies its writes together; a throw fails the task and writes nothing. */
    public <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> updateFunction) {
        TResult result;
        synchronized (this) {
            Transaction transaction = new Transaction(this);
            try {
                result = updateFunction.apply(transaction);
                commit(transaction.writes);
            } catch (Exception e) {
                return StandInTasks.complete(null, e);
            }
        }
        return StandInTasks.complete(result, null);
    }

    // ---- engine ----

    /** One write of a document: SET replaces, MERGE merges, UPDATE sets field paths of an existing one. */
    static final class Write {
        static final int SET = 0, MERGE = 1, UPDATE = 2, DELETE = 3;
        final String path;
        final int kind;
        final Map<String, Object> data;

        @SuppressWarnings("unchecked")
        Write(DocumentReference ref, int kind, Map<String, Object> data) {
            this.path = ref.path;
            this.kind = kind;
            // Copied now, so later changes to the caller's map do not reach the store.
            this.data = data == null ? null : (Map<String, Object>) copy(data);
        }
    }

    private static final class Watch {
        final DocumentReference doc;
        final Query query;
        final EventListener<Object> listener;
        Object last = new Object(); // equals no state, so the first snapshot is always sent
        boolean active = true;

        @SuppressWarnings("unchecked")
        Watch(DocumentReference doc, Query query, EventListener<?> listener) {
            this.doc = doc;
            this.query = query;
            this.listener = (EventListener<Object>) listener;
        }
    }

    Task<Void> write(List<Write> writes) {
        try {
            commit(writes);
            return StandInTasks.complete(null, null);
        } catch (FirebaseFirestoreException e) {
            return StandInTasks.complete(null, e);
        }
    }

    /** Applies the writes all together, or none when an update finds no document (NOT_FOUND). */
    @SuppressWarnings("unchecked")
    synchronized void commit(List<Write> writes) throws FirebaseFirestoreException {
        Map<String, Map<String, Object>> staged = new HashMap<>();
        for (Write w : writes) {
            Map<String, Object> current = staged.containsKey(w.path) ? staged.get(w.path) : docs.get(w.path);
            Map<String, Object> next;
            if (w.kind == Write.DELETE) {
                next = null;
            } else if (w.kind == Write.SET) {
                next = new HashMap<>();
                mergeInto(next, w.data);
            } else if (w.kind == Write.MERGE) {
                next = current == null ? new HashMap<>() : (Map<String, Object>) copy(current);
                mergeInto(next, w.data);
            } else {
                if (current == null) {
                    throw new FirebaseFirestoreException("No document to update: " + w.path,
                            FirebaseFirestoreException.Code.NOT_FOUND);
                }
                next = (Map<String, Object>) copy(current);
                for (Map.Entry<String, Object> e : w.data.entrySet()) updatePath(next, e.getKey(), e.getValue());
            }
            staged.put(w.path, next);
        }
        for (Map.Entry<String, Map<String, Object>> e : staged.entrySet()) {
            if (e.getValue() == null) docs.remove(e.getKey());
            else docs.put(e.getKey(), e.getValue());
        }
        for (Watch w : new ArrayList<>(watches)) notify(w);
    }

    /** Sets each key of data as a field name; maps merge into maps, FieldValues are applied. */
    @SuppressWarnings("unchecked")
    private static void mergeInto(Map<String, Object> target, Map<String, Object> data) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            Object value = e.getValue();
            Object existing = target.get(e.getKey());
            if (value instanceof Map && !((Map<?, ?>) value).isEmpty()) {
                Map<String, Object> sub = existing instanceof Map ? (Map<String, Object>) existing : new HashMap<>();
                target.put(e.getKey(), sub);
                mergeInto(sub, (Map<String, Object>) value);
            } else {
                put(target, e.getKey(), value);
            }
        }
    }

    /** Sets a dot-separated field path ("fcmTokens.abc" is field abc of map fcmTokens). */
    @SuppressWarnings("unchecked")
    private static void updatePath(Map<String, Object> target, String fieldPath, Object value) {
        String[] parts = fieldPath.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object sub = target.get(parts[i]);
            if (!(sub instanceof Map)) {
                if (value == FieldValue.delete()) return;
                sub = new HashMap<String, Object>();
                target.put(parts[i], sub);
            }
            target = (Map<String, Object>) sub;
        }
        if (value instanceof Map) {
            // A map given to update replaces the field as a whole.
            Map<String, Object> whole = new HashMap<>();
            mergeInto(whole, (Map<String, Object>) value);
            value = whole;
        }
        put(target, parts[parts.length - 1], value);
    }

    private static void put(Map<String, Object> target, String field, Object value) {
        if (!(value instanceof FieldValue)) {
            target.put(field, value);
            return;
        }
        FieldValue fv = (FieldValue) value;
        Object existing = target.get(field);
        switch (fv.kind) {
            case DELETE:
                target.remove(field);
                break;
            case SERVER_TIMESTAMP:
                target.put(field, Timestamp.now());
                break;
            case ARRAY_UNION: {
                List<Object> list = existing instanceof List ? new ArrayList<>((List<?>) existing) : new ArrayList<>();
                for (Object o : fv.elements) {
                    Object c = copy(o);
                    if (!list.contains(c)) list.add(c);
                }
                target.put(field, list);
                break;
            }
            case ARRAY_REMOVE: {
                List<Object> list = existing instanceof List ? new ArrayList<>((List<?>) existing) : new ArrayList<>();
                for (Object o : fv.elements) list.removeAll(Collections.singleton(copy(o)));
                target.put(field, list);
                break;
            }
        }
    }

    /** Deep copy of maps and lists; whole numbers become Long and Float becomes Double. */
    static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) out.put((String) e.getKey(), copy(e.getValue()));
            return out;
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<?>) value) out.add(copy(o));
            return out;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) return ((Number) value).longValue();
        if (value instanceof Float) return ((Float) value).doubleValue();
        return value;
    }

    /** The value at a dot-separated field path, or MISSING. */
    static Object lookup(Map<String, Object> data, String fieldPath) {
        Object v = data;
        for (String part : fieldPath.split("\\.")) {
            if (!(v instanceof Map) || !((Map<?, ?>) v).containsKey(part)) return MISSING;
            v = ((Map<?, ?>) v).get(part);
        }
        return v;
    }

    @SuppressWarnings("unchecked")
    synchronized DocumentSnapshot snapshot(DocumentReference ref) {
        Map<String, Object> data = docs.get(ref.path);
        return new DocumentSnapshot(ref, data == null ? null : (Map<String, Object>) copy(data));
    }

    /** Paths of the query's documents: filtered, ordered (by id without orderBy) and limited. */
    synchronized List<String> run(Query q) {
        List<String> out = new ArrayList<>();
        String prefix = q.collectionPath + "/";
        for (Map.Entry<String, Map<String, Object>> e : docs.tailMap(prefix).entrySet()) {
            String path = e.getKey();
            if (!path.startsWith(prefix)) break;
            if (path.indexOf('/', prefix.length()) >= 0) continue; // in a subcollection
            if (q.matches(e.getValue())) out.add(path);
        }
        out.sort((a, b) -> q.compare(docs.get(a), docs.get(b)));
        return q.limit >= 0 && out.size() > q.limit ? new ArrayList<>(out.subList(0, (int) q.limit)) : out;
    }

    synchronized QuerySnapshot querySnapshot(Query q) {
        List<DocumentSnapshot> list = new ArrayList<>();
        for (String path : run(q)) list.add(snapshot(new DocumentReference(this, path)));
        return new QuerySnapshot(list);
    }

    synchronized ListenerRegistration watch(DocumentReference doc, Query query, EventListener<?> listener) {
        Watch w = new Watch(doc, query, listener);
        watches.add(w);
        notify(w);
        return () -> {
            synchronized (FirebaseFirestore.this) {
                w.active = false;
                watches.remove(w);
            }
        };
    }

    /** Posts a snapshot to the main thread when what the watch sees has changed since the last one. */
    private void notify(Watch w) {
        Object state;
        if (w.doc != null) {
            state = docs.get(w.doc.path);
        } else {
            List<Object> pairs = new ArrayList<>();
            for (String path : run(w.query)) {
                pairs.add(path);
                pairs.add(docs.get(path));
            }
            state = pairs;
        }
        if (Objects.equals(state, w.last)) return;
        w.last = state;
        Object snap = w.doc != null ? snapshot(w.doc) : querySnapshot(w.query);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (w.active) w.listener.onEvent(snap, null);
        });
    }
}
