/*
 * Follows NotificationHelper's rows through a whole life cycle. Three rows for reminders A and B
 * are added, each add returning its id. They are then read by id, by reminder createdAt, and by
 * createdAt with a date; one is updated; and rows are deleted both by a list of NotificationId and
 * by reminder.
 */
package db.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import io.realm.RealmList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import realm.manager.NotificationId;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotificationHelperTest {

    private final NotificationHelper helper = new NotificationHelper(RuntimeEnvironment.getApplication());

    /**
     * Builds a row from a reminder key, a dose time and a text; addNotification returns the new
     * row's id.
     */
    private int add(String createdAt, String date, String content) {
        Notification n = new Notification();
        n.setCreatedAt(createdAt);
        n.setDate(date);
        n.setContent(content);
        return helper.addNotification(n);
    }

    @Test
    public void rowsAreAddedFoundByIdAndReminderAndDeleted() {
        int a8 = add("A", "2017-03-01 08:00:00", "张三该吃药啦~！阿司匹林");
        int a20 = add("A", "2017-03-01 20:00:00", "张三该吃药啦~！维C");
        int b8 = add("B", "2017-03-01 08:00:00", "李四该吃药啦~！钙片");

        assertEquals("张三该吃药啦~！维C", helper.getNotification(a20).getContent());
        assertEquals(2, helper.getNotification("A").size());
        assertEquals(a8, helper.getNotification("A", "2017-03-01 08:00:00").getId());
        // The date must match in full: "08:00" alone finds no row and gives null.
        assertNull(helper.getNotification("A", "08:00"));

        Notification row = helper.getNotification(b8);
        row.setContent(row.getContent() + "维C");
        helper.updateNotification(row);
        assertEquals("李四该吃药啦~！钙片维C", helper.getNotification(b8).getContent());

        RealmList<NotificationId> ids = new RealmList<>();
        NotificationId id = new NotificationId();
        id.setId(a8);
        ids.add(id);
        // Deleting by id list removes only a8. Deleting "A" afterwards removes a20 and leaves B's
        // single row.
        helper.deleteNotification(ids);
        assertNull(helper.getNotification(a8));
        helper.deleteNotification("A");
        assertEquals(0, helper.getNotification("A").size());
        assertEquals(1, helper.getNotification("B").size());
    }
}
