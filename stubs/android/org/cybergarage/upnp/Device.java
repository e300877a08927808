/*
 * Stand-in for org.cybergarage.upnp.Device of CyberLink UPnP, which no registry serves. The
 * network is this process: start() announces the device to the control points here (as
 * ssdp:alive would), stop() says byebye; nothing goes on the network.
 */
package org.cybergarage.upnp;

import org.cybergarage.upnp.control.ActionListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Device {

    private String friendlyName;
    private String deviceType;
    private final String udn = "uuid:" + UUID.randomUUID();
    private final List<Service> services = new ArrayList<>();
    private ActionListener actionListener;
    private volatile boolean running;

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public boolean isDeviceType(String type) {
        return type != null && type.equals(deviceType);
    }

    public String getUDN() {
        return udn;
    }

    public void addService(Service service) {
        services.add(service);
    }

    /** Null when the device has no service of that type. */
    public Service getService(String serviceType) {
        for (Service service : services) {
            if (service.getServiceType().equals(serviceType)) {
                return service;
            }
        }
        return null;
    }

    public void setActionListener(ActionListener listener) {
        this.actionListener = listener;
    }

    ActionListener getActionListener() {
        return actionListener;
    }

    boolean isRunning() {
        return running;
    }

    public boolean start() {
        running = true;
        ControlPoint.announce(this);
        return true;
    }

    public boolean stop() {
        running = false;
        ControlPoint.byebye(this);
        return true;
    }
}
