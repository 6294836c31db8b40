/*
 * Holds permission name constants, grouped in a nested permission class, for other code to
 * reference.
 */
package com.lanvaren;

public final class Manifest
{
  public static final class permission
  {
    public static final String C2D_MESSAGE = "com.lanvaren.gcm.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE = "com.lanvaren.permission.MAPS_RECEIVE";
  }
}
