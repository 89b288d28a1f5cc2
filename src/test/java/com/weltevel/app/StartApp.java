/*
 * Runs as a JUnit test only to launch MainActivity as the launcher does, then print the loaded URL
 * and the bridge's plugins. It asserts nothing, and the controller is closed when it ends.
 */
package com.weltevel.app;

import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * The start command (see README.md), not a test: launches MainActivity as the launcher does,
 * under Robolectric, and prints what the WebView loaded and the plugins that the bridge holds.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        try (ActivityController<MainActivity> c = Device.launch(Device.launcher())) {
            Bridge bridge = c.get().getBridge();
            // Bridge keeps its plugins in a private map, read here by reflection. Its keys are
            // what gets printed.
            Map<String, ?> plugins = ReflectionHelpers.getField(bridge, "plugins");
            System.out.println("WebView loaded: " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
            System.out.println("Bridge plugins: " + plugins.keySet());
        }
    }
}
