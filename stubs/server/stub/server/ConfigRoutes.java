// Stand-in for the app's backend HTTP API, which cannot be had. Config and app-version routes.
package stub.server;

import com.google.gson.JsonObject;

/** GET /api.json (startActivity, ResultDataZero) and GET /v1/ver_app/android.json (SystemSetupActivity). */
public final class ConfigRoutes {
    private ConfigRoutes() {}

    public static void register(StubServer s) {
        s.get("/api\\.json", r -> {
            JsonObject data = new JsonObject();
            data.addProperty("api", r.server.base());
            return StubServer.Reply.zero(data);
        });
        s.get("/v1/ver_app/android\\.json", r -> Db.version);
    }
}
