/*
 * Build constants; as static final primitives and strings they are inlined into the code that
 * reads them.
 */
package ctpl;

public final class BuildInfo {
    public static final boolean DEBUG = false;
    public static final String MODEL = "F18";
    public static final String PACKAGE_NAME = "com.example.labelkit.sdk";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.1.8";
    public static final int VERSION_CODE = 1180;
}
