package privalia.outputmessenger;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "privalia.outputmessenger";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "privalia";
  public static final int VERSION_CODE = 176;
  public static final String VERSION_NAME = "1.0.117";
}
