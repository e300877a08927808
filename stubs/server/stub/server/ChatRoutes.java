// Stand-in for the app's backend HTTP API, which cannot be had. Match list, chat-bar history, chat send.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import stub.server.Db.User;
import stub.server.StubServer.Fail;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.*;

/**
 * GET /v1/match_all.json (AppointmentActivity, AppointmentManager, Tab2Fragment): the seeded
 * matches as MatchDate days (today and the next ones); GET /api/v1/chat_bar (ChatActivity): the
 * chat bar room's history and notice; POST /api/v1/user/send/{uuid} (ChatActivity, LiveChatFragment,
 * LiveDetailsActivity): room, type ("1" enter, "2" chat), content, team_logo, team_name -> an
 * ImMessage from the user, handed to the IM server's room (ImServer.current) and kept as history.
 */
public final class ChatRoutes {
    private ChatRoutes() {}

    /** room -> chat messages (ImMessage JSON), oldest first */
    static Map<String, List<JsonObject>> history;

    public static void register(StubServer s) {
        JsonObject bar = TaskRoutes.seed.getAsJsonObject("chat_bar");
        String barRoom = bar.get("room").getAsString();
        history = new HashMap<>();
        long now = System.currentTimeMillis() / 1000;
        for (JsonElement e : bar.getAsJsonArray("history")) {
            JsonObject m = e.getAsJsonObject().deepCopy();
            m.addProperty("time", now - m.remove("ago").getAsLong());
            m.addProperty("type", "2");
            m.addProperty("room", barRoom);
            history.computeIfAbsent(barRoom, k -> new ArrayList<>()).add(m);
        }

        s.get("/v1/match_all\\.json", r -> {
            String[] week = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};
            TreeMap<Integer, JsonObject> days = new TreeMap<>();
            for (JsonElement e : TaskRoutes.seed.getAsJsonArray("matches")) {
                int d = e.getAsJsonObject().get("day").getAsInt();
                LocalDate date = LocalDate.now().plusDays(d);
                JsonObject day = days.computeIfAbsent(d, k -> {
                    JsonObject o = new JsonObject();
                    o.addProperty("week", week[date.getDayOfWeek().getValue() - 1]);
                    o.addProperty("datetime", date.toString());
                    o.add("data", new JsonArray());
                    return o;
                });
                day.getAsJsonArray("data").add(match(e.getAsJsonObject()));
            }
            return new ArrayList<>(days.values());
        });

        s.get("/api/v1/chat_bar", r -> {
            JsonObject o = new JsonObject();
            o.add("history", StubServer.GSON.toJsonTree(history.getOrDefault(barRoom, Collections.emptyList())));
            o.addProperty("notice", bar.get("notice").getAsString());
            return o;
        });

        s.post("/api/v1/user/send/([^/]+)", r -> {
            User u = UserRoutes.user(r.group(1));
            String room = r.need("room"), type = r.need("type");
            if (!type.equals("1") && !type.equals("2")) throw new Fail(1000, "消息类型错误");
            JsonObject m = publish(r, u, type, room, "head_pic", u.head_pic, "content", type.equals("2") ? r.need("content") : "");
            if (type.equals("2")) {
                List<JsonObject> h = history.computeIfAbsent(room, k -> new ArrayList<>());
                h.add(m);
                if (h.size() > 50) h.remove(0);
            }
            Map<String, Object> data = new HashMap<>();
            data.put("room", room);
            return data;
        });
    }

    /** A seeded match as MatchInfo: match_time from its day (from today) and time, each anchor's a_status its room's status ("0" live). */
    static JsonObject match(JsonObject seeded) {
        JsonObject m = seeded.deepCopy();
        LocalDate date = LocalDate.now().plusDays(m.remove("day").getAsInt());
        m.addProperty("match_time", String.valueOf(date.atTime(LocalTime.parse(m.remove("at").getAsString())).atZone(ZoneId.systemDefault()).toEpochSecond()));
        for (JsonElement a : m.getAsJsonArray("list")) a.getAsJsonObject().add("a_status", HomeRoutes.room(a.getAsJsonObject().get("room_num").getAsString()).get("status"));
        return m;
    }

    /** An ImMessage of the type from the user (with the request's team and the given fields, name then value), handed to the IM server's room. */
    static JsonObject publish(StubServer.Req r, User u, String type, String room, String... fields) {
        JsonObject m = new JsonObject();
        m.addProperty("type", type);
        m.addProperty("room", room);
        m.addProperty("uuid", u.uuid);
        m.addProperty("nickname", u.nickname);
        m.addProperty("level_img", u.level_data.img_2);
        m.addProperty("anchor", u.anchor);
        for (int i = 0; i < fields.length; i += 2) m.addProperty(fields[i], fields[i + 1]);
        m.addProperty("team_logo", r.param("team_logo"));
        m.addProperty("team_name", r.param("team_name"));
        m.addProperty("time", System.currentTimeMillis() / 1000);
        ImServer im = ImServer.current;
        if (im != null) im.publish(room, m);
        return m;
    }
}
