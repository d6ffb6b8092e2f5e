package io.daldanex.daldanex;

public final class Manifest {
  /**
   * The permission name is the application id followed by ".permission.C2D_MESSAGE".
   */
  public static final class permission {
    /**
     * Permission required to receive Google Cloud Messaging messages
     */
    public static final String C2D_MESSAGE = "io.daldanex.daldanex.permission.C2D_MESSAGE";
  }
}
