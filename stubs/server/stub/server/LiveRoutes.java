// Stand-in for the app's backend HTTP API, which cannot be had. The live room: details, streams, recommendations, follow counts, rankings, scores.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import stub.server.Db.User;
import stub.server.StubServer.Fail;
import stub.server.StubServer.Reply;

import java.util.*;

/**
 * LiveDetailsActivity and its tabs, over HomeRoutes' rooms and follows and TaskRoutes' matches:
 * GET /v1/room/{room}.json (room_info with the streams /live/{room}.flv (hd) and /live/{room}_sd.flv
 * and the share url, info, match_info with the other anchors of the match, math_order); the streams
 * (a live room, status "0", answers; any other does not); GET /api/v1/rand_anchor/{room} (another
 * live room); POST /api/v1/room_info/{room} uid (fc, follow, count, ticket); GET /list_room/{room}.json
 * (contribution: the gifts given in the room by user) and /pub/ticket_app.json (wealth: all gifts by
 * user), most first; GET /pub/room_anchor_v1.json (the live rooms); GET /v1/score.json (errcode 0,
 * the scores, which tests may change in {@link #scores}).
 */
public final class LiveRoutes {
    private LiveRoutes() {}

    static JsonObject seed;
    /** score_id -> score (id, home_score, visit_score) */
    public static Map<String, JsonObject> scores;
    /** gifts given: uuid, room, ticket */
    public static List<JsonObject> gifts;

    public static void register(StubServer s) {
        load();

        s.get("/v1/room/(\\w+)\\.json", r -> {
            JsonObject room = HomeRoutes.room(r.group(1));
            String num = r.group(1);
            JsonObject roomInfo = room.deepCopy();
            String base = r.server.base();
            roomInfo.addProperty("flv_hd", base + "live/" + num + ".flv");
            roomInfo.addProperty("flv_sd", base + "live/" + num + "_sd.flv");
            roomInfo.addProperty("url", base + "share/room/" + num + ".html");
            JsonObject extra = seed.getAsJsonObject("rooms").getAsJsonObject(num);
            JsonObject o = new JsonObject();
            o.add("room_info", roomInfo);
            o.add("info", room.deepCopy());
            JsonArray orders = new JsonArray();
            if (extra != null) {
                if (extra.has("match")) {
                    JsonObject match = match(extra.get("match").getAsString());
                    match.addProperty("data_page", extra.get("data_page").getAsString());
                    JsonArray list = new JsonArray();
                    for (JsonObject other : HomeRoutes.rooms) {
                        JsonObject e = seed.getAsJsonObject("rooms").getAsJsonObject(other.get("room_num").getAsString());
                        if (other != room && e != null && e.has("match") && e.get("match").equals(extra.get("match"))) {
                            JsonObject u = new JsonObject();
                            u.add("room_num", other.get("room_num"));
                            u.add("nickname", other.get("nickname"));
                            u.add("head_pic", other.get("head_pic"));
                            u.add("a_status", other.get("status"));
                            list.add(u);
                        }
                    }
                    match.add("list", list);
                    o.add("match_info", match);
                }
                for (JsonElement id : extra.getAsJsonArray("orders")) orders.add(match(id.getAsString()));
            }
            o.add("math_order", orders);
            return o;
        });

        s.get("/live/(\\w+?)(_sd)?\\.flv", r -> {
            JsonObject room = HomeRoutes.room(r.group(1));
            if (!"0".equals(room.get("status").getAsString())) return new Reply(404, "text/plain", "offline".getBytes());
            // Answers with only the three bytes "FLV", not a playable stream: a real FLV stream
            // starts with a full FLV header and goes on with audio and video tags, so a player
            // gets no frames from this one.
            return new Reply(200, "video/x-flv", "FLV".getBytes());
        });

        s.get("/api/v1/rand_anchor/(\\w+)", r -> {
            for (JsonObject room : HomeRoutes.rooms) {
                if (!room.get("room_num").getAsString().equals(r.group(1)) && "0".equals(room.get("status").getAsString())) return room;
            }
            throw new Fail(1000, "暂无推荐");
        });

        s.post("/api/v1/room_info/(\\w+)", r -> {
            JsonObject room = HomeRoutes.room(r.group(1));
            String uid = r.param("uid");
            boolean following = uid != null && !uid.isEmpty()
                    && HomeRoutes.followsOf(UserRoutes.user(uid)).contains(r.group(1));
            Map<String, Integer> o = new LinkedHashMap<>();
            o.put("fc", following ? 1 : 0);
            o.put("follow", room.get("follow").getAsInt());
            o.put("count", Integer.parseInt(room.get("count").getAsString()));
            o.put("ticket", Integer.parseInt(room.get("ticket").getAsString()));
            return o;
        });

        s.get("/list_room/(\\w+)\\.json", r -> ranking(r.group(1), "total"));
        s.get("/pub/ticket_app\\.json", r -> ranking(null, "ticket"));

        s.get("/pub/room_anchor_v1\\.json", r -> {
            List<JsonObject> live = new ArrayList<>();
            for (JsonObject room : HomeRoutes.rooms) if ("0".equals(room.get("status").getAsString())) live.add(room);
            return live;
        });

        s.get("/v1/score\\.json", r -> {
            JsonObject o = new JsonObject();
            o.addProperty("errcode", 0);
            o.addProperty("errmsg", "");
            o.addProperty("time", System.currentTimeMillis() / 1000);
            o.add("data", StubServer.GSON.toJsonTree(new ArrayList<>(scores.values())));
            return Reply.json(200, o);
        });
    }

    /** Gifts summed by user (of one room, or all when room is null), most first, under the field the app reads. */
    static List<JsonObject> ranking(String room, String field) {
        Map<String, Integer> sums = new LinkedHashMap<>();
        for (JsonObject g : gifts) {
            if (room == null || room.equals(g.get("room").getAsString())) sums.merge(g.get("uuid").getAsString(), g.get("ticket").getAsInt(), Integer::sum);
        }
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(sums.entrySet());
        entries.sort((a, b) -> b.getValue() - a.getValue());
        List<JsonObject> out = new ArrayList<>();
        for (Map.Entry<String, Integer> e : entries) {
            User u = UserRoutes.user(e.getKey());
            JsonObject o = new JsonObject();
            o.addProperty("nickname", u.nickname);
            o.addProperty("head_pic", u.head_pic);
            o.addProperty(field, String.valueOf(e.getValue()));
            out.add(o);
        }
        return out;
    }

    static JsonObject match(String id) {
        for (JsonElement e : TaskRoutes.seed.getAsJsonArray("matches")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return ChatRoutes.match(e.getAsJsonObject());
        }
        throw new Fail(1000, "赛事不存在");
    }

    /** Fresh state from seed-live.json (every StubServer.start, after HomeRoutes and TaskRoutes). */
    static synchronized void load() {
        seed = Db.seed("seed-live.json");
        scores = new LinkedHashMap<>();
        for (JsonElement e : seed.getAsJsonArray("scores")) scores.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
        gifts = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray("gifts")) gifts.add(e.getAsJsonObject());
    }
}
