// Stand-in for Realm Java's io.realm.RealmList: a list field of a model. The store keeps the objects
// themselves, so a plain list of them does the work; deleting an object drops it from every list.
package io.realm;

import java.util.ArrayList;

public class RealmList<E extends RealmModel> extends ArrayList<E> {
}
