package com.vmware.o6jia.extension;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Starts a fresh Equinox per test class with this extension installed from target/classes and attached
 * before any test bundle, so Equinox itself calls the hook configurator and the extension activator.
 */
public abstract class EquinoxTestSupport {

	protected static Framework framework;

	@BeforeClass
	public static void startFrameworkWithExtension() throws Exception {
		Map<String, String> configuration = new HashMap<String, String>();
		// Each test class gets a new storage directory, and cleaning on first init drops any
		// persisted bundles, so classes don't see each other's installs.
		configuration.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("equinox").toString());
		configuration.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// Takes the first FrameworkFactory on the classpath; with none, next() throws
		// NoSuchElementException.
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(configuration);
		framework.start();
		// A reference: location uses target/classes in place without copying it. The extension
		// must resolve here, before any test bundle is installed.
		Bundle extension = context().installBundle("reference:" + new File("target/classes").toURI());
		assertTrue(resolve(extension));
	}

	@AfterClass
	public static void stopFramework() throws Exception {
		framework.stop();
		// Waits at most 10 seconds for the framework to stop.
		framework.waitForStop(10000);
	}

	protected static BundleContext context() {
		return framework.getBundleContext();
	}

	/**
	 * Installs a bundle with the given symbolic name, further manifest headers (lines separated by
	 * '\n') and entries given as name and content pairs, the content a String or a byte[].
	 */
	protected static Bundle install(String symbolicName, String headers, Object... entries) throws Exception {
		// Bundle-ManifestVersion 2 selects the R4 header rules that Import-Package and
		// Require-Bundle rely on.
		String manifest = "Bundle-ManifestVersion: 2\nBundle-SymbolicName: " + symbolicName + "\n" + headers;
		// Installing an already used location returns the existing bundle, so symbolic names must
		// differ within one test class.
		return context().installBundle("test:" + symbolicName, new ByteArrayInputStream(jar(manifest, entries)));
	}

	protected static byte[] jar(String headers, Object... entries) throws Exception {
		// Manifest parsing drops a last line with no newline, so the trailing newline keeps the
		// final header.
		String manifest = "Manifest-Version: 1.0\n" + headers + "\n";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(bytes, new Manifest(new ByteArrayInputStream(manifest.getBytes(StandardCharsets.UTF_8))))) {
			// Entries come in name and content pairs; an odd count throws
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < entries.length; i += 2) {
				jar.putNextEntry(new JarEntry((String) entries[i]));
				Object content = entries[i + 1];
				jar.write(content instanceof byte[] ? (byte[]) content : content.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		// Read only after the stream is closed, which writes the jar's central directory.
		return bytes.toByteArray();
	}

	/** Compiles an empty public class of the given name and returns its class file. */
	protected static byte[] compileEmptyClass(String className) throws Exception {
		Path dir = Files.createTempDirectory("classes");
		// className must contain a package; without a dot, substring(0, -1) throws
		// StringIndexOutOfBoundsException.
		String simpleName = className.substring(className.lastIndexOf('.') + 1);
		Path source = Files.write(dir.resolve(simpleName + ".java"), ("package " + className.substring(0, className.lastIndexOf('.'))
				+ "; public class " + simpleName + " {}").getBytes(StandardCharsets.UTF_8));
		// A runtime without a system compiler returns null here. Exit status 0 means success.
		assertTrue(ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), source.toString()) == 0);
		return Files.readAllBytes(dir.resolve(className.replace('.', '/') + ".class"));
	}

	protected static boolean resolve(Bundle... bundles) {
		// True only if every given bundle resolved.
		return framework.adapt(FrameworkWiring.class).resolveBundles(Arrays.asList(bundles));
	}

	/** Symbolic name of the bundle that the given bundle's first wire in the namespace goes to. */
	protected static String providerOf(Bundle bundle, String namespace) {
		// The bundle must be resolved, or adapt gives no wiring. It needs at least one wire in the
		// namespace.
		return bundle.adapt(BundleWiring.class).getRequiredWires(namespace).get(0).getProvider().getSymbolicName();
	}

	protected static String read(URL url) throws Exception {
		try (InputStream in = url.openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

}
