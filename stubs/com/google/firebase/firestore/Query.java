// Stand-in for the Firebase Firestore SDK (com.google.firebase.firestore.Query): filters, order and
// limit over one collection of the in-memory, process-local database.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.StandInTasks;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore db;
    final String collectionPath;
    /** Each filter: the field and the values it may equal. */
    private final List<Object[]> filters;
    /** Each order: the field and its Direction. */
    private final List<Object[]> orders;
    final long limit;

    Query(FirebaseFirestore db, String collectionPath) {
        this(db, collectionPath, new ArrayList<>(), new ArrayList<>(), -1);
    }

    private Query(FirebaseFirestore db, String collectionPath, List<Object[]> filters, List<Object[]> orders, long limit) {
        this.db = db;
        this.collectionPath = collectionPath;
        this.filters = filters;
        this.orders = orders;
        this.limit = limit;
    }

    /** A copy of this query with one more filter or order (either may be null) and the given limit. */
    private Query with(Object[] filter, Object[] order, long newLimit) {
        List<Object[]> f = new ArrayList<>(filters);
        List<Object[]> o = new ArrayList<>(orders);
        if (filter != null) f.add(filter);
        if (order != null) o.add(order);
        return new Query(db, collectionPath, f, o, newLimit);
    }

    public Query whereEqualTo(String field, Object value) {
        return with(new Object[]{field, Collections.singletonList(FirebaseFirestore.copy(value))}, null, limit);
    }

    public Query whereIn(String field, List<? extends Object> values) {
        return with(new Object[]{field, FirebaseFirestore.copy(values)}, null, limit);
    }

    /** Documents without the field are left out, as in Firestore. */
    public Query orderBy(String field, Direction direction) {
        return with(null, new Object[]{field, direction}, limit);
    }

    public Query limit(long limit) {
        return with(null, null, limit);
    }

    public Task<QuerySnapshot> get() {
        return StandInTasks.complete(db.querySnapshot(this), null);
    }

    /** Sends the current results at once and then one snapshot per change of them, on the main thread. */
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return db.watch(null, this, listener);
    }

    boolean matches(Map<String, Object> data) {
        for (Object[] f : filters) {
            Object v = FirebaseFirestore.lookup(data, (String) f[0]);
            if (v == FirebaseFirestore.MISSING || !((List<?>) f[1]).contains(v)) return false;
        }
        for (Object[] o : orders) {
            if (FirebaseFirestore.lookup(data, (String) o[0]) == FirebaseFirestore.MISSING) return false;
        }
        return true;
    }

    int compare(Map<String, Object> a, Map<String, Object> b) {
        for (Object[] o : orders) {
            int c = compareValues(FirebaseFirestore.lookup(a, (String) o[0]), FirebaseFirestore.lookup(b, (String) o[0]));
            if (c != 0) return o[1] == Direction.DESCENDING ? -c : c;
        }
        return 0;
    }

    /** Firestore's order across types: null, booleans, numbers, timestamps, strings, then the rest. */
    private static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Boolean) return ((Boolean) a).compareTo((Boolean) b);
        if (a instanceof Timestamp) return ((Timestamp) a).compareTo((Timestamp) b);
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof Timestamp) return 3;
        if (v instanceof String) return 4;
        return 5;
    }
}
