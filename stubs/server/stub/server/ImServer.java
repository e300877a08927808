// Stand-in for the app's IM (chat/danmaku) server, which cannot be had. Small WebSocket server with rooms.
package stub.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One port (3111, the host of the app's online-count call) for two things:
 * - WebSocket (RFC 6455, text frames, any path): the first frame from the client joins a room,
 *   {"room":"1000","im_id":"10001"} (im_id "0" = guest); after that the server sends the app's
 *   ImMessage JSON, one per text frame: entries and chat relayed to the room (types "1"/"2", from
 *   the API's v1/user/send), gifts (type "5", from user/give_gift) and the head count (type "3", field "Count") whenever a member comes or goes.
 *   Pings are answered; a close frame is answered and ends the connection.
 * - HTTP GET /goim/online/room?type=live&rooms=1000,1001 -> {"code":0,"msg":"","data":{"1000":"2",...}}
 *   (ResultDataZero<Map<String,String>>), counted from the same rooms.
 * {@link #current} is the running instance, which the API routes hand messages to.
 */
public class ImServer {
    public static volatile ImServer current;

    /** One joined WebSocket connection. */
    static class Member {
        final Socket socket;
        final OutputStream out;
        String room, imId;
        Member(Socket socket, OutputStream out) { this.socket = socket; this.out = out; }

        synchronized void send(int opcode, byte[] data) throws IOException {
            ByteArrayOutputStream f = new ByteArrayOutputStream();
            f.write(0x80 | opcode);
            if (data.length < 126) {
                f.write(data.length);
            } else if (data.length < 65536) {
                f.write(126); f.write(data.length >> 8); f.write(data.length & 0xff);
            } else {
                f.write(127);
                for (int i = 7; i >= 0; i--) f.write((int) ((long) data.length >> (8 * i)) & 0xff);
            }
            f.write(data);
            out.write(f.toByteArray());
            out.flush();
        }
    }

    private final Map<String, Set<Member>> rooms = new ConcurrentHashMap<>();
    private ServerSocket socket;
    private ExecutorService pool;

    public static void main(String[] args) throws Exception {
        ImServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 3111);
        System.out.println("stub: im listening on 127.0.0.1:" + s.socket.getLocalPort());
        Thread.currentThread().join();
    }

    /** Binds 127.0.0.1:port and becomes {@link #current}. */
    public static ImServer start(int port) throws IOException {
        ImServer s = new ImServer();
        s.socket = new ServerSocket();
        s.socket.setReuseAddress(true);
        s.socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        s.pool = Executors.newCachedThreadPool(run -> { Thread t = new Thread(run, "stub-im"); t.setDaemon(true); return t; });
        s.pool.execute(s::acceptLoop);
        current = s;
        return s;
    }

    public void stop() {
        if (current == this) current = null;
        try { socket.close(); } catch (IOException ignored) { }
        for (Set<Member> ms : rooms.values()) for (Member m : ms) closeQuietly(m.socket);
        pool.shutdownNow();
    }

    /** Members now in the room. */
    public int count(String room) {
        Set<Member> ms = rooms.get(room);
        return ms == null ? 0 : ms.size();
    }

    /** Sends one ImMessage JSON to every member of the room. */
    public void publish(String room, JsonObject message) {
        Set<Member> ms = rooms.get(room);
        if (ms == null) return;
        byte[] data = StubServer.GSON.toJson(message).getBytes(StandardCharsets.UTF_8);
        for (Member m : ms) {
            try { m.send(0x1, data); } catch (IOException e) { closeQuietly(m.socket); }
        }
    }

    /** Cuts every connection of the room without a close frame, as a lost network does. */
    public void drop(String room) {
        Set<Member> ms = rooms.get(room);
        if (ms != null) for (Member m : ms) closeQuietly(m.socket);
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                final Socket c = socket.accept();
                pool.execute(() -> connection(c));
            } catch (Exception e) {
                if (!socket.isClosed()) e.printStackTrace();
            }
        }
    }

    private void connection(Socket c) {
        Member m = null;
        try (Socket sock = c) {
            InputStream in = new BufferedInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            String line = StubServer.readLine(in);
            if (line == null) return;
            String[] rl = line.split(" ");
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String h; (h = StubServer.readLine(in)) != null && !h.isEmpty(); ) {
                int i = h.indexOf(':');
                if (i > 0) headers.put(h.substring(0, i).trim(), h.substring(i + 1).trim());
            }
            if (!"websocket".equalsIgnoreCase(headers.get("Upgrade"))) {
                http(rl.length > 1 ? rl[1] : "/", out);
                return;
            }
            String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((headers.get("Sec-WebSocket-Key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                    + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            m = new Member(sock, out);
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            while (true) {
                int b0 = in.read(), b1 = in.read();
                if (b0 < 0 || b1 < 0) return;
                long len = b1 & 0x7f;
                if (len == 126) len = (in.read() << 8) | in.read();
                else if (len == 127) { len = 0; for (int i = 0; i < 8; i++) len = (len << 8) | in.read(); }
                byte[] mask = new byte[4];
                if ((b1 & 0x80) != 0) readFully(in, mask);
                byte[] data = new byte[(int) len];
                readFully(in, data);
                if ((b1 & 0x80) != 0) for (int i = 0; i < data.length; i++) data[i] ^= mask[i % 4];
                int opcode = b0 & 0x0f;
                if (opcode == 0x8) { m.send(0x8, data); return; }
                if (opcode == 0x9) { m.send(0xA, data); continue; }
                if (opcode != 0x1 && opcode != 0x0) continue;
                message.write(data);
                if ((b0 & 0x80) == 0) continue;
                String text = new String(message.toByteArray(), StandardCharsets.UTF_8);
                message.reset();
                if (m.room == null) join(m, text);
            }
        } catch (Exception ignored) {
        } finally {
            if (m != null && m.room != null) leave(m);
        }
    }

    /** First frame: {"room":..,"im_id":..}; a frame without a room ends the connection. */
    private void join(Member m, String text) throws IOException {
        JsonObject o = JsonParser.parseString(text).getAsJsonObject();
        if (!o.has("room") || o.get("room").isJsonNull()) throw new IOException("no room");
        m.room = o.get("room").getAsString();
        m.imId = o.has("im_id") && !o.get("im_id").isJsonNull() ? o.get("im_id").getAsString() : "0";
        rooms.computeIfAbsent(m.room, k -> new CopyOnWriteArraySet<>()).add(m);
        System.out.println("stub: im " + m.imId + " joined room " + m.room);
        publishCount(m.room);
    }

    private void leave(Member m) {
        Set<Member> ms = rooms.get(m.room);
        if (ms != null && ms.remove(m)) {
            System.out.println("stub: im " + m.imId + " left room " + m.room);
            publishCount(m.room);
        }
    }

    private void publishCount(String room) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "3");
        o.addProperty("room", room);
        o.addProperty("Count", String.valueOf(count(room)));
        publish(room, o);
    }

    /** The online-count call; anything else is 404. */
    private void http(String target, OutputStream out) throws IOException {
        int qi = target.indexOf('?');
        String path = qi < 0 ? target : target.substring(0, qi);
        String body;
        int status = 200;
        if (path.equals("/goim/online/room")) {
            Map<String, String> q = new LinkedHashMap<>();
            StubServer.parseForm(qi < 0 ? null : target.substring(qi + 1), q);
            JsonObject data = new JsonObject();
            String rs = q.get("rooms");
            if (rs != null) for (String r : rs.split(",")) if (!r.isEmpty()) data.addProperty(r, String.valueOf(count(r)));
            JsonObject o = new JsonObject();
            o.addProperty("code", 0);
            o.addProperty("msg", "");
            o.add("data", data);
            body = StubServer.GSON.toJson(o);
        } else {
            status = 404;
            body = "{\"code\":404,\"msg\":\"接口不存在\"}";
        }
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: "
                + b.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(b);
        out.flush();
    }

    private static void readFully(InputStream in, byte[] b) throws IOException {
        int off = 0;
        while (off < b.length) {
            int k = in.read(b, off, b.length - off);
            if (k < 0) throw new IOException("frame cut short");
            off += k;
        }
    }

    private static void closeQuietly(Socket s) {
        try { s.close(); } catch (IOException ignored) { }
    }
}
