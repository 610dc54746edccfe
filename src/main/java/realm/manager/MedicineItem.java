package realm.manager;

import io.realm.RealmObject;

/**
 * One medicine of a reminder: how many to take and when ("yyyy-MM-dd HH:mm:00", comma-separated).
 */
public class MedicineItem extends RealmObject {
    private Medicine medicine;
    private int count;
    private String times;

    public Medicine getMedicine() {
        return medicine;
    }

    public void setMedicine(Medicine medicine) {
        this.medicine = medicine;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getTimes() {
        return times;
    }

    public void setTimes(String times) {
        this.times = times;
    }
}
