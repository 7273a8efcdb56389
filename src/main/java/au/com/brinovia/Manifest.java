package au.com.brinovia;

public final class Manifest {
  public static final class permission {
    /**
     * Full permission name, prefixed with this app's package name.
     */
    public static final String C2D_MESSAGE="au.com.brinovia.permission.C2D_MESSAGE";
  }
}
