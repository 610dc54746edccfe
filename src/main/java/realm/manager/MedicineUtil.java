package realm.manager;

/**
 * A medicine chosen on a reminder form, before it is stored as a MedicineItem. Name, unit and remarks
 * come from the medicine; they are empty while no medicine is set.
 */
public class MedicineUtil {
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

    public String getName() {
        return medicine == null ? "" : medicine.getName();
    }

    public String getUnit() {
        return medicine == null ? "" : medicine.getUnit();
    }

    public String getRemarks() {
        return medicine == null ? "" : medicine.getRemarks();
    }
}
