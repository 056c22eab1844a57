package stub.cobo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stub.cobo.CoboServer.Reply;
import stub.cobo.CoboServer.Req;

/**
 * Search on the stand-in server: the explore grid (a random pick of what has a picture) and the
 * keyword search over collectors, exhibitions, collectables and stories (names, titles, texts
 * and tags), by type and page.
 */
class Search {
    /** The reply's list and the model class, for each kind the app searches. */
    private static final String[][] KINDS = {
            {"collectors", "User"}, {"exhibitions", "Exhibition"}, {"collectables", "Collectable"}, {"stories", "Story"}};

    private final CoboServer server;
    private final Random random = new Random();

    Search(CoboServer server) {
        this.server = server;
        server.route("GET", "/api/search/random/?", this::random);
        server.route("GET", "/api/search_keyword/?", this::keyword);
    }

    /** What others may see: collectables set to "only me" are left out. */
    private boolean visible(JSONObject object, String type, String viewer) {
        return !"Collectable".equals(type) || object.optInt("privacy") != 1
                || object.optString("owner_id").equals(viewer);
    }

    private String pictureOf(JSONObject object, String type) {
        String photo;
        switch (type) {
            case "User":
                photo = object.optString("picture_id");
                break;
            case "Collectable":
                JSONArray photos = object.optJSONArray("photo_ids");
                photo = photos == null ? null : photos.optString(0);
                break;
            default:
                photo = object.optString("cover_photo_id");
        }
        JSONObject p = server.get(photo);
        return p == null ? null : p.optString("url", null);
    }

    private Reply random(Req req) throws Exception {
        String me = server.me(req);
        List<JSONObject> items = new ArrayList<>();
        synchronized (server) {
            for (String[] kind : KINDS) {
                for (JSONObject o : server.all(kind[1])) {
                    String picture = pictureOf(o, kind[1]);
                    if (picture == null || !visible(o, kind[1], me)) continue;
                    String type = kind[1].equals("User") ? "Collector" : kind[1];
                    items.add(new JSONObject().put("id", o.getString("id")).put("object_type", type)
                            .put("type", type).put("title", o.optString("title", o.optString("display_name")))
                            .put("photos", new JSONArray().put(picture)));
                }
            }
        }
        Collections.shuffle(items, random);
        int n = Integer.parseInt(req.query.getOrDefault("n", "51"));
        JSONObject pick = new JSONObject();
        for (JSONObject item : items.subList(0, Math.min(n, items.size()))) pick.put(item.getString("id"), item);
        return new Reply().put("items", pick);
    }

    private static boolean matches(JSONObject o, String key, String... fields) {
        for (String field : fields) {
            Object value = o.opt(field);
            if (value instanceof JSONArray) {
                JSONArray tags = (JSONArray) value;
                for (int i = 0; i < tags.length(); i++) {
                    if (tags.optString(i).toLowerCase(Locale.ROOT).contains(key)) return true;
                }
            } else if (value != null && value.toString().toLowerCase(Locale.ROOT).contains(key)) {
                return true;
            }
        }
        return false;
    }

    private List<String> find(String kind, String key, String viewer) {
        String type;
        String[] fields;
        switch (kind) {
            case "collectors":
                type = "User";
                fields = new String[]{"display_name", "first_name", "last_name", "collects"};
                break;
            case "exhibitions":
                type = "Exhibition";
                fields = new String[]{"title", "cover_text"};
                break;
            case "collectables":
                type = "Collectable";
                fields = new String[]{"title", "creator", "description", "hashtags"};
                break;
            default:
                type = "Story";
                fields = new String[]{"title", "description", "tags"};
        }
        List<String> ids = new ArrayList<>();
        for (JSONObject o : server.all(type)) {
            if (visible(o, type, viewer) && matches(o, key, fields)) ids.add(o.optString("id"));
        }
        Collections.reverse(ids);
        return ids;
    }

    /**
     * The matches of each kind, newest first: up to count of each, or with object_page one page
     * (zero-based) of that kind only. Nothing found at all, without object_page, is SRCH_0001.
     */
    private Reply keyword(Req req) throws Exception {
        String me = server.me(req);
        String key = req.query.getOrDefault("keyword", "").trim().toLowerCase(Locale.ROOT);
        String only = req.query.get("object_page");
        if (only != null && !only.endsWith("s")) only = only.equals("story") ? "stories" : only + "s";
        int count = Integer.parseInt(req.query.getOrDefault("count", "20"));
        int page = Integer.parseInt(req.query.getOrDefault("page", "0"));
        Reply r = new Reply();
        int found = 0;
        synchronized (server) {
            for (String[] kind : KINDS) {
                List<String> ids = key.isEmpty() || only != null && !only.equals(kind[0])
                        ? new ArrayList<>() : find(kind[0], key, me);
                int from = only == null ? 0 : Math.min(ids.size(), page * count);
                ids = ids.subList(from, Math.min(ids.size(), from + count));
                for (String id : ids) server.carry(r, req, id);
                r.put(kind[0], new JSONArray(ids));
                found += ids.size();
            }
        }
        if (found == 0 && only == null) return CoboServer.error(404, "SRCH_0001", "Nothing matches your search.");
        return r;
    }
}
