package com.vmware.o6jia.extension.storage;

import java.util.Dictionary;

import org.eclipse.osgi.internal.hookregistry.StorageHookFactory;
import org.eclipse.osgi.storage.BundleInfo;
import org.osgi.framework.BundleException;

/**
 * Allows to enable support for Import-Bundle statement in OSGi manifest.
 * This is non-standard manifest header.
 */
public class ImportBundleEnableStorageHook extends ManifestModifyingStorageHook {
    private static final String IMPORT_BUNDLE_VERSION_ATTRIBUTE = "version";
    private static final String REQUIRE_BUNDLE_VERSION_ATTRIBUTE = "bundle-version";
    // Import-Bundle entries for the AOP Alliance bundle are redirected to the Spring AOP bundle.
    private static final String AOP_ALLIANCE_BSN = "oevm.org.aopalliance";
    private static final String SPRING_AOP_ALLIANCE_BSN = "org.springframework.aop";

    ImportBundleEnableStorageHook(BundleInfo.Generation generation,
            Class<? extends StorageHookFactory<Object, Object, ? extends StorageHookFactory.StorageHook<Object, Object>>> factoryClass) {
        super(generation, factoryClass);
    }

    @Override
    public void initialize(Dictionary<String, String> manifest) throws BundleException {
        if ((manifest != null) && (manifest.get(IMPORT_BUNDLE_HEADER) != null)) {
            // The headers are read-only once parsed; if the flag cannot be cleared the manifest is
            // left untouched rather than failing the bundle.
            boolean success = setReadOnlyFlag(manifest, false);
            if (!success) {
                return;
            }
            processManifest(manifest);
            // The flag is restored even though writes are done; its result is not checked.
            setReadOnlyFlag(manifest, true);
        } 
        return;
    }

    /**
     * Enable support for Import-Bundle statement by transforming it to the Require-Bundle statement.
     * 
     * @param manifest OSGi manifest of the bundle
     */
    private void processManifest(final Dictionary<String, String> manifest) {
        String importBundleClause = manifest.get(IMPORT_BUNDLE_HEADER);
        String importBundleClauseDoesntContainAopAlliance;
        // Only the first occurrence is redirected; a second entry for the same name stays
        // unchanged.
        if (importBundleClause.contains(AOP_ALLIANCE_BSN)) {
            importBundleClauseDoesntContainAopAlliance = replaceAopAllianceBundleWithSpringAopAllianceBundle(importBundleClause);
        } else {
            importBundleClauseDoesntContainAopAlliance = importBundleClause;
        }
        // Only the attribute is renamed, so "version=1.0" becomes "bundle-version=1.0" while a name
        // containing "version" stays.
        String importBundleClauseWithBundleVersion = importBundleClauseDoesntContainAopAlliance.replaceAll(";\\s*" + IMPORT_BUNDLE_VERSION_ATTRIBUTE + "\\s*=",
                ";" + REQUIRE_BUNDLE_VERSION_ATTRIBUTE + "=");
        String requireBundleClause = manifest.get(REQUIRE_BUNDLE_HEADER);
        if (requireBundleClause != null) {
            // Appending keeps existing Require-Bundle entries. Import-Bundle itself is left in the
            // manifest.
            manifest.put(REQUIRE_BUNDLE_HEADER, requireBundleClause.concat(",").concat(importBundleClauseWithBundleVersion));
        } else {
            manifest.put(REQUIRE_BUNDLE_HEADER, importBundleClauseWithBundleVersion);
        }
    }

    private String replaceAopAllianceBundleWithSpringAopAllianceBundle(final String importBundleClause) {
        StringBuilder builder = new StringBuilder(importBundleClause);
        int startOfAopAlliance = builder.indexOf(AOP_ALLIANCE_BSN);
        // Search for the entry's end, i.e. a comma outside quotes, because of version
        int endOfAopAlliance = indexOfEntrySeparator(builder, startOfAopAlliance);
        if (endOfAopAlliance == -1) {
            // Can be last entry in the list
            endOfAopAlliance = builder.length();
        }
        builder.replace(startOfAopAlliance, endOfAopAlliance, "");
        builder.insert(startOfAopAlliance, SPRING_AOP_ALLIANCE_BSN);
        return builder.toString();
    }
}
