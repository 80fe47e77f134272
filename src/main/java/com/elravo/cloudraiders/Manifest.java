/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package com.elravo.cloudraiders;

public final class Manifest
{
  public static final class permission
  {
    public static final String C2D_MESSAGE = "com.elravo.cloudraiders.permission.C2D_MESSAGE";
  }
}
