package com.vmware.o6jia.extension.resolver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osgi.framework.hooks.resolver.ResolverHook;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleRequirement;
import org.osgi.framework.wiring.BundleRevision;

/**
 * This class implements a resolver hook that prefers capabilities provided by the bundles a revision
 * declares in Require-Bundle.
 *
 * When a requirement has more than one matching candidate and at least one of them comes from a bundle
 * required by the requiring revision, all candidates that come from other bundles are removed. Candidates
 * without a bundle symbolic name are always kept.
 */
public class RequireBundlePreferringResolverHook implements ResolverHook {

	/**
	 * Namespace of Require-Bundle requirements.
	 */
	private static final String BUNDLE_NAMESPACE = "osgi.wiring.bundle";

	public RequireBundlePreferringResolverHook() {
	}

	@Override
	public void filterResolvable(Collection<BundleRevision> candidates) {
	}

	@Override
	public void filterSingletonCollisions(BundleCapability singleton, Collection<BundleCapability> collisionCandidates) {
	}

	@Override
	public void filterMatches(BundleRequirement requirement, Collection<BundleCapability> candidates) {
		// with no candidates or a single one there is nothing to choose from
		if (candidates == null || candidates.size() == 1) {
			return;
		}

		// Names come from the requiring revision's declared Require-Bundle entries, so any
		// requirement of such a revision is filtered, not only bundle requirements.
		List<String> requiredBundleBSNs = getRequiredBundlesSymbolicNames(requirement);
		if (requiredBundleBSNs.isEmpty()) {
			// no required bundles -> nothing to do here
			return;
		}

		// Only filtering when a required-bundle candidate exists guarantees at least one candidate
		// always remains.
		if (!areCandidatesProvidedByRequiredBundles(candidates, requiredBundleBSNs)) {
			return;
		}

		// now, remove all candidates that don't come from required bundles
		for (Iterator<BundleCapability> candidateIter = candidates.iterator(); candidateIter.hasNext(); ) {
			BundleCapability capability = candidateIter.next();
			String capabilityProviderBsn = extractBsnFromCandidate(capability);
			// Providers whose name cannot be read are kept.
			if (capabilityProviderBsn == null) {
				continue;
			}
			if (!requiredBundleBSNs.contains(capabilityProviderBsn)) {
				candidateIter.remove();
			}
		}

	}

	@Override
	public void end() {
	}


	/**
	 * Helper to do a first pass, just to see if there is at least one candidate provided by a required bundle.
	 * If there isn't, no need to filter candidates.
	 */
	private boolean areCandidatesProvidedByRequiredBundles(Collection<BundleCapability> candidates, List<String> requiredBundleBSNs) {
		for (BundleCapability candidate : candidates) {
			String candidateProviderBsn = extractBsnFromCandidate(candidate);
			if (candidateProviderBsn == null) {
				continue;
			}
			if (requiredBundleBSNs.contains(candidateProviderBsn)) {
				return true;
			}
		}
		return false;
	}


	private List<String> getRequiredBundlesSymbolicNames(BundleRequirement requirement) {
		List<String> result = new ArrayList<String>();
		// An empty list makes filterMatches return without filtering.
		if (requirement == null) {
			return result;
		}
		BundleRevision revision = requirement.getRevision();

		List<BundleRequirement> requiredBundles = revision.getDeclaredRequirements(BUNDLE_NAMESPACE);
		if (requiredBundles.isEmpty()) {
			return result;
		} else {
			for (BundleRequirement bundleReq : requiredBundles) {
				result.add(extractBsnFromBundleRequirement(bundleReq));
			}
		}
		return result;
	}

	/**
	 * Given a bundle requirement, obtain the bundle symbolic name from its filter directive
	 * (the value between the first '=' and the first ')').
	 */
	private String extractBsnFromBundleRequirement(BundleRequirement requirement) {
		String filter = requirement.getDirectives().get("filter");
		// Assumes the filter is present and the name is the first value. Example:
		// "(&(osgi.wiring.bundle=x)(bundle-version>=1.0))" gives "x".
		return filter.substring(filter.indexOf('=') + 1, filter.indexOf(')'));
	}

	/**
	 * Given a bundle candidate, attempt to extract the bundle symbolic name of the bundle providing it.
	 */
	private String extractBsnFromCandidate(BundleCapability capability) {
		if (capability == null) {
			return null;
		}
		Map<String, Object> attributes = capability.getAttributes();
		if (attributes == null) {
			return null;
		}
		// Capabilities without this attribute yield null and are never removed.
		Object bundleSymbolicName = attributes.get("bundle-symbolic-name");
		if (bundleSymbolicName == null) {
			return null;
		}

		return bundleSymbolicName.toString();
	}

}
