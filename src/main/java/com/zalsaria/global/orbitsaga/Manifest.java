/*
 * Holds the app's package-qualified permission name as a constant string for other code to
 * reference.
 */
package com.zalsaria.global.orbitsaga;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.zalsaria.global.orbitsaga.permission.C2D_MESSAGE";
  }
}
