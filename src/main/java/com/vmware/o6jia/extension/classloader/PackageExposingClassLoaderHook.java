package com.vmware.o6jia.extension.classloader;

import com.vmware.o6jia.extension.SystemBundleContextHolder;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.eclipse.osgi.internal.hookregistry.ClassLoaderHook;
import org.eclipse.osgi.internal.loader.ModuleClassLoader;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The purpose of this hook is to expose the bundles for specified packages so their classes are
 * available to any bundle. When the normal class lookup fails, the class is loaded from the bundle
 * that is mapped to the class's package, even if the requesting bundle does not import that package.
 *
 * The exposed packages and their bundles are currently hardcoded.
 */
public class PackageExposingClassLoaderHook extends ClassLoaderHook {
	private static final String SPRING_CORE_BSN = "org.springframework.core";

	/**
	 * Key type keeps default identity equals and hashCode, so lookups only match the exact
	 * instances put in the constructor.
	 */
	private static class PackageExportedByBundle {
		String packageName;
		String bundleSymbolicName;
		PackageExportedByBundle(String packageName, String bundleSymbolicName) {
			this.packageName = packageName;
			this.bundleSymbolicName = bundleSymbolicName;
		}
	}
	/**
	 * A null value means the bundle has not been found yet. A null value makes the next request
	 * for that package search again.
	 */
	private final Map <PackageExportedByBundle, Bundle> _exposedPackagesToBundle = new HashMap<PackageExportedByBundle, Bundle>();
	private final ReadWriteLock _lock = new ReentrantReadWriteLock();


	public PackageExposingClassLoaderHook() {
		// Spring Core's internal cglib packages are exposed through the spring core bundle;
		// the bundles are looked up lazily, so the cached values start out empty
		_exposedPackagesToBundle.put(new PackageExportedByBundle("org.springframework.cglib.proxy", SPRING_CORE_BSN), null);
		_exposedPackagesToBundle.put(new PackageExportedByBundle("org.springframework.cglib.core", SPRING_CORE_BSN), null);
		_exposedPackagesToBundle.put(new PackageExportedByBundle("org.springframework.cglib.reflect", SPRING_CORE_BSN), null);
		_exposedPackagesToBundle.put(new PackageExportedByBundle("org.eclipse.core.runtime", "org.eclipse.equinox.common"), null);
	}

	@Override
	public Class<?> postFindClass(String name, ModuleClassLoader classLoader) throws ClassNotFoundException {
		// Returning null leaves the class unresolved by this hook.
		return loadClassFromExportingBundle(name, classLoader);
	}

	/**
	 * Loads a class if it happens to be part of a package that this hook exposes.
	 *
	 * @param className fully qualified name of the class to load
	 * @param classLoader the class loader whose lookup failed
	 * @return the loaded class, or null if its package is not exposed, no exposing bundle is installed
	 *         or the failed lookup is the exposing bundle's own
	 * @throws ClassNotFoundException if the exposing bundle cannot load the class
	 */
	private synchronized Class<?> loadClassFromExportingBundle(String className, ModuleClassLoader classLoader) throws ClassNotFoundException {
		// Names without a dot belong to the default package and never match an exposed package.
		if (className == null || className.isEmpty() || className.lastIndexOf('.') == -1) {
			return null;
		}
		// Example: "org.springframework.cglib.proxy.Enhancer" gives
		// "org.springframework.cglib.proxy".
		String packageName = className.substring(0, className.lastIndexOf('.'));
		for (PackageExportedByBundle packageExportedByBundle : getPackagesExportedByBundles()) {
			if (packageName.equals(packageExportedByBundle.packageName)) {
				Bundle bundleThatCanLoadClass = getCachedBundle(packageExportedByBundle);
				if (bundleThatCanLoadClass == null) {
					// The search result is stored even when null, so a bundle installed later is
					// still found on a subsequent request.
					_lock.writeLock().lock();
					bundleThatCanLoadClass = findBundleThatCanLoadClass(packageExportedByBundle);
					_exposedPackagesToBundle.put(packageExportedByBundle, bundleThatCanLoadClass);
					_lock.writeLock().unlock();
				}
				// The exposing bundle's own failed lookup is not handed back to it, which would recurse.
				if (bundleThatCanLoadClass != null && !bundleThatCanLoadClass.equals(classLoader.getBundle())) {
					// Bundle.loadClass throws ClassNotFoundException when the class is absent, and
					// that exception leaves postFindClass.
					return bundleThatCanLoadClass.loadClass(className);
				}
			}
		}

		return null;
	}

	/**
	 * Returns the first installed bundle with the configured symbolic name. Returns null when the
	 * system context is not set or no bundle matches.
	 */
	private Bundle findBundleThatCanLoadClass(PackageExportedByBundle packageExportedByBundle) {
		BundleContext systemBundleContext = SystemBundleContextHolder.getSystemBundleContext();
		if (systemBundleContext == null) {
			return null;
		}
		for (Bundle aBundle : systemBundleContext.getBundles()) {
			// bundles without a symbolic name return null here
			if (packageExportedByBundle.bundleSymbolicName.equals(aBundle.getSymbolicName())) {
				return aBundle;
			}
		}
		return null;
	}

	/**
	 * The returned key set is never changed after the constructor, so iterating it outside the
	 * lock sees the same keys.
	 */
	private Set<PackageExportedByBundle> getPackagesExportedByBundles() {
		_lock.readLock().lock();
		Set<PackageExportedByBundle> result = _exposedPackagesToBundle.keySet();
		_lock.readLock().unlock();
		return result;
	}

	private Bundle getCachedBundle(PackageExportedByBundle packageExportedByBundle) {
		_lock.readLock().lock();
		Bundle result = _exposedPackagesToBundle.get(packageExportedByBundle);
		_lock.readLock().unlock();
		return result;
	}

}
