package com.branovel.branovel.cyberlink;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.branovel.branovel.AppTest;
import com.branovel.branovel.R;
import com.branovel.branovel.dialog.SearchDLNADialog;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.std.av.renderer.MediaRenderer;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DlnaTest extends AppTest {

    static final String STREAM = "http://api.liveapp.example:83/live/1001.flv";
    MediaRenderer tv;
    ServiceController<DLNAService> service;

    @After
    public void switchOff() {
        if (tv != null) tv.stop();
        if (service != null) service.destroy();
    }

    /** As the room opens it: the search service started, then the dialog. */
    SearchDLNADialog openSearch() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        service = Robolectric.buildService(DLNAService.class).create().startCommand(0, 1);
        SearchDLNADialog dialog = new SearchDLNADialog();
        dialog.show(activity.getSupportFragmentManager(), "SearchDLNADialog");
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void tvIsFoundPickedAndSentTheUriAndPlay() throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("\"HomeWifi\"");
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        tv = new MediaRenderer();
        tv.setFriendlyName("客厅电视");
        tv.start();

        SearchDLNADialog dialog = openSearch();
        final List<Device> picked = new ArrayList<>();
        dialog.setOnDeviceSelectListener(picked::add);
        final GridView grid = dialog.getView().findViewById(R.id.gvDevice);
        waitFor(() -> grid.getAdapter().getCount() == 1);
        assertEquals("当前WIFI:HomeWifi", ((TextView) dialog.getView().findViewById(R.id.tvNowWifi)).getText().toString());
        TextView name = grid.getAdapter().getView(0, null, grid).findViewById(R.id.tvDeviceName);
        assertEquals("客厅电视", name.getText().toString());

        grid.performItemClick(null, 0, 0);
        assertSame(tv, picked.get(0));
        assertTrue(new AvTransportPlayer().playUri(picked.get(0), STREAM));
        assertEquals(STREAM, tv.getAVTransportURI());
        assertEquals("PLAYING", tv.getTransportState());

        // Switched off: it leaves the list and takes nothing more.
        tv.stop();
        assertTrue(DlnaManager.getInstance().getDevices().isEmpty());
        assertFalse(new AvTransportPlayer().playUri(picked.get(0), STREAM));
    }

    @Test
    public void noDeviceIsToldAfterThreeSeconds() {
        SearchDLNADialog dialog = openSearch();
        TextView text = dialog.getView().findViewById(R.id.tvSearchText);
        assertEquals("正在搜索可投屏设备", text.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("未发现可投屏的设备", text.getText().toString());
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.progressBar).getVisibility());
    }
}
