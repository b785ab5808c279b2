// In-memory stand-in for the Cloud Firestore SDK, which isn't served here.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One process-wide document store kept in memory, keyed by document path. Writes apply at once;
 * task results and snapshot events are posted to the main looper, so they arrive after the call
 * returns. clearPersistence() empties the store and drops all listeners.
 */
public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<QueryListener> listeners = new ArrayList<>();
    private FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder().build();

    private FirebaseFirestore() {}

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    /**
     * Stores the settings, but nothing in the store reads them. Firestore throws
     * IllegalStateException once the instance has been used; this stub accepts a call at any time.
     */
    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        this.settings = settings;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    /**
     * Runs the function later on the main thread; the task gets its result or the exception it
     * threw.
     */
    public <TResult> Task<TResult> runTransaction(final Transaction.Function<TResult> function) {
        final TaskCompletionSource<TResult> source = new TaskCompletionSource<>();
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The function runs exactly once, with no retries. Firestore may run it again
                    // when documents it read change before the commit.
                    source.setResult(function.apply(new Transaction(FirebaseFirestore.this)));
                } catch (Exception e) {
                    source.setException(e);
                }
            }
        });
        return source.getTask();
    }

    /** Empties the store and stops all snapshot listeners. */
    public Task<Void> clearPersistence() {
        // This always succeeds, even while the instance is in use. Firestore instead fails the
        // task with FAILED_PRECONDITION unless the instance is not yet started or has been
        // terminated.
        synchronized (this) {
            documents.clear();
            for (QueryListener listener : listeners) {
                listener.active = false;
            }
            listeners.clear();
        }
        return completeLater(null, null);
    }

    // ---- store internals ----

    /** A pending write of one document; data is already encoded. */
    static final class Write {
        static final int SET = 0;
        static final int MERGE = 1;
        static final int UPDATE = 2;
        static final int DELETE = 3;

        final int kind;
        final String path;
        final Map<String, Object> data;

        Write(int kind, String path, Map<String, Object> data) {
            this.kind = kind;
            this.path = path;
            this.data = data;
        }

        /** New document data (null = deleted) from the current one. */
        Map<String, Object> applyTo(Map<String, Object> current) throws FirebaseFirestoreException {
            switch (kind) {
                case SET:
                    return Values.copy(data);
                case MERGE: {
                    Map<String, Object> result = current == null ? new LinkedHashMap<String, Object>() : Values.copy(current);
                    Values.merge(result, data);
                    return result;
                }
                case UPDATE: {
                    if (current == null) {
                        throw new FirebaseFirestoreException("No document to update: " + path, FirebaseFirestoreException.Code.NOT_FOUND);
                    }
                    Map<String, Object> result = Values.copy(current);
                    for (Map.Entry<String, Object> e : data.entrySet()) {
                        Values.set(result, e.getKey(), Values.copy(e.getValue()));
                    }
                    return result;
                }
                default:
                    return null;
            }
        }
    }

    synchronized DocumentSnapshot read(String path) {
        return new DocumentSnapshot(path.substring(path.lastIndexOf('/') + 1), documents.get(path));
    }

    synchronized List<DocumentSnapshot> runQuery(Query query) {
        return query.run(documents);
    }

    /** Applies all writes or, if one fails, none; the task completes with result or the failure. */
    <T> Task<T> commit(List<Write> writes, T result) {
        try {
            synchronized (this) {
                Map<String, Map<String, Object>> staged = new LinkedHashMap<>();
                for (Write write : writes) {
                    Map<String, Object> current = staged.containsKey(write.path) ? staged.get(write.path) : documents.get(write.path);
                    staged.put(write.path, write.applyTo(current));
                }
                for (Map.Entry<String, Map<String, Object>> e : staged.entrySet()) {
                    if (e.getValue() == null) documents.remove(e.getKey());
                    else documents.put(e.getKey(), e.getValue());
                }
                for (QueryListener listener : new ArrayList<>(listeners)) {
                    listener.update();
                }
            }
        } catch (FirebaseFirestoreException e) {
            return completeLater(null, e);
        }
        return completeLater(result, null);
    }

    synchronized ListenerRegistration listen(Query query, EventListener<QuerySnapshot> eventListener) {
        QueryListener listener = new QueryListener(query, eventListener);
        listeners.add(listener);
        listener.update();
        return listener;
    }

    /** A task that succeeds (or fails, if error is set) once the main looper runs. */
    <T> Task<T> completeLater(final T result, final Exception error) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(new Runnable() {
            @Override
            public void run() {
                if (error != null) source.setException(error);
                else source.setResult(result);
            }
        });
        return source.getTask();
    }

    /** Reads from the store when the main looper delivers the result, so it shows every write made before then. */
    <T> Task<T> readLater(final Read<T> read) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(new Runnable() {
            @Override
            public void run() {
                source.setResult(read.run());
            }
        });
        return source.getTask();
    }

    interface Read<T> {
        T run();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private final class QueryListener implements ListenerRegistration {
        final Query query;
        final EventListener<QuerySnapshot> eventListener;
        List<DocumentSnapshot> last;
        volatile boolean active = true;

        QueryListener(Query query, EventListener<QuerySnapshot> eventListener) {
            this.query = query;
            this.eventListener = eventListener;
        }

        @Override
        public void remove() {
            synchronized (FirebaseFirestore.this) {
                active = false;
                listeners.remove(this);
            }
        }

        /** Called under the store lock: posts an event if the result differs from the last one. */
        void update() {
            List<DocumentSnapshot> now = query.run(documents);
            final QuerySnapshot snapshot;
            if (last == null) {
                snapshot = new QuerySnapshot(now);
            } else {
                List<DocumentChange> changes = new ArrayList<>();
                Map<String, DocumentSnapshot> before = new HashMap<>();
                for (DocumentSnapshot doc : last) before.put(doc.getId(), doc);
                Map<String, DocumentSnapshot> after = new HashMap<>();
                for (DocumentSnapshot doc : now) after.put(doc.getId(), doc);
                for (DocumentSnapshot doc : last) {
                    if (!after.containsKey(doc.getId())) changes.add(new DocumentChange(DocumentChange.Type.REMOVED, doc));
                }
                for (DocumentSnapshot doc : now) {
                    DocumentSnapshot old = before.get(doc.getId());
                    if (old == null) changes.add(new DocumentChange(DocumentChange.Type.ADDED, doc));
                    else if (!old.data().equals(doc.data())) changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, doc));
                }
                if (changes.isEmpty()) return;
                snapshot = new QuerySnapshot(now, changes);
            }
            last = now;
            post(new Runnable() {
                @Override
                public void run() {
                    // The error argument is always null here, whereas Firestore can deliver a
                    // FirebaseFirestoreException, for example on a permission failure.
                    if (active) eventListener.onEvent(snapshot, null);
                }
            });
        }
    }
}
