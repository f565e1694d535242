// Part of the in-memory Realm stand-in (see Realm.java).
package io.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

/**
 * A fixed copy, unlike Realm results, which follow later writes.
 */
public class RealmResults<E> extends ArrayList<E> {
    RealmResults(Collection<E> items) {
        super(items);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> sort(String field, Sort order) {
        Comparator<E> byField = Comparator.comparing(o -> (Comparable) RealmQuery.value(o, field));
        RealmResults<E> sorted = new RealmResults<>(this);
        sorted.sort(order == Sort.ASCENDING ? byField : byField.reversed());
        return sorted;
    }
}
