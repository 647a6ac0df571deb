// Stand-in for the Epson ePOS2 SDK interface of this name (no registry serves the SDK): only what
// the app calls, written from its callers.
package com.epson.epos2.discovery;

public interface DiscoveryListener {
    /**
     * Called on a background thread, once per printer found.
     */
    void onDiscovery(DeviceInfo deviceInfo);
}
