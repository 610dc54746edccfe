/*
 * Holds a single package-visible name field and no behaviour.
 */
package com.activity.addRemind.one;

public class Timer {
    String name;

}
