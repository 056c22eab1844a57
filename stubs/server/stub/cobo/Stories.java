package stub.cobo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stub.cobo.CoboServer.Reply;
import stub.cobo.CoboServer.Req;

/**
 * Stories (dossiers) on the stand-in server: the story site's list by latest, popular (views) or
 * featured, filtered by categories and paged by reference; one story and its view count; related
 * stories (shared tags or categories); comments and red dots. The story site knows the app's
 * collector by its `cookie`, md5(SALT + numeric wp user id). Story reports go to the API.
 */
public class Stories {
    /** The story site's cookie secret, shared with the app. */
    static final String SALT = "YOUR_WP_COOKIE_SECRET";
    private static final int PAGE = 10;

    private final CoboServer server;
    /** Story id -> the users who reported it. */
    public final Map<String, Set<String>> reports = new HashMap<>();

    Stories(CoboServer server) {
        this.server = server;
        server.route("GET", "/wp/story_list/", this::list);
        server.route("GET", "/wp/category_list/", this::categories);
        server.route("GET", "/wp/story/", this::show);
        server.route("GET", "/wp/update_story_view_count/", this::viewed);
        server.route("GET", "/wp/search_related_content/", this::related);
        server.route("POST", "/wp/create_comment/", this::comment);
        server.route("POST", "/wp/update_user_reddot/", this::reddot);
        server.route("DELETE", "/wp/update_user_reddot/", this::reddot);
        server.route("POST", "/api/story/([^/]+)/report", this::report);
        // the salon page that the side menu opens in the in-app browser
        server.route("GET", "/wp/cobo-salon/", req -> CoboServer.page("text/html; charset=utf-8",
                "<html><head><title>Salon</title></head><body><h1>Salon</h1></body></html>".getBytes("UTF-8")));
    }

    /** Gives the server a category of stories; returns its id. */
    public String addCategory(String name) throws JSONException {
        return server.add("Category", "c_", new JSONObject().put("name", name).put("updated_at", CoboServer.now()))
                .getString("id");
    }

    /** Gives the server a story by that collector, in those categories; returns its id. */
    public String addStory(String ownerId, String title, String html, String cover, List<String> tags,
                           boolean featured, String... categoryIds) throws JSONException {
        JSONObject story = server.add("Story", "s_", new JSONObject().put("object_type", "Story")
                .put("title", title).put("description", "").put("content", html).put("cover_image", cover)
                .put("tags", new JSONArray(tags)).put("user_id", ownerId).put("categories", new JSONArray(categoryIds))
                .put("featured", featured).put("view_count", 0).put("reddot_count", 0).put("comment_count", 0)
                .put("reddot_users", new JSONArray()).put("comments", new JSONArray()));
        return story.put("url", server.url() + "/wp/?p=" + story.getString("id")).getString("id");
    }

    /** The story of that id, or null. */
    private JSONObject story(String id) {
        return "Story".equals(server.typeOf(id)) ? server.get(id) : null;
    }

    private static Reply missing() {
        return CoboServer.error(404, "STRY_0001", "This story is not there.");
    }

    private Reply show(Req req) throws JSONException {
        String id = req.query.get("id");
        if (story(id) == null) return missing();
        return server.carry(new Reply().put("story", new JSONObject().put("id", id)), req, id);
    }

    /** The collector whose cookie the request carries (and whose user_id, if given, it is). */
    private String user(Req req) throws CoboServer.Unauthorized {
        String cookie = req.query.containsKey("cookie") ? req.query.get("cookie") : req.body.optString("cookie");
        String userId = req.query.get("user_id");
        for (JSONObject user : server.all("User")) {
            String wpId = user.optString("wp_user_id");
            if (CoboServer.md5hex(SALT + wpId).equals(cookie)
                    && (userId == null || userId.replace("w_", "").replace("u_", "").equals(wpId))) {
                return user.optString("id");
            }
        }
        throw new CoboServer.Unauthorized();
    }

    private synchronized Reply list(Req req) throws Exception {
        user(req);
        String sorting = req.query.getOrDefault("sorting", "latest");
        String categories = req.query.get("category_id");
        List<JSONObject> stories = new ArrayList<>();
        for (JSONObject story : server.all("Story")) {
            if ("featured".equals(sorting) && !story.optBoolean("featured")) continue;
            if (categories != null && !shares(story.getJSONArray("categories"), Arrays.asList(categories.split(",")))) {
                continue;
            }
            stories.add(0, story);
        }
        if ("popular".equals(sorting)) {
            stories.sort(Comparator.comparingInt((JSONObject s) -> -s.optInt("view_count")));
        }
        int from = 0;
        String reference = req.query.get("reference");
        for (int i = 0; reference != null && i < stories.size(); i++) {
            if (stories.get(i).getString("id").equals(reference)) from = i + 1;
        }
        int to = Math.min(stories.size(), from + PAGE);
        Reply reply = new Reply();
        JSONArray ids = new JSONArray();
        for (JSONObject story : stories.subList(from, to)) {
            ids.put(story.getString("id"));
            server.carry(reply, req, story.getString("id"));
        }
        JSONObject supp = new JSONObject()
                .put("next_reference", to < stories.size() ? stories.get(to - 1).getString("id") : JSONObject.NULL);
        reply.supp = supp;
        return reply.put("ids", ids).put("supp", supp);
    }

    private static boolean shares(JSONArray values, List<String> others) {
        for (int i = 0; i < values.length(); i++) {
            if (others.contains(values.optString(i))) return true;
        }
        return false;
    }

    private Reply categories(Req req) {
        Reply reply = new Reply();
        JSONArray ids = new JSONArray();
        for (JSONObject category : server.all("Category")) {
            ids.put(category.optString("id"));
            server.carry(reply, req, category.optString("id"));
        }
        reply.supp = new JSONObject();
        return reply.put("ids", ids).put("supp", reply.supp);
    }

    private synchronized Reply viewed(Req req) throws Exception {
        user(req);
        JSONObject story = story(req.query.get("post_id"));
        if (story == null) return missing();
        story.put("view_count", story.getInt("view_count") + 1);
        return new Reply().put("view_count", story.getInt("view_count"));
    }

    /** Other stories sharing a tag or a category with this one, the most shared (then latest) first. */
    private synchronized Reply related(Req req) throws Exception {
        JSONObject story = story(req.query.get("id"));
        if (story == null) return missing();
        Set<String> marks = new HashSet<>();
        for (String key : new String[]{"tags", "categories"}) {
            JSONArray values = story.getJSONArray(key);
            for (int i = 0; i < values.length(); i++) marks.add(key + ":" + values.getString(i));
        }
        Map<JSONObject, Integer> shared = new HashMap<>();
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject other : server.all("Story")) {
            int n = 0;
            for (String key : new String[]{"tags", "categories"}) {
                JSONArray values = other.getJSONArray(key);
                for (int i = 0; i < values.length(); i++) if (marks.contains(key + ":" + values.getString(i))) n++;
            }
            if (n > 0 && other != story) {
                shared.put(other, n);
                list.add(0, other);
            }
        }
        if (list.isEmpty()) return CoboServer.error(404, "SRCH_0002", "No related content.");
        list.sort(Comparator.comparingInt((JSONObject s) -> -shared.get(s)));
        JSONArray ids = new JSONArray();
        JSONObject stories = new JSONObject();
        for (JSONObject other : list.subList(0, Math.min(list.size(), Integer.parseInt(req.query.getOrDefault("n", "10"))))) {
            ids.put(other.getString("id"));
            stories.put(other.getString("id"), other);
        }
        return new Reply().put("ids", ids).put("stories", stories);
    }

    private Reply comment(Req req) throws Exception {
        String user = user(req);
        if (story(req.body.optString("id")) == null) return missing();
        JSONObject comment = server.comment(user, req.body.optString("id"), req.body.optString("text"));
        // the comment and its writer; the app adds the comment to the story it shows
        return server.carry(new Reply().put("comment", new JSONObject().put("id", comment.getString("id")))
                .with("Comment", comment), req, user);
    }

    private Reply reddot(Req req) throws Exception {
        String user = user(req);
        if (story(req.query.get("post_id")) == null) return missing();
        server.reddot(user, req.query.get("post_id"), "like".equals(req.query.get("action")));
        return new Reply();
    }

    private synchronized Reply report(Req req) throws Exception {
        String me = server.me(req);
        if (story(req.arg(1)) == null) return missing();
        if (!reports.computeIfAbsent(req.arg(1), k -> new HashSet<>()).add(me)) {
            Reply reply = new Reply();
            reply.code = "REPT_0001";
            reply.message = "You have reported this story.";
            return reply;
        }
        return new Reply();
    }
}
