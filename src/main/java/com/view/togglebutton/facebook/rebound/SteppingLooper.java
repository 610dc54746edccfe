/*
 * Drives a SpringSystem by explicit steps rather than a frame clock. start resets time to 0 and
 * step adds each timestep, so steps of 16 run the loop at 16, then 32.
 */
package com.view.togglebutton.facebook.rebound;

import com.facebook.rebound.SpringLooper;
/**
 * 以手动给定的时间步长推进SpringSystem的Looper。
 */
public class SteppingLooper extends SpringLooper {
  private boolean mStarted;
  private long mLastTime;

  @Override
  public void start() {
    mStarted = true;
    mLastTime = 0;
  }

  @Override
  public void stop() {
    mStarted = false;
  }

  /**
   * Returns false when stopped or unattached; otherwise it returns the system's idle flag after
   * looping.
   */
  public boolean step(long timestep) {
    boolean isIdle = false;
    if (mSpringSystem != null && mStarted) {
      long time = mLastTime + timestep;
      mSpringSystem.loop(time);
      mLastTime = time;
      isIdle = mSpringSystem.getIsIdle();
    }
    return isIdle;
  }
}
