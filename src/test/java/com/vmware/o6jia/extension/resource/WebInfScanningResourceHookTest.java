/*
 * Checks that a resource inside a jar nested under WEB-INF/lib is found by the bundle and served
 * through a jar URL.
 */
package com.vmware.o6jia.extension.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.vmware.o6jia.extension.EquinoxTestSupport;

import java.net.URL;

import org.junit.Test;
import org.osgi.framework.Bundle;

public class WebInfScanningResourceHookTest extends EquinoxTestSupport {

	@Test
	public void resourceIsFoundInAJarUnderWebInfLib() throws Exception {
		Bundle web = install("web", "", "WEB-INF/lib/inner.jar", jar("", "inner.txt", "inside inner.jar"));

		URL url = web.getResource("inner.txt");
		assertEquals("jar", url.getProtocol());
		assertEquals("inside inner.jar", read(url));
		// A name found in no jar still yields null rather than an error.
		assertNull(web.getResource("missing.txt"));
	}

}
