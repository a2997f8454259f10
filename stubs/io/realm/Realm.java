// Stand-in for the Realm database, whose served build has only Android native libraries: an
// in-memory store with the members the app calls. Its data lives from init until the next init.
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    private static Map<Class<?>, List<Object>> tables = new HashMap<>();

    public static synchronized void init(Context context) {
        tables = new HashMap<>();
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    static synchronized List<Object> table(Class<?> clazz) {
        List<Object> table = tables.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            tables.put(clazz, table);
        }
        return table;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(table(clazz));
    }

    /**
     * Works without an open transaction here, unlike Realm, which throws IllegalStateException
     * when createObject is called outside a write transaction.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            List<Object> table = table(clazz);
            synchronized (table) {
                table.add(object);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(clazz + " can't be created", e);
        }
    }

    public void beginTransaction() {
    }

    public void commitTransaction() {
    }

    public void close() {
    }
}
