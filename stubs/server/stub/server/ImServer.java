// Stand-in for the app's IM (chat/danmaku) server, which cannot be had. Rooms on Java-WebSocket's server, the online count on the JDK's HttpServer.
package stub.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;

/**
 * Two ports, as the app names them:
 * - port + 1 (3112, ImService's address), WebSocket, any path: the first text message from the client joins a room,
 *   {"room":"1000","im_id":"10001"} (im_id "0" = guest); after that the server sends the app's
 *   ImMessage JSON, one per text message: entries and chat relayed to the room (types "1"/"2", from
 *   the API's v1/user/send), gifts (type "5", from user/give_gift) and the head count (type "3": Count, with
 *   the room's follower count fc and its ticket as the API holds them) whenever a member comes or goes.
 * - port (3111, HttpApi's online-count call), HTTP GET /goim/online/room?type=live&rooms=1000,1001 ->
 *   {"code":0,"msg":"","data":{"1000":"2",...}} (ResultDataZero<Map<String,String>>), counted from the same rooms.
 * {@link #current} is the running instance, which the API routes hand messages to.
 */
public class ImServer extends WebSocketServer {
    public static volatile ImServer current;

    private final Map<String, Set<WebSocket>> rooms = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private HttpServer http;

    ImServer(InetSocketAddress address) { super(address); }

    public static void main(String[] args) throws Exception {
        ImServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 3111);
        System.out.println("stub: im listening on 127.0.0.1:" + s.http.getAddress().getPort() + " and (WebSocket) " + s.getPort());
        Thread.currentThread().join();
    }

    /** Binds 127.0.0.1:port (online count) and port + 1 (WebSocket) and becomes {@link #current}. */
    public static ImServer start(int port) throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        ImServer s = new ImServer(new InetSocketAddress(local, port + 1));
        s.setReuseAddr(true);
        s.setDaemon(true);
        s.start();
        s.started.await();
        s.http = HttpServer.create(new InetSocketAddress(local, port), 50);
        s.http.createContext("/goim/online/room", s::online);
        s.http.start();
        current = s;
        return s;
    }

    @Override
    public void stop() {
        if (current == this) current = null;
        http.stop(0);
        try { stop(1000); } catch (InterruptedException ignored) { }
    }

    /** Members now in the room. */
    public int count(String room) {
        Set<WebSocket> ms = rooms.get(room);
        return ms == null ? 0 : ms.size();
    }

    /** Sends one ImMessage JSON to every member of the room. */
    public void publish(String room, JsonObject message) {
        Set<WebSocket> ms = rooms.get(room);
        if (ms != null) broadcast(StubServer.GSON.toJson(message), ms);
    }

    /** Cuts every connection of the room without a close frame, as a lost network does. */
    public void drop(String room) {
        Set<WebSocket> ms = rooms.get(room);
        if (ms != null) for (WebSocket m : ms) m.closeConnection(CloseFrame.ABNORMAL_CLOSE, "dropped");
    }

    /** First message: {"room":..,"im_id":..}; one without a room ends the connection. */
    @Override
    public void onMessage(WebSocket m, String text) {
        if (m.getAttachment() != null) return;
        JsonObject o = JsonParser.parseString(text).getAsJsonObject();
        if (!o.has("room") || o.get("room").isJsonNull()) { m.close(); return; }
        String room = o.get("room").getAsString();
        m.setAttachment(room);
        rooms.computeIfAbsent(room, k -> new CopyOnWriteArraySet<>()).add(m);
        System.out.println("stub: im " + (o.has("im_id") ? o.get("im_id") : "0") + " joined room " + room);
        publishCount(room);
    }

    @Override
    public void onClose(WebSocket m, int code, String reason, boolean remote) {
        String room = m.getAttachment();
        if (room != null && rooms.get(room).remove(m)) {
            System.out.println("stub: im left room " + room);
            publishCount(room);
        }
    }

    @Override
    public void onOpen(WebSocket m, ClientHandshake handshake) { }

    @Override
    public void onError(WebSocket m, Exception e) {
        if (m == null) started.countDown();
    }

    @Override
    public void onStart() { started.countDown(); }

    private void publishCount(String room) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "3");
        o.addProperty("room", room);
        o.addProperty("Count", String.valueOf(count(room)));
        synchronized (Db.class) {
            if (HomeRoutes.rooms != null) for (JsonObject r : HomeRoutes.rooms) {
                if (r.get("room_num").getAsString().equals(room)) { o.add("fc", r.get("follow")); o.add("ticket", r.get("ticket")); }
            }
        }
        publish(room, o);
    }

    /** The online-count call. */
    private void online(HttpExchange ex) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        StubServer.parseForm(ex.getRequestURI().getRawQuery(), q);
        JsonObject data = new JsonObject();
        String rs = q.get("rooms");
        if (rs != null) for (String r : rs.split(",")) if (!r.isEmpty()) data.addProperty(r, String.valueOf(count(r)));
        StubServer.Reply.zero(data).send(ex);
    }
}
