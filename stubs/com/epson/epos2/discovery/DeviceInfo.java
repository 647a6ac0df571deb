// Stand-in for the Epson ePOS2 SDK class of this name (no registry serves the SDK): only what the
// app calls, written from its callers.
package com.epson.epos2.discovery;

public class DeviceInfo {
    private final String deviceName;
    private final String target;

    DeviceInfo(String deviceName, String target) {
        this.deviceName = deviceName;
        this.target = target;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Where Printer.connect finds the printer, "TCP:host[:port]".
     */
    public String getTarget() {
        return target;
    }
}
