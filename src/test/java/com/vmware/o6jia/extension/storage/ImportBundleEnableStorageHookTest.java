package com.vmware.o6jia.extension.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.o6jia.extension.EquinoxTestSupport;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.namespace.BundleNamespace;

public class ImportBundleEnableStorageHookTest extends EquinoxTestSupport {

	@Test
	public void importBundleBecomesRequireBundle() throws Exception {
		// Version 1.5 lies inside [1.0,2.0), so the rewritten requirement must resolve.
		install("lib", "Bundle-Version: 1.5");
		Bundle importer = install("importer", "Import-Bundle: lib;version=\"[1.0,2.0)\"");

		// The version attribute becomes bundle-version, and the quoted range is kept unchanged.
		assertEquals("lib;bundle-version=\"[1.0,2.0)\"", importer.getHeaders().get("Require-Bundle"));
		assertTrue(resolve(importer));
		assertEquals("lib", providerOf(importer, BundleNamespace.BUNDLE_NAMESPACE));

		// appended to an existing Require-Bundle, the AOP Alliance bundle replaced by Spring AOP
		Bundle aop = install("aop", "Require-Bundle: lib\nImport-Bundle: oevm.org.aopalliance");
		assertEquals("lib,org.springframework.aop", aop.getHeaders().get("Require-Bundle"));
		// its version range goes with it, also when a comma is inside the quotes
		Bundle aopRange = install("aopRange", "Import-Bundle: oevm.org.aopalliance;version=\"[1.0,2.0)\",lib");
		assertEquals("org.springframework.aop,lib", aopRange.getHeaders().get("Require-Bundle"));
	}

}
