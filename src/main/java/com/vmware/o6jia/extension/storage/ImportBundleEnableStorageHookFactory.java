package com.vmware.o6jia.extension.storage;

import org.eclipse.osgi.internal.hookregistry.StorageHookFactory;
import org.eclipse.osgi.storage.BundleInfo;

/**
 * Just allows to hook the Equinox startup in order to modify the OSGi manifests.
 */
public class ImportBundleEnableStorageHookFactory extends StorageHookFactory<Object, Object, ImportBundleEnableStorageHook> {
    @Override
    public int getStorageVersion() {
        // Version 0 with no saved state, since load and save persist nothing.
        return 0;
    }

    @Override
    protected ImportBundleEnableStorageHook createStorageHook(BundleInfo.Generation generation) {
        // Passing this factory's class ties each hook to the factory that created it.
        return new ImportBundleEnableStorageHook(generation, getClass());
    }

}
