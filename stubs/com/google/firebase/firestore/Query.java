// In-memory stand-in for the Cloud Firestore SDK, which isn't served here.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Filters and orders the documents directly inside one collection. Fields are dotted paths.
 * Without orderBy, results come by document id (after any inequality field, as Firestore does).
 */
public class Query {

    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    final FirebaseFirestore firestore;
    final String collectionPath;
    private final List<Object[]> filters; // {field, Boolean greaterThan, value}
    private final List<Object[]> orders;  // {field, Direction}

    Query(FirebaseFirestore firestore, String collectionPath) {
        this(firestore, collectionPath, new ArrayList<Object[]>(), new ArrayList<Object[]>());
    }

    private Query(FirebaseFirestore firestore, String collectionPath, List<Object[]> filters, List<Object[]> orders) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.filters = filters;
        this.orders = orders;
    }

    public Query whereEqualTo(String field, Object value) {
        return withFilter(field, false, value);
    }

    public Query whereGreaterThan(String field, Object value) {
        return withFilter(field, true, value);
    }

    /**
     * Any order is accepted here, whereas Firestore throws IllegalArgumentException when a query
     * has an inequality filter and its first orderBy is on a different field.
     */
    public Query orderBy(String field, Direction direction) {
        List<Object[]> newOrders = new ArrayList<>(orders);
        newOrders.add(new Object[]{field, direction});
        return new Query(firestore, collectionPath, filters, newOrders);
    }

    public Task<QuerySnapshot> get() {
        return firestore.readLater(new FirebaseFirestore.Read<QuerySnapshot>() {
            @Override
            public QuerySnapshot run() {
                return new QuerySnapshot(firestore.runQuery(Query.this));
            }
        });
    }

    /** The listener gets the current result first and then every change, on the main thread. */
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.listen(this, listener);
    }

    private Query withFilter(String field, boolean greaterThan, Object value) {
        List<Object[]> newFilters = new ArrayList<>(filters);
        newFilters.add(new Object[]{field, greaterThan, Values.encode(value)});
        return new Query(firestore, collectionPath, newFilters, orders);
    }

    /** Runs the query over the store's documents (path to data). */
    List<DocumentSnapshot> run(Map<String, Map<String, Object>> documents) {
        final List<Object[]> sortOrders = new ArrayList<>(orders);
        if (sortOrders.isEmpty()) {
            for (Object[] filter : filters) {
                if ((Boolean) filter[1]) {
                    sortOrders.add(new Object[]{filter[0], Direction.ASCENDING});
                    break;
                }
            }
        }
        String prefix = collectionPath + "/";
        List<DocumentSnapshot> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : documents.entrySet()) {
            String path = e.getKey();
            if (path.startsWith(prefix) && path.indexOf('/', prefix.length()) < 0 && matches(e.getValue(), sortOrders)) {
                result.add(new DocumentSnapshot(path.substring(prefix.length()), e.getValue()));
            }
        }
        Collections.sort(result, new Comparator<DocumentSnapshot>() {
            @Override
            public int compare(DocumentSnapshot a, DocumentSnapshot b) {
                boolean descending = false;
                for (Object[] order : sortOrders) {
                    descending = order[1] == Direction.DESCENDING;
                    int c = Values.compare(a.value((String) order[0]), b.value((String) order[0]));
                    if (c != 0) return descending ? -c : c;
                }
                int c = a.getId().compareTo(b.getId());
                return descending ? -c : c;
            }
        });
        return result;
    }

    private boolean matches(Map<String, Object> data, List<Object[]> sortOrders) {
        for (Object[] order : sortOrders) {
            if (Values.get(data, (String) order[0]) == Values.MISSING) return false;
        }
        for (Object[] filter : filters) {
            Object value = Values.get(data, (String) filter[0]);
            if (value == Values.MISSING || Values.typeOrder(value) != Values.typeOrder(filter[2])) return false;
            int c = Values.compare(value, filter[2]);
            if ((Boolean) filter[1] ? c <= 0 : c != 0) return false;
        }
        return true;
    }
}
