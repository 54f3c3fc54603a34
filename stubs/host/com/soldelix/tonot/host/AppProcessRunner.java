/*
 * Each test method gets its own sandbox and fresh statics, where RobolectricTestRunner shares one
 * sandbox among tests of equal configuration.
 */
package com.soldelix.tonot.host;

/*
 * Stand-in for Android's process start: each test method runs in a sandbox of its own, as a new
 * process of the app would, so the manifest's Application starts the app's singletons once per
 * test (Robolectric would otherwise make a new Application over the statics of the last test).
 */

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class AppProcessRunner extends RobolectricTestRunner {

    public AppProcessRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // A configuration that differs per method keys a sandbox of its own.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("process." + method.getDeclaringClass().getName() + "." + method.getName())
                .build();
    }
}
