// Stand-in for the app's backend HTTP API, which cannot be had. Room search and the app update file.
package stub.server;

import com.google.gson.JsonObject;

import stub.server.StubServer.Fail;
import stub.server.StubServer.Reply;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * SearchActivity: POST /api/v1/search {keywords} answers the rooms (HomeRoutes.rooms) whose title,
 * nickname or match holds the keyword (any case), code 2000 when none. GET /apk/{name}.apk serves
 * the update file that Db.version's apkurl names (stub/server/apk/, see the AndroidManifest.xml
 * beside it).
 */
public final class SearchRoutes {
    private SearchRoutes() {}

    public static void register(StubServer s) {
        s.post("/api/v1/search", r -> {
            String key = r.need("keywords").toLowerCase(Locale.ROOT);
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject room : HomeRoutes.rooms)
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
