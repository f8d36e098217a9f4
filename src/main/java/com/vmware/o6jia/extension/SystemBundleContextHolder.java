/*
 * Holds one bundle context in a static field so that hook code without its own context can reach
 * it. The field stays null until it is set.
 */
package com.vmware.o6jia.extension;

import org.osgi.framework.BundleContext;

public class SystemBundleContextHolder {

	private static BundleContext systemBundleContext;

	public static BundleContext getSystemBundleContext() {
		return systemBundleContext;
	}

	public static void setSystemBundleContext(BundleContext systemBundleContext) {
		SystemBundleContextHolder.systemBundleContext = systemBundleContext;
	}
}
