/*
 * Downloads an APK from apkUrl into a "download" folder in the external cache, as apkFileName,
 * with a progress notification. It then opens the installer only if the file has this app's
 * package name and signatures. onStartCommand posts 0% and starts DownloadThread, which stores the
 * progress in a field and messages the handler. Message 1 refreshes the notification and posts the
 * progress on EventBus. Message 2 removes the notification, installs and stops the service. apkUrl
 * and apkFileName must be set before the service starts.
 */
package com.branovel.branovel.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;

import com.branovel.branovel.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;

public class UpdateApkService extends Service {

    /**
     * An empty URL makes new URL throw MalformedURLException, and the thread then stops the
     * service.
     */
    public static String apkUrl = "";
    public static String apkFileName = "";

    private String downloadDir;
    private boolean cancelled = false;
    /**
     * A whole percent from 0 to 100, written by the download thread and read by the handler.
     */
    private int progress;
    Notification notification;
    NotificationManager notificationManager;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the service, so
     * message handling runs there and not on DownloadThread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // 在这里更新进度
                    updateProgress(progress);
                    // The progress is posted as a string, for example "42".
                    EventBus.getDefault().post(""+progress);
                    break;
                case 2:
                    // This removes the notification with id 1 that updateProgress posts.
                    if(notificationManager!=null){
                        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);
                    }
                    installApk();
                    stopSelf();
                default:
                    break;
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command shows 0% and starts another download thread.
        updateProgress(0);
        startDownload();
        return super.onStartCommand(intent, flags, startId);
    }

    public void updateProgress(int progress){
        // A new notification is built on each call and posted under id 1, replacing the previous
        // one.
        Notification.Builder builder=new Notification.Builder(this);
        builder.setSmallIcon(R.mipmap.ic_launcher);//小图标必须设置,显示在状态栏
        builder.setProgress(100, progress, false);
        builder.setContentInfo("已下载"+progress+"%");
        builder.setContentTitle("正在下载最新版本云帆TV");
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created on every update; creating an existing channel id again does
            // not add a second channel.
            NotificationChannel notificationChannel = new NotificationChannel("1", "channel_update_apk", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);
            builder.setChannelId("1");
            notification = builder.build();
        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(1, notification);

    }

    private void startDownload() {
        new DownloadThread().start();
    }

    private class DownloadThread extends Thread {
        @Override
        public void run() {
            try {
                // If external storage is not mounted, the thread ends without downloading, and the
                // notification stays at 0%.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    String sdPath = getExternalCacheDir() + "/";
                    downloadDir = sdPath + "download";
                    URL url = new URL(apkUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    // Can be -1 when the server gives no length; progress then stays at 0.
                    int length = conn.getContentLength();
                    InputStream is = conn.getInputStream();
                    File file = new File(downloadDir);
                    if (!file.exists()) {
                        // mkdir creates only the last folder level, inside the cache directory.
                        file.mkdir();
                    }
                    File apkFile = new File(downloadDir, apkFileName);
                    FileOutputStream fos = new FileOutputStream(apkFile);
                    int count = 0;
                    byte[] buffer = new byte[1024];
                    while (!cancelled) {
                        int numread = is.read(buffer);
                        count += numread;
                        // 计算进度条位置
                        int newProgress = length > 0 ? (int) (((float) count / length) * 100) : 0;
                        // 进度变化时公布进度
                        if (newProgress != progress) {
                            // For example, length 2000000 and count 1000000 give 50. A message is
                            // sent only when the whole percent changes.
                            progress = newProgress;
                            handler.sendEmptyMessage(1);
                        }
                        // read returns -1 at the end of the stream.
                        if (numread <= 0) {
                            // 下载完成,安装APK
                            handler.sendEmptyMessage(2);
                            break;
                        }
                        // 写入文件
                        fos.write(buffer, 0, numread);
                    }
                    // 关闭流

                    fos.close();
                    is.close();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                // After a failed download, the notification is removed and the service stops
                // without installing.
                if(notificationManager!=null){
                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);
                }
                stopSelf();
            } catch (IOException e) {
                e.printStackTrace();
                if(notificationManager!=null){
                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);
                }
                stopSelf();
            }
        }
    }


    /**
     * Does nothing if the file is missing. Deletes the file if its package or signatures differ
     * from this app.
     */
    private void installApk() {
        File apkFile = new File(downloadDir, apkFileName);
        if (!apkFile.exists()) {
            return;
        }
        if (!isSignedLikeThisApp(apkFile)) {
            apkFile.delete();
            return;
        }

        // 通过Intent安装APK文件
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // From API 24, the installer gets a content URI from FileProvider with read permission.
        // The authority string must match the provider's declared authority, or getUriForFile
        // throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".UpdateFilePrivider.provider", apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri,"application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String[] command1 = { "chmod", "644" , uri.getPath() };
            ProcessBuilder processBuilder =  new ProcessBuilder(command1);
        } else {
            String[] command1 = { "chmod", "644" , apkFile.getPath() };
            ProcessBuilder processBuilder =  new ProcessBuilder(command1);
            try {
                processBuilder.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.parse("file://" + apkFile.toString()), "application/vnd.android.package-archive");
        }
        startActivity(intent);
    }

    /**
     * Returns false if the archive cannot be read, if its package name differs, or if it has no
     * signatures. Otherwise it returns whether the archive's signatures equal the installed app's,
     * element by element and in order.
     */
    private boolean isSignedLikeThisApp(File apkFile) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return archive.signatures != null && archive.signatures.length > 0
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onDestroy() {
        // Removes the progress notification if one was ever posted.
        if(notificationManager!=null){
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);
        }

        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
