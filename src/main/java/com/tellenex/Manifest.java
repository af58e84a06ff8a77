/*
 * Holds the string names of two app-specific permissions, for cloud-to-device messaging and maps.
 */
package com.tellenex;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.tellenex.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE="com.tellenex.permission.MAPS_RECEIVE";
  }
}
