package au.com.brinovia;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
