/*
 * An Eclipse application that starts the IDE workbench itself and acts as its test harness, so the
 * tests run with a live workbench and display.
 */
package org.telnerex.tests;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.testing.ITestHarness;
import org.eclipse.ui.testing.TestableObject;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Starts the Eclipse IDE workbench, runs AllTests on its UI thread once it is up, closes it and
 * prints "N passed, N failed". The exit code is 1 when a test failed or none ran.
 */
public class TestApplication implements IApplication, ITestHarness {
    private TestableObject _testable;
    private Result _result;

    public Object start(IApplicationContext context) throws Exception {
        // Finds the class of the org.eclipse.ui.ide.workbench application in the extension
        // registry and instantiates it, taking the first configuration element and its first run
        // child.
        IApplication workbench = (IApplication) Platform.getExtensionRegistry()
                .getExtension(Platform.PI_RUNTIME, Platform.PT_APPLICATIONS, "org.eclipse.ui.ide.workbench")
                .getConfigurationElements()[0].getChildren("run")[0].createExecutableExtension("class");
        _testable = PlatformUI.getTestableObject();
        // The harness must be set before workbench.start, which blocks until the workbench closes;
        // the workbench calls runTests back once it is ready.
        _testable.setTestHarness(this);
        workbench.start(context);
        int run = _result == null ? 0 : _result.getRunCount();
        // No result means the tests never ran, and that counts as one failure.
        int failed = _result == null ? 1 : _result.getFailureCount();
        System.out.println((run - failed) + " passed, " + failed + " failed");
        return failed == 0 && run > 0 ? EXIT_OK : Integer.valueOf(1);
    }

    public void stop() {
    }

    public void runTests() {
        _testable.testingStarting();
        _testable.runTest(() -> {
            JUnitCore junit = new JUnitCore();
            junit.addListener(new TextListener(System.out));
            // This runs inside runTest, which executes it on the UI thread; start reads _result
            // only after the workbench has closed.
            _result = junit.run(AllTests.class);
        });
        _testable.testingFinished();
    }
}
