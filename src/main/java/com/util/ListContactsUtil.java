package com.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The section index of the patient list: the letters of its sections and the row where each
 * starts, in ascending order.
 */
public class ListContactsUtil {
    public static List<Integer> indexPositionList = new ArrayList<>();
    public static List<String> AbcList = new ArrayList<>();
}
