// Stand-in for zhy AutoLayout's AutoLayoutActivity (com.zhy.autolayout), which scales layouts to the
// screen. Here it is the support FragmentActivity the screens need (HomeActivity calls
// getSupportFragmentManager), and layouts are used at the sizes they give.
package com.zhy.autolayout;

import android.support.v4.app.FragmentActivity;

public class AutoLayoutActivity extends FragmentActivity {
}
