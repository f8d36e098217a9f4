package com.vmware.o6jia.extension.storage;

import java.util.Dictionary;

import org.eclipse.osgi.internal.hookregistry.StorageHookFactory;
import org.eclipse.osgi.storage.BundleInfo;
import org.osgi.framework.BundleException;

/** Workaround on non-OSGI log4j bundle:
 * 
 *  1. Remove 'com.springsource.org.apache.log4j' from the Require-Bundle statement
 *  2. add packages org.apache.log4j, org.apache.log4j.xml, org.apache.log4j.spi, org.apache.log4j.helpers
 * 
 */
public class SpringSourceLog4jStorageHook extends ManifestModifyingStorageHook {
    private static final String SPRINGSOURCE_LOG4J_BSN = "com.springsource.org.apache.log4j";
    private static final String LOG4J_PACKAGES = "org.apache.log4j, org.apache.log4j.xml, org.apache.log4j.spi, org.apache.log4j.helpers";

    public SpringSourceLog4jStorageHook(BundleInfo.Generation generation, Class<? extends StorageHookFactory<Object, Object, ? extends StorageHookFactory.StorageHook<Object, Object>>> factoryClass) {
        super(generation, factoryClass);
    }

    @Override
    public void initialize(Dictionary<String, String> manifest) throws BundleException {
        // Only manifests that mention the log4j bundle in Require-Bundle are touched; containment
        // is a substring match, so a longer name with this prefix also triggers it.
        if ((manifest != null) && (manifest.get(REQUIRE_BUNDLE_HEADER) != null) &&
                requiresBundleSpringSourceLog4j(manifest)) {
            // Clearing read-only must succeed before editing, otherwise the put calls on the
            // headers would be rejected.
            boolean success = setReadOnlyFlag(manifest, false);
            if (!success) {
                return;
            }
            processManifest(manifest);
            setReadOnlyFlag(manifest, true);
        }
        return;
    }

    private boolean requiresBundleSpringSourceLog4j(Dictionary<String, String> manifest) {
        String requireBundleClause = manifest.get(REQUIRE_BUNDLE_HEADER);
        if (requireBundleClause != null) {
            return requireBundleClause.contains(SPRINGSOURCE_LOG4J_BSN);
        }
        return false;
    }

    /**
     * Workaround on non-OSGI log4j bundle:
     * 
     * removes 'com.springsource.org.apache.log4j' bundle from the 'Require-Bundle' statement
     * adds packages org.apache.log4j, org.apache.log4j.xml, org.apache.log4j.spi, org.apache.log4j.helpers
     * 
     * @param manifest OSGi manifest of the bundle
     */
    private void processManifest(Dictionary<String, String> manifest) {
        String requireBundleClause = manifest.get(REQUIRE_BUNDLE_HEADER);
        String processedRequireBundleClause = removeBundleFromRequireBundle(requireBundleClause);
        // An empty result means log4j was the only required bundle; the header is removed rather
        // than kept empty; Equinox's headers drop a key put with null, as they refuse remove.
        if (processedRequireBundleClause.isEmpty()) {
            manifest.put(REQUIRE_BUNDLE_HEADER, null);
        } else {
            manifest.put(REQUIRE_BUNDLE_HEADER, processedRequireBundleClause);
        }
        String importPackageClause = manifest.get(IMPORT_PACKAGE_HEADER);
        if (importPackageClause != null) {
            // The packages are appended to any existing imports, without checking whether they are
            // already listed.
            manifest.put(IMPORT_PACKAGE_HEADER, importPackageClause.concat(",").concat(LOG4J_PACKAGES));
        } else {
            manifest.put(IMPORT_PACKAGE_HEADER, LOG4J_PACKAGES);
        }
    }

    private String removeBundleFromRequireBundle(final String requireBundleClause) {
        StringBuilder builder = new StringBuilder(requireBundleClause);
        int startOfSpringLog4j = builder.indexOf(SPRINGSOURCE_LOG4J_BSN);
        // Search for the entry's end, i.e. a comma outside quotes, because of version
        int endOfSpringLog4j = indexOfEntrySeparator(builder, startOfSpringLog4j);
        if (endOfSpringLog4j == -1) {
            // Can be last entry in the list
            endOfSpringLog4j = builder.length();
            // Drop the separator in front of it as well, with any white space after that comma
            int startOfSeparator = startOfSpringLog4j;
            while (startOfSeparator > 0 && Character.isWhitespace(builder.charAt(startOfSeparator - 1))) {
                startOfSeparator--;
            }
            if (startOfSeparator > 0 && builder.charAt(startOfSeparator - 1) == ',') {
                startOfSpringLog4j = startOfSeparator - 1;
            }
        } else {
            // For a middle entry, its trailing comma is removed, so "log4j,b" becomes "b".
            endOfSpringLog4j++;
        }
        builder.replace(startOfSpringLog4j, endOfSpringLog4j, "");
        return builder.toString();
    }
}
