/*
 * Result codes returned to callers; values must stay distinct.
 */
package com.activity.addRemind;

public class ResultCode {
    public static final int OK = 30;
    public static final int CANCEL = 31;
    public static final int CHANGE = 32;
    public static final int DELETE = 33;
}
