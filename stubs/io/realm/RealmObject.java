// Stand-in for Realm Java's io.realm.RealmObject: the base of the stored models. An object is managed
// once the in-memory store (see Realm) holds it, and invalid once deleted from it.
package io.realm;

public abstract class RealmObject implements RealmModel {

    transient Realm.Store store;
    transient boolean deleted;

    public boolean isValid() {
        return !deleted;
    }

    public void deleteFromRealm() {
        if (store == null || deleted) {
            throw new IllegalStateException("Object is not stored in a Realm");
        }
        store.checkWritable();
        store.delete(java.util.Collections.singletonList(this));
    }
}
