/*
 * A Realm-stored pair of id and return code, both starting as empty strings rather than null.
 */
package com.model;

import io.realm.RealmObject;

public class SmsSuccessMessage extends RealmObject {
    private String id="";
    private String returnCode="";

    public String getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(String returnCode) {
        this.returnCode = returnCode;
    }


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
