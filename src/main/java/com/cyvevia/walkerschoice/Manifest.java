/*
 * Exposes one permission name string as a nested constant.
 */
package com.cyvevia.walkerschoice;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.cyvevia.walkerschoice.permission.C2D_MESSAGE";
  }
}
