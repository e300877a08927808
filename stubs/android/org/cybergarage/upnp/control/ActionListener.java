/*
 * Stand-in for org.cybergarage.upnp.control.ActionListener of CyberLink UPnP (not served): a
 * device's answer to an action; true = done.
 */
package org.cybergarage.upnp.control;

import org.cybergarage.upnp.Action;

public interface ActionListener {
    boolean actionControlReceived(Action action);
}
