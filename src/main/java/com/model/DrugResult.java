/*
 * Holds a list of drug entries and can turn it into a list of their names alone. Drug is a
 * non-static inner class, so each instance is tied to an enclosing DrugResult.
 */
package com.model;

import java.util.ArrayList;
import java.util.List;

public class DrugResult {
    List<Drug> drugList;

    /**
     * Returns null rather than an empty list when drugList was never set. Otherwise it builds a
     * new list with one name per drug, in order: drugs named A and B give [A, B], and an empty
     * drugList gives [].
     */
    public List<String> getDataList(){
        List<String> data = null;
        if(drugList==null)
            return data;
        data=new ArrayList<>();
        for(Drug drug:drugList){
            // A drug whose name is unset adds a null entry, so the result always has the same size
            // as drugList.
            data.add(drug.drugName);

        }
        return data;

    }

    public List<Drug> getDrugList() {
        return drugList;
    }

    public void setDrugList(List<Drug> drugList) {
        this.drugList = drugList;
    }

    public class Drug{
        String drugName;
        int drugNameId;
        String avoid;
        String componentName;

        public String getAvoid() {
            return avoid;
        }

        public void setAvoid(String avoid) {
            this.avoid = avoid;
        }

        public String getComponentName() {
            return componentName;
        }

        public void setComponentName(String componentName) {
            this.componentName = componentName;
        }

        public String getDrugName() {
            return drugName;
        }

        public void setDrugName(String drugName) {
            this.drugName = drugName;
        }

        public int getDrugNameId() {
            return drugNameId;
        }

        public void setDrugNameId(int drugNameId) {
            this.drugNameId = drugNameId;
        }
    }

}
