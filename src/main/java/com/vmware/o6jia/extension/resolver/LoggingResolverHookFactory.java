package com.vmware.o6jia.extension.resolver;

import java.util.Collection;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.hooks.resolver.ResolverHook;
import org.osgi.framework.hooks.resolver.ResolverHookFactory;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.service.log.LogService;

/**
 * This class configures Equinox's ResolverHooks in a way that they can be used for logging or debugging.
 *
 */
public class LoggingResolverHookFactory implements ResolverHookFactory {

	private final ResolutionLoggingResolverHook _resolutionLoggingHook;

	/**
	 * Constructor for the factory. We perform logic here to wire the LogService if it is already available
	 *
	 * @param systemBundleContext context used to look up the LogService
	 */
	public LoggingResolverHookFactory(BundleContext systemBundleContext) {
		// A LogService registered after construction is never picked up by this factory.
		ServiceReference<?> logServiceReference = systemBundleContext.getServiceReference(LogService.class.getName());
		if (logServiceReference == null) {
			_resolutionLoggingHook = null;
		} else {
			LogService logService = (LogService) systemBundleContext.getService(logServiceReference);
			_resolutionLoggingHook = new ResolutionLoggingResolverHook(logService);
		}
	}

	@Override
	public ResolverHook begin(Collection<BundleRevision> triggers) {
		// The same hook is returned for every resolve operation. Null is returned when no
		// LogService existed at construction.
		return _resolutionLoggingHook;
	}

}
