package com.view.togglebutton.facebook.rebound;

import com.facebook.rebound.BaseSpringSystem;
/**
 * SpringSystem中弹簧{@link Spring}物理变化前后的接口。
 */
public interface SpringSystemListener {

  /**
   * {@link BaseSpringSystem}每一次被激活开始以一个回调告诉它{@link Spring}实例的物理集成前。
   * Called by the active {@link BaseSpringSystem} before the physics integration of its {@link Spring} instances.
   * @param springSystem {@link BaseSpringSystem} currently active。BaseSpringSystem = SpringSystem
   */
  public void onBeforeIntegrate(BaseSpringSystem springSystem);

       /**
        * {@link BaseSpringSystem}每一次被激活开始以一个回调告诉它{@link Spring}实例的物理集成后。
        * Called by the active {@link BaseSpringSystem} after the physics integration of its {@link Spring} instances.
        * This callback is suitable for tasks such as post-physical integration of interpolation.
        * @param springSystem {@link BaseSpringSystem} currently active。 BaseSpringSystem = SpringSystem
        */
       public void onAfterIntegrate(BaseSpringSystem springSystem);
}
