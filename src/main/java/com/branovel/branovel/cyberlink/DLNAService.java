/*
 * Discovers DLNA media renderers with a UPnP ControlPoint. onCreate builds the control point, adds
 * the device listener and gives the control point to the application. Each start command runs
 * start and search on a new thread, because the search blocks. Renderers that are found go into
 * the DlnaManager singleton, and devices that are removed leave it, on the library's threads.
 * onDestroy stops the control point and clears it from the application.
 */
package com.branovel.branovel.cyberlink;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.branovel.branovel.application.MainApplication;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.device.DeviceChangeListener;

/**
 * 搜索局域网内可投屏的设备（DLNA 媒体渲染器），结果放进 DlnaManager。
 * Every start searches again, on a worker thread, since UPnP search blocks.
 */
public class DLNAService extends Service {

    static final String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";

    ControlPoint controlPoint;

    DeviceChangeListener deviceChangeListener = new DeviceChangeListener() {
        @Override
        public void deviceAdded(Device device) {
            // Only renderers are kept; other device types announced on the network are ignored.
            if (device.isDeviceType(MEDIA_RENDERER)) {
                DlnaManager.getInstance().addDevice(device);
            }
        }

        @Override
        public void deviceRemoved(Device device) {
            // Removal needs no type check, because a device that was never added is simply not
            // found in the list.
            DlnaManager.getInstance().removeDevice(device);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        controlPoint = new ControlPoint();
        controlPoint.addDeviceChangeListener(deviceChangeListener);
        ((MainApplication) getApplication()).setControlPoint(controlPoint);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final ControlPoint cp = controlPoint;
        new Thread("DLNAService-search") {
            @Override
            public void run() {
                cp.start();
                cp.search(MEDIA_RENDERER);
            }
        }.start();
        // START_NOT_STICKY means a killed service is not restarted, so a search runs only when
        // something starts the service.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The application's reference is cleared after stopping, so the application does not keep
        // a stopped control point.
        controlPoint.stop();
        controlPoint.removeDeviceChangeListener(deviceChangeListener);
        ((MainApplication) getApplication()).setControlPoint(null);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding returns null.
        return null;
    }
}
