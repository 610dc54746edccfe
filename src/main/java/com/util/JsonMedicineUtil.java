package com.util;

/**
 * One medicine item of a reminder as uploaded in "medicineItem"; Gson writes the field names as keys.
 */
public class JsonMedicineUtil {
    private int count;
    private String medicineName;
    private String remarks;
    private String takingTime;
    private String unit;

    public void setCount(int count) {
        this.count = count;
    }

    public void setMedicineName(String medicineName) {
        this.medicineName = medicineName;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public void setTakingTime(String takingTime) {
        this.takingTime = takingTime;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
