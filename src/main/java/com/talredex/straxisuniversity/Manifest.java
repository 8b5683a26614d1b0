/*
 * Exposes one permission name string as a compile-time constant, grouped in a nested class.
 */
package com.talredex.straxisuniversity;

public final class Manifest {
  public static final class permission {
    public static final java.lang.String C2D_MESSAGE = "com.ixrizo.AirliftWing439.permission.C2D_MESSAGE";
  }
}
