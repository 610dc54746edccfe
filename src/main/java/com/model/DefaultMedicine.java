/*
 * Holds the medicine list of that reply, each entry with a name and a unit; the fields have
 * getters only, so an unfilled list reads as null.
 */
package com.model;

import java.util.List;

/** The default medicines of /User/addDefaultMedicine. */
public class DefaultMedicine {
    private List<MedicineInfo> medicineList;

    public List<MedicineInfo> getMedicineList() {
        return medicineList;
    }

    public static class MedicineInfo {
        private String name;
        private String unit;

        public String getName() {
            return name;
        }

        public String getUnit() {
            return unit;
        }
    }
}
