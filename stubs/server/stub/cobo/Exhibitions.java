package stub.cobo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stub.cobo.CoboServer.Reply;
import stub.cobo.CoboServer.Req;

/**
 * Exhibitions on the stand-in server: create (its pieces, cover photo, curatorial statement as
 * text, audio or video, question, and start time; open for a month from it), view (counting each
 * viewer once, the curator too: the cover lists the viewers), edit, delete, the latest / popular /
 * featured list and each collector's list (all, now or past). A private collector's exhibitions
 * are private (ITEM_0002) to all but the owner and their followers. The featured list holds those
 * a test marks "featured". Reports, comments and red dots on exhibitions are in
 * {@link Collectables}.
 */
public class Exhibitions {
    /** Exhibitions per page of the exhibition list. */
    public static final int PAGE = 10;
    static final long MONTH = 30L * 24 * 3600;

    private final CoboServer server;

    Exhibitions(CoboServer server) {
        this.server = server;
        server.exhibitions = this;
        on("POST", "/api/exhibition", req -> {
            JSONObject e = create(server.me(req), req.body);
            Reply r = server.carry(new Reply().put("exhibition", new JSONObject().put("id", e.getString("id"))), req,
                    e.getString("id"));
            r.code = "RESP_CRET";
            return r;
        });
        on("GET", "/api/exhibition/list/?", this::list);
        on("GET", "/api/exhibition/([^/]+)", this::view);
        on("PUT", "/api/exhibition/([^/]+)", this::edit);
        on("DELETE", "/api/exhibition/([^/]+)", this::delete);
        on("GET", "/api/collector/([^/]+)/exhibitions/?", this::ofCollector);
    }

    private void on(String method, String regex, CoboServer.Handler handler) {
        server.route(method, regex, req -> {
            synchronized (server) {
                return handler.handle(req);
            }
        });
    }

    /**
     * Stores an exhibition of this owner from a body as the app sends it (title, collectables,
     * cover_photo, cover_text, cover_audio, cover_video, question, start_at) and publishes it.
     */
    public JSONObject create(String ownerId, JSONObject body) throws JSONException {
        synchronized (server) {
            return publish(ownerId, body);
        }
    }

    private JSONObject publish(String ownerId, JSONObject body) throws JSONException {
        long start = body.optLong("start_at", CoboServer.now());
        JSONObject e = server.add("Exhibition", "e_", new JSONObject().put("object_type", "Exhibition")
                .put("owner_id", ownerId).put("title", "").put("cover_text", "").put("items", new JSONArray())
                .put("managers", new JSONArray()).put("comments", new JSONArray()).put("viewers", new JSONArray())
                .put("reddot_users", new JSONArray()).put("reddot_count", 0).put("comment_count", 0)
                .put("view_count", 0).put("is_vernissage", false)
                .put("start_timestamp", start).put("end_timestamp", start + MONTH));
        e.put("url", server.url() + "/exhibition/" + e.getString("id"));
        update(e, body);
        JSONObject owner = server.get(ownerId);
        owner.put("num_of_exhibitions", owner.optInt("num_of_exhibitions") + 1);
        server.event("publish_action", ownerId, e.getString("id"));
        return e;
    }

    /** Applies the fields a create or an edit sends. */
    private void update(JSONObject e, JSONObject body) throws JSONException {
        for (String key : new String[]{"title", "cover_text"}) {
            if (body.has(key)) e.put(key, body.get(key));
        }
        JSONArray collectables = body.optJSONArray("collectables");
        if (collectables != null) {
            JSONArray items = e.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) server.remove(items.getString(i));
            items = new JSONArray();
            for (int i = 0; i < collectables.length(); i++) {
                if (!"Collectable".equals(server.typeOf(collectables.getString(i)))) continue;
                items.put(server.add("ExhibitionItem", "ei_", new JSONObject().put("objectType", "ExhibitionItem")
                        .put("exhibition_id", e.getString("id")).put("collectable_id", collectables.getString(i)))
                        .getString("id"));
            }
            e.put("items", items);
        }
        if (body.has("question")) {
            server.remove(e.optString("question"));
            e.put("question", server.add("Question", "q_", new JSONObject().put("object_type", "Question")
                    .put("text", body.getString("question"))).getString("id"));
        }
        if (body.has("cover_photo")) {
            server.remove(e.optString("cover_photo_id"));
            JSONObject photo = server.collectables.photo(body.getString("cover_photo"));
            e.put("cover_photo", photo.getString("url")).put("cover_photo_id", photo.getString("id"));
        }
        for (String kind : new String[]{"audio", "video"}) {
            if (body.optBoolean("should_remove_cover_" + kind) || body.has("cover_" + kind)) {
                server.remove(e.optString("cover_" + kind + "_id"));
                e.remove("cover_" + kind);
                e.remove("cover_" + kind + "_id");
            }
            if (body.has("cover_" + kind)) {
                String type = kind.equals("audio") ? "Audio" : "Video";
                String url = server.saveFile(body.getString("cover_" + kind), kind.equals("audio") ? "mp3" : "mp4");
                JSONObject file = server.add(type, kind.substring(0, 2) + "_", new JSONObject().put("object_type", type)
                        .put("url", url));
                e.put("cover_" + kind, file.getString("url")).put("cover_" + kind + "_id", file.getString("id"));
            }
        }
    }

    /** The exhibition of that id, or null. */
    private JSONObject exhibition(String id) {
        return "Exhibition".equals(server.typeOf(id)) ? server.get(id) : null;
    }

    /** Whether the user may see it: a private collector's exhibitions only the owner and followers. */
    private boolean visible(String userId, JSONObject e) {
        String owner = e.optString("owner_id");
        JSONObject user = server.get(owner);
        return owner.equals(userId) || user == null || !"private".equals(user.optString("privacy"))
                || "followed".equals(server.social.followStatus(userId, owner));
    }

    private Reply view(Req req) throws Exception {
        String me = server.me(req);
        JSONObject e = exhibition(req.arg(1));
        if (e == null) return CoboServer.error(404, "ITEM_0001", "This exhibition is gone.");
        if (!visible(me, e)) return CoboServer.error(403, "ITEM_0002", "This exhibition is private.");
        JSONArray viewers = e.getJSONArray("viewers");
        boolean seen = false;
        for (int i = 0; i < viewers.length(); i++) seen |= viewers.getString(i).equals(me);
        if (!seen) e.put("viewers", viewers.put(me)).put("view_count", viewers.length());
        return server.carry(new Reply().put("exhibition", new JSONObject().put("id", e.getString("id")))
                .put("supp", new JSONObject()), req, e.getString("id"));
    }

    /** The exhibition of the path, if the caller owns it. */
    private JSONObject owned(Req req) throws Exception {
        JSONObject e = exhibition(req.arg(1));
        return e != null && e.getString("owner_id").equals(server.me(req)) ? e : null;
    }

    private Reply edit(Req req) throws Exception {
        JSONObject e = owned(req);
        if (e == null) return CoboServer.error(403, "ITEM_0003", "Only the curator can change this exhibition.");
        update(e, req.body);
        return server.carry(new Reply().put("exhibition", new JSONObject().put("id", e.getString("id"))), req,
                e.getString("id"));
    }

    private Reply delete(Req req) throws Exception {
        JSONObject e = owned(req);
        if (e == null) return CoboServer.error(403, "ITEM_0003", "Only the curator can delete this exhibition.");
        String id = e.getString("id");
        for (String key : new String[]{"items", "comments"}) {
            for (int i = 0; i < e.getJSONArray(key).length(); i++) server.remove(e.getJSONArray(key).getString(i));
        }
        for (String key : new String[]{"question", "cover_photo_id", "cover_audio_id", "cover_video_id"}) {
            server.remove(e.optString(key, null));
        }
        Set<String> reddotters = server.reddots.remove(id);
        server.events.removeIf(event -> id.equals(event.optString("target_id")));
        server.remove(id);
        if (reddotters != null) {
            for (String user : reddotters) server.collectables.countReddots(user);
        }
        JSONObject owner = server.get(e.getString("owner_id"));
        owner.put("num_of_exhibitions", owner.optInt("num_of_exhibitions") - 1);
        return new Reply();
    }

    /** GET /exhibition/list/?sorting=latest|popular|featured&reference=: a page of ids after the reference. */
    private Reply list(Req req) throws Exception {
        String me = server.me(req), sorting = req.query.getOrDefault("sorting", "");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject e : server.all("Exhibition")) {
            if (visible(me, e) && (!sorting.equals("featured") || e.optBoolean("featured"))) list.add(0, e);
        }
        if (sorting.equals("popular")) {
            // the most red dots and viewers first
            list.sort((a, b) -> b.optInt("reddot_count") + b.optInt("view_count")
                    - a.optInt("reddot_count") - a.optInt("view_count"));
        }
        return page(req, list, PAGE);
    }

    /** GET /collector/{id}/exhibitions/?filter=all|now|past&count=&reference=: theirs, newest first. */
    private Reply ofCollector(Req req) throws Exception {
        String me = server.me(req), filter = req.query.getOrDefault("filter", "all");
        long now = CoboServer.now();
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject e : server.all("Exhibition")) {
            boolean past = e.getLong("end_timestamp") <= now;
            if (e.getString("owner_id").equals(req.arg(1)) && visible(me, e)
                    && (filter.equals("all") || filter.equals("past") == past)) list.add(0, e);
        }
        return page(req, list, Integer.parseInt(req.query.getOrDefault("count", "20")));
    }

    /** The page after the reference id, as data.ids with the cursor in data.supp and supp. */
    private Reply page(Req req, List<JSONObject> list, int count) throws JSONException {
        int start = 0;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getString("id").equals(req.query.get("reference"))) start = i + 1;
        }
        int end = Math.min(list.size(), start + count);
        JSONArray ids = new JSONArray();
        Reply r = new Reply().put("ids", ids);
        for (JSONObject e : list.subList(start, end)) {
            ids.put(e.getString("id"));
            server.carry(r, req, e.getString("id"));
        }
        Object next = end < list.size() ? list.get(end - 1).getString("id") : JSONObject.NULL;
        r.supp = new JSONObject().put("next_reference", next).put("reference", next);
        return r.put("supp", r.supp);
    }
}
