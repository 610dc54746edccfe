/*
 * Sorts five SortModel contacts with PinyinComparator and checks the order by sort letter: A, then
 * L, then W. The "#" group must come last even though '#' precedes every letter in character
 * order. Within L, 李四 (li) must come before 刘备 (liu).
 */
package com.util;

import static org.junit.Assert.assertEquals;

import com.model.SortModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class PinyinComparatorTest {

    private static SortModel contact(String name, String letter) {
        SortModel model = new SortModel();
        model.setName(name);
        model.setSortLetters(letter);
        return model;
    }

    @Test
    public void ordersByLetterWithHashLastAndByPinyinWithinALetter() {
        List<SortModel> contacts = new ArrayList<>();
        contacts.add(contact("王五", "W"));
        contacts.add(contact("123", "#"));
        contacts.add(contact("李四", "L"));
        contacts.add(contact("刘备", "L"));
        contacts.add(contact("Anna", "A"));
        Collections.sort(contacts, new PinyinComparator());
        List<String> names = new ArrayList<>();
        for (SortModel model : contacts) {
            names.add(model.getName());
        }
        assertEquals("[Anna, 李四, 刘备, 王五, 123]", names.toString());
    }
}
