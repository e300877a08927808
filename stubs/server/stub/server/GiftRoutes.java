// Stand-in for the app's backend HTTP API, which cannot be had. Gift list, giving gifts, leagues and teams.
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import stub.server.Db.User;
import stub.server.StubServer.Fail;

import java.awt.Color;
import java.util.*;

/**
 * GET /pub/gift_list_v1.json (GiftManager): the seeded gifts as GiftInfo (id, name, img, thumbnail,
 * ticken = price in 米粒, type), their pictures at /pub/gift/{id}.png (one solid colour each);
 * POST /api/user/give_gift (GiftManager.sendGift): uuid, gift_id, room_id, num, team_logo, team_name
 * -> takes num x price from the user's balance (refused with 1020 "米粒不足" when short), records the
 * spend, adds it to the room's ticket and to the gifts the rankings count (LiveRoutes.gifts), hands a type "5" ImMessage to the IM server's room and answers {"ticket": balance};
 * GET /v1/team.json (SelectTeamDialog): the leagues (LeagueMatchInfo) with their teams in _child.
 */
public final class GiftRoutes {
    private GiftRoutes() {}

    static JsonObject seed;

    public static void register(StubServer s) {
        seed = Db.seed("seed-gifts.json");

        s.get("/pub/gift_list_v1\\.json", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonElement e : seed.getAsJsonArray("gifts")) out.add(gift(e.getAsJsonObject(), r.server.base()));
            return out;
        });

        s.get("/pub/gift/([^/.]+)\\.png", r -> HomeRoutes.png(48, 48, Color.decode(find(r.group(1)).get("color").getAsString()).getRGB()));

        s.post("/api/user/give_gift", r -> {
            User u = UserRoutes.user(r.need("uuid"));
            JsonObject g = find(r.need("gift_id"));
            String room = r.need("room_id");
            JsonObject target = HomeRoutes.room(room);
            int num;
            try { num = Integer.parseInt(r.need("num")); } catch (NumberFormatException e) { num = 0; }
            if (num < 1) throw new Fail(1000, "礼物数量错误");
            int cost = g.get("ticken").getAsInt() * num;
            if (u.ticket < cost) throw new Fail(1020, "米粒不足");
            u.ticket -= cost;
            target.addProperty("ticket", String.valueOf(Integer.parseInt(target.get("ticket").getAsString()) + cost));
            JsonObject given = new JsonObject();
            given.addProperty("uuid", u.uuid);
            given.addProperty("room", room);
            given.addProperty("ticket", cost);
            LiveRoutes.gifts.add(given);
            TaskRoutes.record(u.uuid, System.currentTimeMillis() / 1000, 1, cost, "赠送礼物" + g.get("name").getAsString() + "x" + num);
            ChatRoutes.publish(r, u, "5", room, "gift_id", g.get("id").getAsString(), "gift_url", gift(g, r.server.base()).get("img").getAsString(),
                    "title", g.get("name").getAsString(), "num", String.valueOf(num));
            Map<String, String> data = new HashMap<>();
            data.put("ticket", String.valueOf(u.ticket));
            return data;
        });

        s.get("/v1/team\\.json", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonElement e : seed.getAsJsonArray("leagues")) {
                JsonObject l = e.getAsJsonObject(), o = new JsonObject();
                String id = l.get("id").getAsString();
                o.addProperty("id", id);
                o.addProperty("name", l.get("name").getAsString());
                o.addProperty("pid", "0");
                o.addProperty("sort", id);
                o.addProperty("logo_url", "");
                List<JsonObject> teams = new ArrayList<>();
                int i = 0;
                for (JsonElement t : l.getAsJsonArray("teams")) {
                    JsonObject team = new JsonObject();
                    team.addProperty("id", id + "-" + (++i));
                    team.addProperty("name", t.getAsString());
                    team.addProperty("pid", id);
                    team.addProperty("sort", String.valueOf(i));
                    team.addProperty("logo_url", "");
                    teams.add(team);
                }
                o.add("_child", StubServer.GSON.toJsonTree(teams));
                out.add(o);
            }
            return out;
        });
    }

    /** GiftInfo JSON of a seeded gift; pictures on this server. */
    static JsonObject gift(JsonObject g, String base) {
        JsonObject o = new JsonObject();
        String id = g.get("id").getAsString();
        o.addProperty("id", id);
        o.addProperty("name", g.get("name").getAsString());
        o.addProperty("ticken", g.get("ticken").getAsInt());
        o.addProperty("type", g.get("type").getAsInt());
        o.addProperty("img", base + "pub/gift/" + id + ".png");
        o.addProperty("thumbnail", base + "pub/gift/" + id + ".png");
        return o;
    }

    static JsonObject find(String id) {
        for (JsonElement e : seed.getAsJsonArray("gifts"))
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        throw new Fail(1021, "礼物不存在");
    }
}
