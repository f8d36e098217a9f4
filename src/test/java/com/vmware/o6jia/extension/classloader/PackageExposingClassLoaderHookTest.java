/*
 * Tests that a bundle importing nothing can still load a Spring cglib class and gets the same
 * Class object that the bundle holding it defines, while absent classes still fail to load.
 */
package com.vmware.o6jia.extension.classloader;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.vmware.o6jia.extension.EquinoxTestSupport;

import org.junit.Test;
import org.osgi.framework.Bundle;

public class PackageExposingClassLoaderHookTest extends EquinoxTestSupport {

	private static final String ENHANCER = "org.springframework.cglib.proxy.Enhancer";

	@Test
	public void classOfExposedPackageIsLoadedFromTheExposingBundle() throws Exception {
		// The class file is compiled during the test and stored under the path that matches the
		// class name.
		Bundle springCore = install("org.springframework.core", "", ENHANCER.replace('.', '/') + ".class", compileEmptyClass(ENHANCER));
		Bundle app = install("app", "");

		assertSame(springCore.loadClass(ENHANCER), app.loadClass(ENHANCER));
		// a class the exposing bundle does not hold, and an exposed package whose bundle is not installed
		assertThrows(ClassNotFoundException.class, () -> app.loadClass("org.springframework.cglib.proxy.Missing"));
		assertThrows(ClassNotFoundException.class, () -> app.loadClass("org.eclipse.core.runtime.Plugin"));
	}

}
