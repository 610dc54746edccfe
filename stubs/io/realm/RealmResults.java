// Stand-in for Realm Java's io.realm.RealmResults: a live list of a query's matches that runs the query
// again whenever the store has changed since it last looked.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RealmResults<E extends RealmModel> extends AbstractList<E> {

    private final RealmQuery<E> query;
    private final String sortField;
    private final Sort order;
    private List<E> rows;
    private long version = -1;

    RealmResults(RealmQuery<E> query, String sortField, Sort order) {
        this.query = query;
        this.sortField = sortField;
        this.order = order;
    }

    private List<E> rows() {
        if (version != query.store.version) {
            rows = query.run(sortField, order);
            version = query.store.version;
        }
        return rows;
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return new ArrayList<>(rows()).iterator();
    }

    public RealmResults<E> sort(String fieldName) {
        return new RealmResults<>(query, fieldName, Sort.ASCENDING);
    }

    /** Deletes the object at this position from the Realm, as RealmResults.remove did in Realm 1.x. */
    @Override
    public E remove(int location) {
        E object = get(location);
        ((RealmObject) object).deleteFromRealm();
        return object;
    }
}
