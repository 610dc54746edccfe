/*
 * A Realm row made of four strings and a read flag, each field with a plain setter; the read flag
 * alone has no getter, so nothing in this class reads it back.
 */
package realm.manager;

import io.realm.RealmObject;

/**
 * A dose of a reminder (createAt) at takingTime ("HH:mm") marked on insertTime ("yyyy-MM-dd").
 */
public class MissedNotification extends RealmObject {
    private String createAt;
    private String patientName;
    private String takingTime;
    private String insertTime;
    /**
     * A primitive boolean, so a new row starts with false until setIsRead(true) is called.
     */
    private boolean isRead;

    public String getCreateAt() {
        return createAt;
    }

    public void setCreateAt(String createAt) {
        this.createAt = createAt;
    }

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public String getTakingTime() {
        return takingTime;
    }

    public void setTakingTime(String takingTime) {
        this.takingTime = takingTime;
    }

    public String getInsertTime() {
        return insertTime;
    }

    public void setInsertTime(String insertTime) {
        this.insertTime = insertTime;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }
}
