// Stand-in for the app's backend HTTP API, which cannot be had. Home page, live rooms, follows, user info, images.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import stub.server.Db.User;
import stub.server.StubServer.Fail;
import stub.server.StubServer.Reply;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.*;

/**
 * Tab1Fragment (GET /v1/index.json: banners and the 热门 / 足球 / 篮球 / 其他 sections built from the
 * rooms), TabFollowFragment (GET /api/v1/user/follow/{uuid}: followed rooms and the others as
 * recommendations, live ones first; POST /api/v1/user/follow_room/{uuid} room_id, type 1 follow /
 * 2 unfollow), TabMeFragment (GET /api/v1/user/user_info/{uuid}), and GET /img/{name}.png, a solid
 * picture whose colour comes from the name. The user's follow count is the size of the follow set.
 */
public final class HomeRoutes {
    private HomeRoutes() {}

    /** the rooms as LiveInfo JSON (plus "hot"), in seed order */
    public static List<JsonObject> rooms;
    /** uuid -> followed room numbers */
    public static Map<String, Set<String>> follows;
    static JsonArray banners;

    public static void register(StubServer s) {
        load();

        s.get("/v1/index\\.json", r -> {
            JsonObject anchor = new JsonObject();
            String[][] sections = {{"hot", null}, {"football", "足球"}, {"basketball", "篮球"}, {"other", "其他"}};
            for (String[] sec : sections) {
                JsonArray list = new JsonArray();
                for (JsonObject room : rooms) {
                    boolean in = sec[1] == null ? room.get("hot").getAsBoolean() : sec[1].equals(room.get("live_type").getAsString());
                    if (in) list.add(room);
                }
                anchor.add(sec[0], list);
            }
            JsonObject o = new JsonObject();
            o.add("banner", banners);
            o.add("anchor", anchor);
            return o;
        });

        s.get("/api/v1/user/follow/([^/]+)", r -> {
            Set<String> mine = followsOf(UserRoutes.user(r.group(1)));
            List<JsonObject> follow = new ArrayList<>(), recommend = new ArrayList<>();
            for (JsonObject room : rooms) (mine.contains(room.get("room_num").getAsString()) ? follow : recommend).add(room);
            recommend.sort(Comparator.comparing(room -> !"0".equals(room.get("status").getAsString())));
            JsonObject o = new JsonObject();
            o.add("follow", StubServer.GSON.toJsonTree(follow));
            o.add("recommend", StubServer.GSON.toJsonTree(recommend));
            return o;
        });

        s.post("/api/v1/user/follow_room/([^/]+)", r -> {
            User u = UserRoutes.user(r.group(1));
            JsonObject room = room(r.need("room_id"));
            String type = r.need("type");
            if (!type.equals("1") && !type.equals("2")) throw new Fail(1000, "类型错误");
            Set<String> mine = followsOf(u);
            boolean changed = type.equals("1") ? mine.add(r.need("room_id")) : mine.remove(r.need("room_id"));
            if (changed) room.addProperty("follow", room.get("follow").getAsInt() + (type.equals("1") ? 1 : -1));
            u.follow = mine.size();
            return type.equals("1") ? "关注成功" : "取消关注成功";
        });

        s.get("/api/v1/user/user_info/([^/]+)", r -> {
            User u = UserRoutes.user(r.group(1));
            u.follow = followsOf(u).size();
            return u.toJson();
        });

        s.get("/img/(\\w+)\\.png", r -> png(160, 90, Color.HSBtoRGB((r.group(1).hashCode() & 0xff) / 255f, 0.45f, 0.85f)));
    }

    /** A PNG of one colour. */
    static Reply png(int width, int height, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }

    public static JsonObject room(String roomNum) {
        for (JsonObject room : rooms) if (room.get("room_num").getAsString().equals(roomNum)) return room;
        throw new Fail(1000, "房间不存在");
    }

    static Set<String> followsOf(User u) {
        return follows.computeIfAbsent(u.uuid, k -> new LinkedHashSet<>());
    }

    /** Fresh state from seed-home.json (every StubServer.start, after Db.load). */
    static synchronized void load() {
        JsonObject seed = Db.seed("seed-home.json");
        rooms = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray("rooms")) rooms.add(e.getAsJsonObject());
        banners = seed.getAsJsonArray("banners");
        follows = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("follows").entrySet()) {
            Set<String> set = new LinkedHashSet<>();
            for (JsonElement n : e.getValue().getAsJsonArray()) set.add(n.getAsString());
            follows.put(e.getKey(), set);
        }
        for (User u : Db.users) u.follow = follows.getOrDefault(u.uuid, Collections.emptySet()).size();
    }
}
