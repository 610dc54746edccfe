/*
 * Integer request codes for activities started for a result; each value must stay distinct.
 */
package com.activity.addRemind;

public class RequestCode {
    public static final int CHOOSE_MEDICINE = 21;
    public static final int PATIENT = 20;
    public static final int MEDICINE = 22;
    public static final int TIME = 23;
    public static final int BELL = 24;
    public static final int PRICE = 25;
}
