package id.dalvefen.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "id.dalvefen.app";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "2.14.1";
    public static final int VERSION_CODE = 32;
}
