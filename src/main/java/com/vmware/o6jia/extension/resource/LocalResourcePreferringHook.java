package com.vmware.o6jia.extension.resource;

import java.net.URL;

import org.eclipse.osgi.internal.hookregistry.ClassLoaderHook;
import org.eclipse.osgi.internal.loader.ModuleClassLoader;

/**
 * The purpose of this hook is to prefer local resources when a bundle's class loader looks up a resource.
 * Before the normal lookup, the resource is searched in the bundle itself; if it is found there,
 * that local resource is returned instead of one provided by another bundle.
 */
public class LocalResourcePreferringHook extends ClassLoaderHook {

	/**
	 * Runs before the normal lookup, so a resource in the bundle itself shadows same-named
	 * resources from other bundles.
	 */
	@Override
	public URL preFindResource(String name, ModuleClassLoader classLoader) {
		// Stays null when the resource is not local or the lookup throws, letting the normal
		// lookup proceed.
		URL result = null;
		try {
			result = classLoader.findLocalResource(name);
		} catch (Exception ex) {
			// the failure is reported without a stack trace and the normal resource lookup continues
			System.err.println("Error while trying to find local resource with name: " + name + " Exception is: " + ex.toString());
		}
		return result;
	}

}
