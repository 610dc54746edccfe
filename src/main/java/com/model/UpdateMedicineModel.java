/*
 * A Realm-stored record of a medicine edit. It pairs the earlier name in oldName with the new
 * name, remarks and unit, and every field is null until it is set.
 */
package com.model;

import io.realm.RealmObject;

public class UpdateMedicineModel extends RealmObject {
    private String oldName;
    private String name;
    private String remarks;
    private String unit;

    public String getOldName() {
        return oldName;
    }

    public void setOldName(String oldName) {
        this.oldName = oldName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
