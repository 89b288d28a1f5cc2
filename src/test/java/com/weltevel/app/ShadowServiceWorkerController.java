/*
 * Replaces ServiceWorkerController.getInstance under Robolectric with a controller that returns no
 * settings and discards any client it is given. Each call builds a new controller, so nothing set
 * on one is kept.
 */
package com.weltevel.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's service-worker controller, which Robolectric lacks; no test reads its client. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient c) {
            }
        };
    }
}
