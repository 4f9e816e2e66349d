/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package com.elvotra.avenger.bullet.rush;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.elvotra.avenger.bullet.rush.permission.C2D_MESSAGE";
  }
}
