package com.aldetor.velneren.android.client;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, leaving the stand-in servers and NDK to the test JVM's own class loader: one HTTPS server can hold
 * port 443 and a native library loads into one class loader only, so plain and Robolectric tests must share them.
 */
public class SharedNativeRunner extends RobolectricTestRunner {

    public SharedNativeRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubs.server").doNotAcquireClass(NDK.class.getName()).build();
    }
}
