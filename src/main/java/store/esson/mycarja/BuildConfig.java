package store.esson.mycarja;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "store.esson.mycarja";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 5;
    public static final String VERSION_NAME = "3.1.0";
    public static final String SITE = "https://shop.example";
    public static final String API_BASE = "https://shop.example/api/v1";
}
