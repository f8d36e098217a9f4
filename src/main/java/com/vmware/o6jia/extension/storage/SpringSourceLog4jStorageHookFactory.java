/*
 * Builds one SpringSourceLog4jStorageHook for each bundle generation Equinox asks for, passing its
 * own class. Storage version 0 suits a hook that saves no data.
 */
package com.vmware.o6jia.extension.storage;

import org.eclipse.osgi.internal.hookregistry.StorageHookFactory;
import org.eclipse.osgi.storage.BundleInfo;

public class SpringSourceLog4jStorageHookFactory extends StorageHookFactory<Object, Object, SpringSourceLog4jStorageHook> {
    @Override
    public int getStorageVersion() {
        return 0;
    }

    @Override
    protected SpringSourceLog4jStorageHook createStorageHook(BundleInfo.Generation generation) {
        return new SpringSourceLog4jStorageHook(generation, getClass());
    }
}
