/*
 * Android application entry point that sets the framework's package name and version as
 * process-wide statics once the app starts.
 */
package valledor.framework;

import android.app.Application;

import valledor.framework.ipc.util.FrameworkHelper;
import valledor.framework.common.Logger;

public class SafFrameworkApplication extends Application {
	private Logger logger = Logger.getLogger(this.getClass().getSimpleName());
	
    /**
     * Stays 0 until onCreate runs, so code reading it earlier sees the default.
     */
    public static int frameworkVersion = 0;
    public static String frameworkPackage = null;
	@Override
	public void onCreate() {
		logger.info("onCreate...start");

		super.onCreate();
		frameworkPackage = "valledor.framework";
		// Filled from the helper using the application context, after the superclass has been
		// initialised.
		frameworkVersion = FrameworkHelper.getFrameworkVersion(getApplicationContext());
		
		logger.info("FRAMEWORK_PACKAGE:("+frameworkPackage+") and FRAMEWORK_VERSION:("+frameworkVersion+")");
	}

}
