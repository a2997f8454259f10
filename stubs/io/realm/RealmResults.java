// Stand-in for Realm's query results (see Realm.java in this folder).
package io.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * A fixed copy here; Realm's results are live and change as the stored data changes.
 */
public class RealmResults<E> extends ArrayList<E> {

    private final List<Object> table;

    RealmResults(List<Object> table, Collection<E> rows) {
        super(rows);
        this.table = table;
    }

    public E first() {
        return get(0);
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        Comparator<E> order = Comparator.comparing(row -> (Comparable<Object>) RealmQuery.value(row, fieldName),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        RealmResults<E> sorted = new RealmResults<>(table, this);
        sorted.sort(sortOrder == Sort.ASCENDING ? order : order.reversed());
        return sorted;
    }

    public boolean deleteAllFromRealm() {
        synchronized (table) {
            for (E row : this) {
                table.remove(row);
            }
        }
        clear();
        return true;
    }
}
