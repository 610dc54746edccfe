// Stand-in for Realm Java's io.realm.RealmModel (Realm is not served by Maven Central): the marker
// type of every stored model.
package io.realm;

public interface RealmModel {
}
