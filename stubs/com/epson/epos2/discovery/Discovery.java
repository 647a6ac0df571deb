// Stand-in for the Epson ePOS2 SDK class of this name (no registry serves the SDK): only what the
// app calls, written from its callers. The printers it finds are those named in system property
// "printer.targets", e.g. "Kitchen=TCP:127.0.0.1:9100,Bar=TCP:127.0.0.1:9101".
package com.epson.epos2.discovery;

import android.content.Context;

import com.epson.epos2.Epos2Exception;

public class Discovery {
    private static volatile Thread thread;

    /**
     * Reports each configured printer to listener on a background thread. Fails while a
     * discovery is already running.
     */
    public static synchronized void start(Context context, FilterOption filter, DiscoveryListener listener) throws Epos2Exception {
        if (thread != null) {
            throw new Epos2Exception(Epos2Exception.ERR_FAILURE, "Printer discovery is already running");
        }

        Thread current = new Thread(() -> {
            for (String entry : System.getProperty("printer.targets", "").split(",")) {
                String[] parts = entry.split("=", 2);
                if (parts.length < 2 || thread != Thread.currentThread()) {
                    continue;
                }
                listener.onDiscovery(new DeviceInfo(parts[0].trim(), parts[1].trim()));
            }
        });
        thread = current;
        current.start();
    }

    /**
     * Ends the running discovery; printers not reported yet are not reported. Fails when none
     * runs.
     */
    public static synchronized void stop() throws Epos2Exception {
        if (thread == null) {
            throw new Epos2Exception(Epos2Exception.ERR_FAILURE, "Printer discovery is not running");
        }
        thread = null;
    }
}
