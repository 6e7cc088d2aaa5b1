/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package net.lormelix.qp;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="net.lormelix.qp.permission.C2D_MESSAGE";
  }
}
