/*
 * Mutable holder of a name, a mobile and a sort letter; PatientSortFragment fills the name and the
 * letter from CharacterParser.getSortLetter, which gives A to Z or #.
 */
package com.model;

/** A phone contact with the first letter it is sorted under. */
public class SortModel {
    private String name;
    private String mobile;
    private String sortLetters;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }
}
