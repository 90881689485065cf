/*
 * Reports whether the running app was built debuggable, based on the application's flags.
 */
package com.gallara.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class Lazy {
	public static boolean isDebugBuild(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
}
