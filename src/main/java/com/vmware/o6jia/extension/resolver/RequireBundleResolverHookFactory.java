/*
 * Hands the resolver the same require-bundle-preferring hook for every resolve operation. That
 * hook has no instance fields, so one instance can be shared.
 */
package com.vmware.o6jia.extension.resolver;

import java.util.Collection;

import org.osgi.framework.hooks.resolver.ResolverHook;
import org.osgi.framework.hooks.resolver.ResolverHookFactory;
import org.osgi.framework.wiring.BundleRevision;

public class RequireBundleResolverHookFactory implements ResolverHookFactory {

	/**
	 * Created once per factory. The triggers passed to begin are ignored.
	 */
	private final ResolverHook requireBundlePreferringResolverHook = new RequireBundlePreferringResolverHook();

	/**
	 * Returns the same shared hook instance for every resolve operation.
	 */
	@Override
	public ResolverHook begin(Collection<BundleRevision> triggers) {
		return requireBundlePreferringResolverHook;
	}

}
