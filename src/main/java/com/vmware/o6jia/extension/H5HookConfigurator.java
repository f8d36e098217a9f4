/*
 * Registers three class loader hooks and two storage hook factories with the Equinox hook registry
 * when the framework calls addHooks.
 */
package com.vmware.o6jia.extension;

import com.vmware.o6jia.extension.classloader.PackageExposingClassLoaderHook;
import com.vmware.o6jia.extension.resource.LocalResourcePreferringHook;
import com.vmware.o6jia.extension.resource.WebInfScanningResourceHook;
import com.vmware.o6jia.extension.storage.ImportBundleEnableStorageHookFactory;
import com.vmware.o6jia.extension.storage.SpringSourceLog4jStorageHookFactory;

import org.eclipse.osgi.internal.hookregistry.HookConfigurator;
import org.eclipse.osgi.internal.hookregistry.HookRegistry;

/**
 * Configurator for registering our equinox hooks.
 */
public class H5HookConfigurator implements HookConfigurator {

	@Override
	public void addHooks(HookRegistry hookRegistry) {
		// The three class loader hooks each override a different callback: after a failed class
		// lookup, before a resource lookup, and after a resource lookup. Their order here
		// therefore does not decide which of them answers.
		hookRegistry.addClassLoaderHook(new PackageExposingClassLoaderHook());
		hookRegistry.addClassLoaderHook(new LocalResourcePreferringHook());
		hookRegistry.addClassLoaderHook(new WebInfScanningResourceHook());
		hookRegistry.addStorageHookFactory(new ImportBundleEnableStorageHookFactory());
		hookRegistry.addStorageHookFactory(new SpringSourceLog4jStorageHookFactory());
	}

}
