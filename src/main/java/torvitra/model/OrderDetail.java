/*
 * A plain in-memory holder, not a Realm model, for one row of the day's dose list. It carries
 * display strings, flags and a type code, plus medicines either as a single medicine with one
 * count or as two lists. Every setter stores the given reference or value as is, with no checks or
 * copies.
 */
package torvitra.model;

import java.util.ArrayList;
import java.util.List;

import realm.manager.Medicine;

/**
 * One dose due today, shown in the today list: a reminder (createAt) at time, for the patient name,
 * with its medicines and their counts.
 */
public class OrderDetail {
    private String name;
    private String phone;
    private String createAt;
    /**
     * Stored as a primitive long, so it is 0 until set.
     */
    private long time;
    private String advice;
    private boolean isRepeat;
    private boolean isAuto;
    private int type;
    /**
     * A single count that pairs with the single medicine field, separate from the per-medicine
     * counts in medicineCount.
     */
    private String count;
    private Medicine medicine;
    /**
     * Both lists start empty rather than null. The setters keep the caller's own list object, so
     * later changes the caller makes to it show up here. Nothing in this class keeps the two lists
     * the same length.
     */
    private List<Medicine> medicineList = new ArrayList<>();
    private List<String> medicineCount = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCreateAt() {
        return createAt;
    }

    public void setCreateAt(String createAt) {
        this.createAt = createAt;
    }

    /**
     * Returns a boxed Long made from the primitive field, so the result is never null.
     */
    public Long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getAdvice() {
        return advice;
    }

    public void setAdvice(String advice) {
        this.advice = advice;
    }

    public boolean isRepeat() {
        return isRepeat;
    }

    public void setIsRepeat(boolean isRepeat) {
        this.isRepeat = isRepeat;
    }

    public boolean isAuto() {
        return isAuto;
    }

    public void setAuto(boolean isAuto) {
        this.isAuto = isAuto;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public Medicine getMedicine() {
        return medicine;
    }

    public void setMedicine(Medicine medicine) {
        this.medicine = medicine;
    }

    public List<Medicine> getMedicineList() {
        return medicineList;
    }

    public void setMedicineList(List<Medicine> medicineList) {
        // Stores the given reference itself; passing null replaces the empty default with null.
        this.medicineList = medicineList;
    }

    public List<String> getMedicineCount() {
        return medicineCount;
    }

    public void setMedicineCount(List<String> medicineCount) {
        this.medicineCount = medicineCount;
    }
}
