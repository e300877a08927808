// Stand-in for the app's backend HTTP API, which cannot be had. Live rooms, room search and the app update file.
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import stub.server.StubServer.Fail;
import stub.server.StubServer.Reply;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * SearchActivity: POST /api/v1/search {keywords} answers the rooms whose title, nickname or match
 * holds the keyword (any case), code 2000 when none. The rooms are seed-rooms.json ({@link #rooms},
 * for other areas too). GET /apk/{name}.apk serves the update file that Db.version's apkurl names
 * (stub/server/apk/, see the AndroidManifest.xml beside it).
 */
public final class SearchRoutes {
    private SearchRoutes() {}

    static final String SEED = "/stub/server/seed-rooms.json";

    /** model/LiveInfo objects, in seed order */
    public static List<JsonObject> rooms;

    public static void register(StubServer s) {
        rooms = new ArrayList<>();
        try (Reader r = new InputStreamReader(SearchRoutes.class.getResourceAsStream(SEED), StandardCharsets.UTF_8)) {
            for (JsonElement e : JsonParser.parseReader(r).getAsJsonObject().getAsJsonArray("rooms")) rooms.add(e.getAsJsonObject());
        } catch (Exception e) {
            throw new IllegalStateException("stub: cannot read seed " + SEED, e);
        }

        s.post("/api/v1/search", r -> {
            String key = r.need("keywords").toLowerCase(Locale.ROOT);
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject room : rooms)
                for (String f : new String[]{"title", "nickname", "match"})
                    if (room.has(f) && room.get(f).getAsString().toLowerCase(Locale.ROOT).contains(key)) { out.add(room); break; }
            if (out.isEmpty()) throw new Fail(2000, "没有搜索到相关内容");
            return out;
        });

        s.get("/apk/([\\w.-]+\\.apk)", r -> {
            try (InputStream in = SearchRoutes.class.getResourceAsStream("/stub/server/apk/" + r.group(1))) {
                if (in == null) return new Reply(404, "text/plain", new byte[0]);
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
                return new Reply(200, "application/vnd.android.package-archive", b.toByteArray());
            }
        });
    }
}
