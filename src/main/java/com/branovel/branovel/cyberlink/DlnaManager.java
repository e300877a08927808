/*
 * Process-wide store of the renderers found on the network and the one the user chose, shared by
 * the discovery service and the UI. addDevice skips duplicates by UDN and notifies the single
 * found-listener. removeDevice also clears the selection when it removes the selected device.
 */
package com.branovel.branovel.cyberlink;

import org.cybergarage.upnp.Device;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 投屏设备：DLNAService 搜到的设备，和用户选中的设备。
 * The list is filled from the search's threads, so the found-listener is called off the UI thread.
 */
public class DlnaManager {

    private static DlnaManager instance;

    /**
     * Copy-on-write, so code iterating over getDevices does not fail while the search threads add
     * or remove devices.
     */
    private final List<Device> devices = new CopyOnWriteArrayList<>();
    private volatile DeviceFoundListener deviceFoundListener;
    private Device selectedDevice;

    public static synchronized DlnaManager getInstance() {
        if (instance == null) {
            instance = new DlnaManager();
        }
        return instance;
    }

    public List<Device> getDevices() {
        return devices;
    }

    public void addDevice(Device device) {
        // Compares UDNs, the UPnP unique device names, so a renderer announced again is neither
        // added twice nor reported again.
        for (Device known : devices) {
            if (known.getUDN().equals(device.getUDN())) {
                return;
            }
        }
        devices.add(device);
        // The listener is read once into a local, so one cleared at the same moment is not called
        // after the null check.
        DeviceFoundListener listener = deviceFoundListener;
        if (listener != null) {
            listener.onDeviceFound(device);
        }
    }

    public void removeDevice(Device device) {
        devices.remove(device);
        if (device == selectedDevice) {
            selectedDevice = null;
        }
    }

    public void setDeviceFoundListener(DeviceFoundListener deviceFoundListener) {
        this.deviceFoundListener = deviceFoundListener;
    }

    public Device getSelectedDevice() {
        return selectedDevice;
    }

    public void setSelectedDevice(Device selectedDevice) {
        this.selectedDevice = selectedDevice;
    }

    public interface DeviceFoundListener {
        void onDeviceFound(Device device);
    }
}
