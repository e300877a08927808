// Stand-in for the app's backend HTTP API, which cannot be had. Task center, claims, ticket records.
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import stub.server.Db.User;
import stub.server.StubServer.Fail;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.*;

/**
 * TaskActivity / TicketActivity / TaskDialog / TicketDetailsActivity (notes C.md). Tasks come from
 * seed-tasks.json; a task's status per user: 2 claimed (today for daily ones, ever for once ones),
 * 1 claimable (dayshare: shared today through share/{uuid}; look_time: reported today through
 * look_time/{uuid}; others: always), else 0. "qiandao" is the sign-in: one a day, the streak goes
 * on from yesterday or starts again at 1. Every claim adds the reward to the user's ticket balance
 * and a ticket record.
 */
public final class TaskRoutes {
    private TaskRoutes() {}

    static JsonObject seed;
    /** uuid -> class_name -> day claimed */
    static Map<String, Map<String, String>> claims;
    /** uuid -> day of the last sign-in */
    static Map<String, String> signDays;
    /** uuid -> day 5 minutes of watching were reported */
    static Map<String, String> watchDays;
    /** uuid, time (epoch s), budget (0 in, 1 out), ticket_num (amount), title */
    static List<JsonObject> records;

    public static void register(StubServer s) {
        load();

        s.get("/api/task_list", r -> {
            String uuid = r.param("uuid");
            User u = uuid == null || uuid.isEmpty() ? null : UserRoutes.user(uuid);
            if (u != null && u.qiandao == 2 && !Db.today().equals(signDays.get(u.uuid))) u.qiandao = 0;
            List<JsonObject> out = new ArrayList<>();
            for (JsonElement e : seed.getAsJsonArray("tasks")) {
                JsonObject t = e.getAsJsonObject().deepCopy();
                if (t.get("class_name").getAsString().equals("qiandao")) continue;
                t.addProperty("status", status(u, t));
                out.add(t);
            }
            return out;
        });

        s.get("/api/receive/([^/]+)/([^/]+)", r -> {
            User u = UserRoutes.user(r.group(1));
            JsonObject t = task(r.group(2));
            String name = t.get("class_name").getAsString(), today = Db.today();
            if (name.equals("qiandao")) {
                String last = signDays.get(u.uuid);
                if (today.equals(last)) throw new Fail(1010, "今天已经签到过了");
                boolean goesOn = last == null || last.equals(LocalDate.now().minusDays(1).toString());
                u.continuity_day = goesOn ? u.continuity_day + 1 : 1;
                u.qiandao = 2;
                u.last_time = System.currentTimeMillis() / 1000;
                signDays.put(u.uuid, today);
            } else {
                int st = status(u, t);
                if (st == 2) throw new Fail(1012, "奖励已领取");
                if (st == 0) throw new Fail(1011, "任务未完成");
                claims.computeIfAbsent(u.uuid, k -> new HashMap<>()).put(name, today);
            }
            int reward = t.get("ticken").getAsInt();
            u.ticket += reward;
            record(u.uuid, System.currentTimeMillis() / 1000, 0, reward, t.get("name").getAsString());
            Map<String, String> data = new HashMap<>();
            data.put("ticket", String.valueOf(u.ticket));
            return data;
        });

        // the last seven days (today and the six before), newest first
        s.get("/api/ticken_data/([^/]+)", r -> {
            User u = UserRoutes.user(r.group(1));
            long from = LocalDate.now().minusDays(6).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject o : records) {
                if (!o.get("uuid").getAsString().equals(u.uuid) || o.get("time").getAsLong() < from) continue;
                JsonObject d = o.deepCopy();
                d.remove("uuid");
                d.addProperty("time", o.get("time").getAsString());
                d.addProperty("c_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(o.get("time").getAsLong() * 1000)));
                out.add(d);
            }
            out.sort((a, b) -> Long.compare(b.get("time").getAsLong(), a.get("time").getAsLong()));
            return out;
        });

        // LiveDetailsActivity reports 5 minutes of watching once a day: the look_time task becomes claimable
        s.get("/api/look_time/([^/]+)", r -> {
            User u = UserRoutes.user(r.group(1));
            watchDays.put(u.uuid, Db.today());
            return "ok";
        });
    }

    /** Fresh state from seed-tasks.json (every StubServer.start). */
    static synchronized void load() {
        seed = Db.seed("seed-tasks.json");
        claims = new HashMap<>();
        signDays = new HashMap<>();
        watchDays = new HashMap<>();
        records = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray("ticket_records")) {
            JsonObject o = e.getAsJsonObject();
            long time = LocalDate.now().minusDays(o.get("ago_days").getAsInt()).atTime(LocalTime.parse(o.get("at").getAsString()))
                    .atZone(ZoneId.systemDefault()).toEpochSecond();
            record(o.get("uuid").getAsString(), time, o.get("budget").getAsInt(), o.get("ticket_num").getAsInt(), o.get("title").getAsString());
        }
    }

    static void record(String uuid, long time, int budget, int amount, String title) {
        JsonObject o = new JsonObject();
        o.addProperty("uuid", uuid);
        o.addProperty("time", time);
        o.addProperty("budget", budget);
        o.addProperty("ticket_num", amount);
        o.addProperty("title", title);
        records.add(o);
    }

    static JsonObject task(String className) {
        for (JsonElement e : seed.getAsJsonArray("tasks"))
            if (e.getAsJsonObject().get("class_name").getAsString().equals(className)) return e.getAsJsonObject();
        throw new Fail(1000, "任务不存在");
    }

    static int status(User u, JsonObject t) {
        if (u == null) return 0;
        String name = t.get("class_name").getAsString(), today = Db.today();
        String day = claims.getOrDefault(u.uuid, Collections.emptyMap()).get(name);
        if (day != null && (t.get("type").getAsInt() == 2 || day.equals(today))) return 2;
        boolean done;
        switch (name) {
            case "dayshare": done = u.share_days.contains(today); break;
            case "look_time": done = today.equals(watchDays.get(u.uuid)); break;
            default: done = true;
        }
        return done ? 1 : 0;
    }
}
