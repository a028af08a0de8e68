package garratro.xywzs.com;

public final class BuildConfig {
  // Fields from build type: release
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "garratro.xywzs.com";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 120;
  public static final String VERSION_NAME = "1.1.10";
  public static final String OAK = "YOUR_OAK";
  public static final String UTSVersion = "42323934383134";
}
