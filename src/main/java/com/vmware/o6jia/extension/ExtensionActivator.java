/*
 * On start, stores the given bundle context in the static holder and registers two resolver hook
 * factories through it. Stop does nothing.
 */
package com.vmware.o6jia.extension;

import com.vmware.o6jia.extension.resolver.LoggingResolverHookFactory;
import com.vmware.o6jia.extension.resolver.RequireBundleResolverHookFactory;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.hooks.resolver.ResolverHookFactory;

public class ExtensionActivator implements BundleActivator {

	@Override
	public void start(BundleContext context) throws Exception {
		SystemBundleContextHolder.setSystemBundleContext(context);
		context.registerService(ResolverHookFactory.class.getName(), new RequireBundleResolverHookFactory(), null);
		// The logging factory looks up the log service only once, here. If none is registered yet,
		// its begin returns null for every resolve.
		context.registerService(ResolverHookFactory.class.getName(), new LoggingResolverHookFactory(context), null);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
	}

}
