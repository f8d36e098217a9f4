package com.vmware.o6jia.extension.resolver;

import java.util.Collection;

import org.osgi.framework.hooks.resolver.ResolverHook;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleRequirement;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.service.log.LogService;

/**
 * This class implements a resolver hook that traces each resolve operation to a LogService at debug level.
 *
 * It only logs what the resolver offers and never removes anything from the collections. It keeps no state
 * of its own, so one instance can serve every resolve operation.
 */
public class ResolutionLoggingResolverHook implements ResolverHook {

	private final LogService _logService;

	public ResolutionLoggingResolverHook(LogService logService) {
		_logService = logService;
	}

	@Override
	public void filterResolvable(Collection<BundleRevision> candidates) {
		// Only the collection's toString is used and nothing is removed, so every revision stays
		// resolvable.
		_logService.log(LogService.LOG_DEBUG, "Resolvable revisions: " + candidates);
	}

	@Override
	public void filterSingletonCollisions(BundleCapability singleton, Collection<BundleCapability> collisionCandidates) {
		_logService.log(LogService.LOG_DEBUG, "Singleton " + singleton + " collides with: " + collisionCandidates);
	}

	@Override
	public void filterMatches(BundleRequirement requirement, Collection<BundleCapability> candidates) {
		// getRevision names the revision that owns the requirement, so the trace shows which
		// bundle asked for the listed candidates.
		_logService.log(LogService.LOG_DEBUG, "Requirement " + requirement + " of " + requirement.getRevision()
				+ " matches: " + candidates);
	}

	@Override
	public void end() {
		// The hook holds no per-operation state, so there is nothing to release here.
		_logService.log(LogService.LOG_DEBUG, "Resolve operation ended");
	}

}
