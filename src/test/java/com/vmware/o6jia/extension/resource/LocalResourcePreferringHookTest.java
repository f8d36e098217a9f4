/*
 * Checks that a bundle's own copy of a resource wins over the copy in the package it imports.
 */
package com.vmware.o6jia.extension.resource;

import static org.junit.Assert.assertEquals;

import com.vmware.o6jia.extension.EquinoxTestSupport;

import org.junit.Test;
import org.osgi.framework.Bundle;

public class LocalResourcePreferringHookTest extends EquinoxTestSupport {

	@Test
	public void ownResourceWinsOverTheImportedPackagesCopy() throws Exception {
		install("exporter", "Export-Package: p", "p/res.txt", "exporter's copy");
		Bundle importer = install("importer", "Import-Package: p", "p/res.txt", "importer's copy");

		// Plain OSGi delegation would return the exporter's copy here.
		assertEquals("importer's copy", read(importer.getResource("p/res.txt")));
	}

}
