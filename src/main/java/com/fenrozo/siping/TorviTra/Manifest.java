/*
 * Exposes one permission name as a string constant, reachable as
 * Manifest.permission.JPUSH_MESSAGE.
 */
package com.fenrozo.siping.TorviTra;

public final class Manifest {
  public static final class permission {
    /**
     * 后台接受即时通信消息权限
     */
    public static final String JPUSH_MESSAGE = "com.fenrozo.siping.TorviTra.permission.JPUSH_MESSAGE";
  }
}
