package nz.co.dorravel.dorravel.model.utility;

import com.epson.epos2.discovery.DeviceInfo;

import java.io.Serializable;

/**
 * The parts of a discovered printer that printing needs, in a form that can go in an intent.
 */
public class SerializableDeviceInfo implements Serializable {
    public final String deviceName;
    public final String target;

    public SerializableDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceName = deviceInfo.getDeviceName();
        this.target = deviceInfo.getTarget();
    }
}
