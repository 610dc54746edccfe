/*
 * Callbacks a Spring fires when its value updates, comes to rest, activates or changes its end
 * state.
 */
package com.view.togglebutton.facebook.rebound;

import com.facebook.rebound.Spring;
/**
 * 发生变化就会回调
 */

public interface SpringListener {
  public void onSpringUpdate(Spring spring);
  public void onSpringAtRest(Spring spring);
  public void onSpringActivate(Spring spring);
  public void onSpringEndStateChange(Spring spring);
}
