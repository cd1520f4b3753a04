package com.veltetec.lookup;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the phone's WebView provider's ServiceWorkerController, which Robolectric lacks
 * (its own getInstance() throws). Capacitor's Bridge only hands it a client.
 */
@Implements(ServiceWorkerController.class)
public class ServiceWorkers {
    @Implementation
    public static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
