// Stand-in for Realm Java's io.realm.RealmMigration. The in-memory store keeps no schema on disk,
// so there is nothing to migrate and no method is called.
package io.realm;

public interface RealmMigration {
}
