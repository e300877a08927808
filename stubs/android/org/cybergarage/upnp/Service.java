/*
 * Stand-in for org.cybergarage.upnp.Service of CyberLink UPnP (not served): a service of a device
 * and its actions.
 */
package org.cybergarage.upnp;

import java.util.LinkedHashMap;
import java.util.Map;

public class Service {

    private final Device device;
    private final String serviceType;
    private final Map<String, Action> actions = new LinkedHashMap<>();

    public Service(Device device, String serviceType, String... actionNames) {
        this.device = device;
        this.serviceType = serviceType;
        for (String actionName : actionNames) {
            actions.put(actionName, new Action(this, actionName));
        }
    }

    public Device getDevice() {
        return device;
    }

    public String getServiceType() {
        return serviceType;
    }

    /** Null when the service has no such action. */
    public Action getAction(String actionName) {
        return actions.get(actionName);
    }
}
