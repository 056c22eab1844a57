package stub.cobo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stub.cobo.CoboServer.Reply;
import stub.cobo.CoboServer.Req;

/**
 * Collectables on the stand-in server: create (with the photo, its annotations and the audio
 * story), view, edit, delete, report; collections; hashtag suggestions; related collectables;
 * comments and red dots on a collectable (or any other object that takes them), who red-dotted
 * it, and what a collector red-dotted.
 */
public class Collectables {
    /** Collections per page of a collector's collections list. */
    public static final int COLLECTIONS_PAGE = 5;
    /** At most this many related collectables. */
    static final int RELATED = 10;

    private final CoboServer server;
    /** Who reported what: object id -> users. */
    public final Map<String, Set<String>> reports = new HashMap<>();

    Collectables(CoboServer server) {
        this.server = server;
        server.collectables = this;
        server.route("POST", "/api/collectable", req -> created(req, create(server.me(req), req.body)));
        server.route("GET", "/api/collectable/([^/]+)", this::view);
        server.route("PUT", "/api/collectable/([^/]+)", this::edit);
        server.route("DELETE", "/api/collectable/([^/]+)", this::delete);
        server.route("POST", "/api/(collectable|exhibition)/([^/]+)/report", this::report);
        server.route("GET", "/api/search_related_collectables/([^/]+)", this::related);
        server.route("GET", "/api/hashtag/suggestions/(.*)", this::suggestions);
        server.route("POST", "/api/collection/by_name", this::collectionByName);
        server.route("GET", "/api/collection/list/([^/]+)/(\\d+)/(\\d+)/([^/]*)", this::collectionList);
        server.route("GET", "/api/collection/([^/]+)", this::collection);
        server.route("GET", "/api/collectables/?", this::byIds);
        server.route("GET", "/api/collectable/list/([^/]+)/(\\d+)/([^/]*)", this::collectableList);
        server.route("GET", "/api/(me|collector/([^/]+))/collectables", this::collections);
        server.route("POST", "/api/([A-Za-z]+)/([^/]+)/reddot", req -> reddot(req, true));
        server.route("DELETE", "/api/([A-Za-z]+)/([^/]+)/reddot", req -> reddot(req, false));
        server.route("GET", "/api/([A-Za-z]+)/([^/]+)/reddotters", this::reddotters);
        server.route("POST", "/api/([A-Za-z]+)/([^/]+)/comment", this::comment);
        server.route("GET", "/api/collector/([^/]+)/reddoted", this::reddoted);
    }

    // ---- collectables

    /**
     * Stores a collectable of this owner from a body as the app sends it (title, creator, year,
     * description, privacy, tags, collections, annotations, photodata, audiodata), in the chosen
     * collection or else the owner's default one; returns it.
     */
    public synchronized JSONObject create(String ownerId, JSONObject body) throws JSONException {
        JSONObject c = server.add("Collectable", "c_", new JSONObject().put("object_type", "Collectable")
                .put("owner_id", ownerId).put("reddot_count", 0).put("comment_count", 0)
                .put("reddot_users", new JSONArray()).put("comments", new JSONArray())
                .put("photo_ids", new JSONArray()).put("collections", new JSONArray()));
        c.put("url", server.url() + "/collectable/" + c.getString("id"));
        update(c, body);
        if (c.getJSONArray("collections").length() == 0) {
            move(c, defaultCollection(ownerId).getString("id"));
        }
        count(ownerId, "num_of_Collectables", 1);
        server.event("publish_action", ownerId, c.getString("id"));
        return c;
    }

    private Reply created(Req req, JSONObject collectable) throws JSONException {
        Reply r = server.carry(new Reply().put("collectable", new JSONObject().put("id", collectable.optString("id"))),
                req, collectable.optString("id"));
        r.code = "RESP_CRET";
        return r;
    }

    /** Applies the fields a create or an edit sends. */
    private void update(JSONObject c, JSONObject body) throws JSONException {
        for (String key : new String[]{"title", "creator", "year", "description", "privacy"}) {
            if (body.has(key)) c.put(key, body.get(key));
        }
        if (body.has("tags")) c.put("hashtags", body.getJSONArray("tags"));
        JSONArray collections = body.optJSONArray("collections");
        if (collections != null && collections.length() > 0) move(c, collections.getString(0));
        if (body.has("photodata")) {
            for (int i = 0; i < c.getJSONArray("photo_ids").length(); i++) removePhoto(c.getJSONArray("photo_ids").getString(i));
            c.put("photo_ids", new JSONArray().put(photo(body.getString("photodata")).getString("id")));
        }
        if (body.optBoolean("should_remove_audio_story")) {
            server.remove(c.optString("audio_story_id"));
            c.remove("audio_story_id");
        }
        if (body.has("audiodata")) {
            server.remove(c.optString("audio_story_id"));
            c.put("audio_story_id", server.add("Audio", "au_", new JSONObject().put("object_type", "Audio")
                    .put("url", server.saveFile(body.getString("audiodata"), "mp3"))).getString("id"));
        }
        JSONArray commands = body.optJSONArray("annotations");
        JSONArray photos = c.getJSONArray("photo_ids");
        if (commands != null && photos.length() > 0) annotate(server.get(photos.getString(0)), commands);
    }

    /** Keeps a photo (base64 JPEG) with its size and average colour. */
    JSONObject photo(String base64) throws JSONException {
        String url = server.saveFile(base64, "jpg");
        JSONObject photo = new JSONObject().put("url", url).put("annotations", new JSONArray());
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(java.util.Base64.getMimeDecoder().decode(base64)));
            long r = 0, g = 0, b = 0;
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    int rgb = image.getRGB(x, y);
                    r += (rgb >> 16) & 0xff;
                    g += (rgb >> 8) & 0xff;
                    b += rgb & 0xff;
                }
            }
            long n = (long) image.getWidth() * image.getHeight();
            photo.put("width", image.getWidth()).put("height", image.getHeight())
                    .put("dominant", String.format("%02x%02x%02x", r / n, g / n, b / n));
        } catch (Exception e) {
            // not a picture the server can read: kept without size and colour
        }
        return server.add("Photo", "p_", photo);
    }

    private void removePhoto(String photoId) {
        JSONObject photo = server.get(photoId);
        JSONArray annotations = photo == null ? new JSONArray() : photo.optJSONArray("annotations");
        for (int i = 0; i < annotations.length(); i++) server.remove(annotations.optString(i));
        server.remove(photoId);
    }

    /**
     * Applies annotation commands to a photo: a create sends plain annotations, an edit sends
     * them with status New, Changed or Deleted (others change nothing).
     */
    private void annotate(JSONObject photo, JSONArray commands) throws JSONException {
        JSONArray ids = photo.getJSONArray("annotations");
        for (int i = 0; i < commands.length(); i++) {
            JSONObject command = commands.getJSONObject(i);
            String status = command.optString("status", "New");
            String id = command.optString("id", "");
            if (status.equals("New")) {
                JSONObject annotation = server.add("Annotation", "an_", new JSONObject());
                ids.put(annotation.getString("id"));
                setAnnotation(annotation, command);
            } else if (status.equals("Changed") && server.get(id) != null) {
                setAnnotation(server.get(id), command);
            } else if (status.equals("Deleted")) {
                for (int k = 0; k < ids.length(); k++) {
                    if (ids.getString(k).equals(id)) ids.remove(k);
                }
                server.remove(id);
            }
        }
    }

    private void setAnnotation(JSONObject annotation, JSONObject command) throws JSONException {
        for (String key : new String[]{"annotation_type", "content", "positionx", "positiony"}) {
            if (command.has(key)) annotation.put(key, command.get(key));
        }
        if (command.has("audio")) annotation.put("audio", server.saveFile(command.getString("audio"), "mp3"));
    }

    private Reply view(Req req) throws Exception {
        server.me(req);
        String id = req.arg(1);
        if (!"Collectable".equals(server.typeOf(id))) return CoboServer.error(404, "ITEM_0001", "This collectable is gone.");
        return server.carry(new Reply().put("collectable", new JSONObject().put("id", id)), req, id);
    }

    /** The collectable of the path, if the caller owns it. */
    private JSONObject owned(Req req) throws Exception {
        String id = req.arg(1);
        JSONObject c = "Collectable".equals(server.typeOf(id)) ? server.get(id) : null;
        return c != null && c.getString("owner_id").equals(server.me(req)) ? c : null;
    }

    private synchronized Reply edit(Req req) throws Exception {
        JSONObject c = owned(req);
        if (c == null) return CoboServer.error(403, "ITEM_0003", "Only the owner can change this collectable.");
        update(c, req.body);
        return server.carry(new Reply().put("collectable", new JSONObject().put("id", c.getString("id"))), req, c.getString("id"));
    }

    private synchronized Reply delete(Req req) throws Exception {
        JSONObject c = owned(req);
        if (c == null) return CoboServer.error(403, "ITEM_0003", "Only the owner can delete this collectable.");
        String id = c.getString("id");
        move(c, null);
        for (int i = 0; i < c.getJSONArray("photo_ids").length(); i++) removePhoto(c.getJSONArray("photo_ids").getString(i));
        for (int i = 0; i < c.getJSONArray("comments").length(); i++) server.remove(c.getJSONArray("comments").getString(i));
        server.remove(c.optString("audio_story_id"));
        Set<String> reddotters = server.reddots.remove(id);
        server.events.removeIf(e -> id.equals(e.optString("target_id")));
        server.remove(id);
        if (reddotters != null) {
            for (String user : reddotters) countReddots(user);
        }
        count(c.getString("owner_id"), "num_of_Collectables", -1);
        return new Reply();
    }

    private synchronized Reply report(Req req) throws Exception {
        String me = server.me(req);
        String type = server.typeOf(req.arg(2));
        if (type == null || !type.equalsIgnoreCase(req.arg(1))) return CoboServer.error(404, "ITEM_0001", "Nothing to report.");
        if (!reports.computeIfAbsent(req.arg(2), k -> new LinkedHashSet<>()).add(me)) {
            Reply r = new Reply();
            r.code = "REPT_0001";
            r.message = "You have reported this already.";
            return r;
        }
        return new Reply();
    }

    /** Other collectables that share a hashtag with this one, newest first. */
    private Reply related(Req req) throws Exception {
        server.me(req);
        JSONObject c = server.get(req.arg(1));
        JSONArray tags = c == null ? new JSONArray() : c.optJSONArray("hashtags");
        Set<String> mine = new LinkedHashSet<>();
        for (int i = 0; tags != null && i < tags.length(); i++) mine.add(tags.getString(i).toLowerCase());
        JSONArray ids = new JSONArray();
        JSONObject collectables = new JSONObject(), photos = new JSONObject();
        List<JSONObject> all = server.all("Collectable");
        for (int i = all.size() - 1; i >= 0 && ids.length() < RELATED; i--) {
            JSONObject other = all.get(i);
            JSONArray theirs = other.optJSONArray("hashtags");
            boolean shared = false;
            for (int k = 0; theirs != null && k < theirs.length(); k++) shared |= mine.contains(theirs.getString(k).toLowerCase());
            if (!shared || other == c || other.optInt("privacy") != 0) continue;
            ids.put(other.getString("id"));
            collectables.put(other.getString("id"), other);
            JSONArray photoIds = other.getJSONArray("photo_ids");
            if (photoIds.length() > 0) photos.put(photoIds.getString(0), server.get(photoIds.getString(0)));
        }
        if (ids.length() == 0) return CoboServer.error(404, "SRCH_0002", "No related collectables.");
        Reply r = new Reply().put("ids", ids).put("collectables", collectables);
        r.supp = new JSONObject().put("photos", photos);
        return r;
    }

    /** Hashtags in use that start with the typed text, the most used first. */
    private Reply suggestions(Req req) throws Exception {
        server.me(req);
        String typed = req.arg(1).toLowerCase();
        Map<String, Integer> uses = new LinkedHashMap<>();
        for (JSONObject c : server.all("Collectable")) {
            JSONArray tags = c.optJSONArray("hashtags");
            for (int i = 0; tags != null && i < tags.length(); i++) {
                if (tags.getString(i).toLowerCase().startsWith(typed)) uses.merge(tags.getString(i), 1, Integer::sum);
            }
        }
        List<String> tags = new ArrayList<>(uses.keySet());
        tags.sort((a, b) -> uses.get(b) - uses.get(a));
        return new Reply().put("suggestions", new JSONArray(tags.subList(0, Math.min(10, tags.size()))));
    }

    // ---- collections

    /** The collector's default collection, made on first use. */
    public synchronized JSONObject defaultCollection(String ownerId) throws JSONException {
        for (JSONObject collection : server.all("Collection")) {
            if (collection.getString("owner_id").equals(ownerId) && collection.optInt("is_default") == 1) return collection;
        }
        return addCollection(ownerId, "My Collectibles", null, 0, 1);
    }

    private JSONObject addCollection(String ownerId, String title, String description, int privacy, int isDefault)
            throws JSONException {
        JSONObject collection = server.add("Collection", "cl_", new JSONObject().put("object_type", "Collection")
                .put("title", title).put("privacy", privacy).put("is_default", isDefault)
                .put("owner_id", ownerId).put("collectables", new JSONArray()).put("reddot_count", 0));
        if (description != null) collection.put("description", description);
        return collection.put("updated_at", collection.getLong("created_at"));
    }

    /** Moves a collectable into a collection of its owner (newest first), or out of all (null). */
    private void move(JSONObject c, String collectionId) throws JSONException {
        JSONObject target = server.get(collectionId);
        if (collectionId != null && (target == null || !"Collection".equals(server.typeOf(collectionId))
                || !target.getString("owner_id").equals(c.getString("owner_id")))) return;
        JSONArray from = c.getJSONArray("collections");
        for (int i = 0; i < from.length(); i++) {
            JSONObject collection = server.get(from.getString(i));
            JSONArray items = collection == null ? new JSONArray() : collection.getJSONArray("collectables");
            for (int k = items.length() - 1; k >= 0; k--) {
                if (items.getString(k).equals(c.getString("id"))) items.remove(k);
            }
        }
        c.put("collections", new JSONArray());
        if (target == null) return;
        JSONArray items = new JSONArray().put(c.getString("id"));
        for (int i = 0; i < target.getJSONArray("collectables").length(); i++) items.put(target.getJSONArray("collectables").get(i));
        target.put("collectables", items).put("updated_at", CoboServer.now());
        c.getJSONArray("collections").put(collectionId);
    }

    /** Finds the collector's collection of that title, or makes it. */
    public synchronized JSONObject collection(String ownerId, String title, String description, int privacy)
            throws JSONException {
        for (JSONObject collection : collectionsOf(ownerId)) {
            if (collection.getString("title").equalsIgnoreCase(title)) return collection;
        }
        return addCollection(ownerId, title, description, privacy, 0);
    }

    private Reply collectionByName(Req req) throws Exception {
        String me = server.me(req);
        String title = req.body.optString("title").trim();
        if (title.isEmpty()) return CoboServer.error(400, "COLL_0001", "A collection needs a name.");
        JSONObject found = collection(me, title, req.body.optString("description", null), req.body.optInt("privacy"));
        return server.carry(new Reply().put("id", found.getString("id")), req, found.getString("id"));
    }

    /** The collector's collections, the default one first, then the newest first. */
    private List<JSONObject> collectionsOf(String ownerId) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        list.add(defaultCollection(ownerId));
        List<JSONObject> all = server.all("Collection");
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).getString("owner_id").equals(ownerId) && all.get(i).optInt("is_default") != 1) list.add(all.get(i));
        }
        return list;
    }

    private String user(Req req, String idOrMe) throws Exception {
        return idOrMe == null || idOrMe.equals("me") ? server.me(req) : idOrMe;
    }

    /** Carries a collection with only its first collectables. */
    private void carryCollection(Reply r, Req req, JSONObject collection, int maxCollectables) throws JSONException {
        JSONObject copy = new JSONObject(collection.toString());
        JSONArray items = collection.getJSONArray("collectables"), first = new JSONArray();
        for (int i = 0; i < Math.min(maxCollectables, items.length()); i++) first.put(items.get(i));
        r.with("Collection", copy.put("collectables", first));
        for (int i = 0; i < first.length(); i++) server.carry(r, req, first.getString(i));
        server.carry(r, req, collection.getString("owner_id"));
    }

    /** Cursor of a page: given as both next_reference and reference, top-level and in data. */
    private static void page(Reply r, String next) throws JSONException {
        Object ref = next == null ? JSONObject.NULL : next;
        r.supp = new JSONObject().put("next_reference", ref).put("reference", ref);
        r.put("supp", r.supp);
    }

    /** GET /collection/list/{me|id}/{maxCollectable}/{maxCollection}/{after collection id}. */
    private synchronized Reply collectionList(Req req) throws Exception {
        String owner = user(req, req.arg(1));
        int maxCollectables = Integer.parseInt(req.arg(2)), maxCollections = Integer.parseInt(req.arg(3));
        List<JSONObject> list = collectionsOf(owner);
        JSONObject byDefault = list.remove(0);
        Reply r = new Reply().put("default_collection", new JSONObject().put("id", byDefault.getString("id")));
        carryCollection(r, req, byDefault, maxCollectables);
        int start = 0;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getString("id").equals(req.arg(4))) start = i + 1;
        }
        JSONArray ids = new JSONArray();
        for (int i = start; i < Math.min(list.size(), start + maxCollections); i++) {
            ids.put(new JSONObject().put("id", list.get(i).getString("id")));
            carryCollection(r, req, list.get(i), maxCollectables);
        }
        r.put("collections", ids);
        page(r, start + maxCollections < list.size() ? list.get(start + maxCollections - 1).getString("id") : null);
        return r;
    }

    /** GET /collection/{id}?count=&reference=: a page of its collectables, after the reference. */
    private synchronized Reply collection(Req req) throws Exception {
        server.me(req);
        JSONObject collection = server.get(req.arg(1));
        if (!"Collection".equals(server.typeOf(req.arg(1)))) return CoboServer.error(404, "ITEM_0001", "This collection is gone.");
        JSONArray items = collection.getJSONArray("collectables"), page = new JSONArray();
        int count = Integer.parseInt(req.query.getOrDefault("count", "20")), start = after(items, req.query.get("reference"));
        for (int i = start; i < Math.min(items.length(), start + count); i++) page.put(items.get(i));
        JSONObject copy = new JSONObject(collection.toString()).put("collectables", page);
        Reply r = new Reply().put("collections", new JSONArray().put(copy));
        server.carry(r, req, collection.getString("id"));
        for (int i = 0; i < page.length(); i++) server.carry(r, req, page.getString(i));
        page(r, start + count < items.length() ? page.getString(page.length() - 1) : null);
        return r;
    }

    /** GET /collectables/?ids[]=a&ids[]=b: those collectables, each with its collection and that one's collectables. */
    private synchronized Reply byIds(Req req) throws Exception {
        server.me(req);
        JSONArray found = new JSONArray();
        Reply r = new Reply().put("collectables", found);
        for (String pair : String.valueOf(req.rawQuery).split("&")) {
            String id = URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8);
            if (!"Collectable".equals(server.typeOf(id))) continue;
            found.put(new JSONObject().put("id", id));
            server.carry(r, req, id);
            JSONArray in = server.get(id).getJSONArray("collections");
            if (in.length() > 0) carryCollection(r, req, server.get(in.getString(0)), Integer.MAX_VALUE);
        }
        return r;
    }

    /** GET /collectable/list/{collection id}/{count}/{after collectable id}: a page of its collectables. */
    private synchronized Reply collectableList(Req req) throws Exception {
        server.me(req);
        JSONObject collection = server.get(req.arg(1));
        if (!"Collection".equals(server.typeOf(req.arg(1)))) return CoboServer.error(404, "ITEM_0001", "This collection is gone.");
        JSONArray items = collection.getJSONArray("collectables"), page = new JSONArray();
        int count = Integer.parseInt(req.arg(2)), start = after(items, req.arg(3));
        Reply r = new Reply().put("collectables", page);
        for (int i = start; i < Math.min(items.length(), start + count); i++) {
            page.put(new JSONObject().put("id", items.getString(i)));
            server.carry(r, req, items.getString(i));
        }
        page(r, start + count < items.length() ? items.getString(start + count - 1) : null);
        return r;
    }

    /** Where a page of these ids starts: after the reference, or at the first. */
    private static int after(JSONArray ids, String reference) throws JSONException {
        int start = 0;
        for (int i = 0; i < ids.length(); i++) {
            if (ids.getString(i).equals(reference)) start = i + 1;
        }
        return start;
    }

    /** GET /me|collector/{id}/collectables?reference=: a page of collections, keyed by id. */
    private synchronized Reply collections(Req req) throws Exception {
        String owner = user(req, req.arg(2));
        List<JSONObject> list = collectionsOf(owner);
        int start = 0;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getString("id").equals(req.query.get("reference"))) start = i + 1;
        }
        JSONObject page = new JSONObject();
        Reply r = new Reply().put("default_collection_id", list.get(0).getString("id")).put("collections", page);
        for (int i = start; i < Math.min(list.size(), start + COLLECTIONS_PAGE); i++) {
            JSONObject collection = list.get(i);
            page.put(collection.getString("id"), collection);
            server.carry(r, req, collection.getString("id"));
        }
        page(r, start + COLLECTIONS_PAGE < list.size() ? list.get(start + COLLECTIONS_PAGE - 1).getString("id") : null);
        return r;
    }

    // ---- red dots and comments, on collectables and the other objects that take them

    /** The object of the path if it is of the path's type (Collectable, Exhibition, Story). */
    private JSONObject target(Req req) {
        String type = server.typeOf(req.arg(2));
        return type != null && type.equalsIgnoreCase(req.arg(1)) ? server.get(req.arg(2)) : null;
    }

    private synchronized Reply reddot(Req req, boolean on) throws Exception {
        String me = server.me(req);
        if (target(req) == null) return CoboServer.error(404, "ITEM_0001", "This item is gone.");
        server.reddot(me, req.arg(2), on);
        countReddots(me);
        return new Reply().put("reddot_count", target(req).getInt("reddot_count"));
    }

    /** A collector's num_of_red_dots: how many things they red-dotted. */
    void countReddots(String userId) throws JSONException {
        int n = 0;
        for (Set<String> users : server.reddots.values()) {
            if (users.contains(userId)) n++;
        }
        JSONObject user = server.get(userId);
        if (user != null) user.put("num_of_red_dots", n);
    }

    private void count(String userId, String key, int by) throws JSONException {
        JSONObject user = server.get(userId);
        if (user != null) user.put(key, user.optInt(key) + by);
    }

    /** A page of an id list, after the reference id. */
    private static List<String> slice(List<String> ids, Req req) {
        int count = Integer.parseInt(req.query.getOrDefault("count", "20"));
        int start = ids.indexOf(req.query.get("reference")) + 1;
        return ids.subList(start, Math.min(ids.size(), start + count));
    }

    private synchronized Reply reddotters(Req req) throws Exception {
        server.me(req);
        if (target(req) == null) return CoboServer.error(404, "ITEM_0001", "This item is gone.");
        List<String> all = new ArrayList<>(server.reddots.getOrDefault(req.arg(2), new LinkedHashSet<>()));
        java.util.Collections.reverse(all);
        List<String> page = slice(all, req);
        JSONArray users = new JSONArray();
        Reply r = new Reply().put("users", users);
        for (String user : page) {
            users.put(new JSONObject().put("id", user));
            server.carry(r, req, user);
        }
        r.supp = new JSONObject().put("next_reference", page.isEmpty() || page.get(page.size() - 1).equals(all.get(all.size() - 1))
                ? JSONObject.NULL : page.get(page.size() - 1));
        return r;
    }

    /** What a collector red-dotted, the latest first, of one kind if object_type is given. */
    private synchronized Reply reddoted(Req req) throws Exception {
        server.me(req);
        String user = req.arg(1), kind = req.query.get("object_type");
        List<String> targets = new ArrayList<>();
        for (int i = server.events.size() - 1; i >= 0; i--) {
            JSONObject e = server.events.get(i);
            String target = e.optString("target_id");
            Set<String> users = server.reddots.get(target);
            if (e.optString("action").equals("reddot_action") && user.equals(e.optString("user_id")) && users != null
                    && users.contains(user) && !targets.contains(target) && (kind == null || kind.equals(server.typeOf(target)))) {
                targets.add(target);
            }
        }
        List<String> page = slice(targets, req);
        JSONArray reddots = new JSONArray();
        Reply r = new Reply().put("reddots", reddots);
        for (String target : page) {
            reddots.put(new JSONObject().put("target_id", target).put("target_type", server.typeOf(target)));
            server.carry(r, req, target);
        }
        r.supp = new JSONObject().put("next_reference", page.isEmpty() || page.get(page.size() - 1).equals(targets.get(targets.size() - 1))
                ? JSONObject.NULL : page.get(page.size() - 1));
        return r;
    }

    /** The new comment goes back alone with its writer: the app adds it to the item itself. */
    private synchronized Reply comment(Req req) throws Exception {
        String me = server.me(req);
        if (target(req) == null) return CoboServer.error(404, "ITEM_0001", "This item is gone.");
        String text = req.body.optString("text").trim();
        if (text.isEmpty()) return CoboServer.error(400, "CMNT_0001", "A comment needs some text.");
        JSONObject comment = server.comment(me, req.arg(2), text);
        return server.carry(new Reply().put("comment", new JSONObject().put("id", comment.getString("id")))
                .with("Comment", comment), req, me);
    }
}
