/*
 * Gives the OSGi framework a resolver hook, returning one shared
 * RequireBundlePreferringResolverHook for every resolve operation.
 */
package com.vmware.o6jia.extension.resolver;

import java.util.Collection;

import org.osgi.framework.hooks.resolver.ResolverHook;
import org.osgi.framework.hooks.resolver.ResolverHookFactory;
import org.osgi.framework.wiring.BundleRevision;

public class ExtensionResolverHookFactory implements ResolverHookFactory {
    private final ResolverHook requireBundlePreferringResolverHook = new RequireBundlePreferringResolverHook();

    @Override
    public ResolverHook begin(Collection<BundleRevision> triggers) {
        // Triggers are ignored, so every resolve process gets this same instance.
        return requireBundlePreferringResolverHook;
    }
}
