/*
 * Constants shared by the update, authorisation and plugin-discovery code: two HTTP endpoints and
 * the intent action SafFrameworkManager queries services with.
 */
package valledor.framework.common;

public class ServerUrls
{
    /** Plugin update query: posts avp, answers the newer plugins as a JSON array. */
    public static final String UPDATE_URL = "http://update.example/SAFUpgradeServer/update";

    /** Authorisation query: posts packages, answers their entries with verifyInfo. */
    public static final String AUTH_URL = "http://update.example/SAFUpgradeServer/auth";

    /** Intent action of the service that every plugin apk declares. */
    public static final String ACTION_FRAMEWORK_SERVICE = "valledor.framework.ACTION_FRAMEWORK_SERVICE";
}
