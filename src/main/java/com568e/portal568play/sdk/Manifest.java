/*
 * Gives the package's C2D_MESSAGE permission name as a string constant.
 */
package com568e.portal568play.sdk;

public final class Manifest {

  public static final class permission {

    public static final String C2D_MESSAGE="com568e.portal568play.sdk.permission.C2D_MESSAGE";

  }

}
