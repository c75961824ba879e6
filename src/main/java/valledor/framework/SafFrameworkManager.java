/*
 * Discovers plugins through the package manager. Every service that answers the framework action
 * becomes a PluginInfo holding its package, service class name and the package's installed
 * versionCode.
 */
package valledor.framework;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import java.util.ArrayList;
import java.util.List;

import valledor.framework.common.ServerUrls;
import valledor.framework.data.PluginInfo;

public class SafFrameworkManager {

	// Plugins are the packages declaring a service for ACTION_FRAMEWORK_SERVICE;
	// a plugin's action name is the name of that service.
	public static List<PluginInfo> getInstalledPlugins(Context context) {
		List<PluginInfo> plugins = new ArrayList<PluginInfo>();
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> services = pm.queryIntentServices(
				new Intent(ServerUrls.ACTION_FRAMEWORK_SERVICE), 0);
		// Produces one entry per matching service, so a package declaring two such services
		// appears twice.
		for (ResolveInfo ri : services) {
			ServiceInfo si = ri.serviceInfo;
			try {
				int version = pm.getPackageInfo(si.packageName, 0).versionCode;
				plugins.add(new PluginInfo(si.packageName, si.name, version));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return plugins;
	}
}
