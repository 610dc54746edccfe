// Stand-in for Realm Java's io.realm.RealmQuery: conditions on fields named by string, read from the
// stored objects by reflection and joined with AND.
package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmModel> {

    final Realm.Store store;
    private final Class<E> clazz;
    private final List<String> fields = new ArrayList<>();
    private final List<Predicate<Object>> conditions = new ArrayList<>();

    RealmQuery(Realm.Store store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    /**
     * Field names and types go unchecked until the query runs, and then only against stored
     * objects; Realm Java rejects them when the condition is added.
     */
    private RealmQuery<E> add(String field, Predicate<Object> condition) {
        fields.add(field);
        conditions.add(condition);
        return this;
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return add(field, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String field, Date value) {
        return add(field, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> contains(String field, String value) {
        return add(field, v -> v != null && value != null && ((String) v).contains(value));
    }

    public RealmQuery<E> between(String field, Date from, Date to) {
        return add(field, v -> v != null && !((Date) v).before(from) && !((Date) v).after(to));
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this, null, Sort.ASCENDING);
    }

    public RealmResults<E> findAllSorted(String field) {
        return findAllSorted(field, Sort.ASCENDING);
    }

    public RealmResults<E> findAllSorted(String field, Sort order) {
        return new RealmResults<>(this, field, order);
    }

    public E findFirst() {
        List<E> found = run(null, Sort.ASCENDING);
        return found.isEmpty() ? null : found.get(0);
    }

    @SuppressWarnings("unchecked")
    List<E> run(String sortField, Sort order) {
        List<E> found = new ArrayList<>();
        rows:
        for (RealmObject object : store.table(clazz)) {
            for (int i = 0; i < conditions.size(); i++) {
                if (!conditions.get(i).test(Realm.Store.value(object, fields.get(i)))) {
                    continue rows;
                }
            }
            found.add((E) object);
        }
        if (sortField != null) {
            Comparator<E> comparator = Comparator.comparing(
                    o -> (Comparable<Object>) Realm.Store.value(o, sortField),
                    Comparator.nullsFirst(Comparator.<Comparable<Object>>naturalOrder()));
            found.sort(order == Sort.DESCENDING ? comparator.reversed() : comparator);
        }
        return found;
    }
}
