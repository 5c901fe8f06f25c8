package biz.zenlafen.pma;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "biz.zenlafen.pma";
  public static final String BUILD_TYPE = "release";
  public static final String API_URL = "https://api.feedback-app.example/api/";
  public static final String VERSION_NAME = "1.2.26";
  public static final int VERSION_CODE = 901022207;
}
