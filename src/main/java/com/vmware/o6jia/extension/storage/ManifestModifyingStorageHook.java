/*
 * Shared base for Equinox storage hooks that rewrite a bundle's manifest headers during
 * initialize. A subclass unlocks the manifest with setReadOnlyFlag(manifest, false), edits its
 * headers, then locks it again with true. The flag is reached by reflection through the manifest's
 * generation and that object's raw headers. load and save do nothing, so these hooks keep no data
 * of their own, and indexOfEntrySeparator finds where one entry of a comma-separated header ends.
 */
package com.vmware.o6jia.extension.storage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Dictionary;

import org.eclipse.osgi.internal.hookregistry.StorageHookFactory;
import org.eclipse.osgi.storage.BundleInfo;

public abstract class ManifestModifyingStorageHook extends StorageHookFactory.StorageHook<Object, Object> {
    static final String IMPORT_BUNDLE_HEADER = "Import-Bundle";
    static final String REQUIRE_BUNDLE_HEADER = "Require-Bundle";

    public ManifestModifyingStorageHook(BundleInfo.Generation generation,
            Class<? extends StorageHookFactory<Object, Object, ? extends StorageHookFactory.StorageHook<Object, Object>>> factoryClass) {
        super(generation, factoryClass);
    }

    static final String IMPORT_PACKAGE_HEADER = "Import-Package";
    @Override
    public void load(Object loadContext, DataInputStream is) throws IOException {
        return;
    }

    @Override
    public void save(Object saveContext, DataOutputStream os) throws IOException {
        return;
    }

    /**
     * Returns the index of the first comma at or after fromIndex that is not inside a quoted value,
     * i.e. the end of an entry with its attributes, or -1 when the entry is the last one.
     */
    static int indexOfEntrySeparator(final CharSequence clause, int fromIndex) {
        boolean quoted = false;
        // A quote toggles the quoted state, so a comma inside a quoted range is skipped: for
        // a;v="[1,2)",b from index 0, the comma at 7 is skipped and 11 is returned.
        for (int i = fromIndex; i < clause.length(); i++) {
            if (clause.charAt(i) == '"') {
                quoted = !quoted;
            } else if (clause.charAt(i) == ',' && !quoted) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Follows manifest.generation.rawHeaders.readOnly by reflection. It returns false without
     * changing anything when a link in that chain is null, and true once readOnly holds flagState.
     */
    protected boolean setReadOnlyFlag(final Dictionary<String, String> manifest, boolean flagState) {
        try {
            Field generationField = manifest.getClass().getDeclaredField("generation");
            if (generationField == null) {
                return false;
            }
            generationField.setAccessible(true);
            Object generationObject = generationField.get(manifest);

            if (generationObject == null) {
                return false;
            }

            Field rawHeadersField = generationObject.getClass().getDeclaredField("rawHeaders");
            if (rawHeadersField == null) {
                return false;
            }
            rawHeadersField.setAccessible(true);
            Object rawHeaderObject = rawHeadersField.get(generationObject);
            if (rawHeaderObject == null) {
                return false;
            }

            Field readOnlyField = rawHeaderObject.getClass().getDeclaredField("readOnly");
            if (readOnlyField == null) {
                return false;
            }
            readOnlyField.setAccessible(true);

            readOnlyField.set(rawHeaderObject, flagState);

            return true;
        } catch (NoSuchFieldException | IllegalAccessException ignored) {
            // Reached when the reflected field names are absent from the running framework; the
            // caller then skips its rewrite.
            System.err.println("Equinox implementation changed! Check ManifestModifyingStorageHook!");
            return false;
        }
    }
}
