/*
 * Stores notification rows in a local SQLite table and maps them to and from Notification objects.
 * The helper opens notification.db and creates the table the first time it is used. Each method
 * then gets a writable or readable database for its own single statement. Rows are written from
 * the object's ContentValues and read back column by column into new Notification instances. Rows
 * are found or deleted by the generated id or by the createdAt text.
 */
package db.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

import realm.manager.NotificationId;

public class NotificationHelper extends SQLiteOpenHelper {
    private static final String file = "notification.db";
    /**
     * Raising this number makes the framework call onUpgrade the next time an existing database is
     * opened.
     */
    private static final int version = 1;
    public static final String TABLE = "notification";
    public static final String ID = "id";
    public static final String CREATED_AT = "createdAt";
    public static final String DATE = "date";
    public static final String CONTENT = "content";
    public static final String CONTENT_P = "contentP";

    public NotificationHelper(Context context) {
        super(context, file, null, version);
    }

    /**
     * Runs only when the database file does not exist yet, so a schema change here does not reach
     * databases that are already installed.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //id createdAt date content contentP
        String sql = "create table notification(id integer PRIMARY KEY AUTOINCREMENT," +
                " createdAt text, date datetime default current_timestamp, " + "content text, contentP text)";
        // When an insert leaves out the date column, SQLite fills it with the current UTC time as
        // YYYY-MM-DD HH:MM:SS text.
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public int addNotification(Notification notification) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = notification.getContentValues();
        // Stays -1 if the insert throws. SQLiteDatabase.insert also returns -1 when it cannot add
        // the row, so -1 means failure either way.
        int id = -1;
        try {
            // The long row id is narrowed to int to match the int ids that the delete and lookup
            // methods take.
            id = (int) db.insert(TABLE, null, cv);
        } catch (Exception e) {
        }
        return id;
    }

    public void deleteNotification(int id) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE, ID + "=?", new String[]{String.valueOf(id)});
    }

    /**
     * Runs a separate delete for each id with no enclosing transaction. If one fails partway, the
     * earlier rows stay deleted. An empty list does nothing.
     */
    public void deleteNotification(RealmList<NotificationId> notificationIds) {
        for (NotificationId notificationId : notificationIds) {
            deleteNotification(notificationId.getId());
        }
    }

    public void deleteAll() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE, null, null);
    }

    public void deleteNotification(String createdAt) {
        SQLiteDatabase db = getWritableDatabase();
        // String.valueOf turns a null createdAt into the text "null", so it matches that text and
        // not rows where createdAt is SQL NULL.
        db.delete(TABLE, CREATED_AT + "=?", new String[]{String.valueOf(createdAt)});
    }

    public void updateNotification(Notification notification) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = notification.getContentValues();
        // Rewrites the row whose id equals the object's id with every value from getContentValues.
        // If no row has that id, nothing changes.
        db.update(TABLE, cv, ID + "=?", new String[]{String.valueOf(notification.getId())});
    }

    public Notification getNotification(int id) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE, null, ID + "=?", new String[]{String.valueOf(id)}, null, null, null);
        Notification notification = null;
        if (cursor != null) {
            // From its starting position, moveToNext lands on the first row. Because id is the
            // primary key, there is at most one.
            if (cursor.moveToNext()) {
                notification = new Notification();
                notification.setId(cursor.getInt(cursor.getColumnIndex(ID)));
                notification.setContent(cursor.getString(cursor.getColumnIndex(NotificationHelper.CONTENT)));
                notification.setCreatedAt(cursor.getString(cursor.getColumnIndex(NotificationHelper.CREATED_AT)));
                notification.setDate(cursor.getString(cursor.getColumnIndex(NotificationHelper.DATE)));
                notification.setContentP(cursor.getString(cursor.getColumnIndex(NotificationHelper.CONTENT_P)));
            }
            cursor.close();
        }
        // Null when no row has this id.
        return notification;
    }

    public List<Notification> getNotification(String CreatedAt) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE, null, CREATED_AT + "=?", new String[]{CreatedAt}, null, null, null);
        List<Notification> notifications = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Notification notification = new Notification();
                notification.setId(cursor.getInt(cursor.getColumnIndex(ID)));
                notification.setContent(cursor.getString(cursor.getColumnIndex(NotificationHelper.CONTENT)));
                notification.setCreatedAt(cursor.getString(cursor.getColumnIndex(NotificationHelper.CREATED_AT)));
                notification.setDate(cursor.getString(cursor.getColumnIndex(NotificationHelper.DATE)));
                notification.setContentP(cursor.getString(cursor.getColumnIndex(NotificationHelper.CONTENT_P)));
                notifications.add(notification);
            }
            cursor.close();
        }
        // Empty, never null, when no row matches.
        return notifications;
    }

    public Notification getNotification(String CreatedAt, String date) {
        SQLiteDatabase db = getReadableDatabase();
        // Both conditions compare text exactly, so date must be in the same form SQLite stored,
        // such as the default timestamp text.
        Cursor cursor = db.query(TABLE, null, CREATED_AT + "=?" + " and " + DATE + "=?", new String[]{CreatedAt, date}, null, null, null);
        Notification notification = null;
        if (cursor != null) {
            // If several rows share both values, only the first one is returned.
            if (cursor.moveToNext()) {
                notification = new Notification();
                notification.setId(cursor.getInt(cursor.getColumnIndex(ID)));
                notification.setContent(cursor.getString(cursor.getColumnIndex(NotificationHelper.CONTENT)));
                notification.setCreatedAt(cursor.getString(cursor.getColumnIndex(NotificationHelper.CREATED_AT)));
                notification.setDate(cursor.getString(cursor.getColumnIndex(NotificationHelper.DATE)));
                notification.setContentP(cursor.getString(cursor.getColumnIndex(NotificationHelper.CONTENT_P)));
            }
            cursor.close();
        }
        return notification;
    }
}
