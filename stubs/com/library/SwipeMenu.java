// Stand-in for SwipeMenu of com.library's swipe-menu list: the type SwipeMenuCreator.create takes.
// No code of the app builds a swipe menu, so it holds nothing.
package com.library;

public class SwipeMenu {
}
