// Part of the in-memory Realm stand-in (see Realm.java).
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E> {
    private final List<E> items = new ArrayList<>();

    /**
     * Copies the matching objects at once, so later inserts are not seen, whereas Realm evaluates
     * queries against live data.
     */
    RealmQuery(Class<E> type, List<?> objects) {
        for (Object o : objects) {
            if (type.isInstance(o)) items.add(type.cast(o));
        }
    }

    // reads a model's field by its name, as Realm does
    static Object value(Object object, String field) {
        try {
            Field f = object.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Invalid field name: " + field, e);
        }
    }

    public RealmQuery<E> equalTo(String field, String value) {
        items.removeIf(o -> !Objects.equals(value(o, field), value));
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(items);
    }

    public E findFirst() {
        return items.isEmpty() ? null : items.get(0);
    }
}
