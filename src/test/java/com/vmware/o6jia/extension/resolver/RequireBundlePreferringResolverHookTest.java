/*
 * Checks that when two bundles export the same package, the import is wired to the one the
 * importer also requires by name.
 */
package com.vmware.o6jia.extension.resolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.o6jia.extension.EquinoxTestSupport;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.namespace.PackageNamespace;

public class RequireBundlePreferringResolverHookTest extends EquinoxTestSupport {

	@Test
	public void packageIsWiredToTheRequiredBundle() throws Exception {
		// without the hook Equinox picks alt, installed first
		install("alt", "Export-Package: p");
		install("lib", "Export-Package: p");
		Bundle requirer = install("requirer", "Require-Bundle: lib\nImport-Package: p");

		assertTrue(resolve(requirer));
		// The package wire is checked, not the bundle wire, so lib must provide p itself.
		assertEquals("lib", providerOf(requirer, PackageNamespace.PACKAGE_NAMESPACE));
	}

}
