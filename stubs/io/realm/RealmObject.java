// Part of the in-memory Realm stand-in (see Realm.java): the models' base.
package io.realm;

public abstract class RealmObject {
}
