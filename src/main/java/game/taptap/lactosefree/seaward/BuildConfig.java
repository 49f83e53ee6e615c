package game.taptap.lactosefree.seaward;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "game.taptap.lactosefree.seaward";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "2025.06.131044";
}
