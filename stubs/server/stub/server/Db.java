// Stand-in for the app's backend HTTP API, which cannot be had. In-memory state, loaded fresh from the seed at each start.
package stub.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

/** All server state. Handlers run under synchronized(Db.class) (see StubServer.dispatch). */
public final class Db {
    private Db() {}

    /** Fields of the app's model/LevelInfo. */
    public static class Level {
        public int level = 1;
        public String level_name = "";
        public String img_1 = "", img_2 = "", img_3 = "";
        public int max = 100;
        public int level_exp;
    }

    /** Fields of the app's model/UserInfo, plus server-only pwd, created, share_days. */
    public static class User {
        public String im_id, uuid, phone, nickname;
        public String sex = "0";           // "1" male, "2" female, else unknown (MyDataActivity)
        public String birthday;            // "yyyy-MM-dd"
        public String head_pic = "";
        public Level level_data = new Level();
        public String say = "";
        public int total_time, order, exp, ticket;
        public String status = "1";
        public int follow, register_time, continuity_day, qiandao;
        public long last_time;
        public int room;
        public boolean anchor;
        public int see_time;
        // server-only
        public String pwd;
        public long created;               // epoch seconds
        public Set<String> share_days = new TreeSet<>();

        /** JSON the app reads (UserInfo); server-only fields removed, register_time computed. */
        public JsonObject toJson() {
            register_time = (int) Math.max(0, System.currentTimeMillis() / 1000 - created);
            JsonObject o = StubServer.GSON.toJsonTree(this).getAsJsonObject();
            o.remove("pwd"); o.remove("created"); o.remove("share_days");
            return o;
        }
    }

    public static List<User> users;
    /** model/Version fields */
    public static JsonObject version;
    /** SMS codes: "purpose:phone" -> code (purpose = login|register|forget|old_phone|up_phone) */
    public static Map<String, String> sms;
    /** Uploaded avatars: uuid -> PNG/JPEG bytes */
    public static Map<String, byte[]> avatars;
    /** Feedback received: {uuid, content, contact} */
    public static List<String[]> feedback;
    private static AtomicInteger nextImId;

    /** Resets everything from the classpath seed. */
    public static synchronized void load() {
        JsonObject seed = seed("seed.json");
        users = new ArrayList<>();
        long now = System.currentTimeMillis() / 1000;
        int maxIm = 10000;
        for (com.google.gson.JsonElement e : seed.getAsJsonArray("users")) {
            User u = StubServer.GSON.fromJson(e, User.class);
            if (u.created == 0) u.created = now - 30L * 86400;
            if (u.share_days == null) u.share_days = new TreeSet<>();
            users.add(u);
            try { maxIm = Math.max(maxIm, Integer.parseInt(u.im_id)); } catch (NumberFormatException ignored) { }
        }
        nextImId = new AtomicInteger(maxIm + 1);
        version = seed.getAsJsonObject("version");
        sms = new HashMap<>();
        avatars = new HashMap<>();
        feedback = new ArrayList<>();
    }

    /** A seed file of stub/server/ on the classpath. */
    static JsonObject seed(String name) {
        try (Reader r = new InputStreamReader(Db.class.getResourceAsStream("/stub/server/" + name), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("stub: cannot read seed " + name, e);
        }
    }

    public static synchronized User userByPhone(String phone) {
        for (User u : users) if (u.phone != null && u.phone.equals(phone)) return u;
        return null;
    }

    public static synchronized User userByUuid(String uuid) {
        for (User u : users) if (u.uuid != null && u.uuid.equals(uuid)) return u;
        return null;
    }

    /** Creates a user with a new uuid (32 hex) and im_id, default nickname "用户" + last 4 digits. */
    public static synchronized User addUser(String phone, String pwd) {
        User u = new User();
        u.uuid = UUID.randomUUID().toString().replace("-", "");
        u.im_id = String.valueOf(nextImId.getAndIncrement());
        u.phone = phone;
        u.pwd = pwd;
        u.nickname = "用户" + phone.substring(Math.max(0, phone.length() - 4));
        u.level_data.level_name = "新手";
        u.created = System.currentTimeMillis() / 1000;
        u.last_time = u.created;
        users.add(u);
        return u;
    }

    /** Takes (and removes) the SMS code for purpose+phone if it equals code; false otherwise. */
    public static synchronized boolean useSms(String purpose, String phone, String code) {
        String want = sms.get(purpose + ":" + phone);
        if (want == null || code == null || !want.equals(code.trim())) return false;
        sms.remove(purpose + ":" + phone);
        return true;
    }

    /** Today as "yyyy-MM-dd" (server local time). */
    public static String today() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }
}
