/*
 * Asks the PackageManager for the app's own package info. When the package name isn't found,
 * getVersion returns the empty string instead of throwing.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

/**
 * The app's version name, read from its package info.
 */
public class VersionInfo {
	public static String getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			return "";
		}
	}
}
