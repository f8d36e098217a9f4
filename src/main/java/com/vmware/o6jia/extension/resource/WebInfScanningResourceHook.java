package com.vmware.o6jia.extension.resource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.eclipse.osgi.internal.hookregistry.ClassLoaderHook;
import org.eclipse.osgi.internal.loader.ModuleClassLoader;
import org.eclipse.osgi.storage.bundlefile.BundleEntry;

/**
 * The purpose of this hook is to resolve resources that reside in jars under WEB-INF/lib
 * of the bundle, which the normal resource lookup does not find.
 * For each jar, a jar URL for the resource is constructed and we perform a simple
 * test by opening it; the first one that can be opened is returned.
 */
public class WebInfScanningResourceHook extends ClassLoaderHook {

	private static final String WEB_INF_LIB_PATH = "WEB-INF/lib";
	private static final String JAR_FILE_PATTERN = "*.jar";

	@Override
	public URL postFindResource(String name, ModuleClassLoader classLoader) throws FileNotFoundException {
		// Options 0 lists only jars directly in WEB-INF/lib, without recursing into
		// subdirectories.
		List<URL> jarsUrls = classLoader.findEntries(WEB_INF_LIB_PATH, JAR_FILE_PATTERN, 0);
		if (jarsUrls.isEmpty()) {
			return null;
		}
		for (URL jarUrl : jarsUrls) {
			// strip everything before WEB-INF/lib to get the path of the jar inside the bundle
			String jarUrlString = jarUrl.toString();
			String localUrl = jarUrlString.substring(jarUrlString.indexOf(WEB_INF_LIB_PATH));
			BundleEntry internalJarEntry = classLoader.getClasspathManager().findLocalEntry(localUrl);
			if (internalJarEntry == null) {
				continue;
			}
			URL internalJarUrl = internalJarEntry.getFileURL();
			try {
				// Opening the stream proves the entry exists in this jar. Jars are tried in
				// listing order and the first match wins.
				URL resourceUrl = new URL("jar:" + internalJarUrl.toString() + "!/" + name);
				InputStream testStream = resourceUrl.openStream();
				testStream.close();
				return resourceUrl;
			} catch (IOException ex) {
				// the resource is not in this jar; continue scanning the remaining jars
			}
		}
		return null;
	}

}
