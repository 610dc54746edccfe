/*
 * Single-method callback that is handed a SwipeMenu through create.
 */
package com.library;

public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
