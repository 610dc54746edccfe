// Stand-in for bigkoo QuickSideBar's OnQuickSideBarTouchListener (com.bigkoo.quicksidebar.listener):
// told which letter of a side bar the finger is on, and when the touch starts and ends.
package com.bigkoo.quicksidebar.listener;

public interface OnQuickSideBarTouchListener {

    void onLetterChanged(String letter, int position, float y);

    void onLetterTouching(boolean touching);
}
