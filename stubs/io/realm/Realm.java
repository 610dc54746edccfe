// Stand-in for Realm Java's io.realm.Realm (Realm is not served by Maven Central). An in-memory object
// store: the models themselves are kept per class, one store per Realm file path, one Realm per thread.
// A write transaction holds the store's lock and a snapshot of every stored object's fields and lists,
// so cancelTransaction puts back what the transaction created, changed or deleted. Deleting an object
// clears every link and drops it from every RealmList that holds it. Each getDefaultInstance counts one
// reference to the thread's Realm and each close gives one back; the last close closes it, and the
// next getDefaultInstance opens a new one on the same store.
package io.realm;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static RealmConfiguration defaultConfiguration;
    private static final Map<String, Store> STORES = new HashMap<>();
    private static final ThreadLocal<Realm> INSTANCES = new ThreadLocal<>();

    final Store store;
    private boolean inTransaction;
    private int references;

    private Realm(Store store) {
        this.store = store;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        Store s;
        synchronized (Realm.class) {
            if (defaultConfiguration == null) {
                throw new NullPointerException("No default RealmConfiguration was found. Call setDefaultConfiguration() first");
            }
            s = STORES.get(defaultConfiguration.path);
            if (s == null) {
                s = new Store();
                STORES.put(defaultConfiguration.path, s);
            }
        }
        Realm realm = INSTANCES.get();
        if (realm == null || realm.store != s) {
            realm = new Realm(s);
            INSTANCES.set(realm);
        }
        realm.references++;
        return realm;
    }

    /**
     * Unlike Realm Java, which throws IllegalStateException when close is called on another thread
     * than the one that opened the Realm, this close checks no thread.
     */
    public void close() {
        if (references > 0 && --references == 0 && INSTANCES.get() == this) {
            INSTANCES.remove();
        }
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(store, clazz);
    }

    public void beginTransaction() {
        checkOpen();
        if (inTransaction) {
            throw new IllegalStateException("Nested transactions are not allowed. Use commitTransaction() after each beginTransaction().");
        }
        store.lock.lock();
        store.save();
        inTransaction = true;
    }

    public void commitTransaction() {
        checkInTransaction();
        store.commit();
        endTransaction();
    }

    public void cancelTransaction() {
        checkInTransaction();
        store.restore();
        endTransaction();
    }

    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (RuntimeException | Error e) {
            if (inTransaction) {
                cancelTransaction();
            }
            throw e;
        }
    }

    public <E extends RealmModel> E createObject(Class<E> clazz) {
        store.checkWritable();
        E object;
        try {
            object = clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
        // The cast means a model that implements RealmModel without extending RealmObject fails
        // here with ClassCastException, while Realm Java accepts such classes.
        store.add((RealmObject) object);
        return object;
    }

    /**
     * Realm Java stores and returns a managed copy and leaves the argument unmanaged; this stub
     * stores the argument itself, with every unmanaged object it links to, and returns that same
     * instance, so later changes to it reach the store.
     */
    public <E extends RealmModel> E copyToRealm(E object) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        store.checkWritable();
        store.adopt(object);
        return object;
    }

    public <E extends RealmModel> List<E> copyToRealm(Iterable<E> objects) {
        List<E> copied = new ArrayList<>();
        for (E object : objects) {
            copied.add(copyToRealm(object));
        }
        return copied;
    }

    public void delete(Class<? extends RealmModel> clazz) {
        store.checkWritable();
        store.delete(new ArrayList<>(store.table(clazz)));
    }

    private void checkOpen() {
        if (references == 0) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    private void checkInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changes can only be made inside a write transaction.");
        }
    }

    private void endTransaction() {
        inTransaction = false;
        store.lock.unlock();
    }

    /** The objects of one Realm file, by class in insertion order. */
    static final class Store {
        private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

        final ReentrantLock lock = new ReentrantLock();
        private final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
        /** Raised by every change of the stored set, so results know to run their query again. */
        long version;
        private Map<Class<?>, List<RealmObject>> savedTables;
        private Map<RealmObject, Object[]> savedFields;
        private Map<List<Object>, List<Object>> savedLists;

        List<RealmObject> table(Class<?> clazz) {
            List<RealmObject> table = tables.get(clazz);
            if (table == null) {
                table = new ArrayList<>();
                tables.put(clazz, table);
            }
            return table;
        }

        /**
         * Only the stub's own calls reach this check: model fields are plain Java fields, so
         * setting one outside a transaction succeeds here, where Realm Java throws
         * IllegalStateException.
         */
        void checkWritable() {
            if (!lock.isHeldByCurrentThread()) {
                throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
            }
        }

        void add(RealmObject object) {
            object.store = this;
            object.deleted = false;
            table(object.getClass()).add(object);
            version++;
        }

        /** Stores an unmanaged object and, through its links and lists, every unmanaged object it holds. */
        void adopt(Object value) {
            if (value instanceof RealmObject) {
                RealmObject object = (RealmObject) value;
                if (object.store != null) {
                    return;
                }
                add(object);
                adoptLinks(object);
            } else if (value instanceof RealmList) {
                for (Object element : new ArrayList<>((List<?>) value)) {
                    adopt(element);
                }
            }
        }

        private void adoptLinks(RealmObject object) {
            for (Field field : fields(object.getClass())) {
                adopt(get(field, object));
            }
        }

        void delete(Collection<RealmObject> objects) {
            Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
            gone.addAll(objects);
            // A deleted object keeps its field values and they stay readable here, while Realm
            // Java throws IllegalStateException when a deleted object's field is read.
            for (RealmObject object : objects) {
                object.deleted = true;
                table(object.getClass()).removeIf(o -> o == object);
            }
            for (List<RealmObject> table : tables.values()) {
                for (RealmObject object : table) {
                    for (Field field : fields(object.getClass())) {
                        Object value = get(field, object);
                        if (gone.contains(value)) {
                            set(field, object, null);
                        } else if (value instanceof RealmList) {
                            ((List<?>) value).removeIf(gone::contains);
                        }
                    }
                }
            }
            version++;
        }

        @SuppressWarnings("unchecked")
        void save() {
            savedTables = new HashMap<>();
            savedFields = new IdentityHashMap<>();
            savedLists = new IdentityHashMap<>();
            for (Map.Entry<Class<?>, List<RealmObject>> entry : tables.entrySet()) {
                savedTables.put(entry.getKey(), new ArrayList<>(entry.getValue()));
                for (RealmObject object : entry.getValue()) {
                    List<Field> fields = fields(object.getClass());
                    Object[] values = new Object[fields.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = get(fields.get(i), object);
                        if (values[i] instanceof RealmList) {
                            List<Object> list = (List<Object>) values[i];
                            savedLists.put(list, new ArrayList<>(list));
                        }
                    }
                    savedFields.put(object, values);
                }
            }
        }

        /**
         * Realm Java stores an unmanaged object as soon as it is set on a managed object's field
         * or list; here it is stored only at commit, so queries inside the transaction do not find
         * it yet.
         */
        void commit() {
            for (List<RealmObject> table : new ArrayList<>(tables.values())) {
                for (RealmObject object : new ArrayList<>(table)) {
                    adoptLinks(object);
                }
            }
            savedTables = null;
            savedFields = null;
            savedLists = null;
            version++;
        }

        void restore() {
            for (List<RealmObject> table : tables.values()) {
                for (RealmObject object : table) {
                    if (!savedFields.containsKey(object)) {
                        object.deleted = true;
                    }
                }
            }
            tables.clear();
            tables.putAll(savedTables);
            for (Map.Entry<RealmObject, Object[]> entry : savedFields.entrySet()) {
                RealmObject object = entry.getKey();
                object.deleted = false;
                List<Field> fields = fields(object.getClass());
                for (int i = 0; i < fields.size(); i++) {
                    set(fields.get(i), object, entry.getValue()[i]);
                }
            }
            for (Map.Entry<List<Object>, List<Object>> entry : savedLists.entrySet()) {
                entry.getKey().clear();
                entry.getKey().addAll(entry.getValue());
            }
            savedTables = null;
            savedFields = null;
            savedLists = null;
            version++;
        }

        /** The persisted fields of a model: every instance field declared below RealmObject. */
        static List<Field> fields(Class<?> clazz) {
            List<Field> fields = FIELDS.get(clazz);
            if (fields == null) {
                fields = new ArrayList<>();
                for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                    for (Field field : c.getDeclaredFields()) {
                        int modifiers = field.getModifiers();
                        // Static and transient fields are skipped as in Realm Java, but a field
                        // marked @Ignore is still kept and snapshotted here.
                        if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                            field.setAccessible(true);
                            fields.add(field);
                        }
                    }
                }
                FIELDS.put(clazz, fields);
            }
            return fields;
        }

        static Object value(Object object, String name) {
            for (Field field : fields(object.getClass())) {
                if (field.getName().equals(name)) {
                    return get(field, object);
                }
            }
            throw new IllegalArgumentException("Field '" + name + "' does not exist in " + object.getClass().getSimpleName());
        }

        private static Object get(Field field, Object object) {
            try {
                return field.get(object);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        private static void set(Field field, Object object, Object value) {
            try {
                field.set(object, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
