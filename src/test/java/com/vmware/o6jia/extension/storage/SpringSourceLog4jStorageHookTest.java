package com.vmware.o6jia.extension.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.vmware.o6jia.extension.EquinoxTestSupport;

import java.util.Dictionary;

import org.junit.Test;

public class SpringSourceLog4jStorageHookTest extends EquinoxTestSupport {

	/**
	 * The hook's exact output, joined with a comma and a space.
	 */
	private static final String LOG4J_PACKAGES = "org.apache.log4j, org.apache.log4j.xml, org.apache.log4j.spi, org.apache.log4j.helpers";

	@Test
	public void log4jBundleIsReplacedByItsPackages() throws Exception {
		// The header disappears completely, with its version attribute. A new Import-Package lists
		// the four log4j packages.
		Dictionary<String, String> only = install("only", "Require-Bundle: com.springsource.org.apache.log4j;bundle-version=\"1.2.15\"").getHeaders();
		assertNull(only.get("Require-Bundle"));
		assertEquals(LOG4J_PACKAGES, only.get("Import-Package"));

		Dictionary<String, String> first = install("first", "Require-Bundle: com.springsource.org.apache.log4j,lib\nImport-Package: javax.net").getHeaders();
		assertEquals("lib", first.get("Require-Bundle"));
		// An existing Import-Package is kept, and the log4j packages are appended after a comma.
		assertEquals("javax.net," + LOG4J_PACKAGES, first.get("Import-Package"));

		// the separator in front of a last entry goes with it, also with white space after the comma
		assertEquals("lib", install("last", "Require-Bundle: lib, com.springsource.org.apache.log4j").getHeaders().get("Require-Bundle"));

		// a comma inside a quoted version range does not end the entry
		assertEquals("lib", install("range", "Require-Bundle: com.springsource.org.apache.log4j;bundle-version=\"[1.2,2.0)\",lib").getHeaders().get("Require-Bundle"));
	}

}
