package com.branovel.branovel.cyberlink;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;

/**
 * 让投屏设备播放一个地址：AVTransport 的 SetAVTransportURI 然后 Play。
 * Blocks on the device's answers, so it is called off the UI thread.
 */
public class AvTransportPlayer {

    /**
     * Service type looked up on the chosen device.
     */
    static final String AVTRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";

    /**
     * True only when the device took both actions.
     */
    public boolean playUri(Device device, String url) {
        // A null device or address returns false without contacting anything.
        if (device == null || url == null) {
            return false;
        }
        Service service = device.getService(AVTRANSPORT);
        if (service == null) {
            return false;
        }
        Action setUri = service.getAction("SetAVTransportURI");
        Action play = service.getAction("Play");
        if (setUri == null || play == null) {
            return false;
        }
        // InstanceID 0 addresses the renderer's default transport.
        setUri.setArgumentValue("InstanceID", "0");
        setUri.setArgumentValue("CurrentURI", url);
        // Empty metadata, so the device receives only the address.
        setUri.setArgumentValue("CurrentURIMetaData", "");
        // Play is sent only after the device accepted the address.
        if (!setUri.postControlAction()) {
            return false;
        }
        play.setArgumentValue("InstanceID", "0");
        // Speed 1 means normal playback.
        play.setArgumentValue("Speed", "1");
        return play.postControlAction();
    }
}
