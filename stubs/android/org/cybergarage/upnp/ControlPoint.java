/*
 * Stand-in for org.cybergarage.upnp.ControlPoint of the CyberLink UPnP library, which is not
 * served by any registry here. Empty for now: the app only holds a field of this type.
 */
package org.cybergarage.upnp;

public class ControlPoint {
}
