/*
 * Stand-in for org.cybergarage.upnp.Action of CyberLink UPnP, which no registry serves. Posting
 * an action hands it to the device's ActionListener in this process (no SOAP on the network); a
 * device that is not running on the network does not answer.
 */
package org.cybergarage.upnp;

import org.cybergarage.upnp.control.ActionListener;

import java.util.LinkedHashMap;
import java.util.Map;

public class Action {

    private final Service service;
    private final String name;
    private final Map<String, String> arguments = new LinkedHashMap<>();

    public Action(Service service, String name) {
        this.service = service;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setArgumentValue(String argName, String value) {
        arguments.put(argName, value);
    }

    public String getArgumentValue(String argName) {
        return arguments.get(argName);
    }

    /** True when the device took the action. */
    public boolean postControlAction() {
        Device device = service.getDevice();
        ActionListener listener = device.getActionListener();
        return device.isRunning() && listener != null && listener.actionControlReceived(this);
    }
}
