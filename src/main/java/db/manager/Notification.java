package db.manager;

import android.content.ContentValues;

/**
 * One row of NotificationHelper's table: a reminder's (createdAt) notification at date with its text.
 */
public class Notification {
    private int id;
    private String createdAt;
    private String date;
    private String content;
    private String contentP;

    public Notification() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContentP() {
        return contentP;
    }

    public void setContentP(String contentP) {
        this.contentP = contentP;
    }

    /**
     * The columns to insert or update; the id is left out, so an insert gets a new one.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(NotificationHelper.CREATED_AT, createdAt);
        cv.put(NotificationHelper.DATE, date);
        cv.put(NotificationHelper.CONTENT, content);
        cv.put(NotificationHelper.CONTENT_P, contentP);
        return cv;
    }
}
