/*
 * Stand-in for org.cybergarage.upnp.std.av.renderer.MediaRenderer of CyberLink UPnP's AV part
 * (not served): a TV. It answers the AVTransport actions in this process and keeps what it was
 * told: the URI set and the transport state (PLAYING after Play of a set URI, STOPPED after Stop).
 */
package org.cybergarage.upnp.std.av.renderer;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.control.ActionListener;

public class MediaRenderer extends Device implements ActionListener {

    public static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";
    public static final String AVTRANSPORT_SERVICE_TYPE = "urn:schemas-upnp-org:service:AVTransport:1";

    private volatile String avTransportURI;
    private volatile String transportState = "NO_MEDIA_PRESENT";

    public MediaRenderer() {
        setDeviceType(DEVICE_TYPE);
        setFriendlyName("MediaRenderer");
        addService(new Service(this, AVTRANSPORT_SERVICE_TYPE, "SetAVTransportURI", "Play", "Pause", "Stop"));
        setActionListener(this);
    }

    @Override
    public synchronized boolean actionControlReceived(Action action) {
        if (!"0".equals(action.getArgumentValue("InstanceID"))) {
            return false;
        }
        String name = action.getName();
        if ("SetAVTransportURI".equals(name)) {
            String uri = action.getArgumentValue("CurrentURI");
            if (uri == null || uri.isEmpty()) {
                return false;
            }
            avTransportURI = uri;
            transportState = "STOPPED";
            return true;
        }
        if (avTransportURI == null) {
            return false;
        }
        if ("Play".equals(name)) {
            transportState = "PLAYING";
        } else if ("Pause".equals(name)) {
            transportState = "PAUSED_PLAYBACK";
        } else {
            transportState = "STOPPED";
        }
        return true;
    }

    public String getAVTransportURI() {
        return avTransportURI;
    }

    public String getTransportState() {
        return transportState;
    }
}
