// Stand-in for Realm (io.realm): the real library's native code loads only on Android, not on the JVM
// that Robolectric runs. An in-memory store with the members this app, its tests and example call.
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Realm {
    private static final List<RealmObject> objects = new ArrayList<>();

    public interface Transaction {
        void execute(Realm realm);
    }

    // the in-memory store starts empty with each app start
    public static void init(Context context) {
        objects.clear();
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> type) {
        return new RealmQuery<>(type, objects);
    }

    public void executeTransaction(Transaction transaction) {
        transaction.execute(this);
    }

    public void insert(RealmObject object) {
        objects.add(object);
    }

    /**
     * Does nothing, unlike Realm, where objects read through a closed instance can no longer be
     * used.
     */
    public void close() {
    }
}
