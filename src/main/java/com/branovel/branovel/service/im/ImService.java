/*
 * Keeps at most one WebSocket, for one user in one room, and is driven by startIm intents. Socket
 * callbacks arrive on OkHttp threads and post to a main-thread Handler. Only that Handler changes
 * socket, connected and lastFailed. Each posted step first checks that its WebSocket is still the
 * current one, so events from a replaced socket are dropped.
 */
package com.branovel.branovel.service.im;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.branovel.branovel.model.im.ImMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * 弹幕/聊天服务：一条到 IM 服务器的 WebSocket（文本帧里是 ImMessage 的 JSON），第一帧
 * {"room":房间号,"im_id":用户 im_id 或 "0"} 加入房间。收到的消息以应用内广播 imMessageAction
 * （extra "message"）发出，连接状态以 imStatusAction（extra "status"：2 已连接，0 已断开）发出；
 * 断开后由调用方再次 startIm 重连。同一用户同一房间的连接在时复用，换房间时先断开旧的。
 * 一次连都没连上时，下一次连接推迟 RETRY_DELAY 毫秒。
 */
public class ImService extends Service {

    public static String imMessageAction = ImService.class.getName() + ".IM_MESSAGE_ACTION";
    public static String imStatusAction = ImService.class.getName() + ".IM_STATUS_ACTION";
    /** EventBus：自己发出的聊天消息（ImMessage）先在本地显示 */
    public static String sendChatMessageAction = ImService.class.getName() + ".SEND_CHAT_MESSAGE_ACTION";
    /** EventBus：自己送出的礼物（ImMessage type "5"） */
    public static String sendChatGiftAction = ImService.class.getName() + ".SEND_CHAT_GIFT_ACTION";

    public static final String IM_URL = "ws://im.liveapp.example:3112/sub";
    static final long RETRY_DELAY = 3000;

    OkHttpClient client;
    Handler handler;
    Gson gson = new Gson();

    /**
     * The current connection, set by connect and cleared by close and lost; callbacks compare
     * against it.
     */
    WebSocket socket;
    String imId;
    String roomId;
    boolean connected;
    boolean lastFailed;
    /**
     * The delayed connect, kept so close can cancel it and so a repeated start for the same room
     * counts it as in progress.
     */
    Runnable pendingConnect;

    public static void startIm(Context context, String imId, String roomId) {
        Intent intent = new Intent(context, ImService.class);
        intent.putExtra("imId", imId);
        intent.putExtra("roomId", roomId);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        // 30-second pings keep the socket alive and let OkHttp detect a dead connection, which
        // then ends in onFailure.
        client = new OkHttpClient.Builder().pingInterval(30, TimeUnit.SECONDS).build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent there is no user or room to connect for.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        String id = intent.getStringExtra("imId");
        String room = intent.getStringExtra("roomId");
        // For the same user and room with an open or pending connection, the connection is kept.
        // If it is already open, status 2 is sent again so a new caller learns the state.
        if ((socket != null || pendingConnect != null) && TextUtils.equals(id, imId) && TextUtils.equals(room, roomId)) {
            if (connected) {
                sendStatus(2);
            }
            return START_NOT_STICKY;
        }
        // Any other start replaces the connection, and the ids change only after the old one is
        // dropped.
        close();
        imId = id;
        roomId = room;
        if (lastFailed) {
            pendingConnect = new Runnable() {
                @Override
                public void run() {
                    connect();
                }
            };
            handler.postDelayed(pendingConnect, RETRY_DELAY);
        } else {
            connect();
        }
        return START_NOT_STICKY;
    }

    void connect() {
        pendingConnect = null;
        // The Listener captures room and id now, so the join frame uses this connect's values even
        // if a later start changes the fields.
        socket = client.newWebSocket(new Request.Builder().url(IM_URL).build(), new Listener(roomId, imId));
    }

    void close() {
        if (pendingConnect != null) {
            handler.removeCallbacks(pendingConnect);
            pendingConnect = null;
        }
        if (socket != null) {
            WebSocket old = socket;
            // Cleared before closing, so the old socket's onClosed reaches lost as a replaced
            // socket and sends no status 0.
            socket = null;
            connected = false;
            old.close(1000, null);
        }
    }

    /** 主线程：当前连接断开，通知调用方 */
    void lost(WebSocket ws) {
        // A socket already replaced by close or a newer connect is ignored.
        if (ws != socket) {
            return;
        }
        // A socket that never reached onOpen counts as failed; a refused connection, for example,
        // makes the next startIm wait 3000 ms.
        lastFailed = !connected;
        socket = null;
        connected = false;
        sendStatus(0);
    }

    void sendStatus(int status) {
        Intent intent = new Intent(imStatusAction);
        intent.putExtra("status", status);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    class Listener extends WebSocketListener {
        final String room;
        final String id;

        Listener(String room, String id) {
            this.room = room;
            this.id = id;
        }

        @Override
        public void onOpen(final WebSocket ws, Response response) {
            JsonObject join = new JsonObject();
            join.addProperty("room", room);
            join.addProperty("im_id", id);
            ws.send(join.toString());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (ws != socket) {
                        return;
                    }
                    connected = true;
                    lastFailed = false;
                    sendStatus(2);
                }
            });
        }

        @Override
        public void onMessage(final WebSocket ws, String text) {
            final ImMessage message;
            try {
                // Parsed on the OkHttp thread; a frame Gson cannot parse is dropped.
                message = gson.fromJson(text, ImMessage.class);
            } catch (Exception e) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Gson returns null for empty text, which is skipped here along with messages
                    // from a replaced socket.
                    if (ws != socket || message == null) {
                        return;
                    }
                    Intent intent = new Intent(imMessageAction);
                    intent.putExtra("message", message);
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                }
            });
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            // Answers the server's close with a normal close, after which onClosed follows.
            ws.close(1000, null);
        }

        @Override
        public void onClosed(final WebSocket ws, int code, String reason) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A clean close and a failure both end in lost, which sets lastFailed from
                    // whether the socket ever opened.
                    lost(ws);
                }
            });
        }

        @Override
        public void onFailure(final WebSocket ws, Throwable t, Response response) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    lost(ws);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a pending connect and closes the socket so neither outlives the service.
        close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
