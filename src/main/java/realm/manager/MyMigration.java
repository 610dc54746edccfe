package realm.manager;

import io.realm.RealmMigration;

/**
 * The migration the Realm configuration names (schema version 3). The models have no older layout to
 * move from, so it changes nothing.
 */
public class MyMigration implements RealmMigration {
}
