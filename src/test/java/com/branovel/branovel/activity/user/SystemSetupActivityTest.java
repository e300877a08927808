/*
 * Robolectric tests for the settings screen: the picture-in-picture and non-Wi-Fi play switches,
 * cache size and clearing, about, logout, and the update check that downloads an APK through
 * UpdateApkService and offers it for install. ShadowApkArchive replaces the archive lookup so a
 * downloaded file reports certificates read from its JAR signature, while installedSignedWith sets
 * what the installed app reports; the update tests compare the two. Each test starts with external
 * storage mounted, and download checks look in the external cache.
 */
package com.branovel.branovel.activity.user;

import org.robolectric.annotation.GraphicsMode;
import android.app.Application;
import android.app.ApplicationPackageManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.branovel.branovel.AppTest;
import com.branovel.branovel.R;
import com.branovel.branovel.activity.LiveDetailsActivity;
import com.branovel.branovel.dialog.UpdateAppDialog;
import com.branovel.branovel.model.Const;
import com.branovel.branovel.service.PipService;
import com.branovel.branovel.service.UpdateApkService;
import com.branovel.branovel.util.UserSession.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.cert.Certificate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import stub.server.Db;

import static com.branovel.branovel.activity.TaskActivityTest.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Installs ShadowApkArchive for every test in this class.
 */
@Config(shadows = SystemSetupActivityTest.ShadowApkArchive.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SystemSetupActivityTest extends AppTest {

    /**
     * The host's package manager reads an archive's manifest but cannot check its APK signature
     * blocks on the JVM; this reads the archive's JAR signature instead (null when unsigned or
     * altered), so the update check still works on the downloaded file.
     */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class ShadowApkArchive extends ShadowApplicationPackageManager {
        /**
         * Asks the base lookup without GET_SIGNATURES, then fills signatures from the JAR only
         * when the caller asked for them; a null result stays null.
         */
        @Implementation
        protected PackageInfo getPackageArchiveInfo(String path, int flags) {
            PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNATURES);
            if (info != null && (flags & PackageManager.GET_SIGNATURES) != 0) info.signatures = signatures(new File(path));
            return info;
        }

        /**
         * Returns the manifest entry's signer certificates as Signatures; a missing entry, an
         * unsigned one or a failed check all end in the catch and give null.
         */
        static Signature[] signatures(File apk) {
            try (JarFile jar = new JarFile(apk, true)) {
                JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
                try (InputStream in = jar.getInputStream(manifest)) {
                    // A JarFile reports an entry's certificates only after its bytes are read to
                    // the end, and an altered entry throws a SecurityException during this read.
                    while (in.read(new byte[4096]) > 0) { }
                }
                // Null for an unsigned entry, which makes certs.length throw and the method return
                // null.
                Certificate[] certs = manifest.getCertificates();
                Signature[] out = new Signature[certs.length];
                for (int i = 0; i < certs.length; i++) out[i] = new Signature(certs[i].getEncoded());
                return out;
            } catch (Exception e) {
                return null;
            }
        }
    }

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Mounted so the app treats external storage as available for the download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The installed app signed with these. */
    void installedSignedWith(Signature... signatures) {
        // Overwrites the signatures in the installed package's info, which the update check
        // compares with the downloaded file's.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = signatures;
    }

    /** The signatures of the update file the stub serves. */
    static Signature[] servedFileSignatures() throws Exception {
        // JarFile needs a file, so the served resource is copied to a temp file first.
        File f = File.createTempFile("served", ".apk");
        try (InputStream in = Db.class.getResourceAsStream("/stub/server/apk/app-release.apk")) {
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return ShadowApkArchive.signatures(f);
    }

    static SystemSetupActivity open() {
        return Robolectric.buildActivity(SystemSetupActivity.class).setup().get();
    }

    static String text(SystemSetupActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void switchesCacheAboutVersionAndLogout() throws Exception {
        login("13800000001");
        // PiP starts on and a live room is registered with the application, so turning PiP off can
        // be seen closing it.
        PrefsHelper.getInstance().putBoolean("SP_IS_PIP", true).apply();
        LiveDetailsActivity room = Robolectric.buildActivity(LiveDetailsActivity.class).get();
        ((com.branovel.branovel.application.MainApplication) app).addActivity(room);
        File cached = new File(app.getCacheDir(), "pic.bin");
        // 2048 bytes in the cache directory make the size read "2.00K"; clearing later shows "0K"
        // and deletes the file.
        Files.write(cached.toPath(), new byte[2048]);

        SystemSetupActivity a = open();
        assertEquals("1.0", text(a, R.id.tvAppVersion));
        assertEquals("2.00K", text(a, R.id.tvClearCache));
        Switch pip = a.findViewById(R.id.switchPip), wifi = a.findViewById(R.id.switchWifiPlay);
        assertTrue(pip.isChecked());
        pip.performClick();
        assertFalse(PrefsHelper.getInstance().getBoolean("SP_IS_PIP", true));
        Intent stop = shadowOf(app).getNextStartedService();
        // Turning PiP off saves false, starts PipService with type 2 and isCloseVideo true, and
        // finishes the registered room.
        assertEquals(PipService.class.getName() + " 2 true", stop.getComponent().getClassName() + " "
                + stop.getIntExtra("type", 0) + " " + stop.getBooleanExtra("isCloseVideo", false));
        assertTrue(room.isFinishing());

        assertTrue(wifi.isChecked());
        wifi.performClick();
        // After one click, SP_IS_NON_WIFI_PLAY reads true.
        assertTrue(PrefsHelper.getInstance().getBoolean("SP_IS_NON_WIFI_PLAY", false));

        a.findViewById(R.id.rlClearCache).performClick();
        assertEquals("0K", text(a, R.id.tvClearCache));
        assertFalse(cached.exists());

        a.findViewById(R.id.rlAbout).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        assertEquals(View.VISIBLE, a.findViewById(R.id.btnOutLogin).getVisibility());
        // Logout removes the saved user and finishes; a newly opened settings screen hides the
        // logout button.
        a.findViewById(R.id.btnOutLogin).performClick();
        assertNull(PrefsHelper.getInstance().getString(Const.SP_USER_DATA, null));
        assertTrue(a.isFinishing());
        assertEquals(View.GONE, open().findViewById(R.id.btnOutLogin).getVisibility());
    }

    @Test
    public void newerVersionDownloadedCheckedAndOfferedForInstall() throws Exception {
        // The installed app gets the served file's own signatures, so the downloaded file matches.
        installedSignedWith(servedFileSignatures());
        SystemSetupActivity a = open();
        a.findViewById(R.id.rlAppUpdate).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateAppDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog shows the server's version name and release notes from Db.
        assertEquals("发现新版本\n1.0.1", ((TextView) dialog.findViewById(R.id.tvVersion)).getText().toString());
        assertEquals("1. 修复已知问题\n2. 优化直播体验", ((TextView) dialog.findViewById(R.id.tvVersionInfo)).getText().toString());

        dialog.findViewById(R.id.btnUpdate).performClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(UpdateApkService.class.getName(), start.getComponent().getClassName());
        // The captured service intent is run by hand; the service posts one notification while it
        // downloads.
        Robolectric.buildService(UpdateApkService.class, start).create().startCommand(0, 1);
        assertEquals(1, shadowOf(app.getSystemService(android.app.NotificationManager.class)).size());
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent targets the FileProvider uri of the downloaded file and grants read
        // permission on it.
        assertEquals("content://com.branovel.branovel.UpdateFilePrivider.provider/download/com.branovel.branovel.apk",
                install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File apk = new File(app.getExternalCacheDir(), "download/com.branovel.branovel.apk");
        // The saved file has the served archive's full length, the dialog is closed and the
        // notification is gone.
        assertEquals(8470, apk.length());
        assertFalse(dialog.isShowing());
        assertEquals(0, shadowOf(app.getSystemService(android.app.NotificationManager.class)).size());
    }

    @Test
    public void fileNotSignedLikeTheAppOrNotAnApkIsNotInstalled() throws Exception {
        // A certificate the served file cannot match.
        installedSignedWith(new Signature("3082010a0282010100c0ffee"));
        // Service fields are set directly: first a real archive with other signatures, then a JSON
        // URL that is not an archive.
        UpdateApkService.apkFileName = app.getPackageName() + ".apk";
        for (String url : new String[]{"https://api.liveapp.example:83/apk/app-release.apk",
                "https://api.liveapp.example:83/v1/ver_app/android.json"}) {
            UpdateApkService.apkUrl = url;
            ServiceController<UpdateApkService> service = Robolectric.buildService(UpdateApkService.class).create().startCommand(0, 1);
            // For each URL the service stops itself, no install activity starts and no downloaded
            // file is kept.
            waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
            assertNull(shadowOf(app).getNextStartedActivity());
            assertFalse(new File(app.getExternalCacheDir(), "download/com.branovel.branovel.apk").exists());
        }
    }

    @Test
    public void updateOfferedOnlyWhenNewerAndAForcedOnesCloseLeavesTheApp() throws Exception {
        // server_version 1 is not newer than the installed app, so only the up-to-date toast
        // appears.
        Db.version.addProperty("server_version", 1);
        SystemSetupActivity a = open();
        a.findViewById(R.id.rlAppUpdate).performClick();
        waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog() instanceof UpdateAppDialog);

        // Version 2 marked force "1" shows the dialog, and closing a forced update finishes the
        // settings screen.
        Db.version.addProperty("server_version", 2);
        Db.version.addProperty("force", "1");
        a.findViewById(R.id.rlAppUpdate).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateAppDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.ivClose).performClick();
        assertTrue(a.isFinishing());
    }
}
