package realm.manager;

import io.realm.RealmObject;

/**
 * The id of a row in NotificationHelper's table, which is also the request code of its alarm.
 */
public class NotificationId extends RealmObject {
    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
