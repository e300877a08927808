/*
 * Stand-in for org.cybergarage.upnp.ControlPoint of CyberLink UPnP, which no registry serves.
 * Searches and announcements stay in this process: a search answers with the running devices of
 * the target type ("ssdp:all" = every device); devices started or stopped later reach every
 * started control point. Listeners are called on the thread that searched or announced.
 */
package org.cybergarage.upnp;

import org.cybergarage.upnp.device.DeviceChangeListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ControlPoint {

    /** The devices running on the (in-process) network, and the started control points. */
    private static final List<Device> network = new CopyOnWriteArrayList<>();
    private static final List<ControlPoint> started = new CopyOnWriteArrayList<>();

    private final List<Device> devices = new CopyOnWriteArrayList<>();
    private final List<DeviceChangeListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean running;

    public void addDeviceChangeListener(DeviceChangeListener listener) {
        listeners.add(listener);
    }

    public void removeDeviceChangeListener(DeviceChangeListener listener) {
        listeners.remove(listener);
    }

    public boolean start() {
        if (!running) {
            running = true;
            started.add(this);
        }
        search();
        return true;
    }

    public boolean stop() {
        running = false;
        started.remove(this);
        devices.clear();
        return true;
    }

    public void search() {
        search("ssdp:all");
    }

    public void search(String target) {
        if (!running) {
            return;
        }
        for (Device device : network) {
            // Only ssdp:all or an exact device type matches here; upnp:rootdevice, uuid or
            // service-type targets find nothing, unlike SSDP.
            if ("ssdp:all".equals(target) || device.isDeviceType(target)) {
                found(device);
            }
        }
    }

    private void found(Device device) {
        if (!devices.contains(device)) {
            devices.add(device);
            for (DeviceChangeListener listener : listeners) {
                listener.deviceAdded(device);
            }
        }
    }

    private void lost(Device device) {
        if (devices.remove(device)) {
            for (DeviceChangeListener listener : listeners) {
                listener.deviceRemoved(device);
            }
        }
    }

    static void announce(Device device) {
        if (!network.contains(device)) {
            network.add(device);
        }
        for (ControlPoint controlPoint : started) {
            controlPoint.found(device);
        }
    }

    static void byebye(Device device) {
        network.remove(device);
        for (ControlPoint controlPoint : started) {
            controlPoint.lost(device);
        }
    }
}
