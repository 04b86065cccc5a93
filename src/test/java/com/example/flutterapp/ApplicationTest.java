/*
 * Checks under Robolectric that the runtime's application object is this package's Application
 * class and that FlutterMain already reports itself initialized when a test runs.
 */
package com.example.flutterapp;

import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import io.flutter.view.FlutterMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
    @Test
    public void startInitializesFlutter() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
        assertTrue(FlutterMain.isInitialized());
    }
}
