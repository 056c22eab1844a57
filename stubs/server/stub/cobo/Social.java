package stub.cobo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stub.cobo.CoboServer.Reply;
import stub.cobo.CoboServer.Req;

/**
 * Collectors among themselves on the stand-in server: profiles, following (with requests to
 * private collectors), follow lists, the newsfeed and each collector's activity (both built from
 * the server's events), notifications (built from the events and follow requests, plus the ones
 * given to a user directly) and push items. Search is in {@link Search}.
 */
public class Social {
    private static final int FEED_PAGE = 10, NOTIFICATION_PAGE = 20;

    private final CoboServer server;
    /** Per user, the newest notification order already listed (read). */
    private final Map<String, Long> readUpTo = new HashMap<>();
    /** Order of the notifications given directly (messages, push items), by id. */
    private final Map<String, Long> givenOrder = new HashMap<>();

    Social(CoboServer server) {
        this.server = server;
        server.social = this;
        on("GET", "/api/collector/([^/]+)/profile", this::profile);
        on("GET", "/api/me/(followings|followers)", req -> followList(req, server.me(req), req.arg(1)));
        on("GET", "/api/collector/([^/]+)/(followings|followers)", req -> followList(req, req.arg(1), req.arg(2)));
        on("POST", "/api/me/followings/([^/]+)", this::follow);
        on("DELETE", "/api/me/followings/([^/]+)", this::unfollow);
        on("DELETE", "/api/me/followings/request/([^/]+)", this::cancelRequest);
        on("POST", "/api/me/followings/approve/([^/]+)", req -> answerRequest(req, true));
        on("DELETE", "/api/me/followings/approve/([^/]+)", req -> answerRequest(req, false));
        on("GET", "/api/collector/newnewsfeed/", this::newsfeed);
        on("GET", "/api/collector/([^/]+)/activity/(\\d+)/?([^/]*)", this::activity);
        on("GET", "/api/notification/list/", this::notifications);
        on("GET", "/api/notification/single/([^/]+)", this::notification);
        on("GET", "/api/push-notification/([^/]+)", req -> {
            if (!"StoryLinkNotification".equals(server.typeOf(req.arg(1)))) {
                return CoboServer.error(404, "NOTI_0001", "No such notification.");
            }
            return server.carry(new Reply().put("supp", new JSONObject()), req, req.arg(1));
        });
        // the signed-in user's follow state toward each collector a reply carries, and on their
        // own profile their unread notifications
        server.statusHooks.add((viewer, type, object, status) -> {
            if (viewer == null || !"User".equals(type)) return;
            String id = object.optString("id");
            if (id.equals(viewer)) {
                object.put("unread_noti_count", unread(viewer));
                return;
            }
            object.remove("unread_noti_count");
            if (!status.has("follow_status")) status.put("follow_status", new JSONObject());
            status.getJSONObject("follow_status").put(id, followStatus(viewer, id));
        });
    }

    /** Registers a route whose handler holds the server's lock, as its store does. */
    private void on(String method, String regex, CoboServer.Handler handler) {
        server.route(method, regex, req -> {
            synchronized (server) {
                return handler.handle(req);
            }
        });
    }

    // ---- what a test gives the server at its start

    /** A photo kept on the server (a small PNG file), with its size and dominant colour. */
    public JSONObject addPhoto(String dominant) throws JSONException {
        String png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGNgYGAAAAAEAAH2FzhVAAAAAElFTkSuQmCC";
        return server.add("Photo", "p_", new JSONObject().put("url", server.saveFile(png, "png"))
                .put("width", 1).put("height", 1).put("dominant", dominant));
    }

    /** A collectable published by its owner, with one photo and these tags. */
    public JSONObject addCollectable(String ownerId, String title, String... tags) throws JSONException {
        JSONObject c = server.add("Collectable", "c_", new JSONObject().put("title", title).put("creator", "")
                .put("year", "").put("description", "").put("privacy", 0).put("owner_id", ownerId)
                .put("photo_ids", new JSONArray().put(addPhoto("806040").getString("id")))
                .put("hashtags", new JSONArray(tags)).put("reddot_users", new JSONArray())
                .put("comments", new JSONArray()).put("collections", new JSONArray()));
        return published(c, ownerId, "num_of_Collectables");
    }

    /** An exhibition of its owner, open from now for a month (see {@link Exhibitions}). */
    public JSONObject addExhibition(String ownerId, String title) throws JSONException {
        JSONObject cover = addPhoto("204080");
        return server.exhibitions.create(ownerId, new JSONObject().put("title", title))
                .put("cover_photo", cover.getString("url")).put("cover_photo_id", cover.getString("id"));
    }

    /** A story (dossier) written by a collector, with a cover and these tags. */
    public JSONObject addStory(String ownerId, String title, String... tags) throws JSONException {
        JSONObject cover = addPhoto("408020");
        JSONObject s = server.add("Story", "s_", new JSONObject().put("title", title).put("description", "")
                .put("content", "<p>" + title + "</p>").put("type", 0).put("cover_image", cover.getString("url"))
                .put("cover_photo_id", cover.getString("id")).put("tags", new JSONArray(tags))
                .put("user_id", ownerId).put("reddot_users", new JSONArray()).put("comments", new JSONArray()));
        return published(s, ownerId, null);
    }

    private JSONObject published(JSONObject object, String ownerId, String count) throws JSONException {
        if (count != null) {
            JSONObject owner = server.get(ownerId);
            owner.put(count, owner.optInt(count) + 1);
        }
        server.event("publish_action", ownerId, object.getString("id"));
        return object;
    }

    /** One collector follows another; one who is private gets a follow request instead. */
    public void follow(String follower, String followed) throws JSONException {
        synchronized (server) {
            if (!isPrivate(server.get(followed))) {
                setFollowing(follower, followed, true);
            } else if (server.pendingFollows.computeIfAbsent(follower, k -> new LinkedHashSet<>()).add(followed)) {
                server.event("request_action", follower, followed);
            }
        }
    }

    /**
     * Gives a user a notification the events don't make (a message, or a push item whose target
     * is a StoryLinkNotification); the text is shown as it is.
     */
    public JSONObject notify(String ownerId, String type, String triggerId, String targetId,
                                          String text) throws JSONException {
        JSONObject n = server.add("Notification", "n_", new JSONObject().put("type", type)
                .put("text_template", text).put("owner_id", ownerId).put("target_id", targetId)
                .put("target_type", targetType(targetId)).put("updated_at", CoboServer.now())
                .put("trigger_ids", triggerId == null ? new JSONArray() : new JSONArray().put(triggerId)));
        givenOrder.put(n.getString("id"), 2L * server.events.size());
        return n;
    }

    /** A push item: a story to open (its id) or a link (a URL). */
    public JSONObject pushItem(String type, String content) throws JSONException {
        JSONObject item = server.add("StoryLinkNotification", "pn_", new JSONObject().put("type", type)
                .put("content", content));
        item.put("push-notification-id", item.getString("id"));
        return item;
    }

    // ---- follows

    public String followStatus(String viewer, String userId) {
        if (server.following.getOrDefault(viewer, Collections.emptySet()).contains(userId)) return "followed";
        if (server.pendingFollows.getOrDefault(viewer, Collections.emptySet()).contains(userId)) return "pending";
        return "not_followed";
    }

    private boolean isPrivate(JSONObject user) {
        return "private".equals(user.optString("privacy"));
    }

    private List<String> followersOf(String userId) {
        List<String> followers = new ArrayList<>();
        for (Map.Entry<String, Set<String>> e : server.following.entrySet()) {
            if (e.getValue().contains(userId)) followers.add(e.getKey());
        }
        return followers;
    }

    private void recount(String userId) throws JSONException {
        server.get(userId).put("num_of_followers", followersOf(userId).size())
                .put("num_of_following", server.following.getOrDefault(userId, Collections.emptySet()).size());
    }

    private void setFollowing(String follower, String followed, boolean on) throws JSONException {
        Set<String> set = server.following.computeIfAbsent(follower, k -> new LinkedHashSet<>());
        if (on ? set.add(followed) : set.remove(followed)) {
            if (on) server.event("follow_action", follower, followed);
            recount(follower);
            recount(followed);
        }
    }

    private Reply followReply(Req req, String me, String userId) throws JSONException {
        Reply r = new Reply().put("follow_status", new JSONObject().put(userId, followStatus(me, userId)));
        return server.carry(server.carry(r, req, userId), req, me);
    }

    private Reply profile(Req req) throws Exception {
        server.me(req);
        if (!"User".equals(server.typeOf(req.arg(1)))) return CoboServer.error(404, "USER_0003", "No such collector.");
        return server.accounts.profile(req, req.arg(1));
    }

    private Reply follow(Req req) throws Exception {
        String me = server.me(req), userId = req.arg(1);
        if (me.equals(userId) || !"User".equals(server.typeOf(userId))) {
            return CoboServer.error(404, "FOLW_0002", "This collector can't be followed.");
        }
        if ("followed".equals(followStatus(me, userId))) {
            return CoboServer.error(409, "FOLW_0001", "You already follow this collector.");
        }
        follow(me, userId);
        return followReply(req, me, userId);
    }

    private Reply unfollow(Req req) throws Exception {
        String me = server.me(req), userId = req.arg(1);
        if (!"followed".equals(followStatus(me, userId))) {
            return CoboServer.error(409, "FOLW_0003", "You don't follow this collector.");
        }
        setFollowing(me, userId, false);
        return followReply(req, me, userId);
    }

    private Reply cancelRequest(Req req) throws Exception {
        String me = server.me(req), userId = req.arg(1);
        server.pendingFollows.getOrDefault(me, new LinkedHashSet<>()).remove(userId);
        return followReply(req, me, userId);
    }

    /** Accepts or ignores the request that collector sent the signed-in user. */
    private Reply answerRequest(Req req, boolean accept) throws Exception {
        String me = server.me(req), requester = req.arg(1);
        if (!server.pendingFollows.getOrDefault(requester, new LinkedHashSet<>()).remove(me)) {
            return CoboServer.error(404, "FOLW_0004", "There is no such follow request.");
        }
        if (accept) setFollowing(requester, me, true);
        return followReply(req, me, requester);
    }

    private Reply followList(Req req, String userId, String which) throws Exception {
        server.me(req);
        if (!"User".equals(server.typeOf(userId))) return CoboServer.error(404, "USER_0003", "No such collector.");
        List<String> ids = which.equals("followings")
                ? new ArrayList<>(server.following.getOrDefault(userId, Collections.emptySet()))
                : followersOf(userId);
        int from = Integer.parseInt(req.query.getOrDefault("reference", "0"));
        int count = Integer.parseInt(req.query.getOrDefault("count", "8"));
        int to = Math.min(ids.size(), from + count);
        Reply r = new Reply().put("ids", new JSONArray(ids.subList(Math.min(from, to), to)));
        for (String id : ids.subList(Math.min(from, to), to)) server.carry(r, req, id);
        return paged(r, to < ids.size() ? String.valueOf(to) : null);
    }

    /** The paging cursor, both as the top-level supp and as data.supp (null at the end). */
    private static Reply paged(Reply r, String next) throws JSONException {
        Object ref = next == null ? JSONObject.NULL : next;
        r.supp = new JSONObject().put("next_reference", ref).put("reference", ref);
        return r.put("supp", r.supp);
    }

    // ---- feeds, built from the events: one entry per action on a target, newest first

    private boolean stillHolds(JSONObject e) {
        String action = e.optString("action"), user = e.optString("user_id"), target = e.optString("target_id");
        JSONObject object = server.get(target);
        if (object == null) return false;
        if ("Collectable".equals(server.typeOf(target)) && object.optInt("privacy") == 1
                && !user.equals(object.optString("owner_id"))) return false;
        switch (action) {
            case "follow_action":
                return "followed".equals(followStatus(user, target));
            case "reddot_action":
                return server.reddots.getOrDefault(target, Collections.emptySet()).contains(user);
            case "request_action":
                return "pending".equals(followStatus(user, target));
            default:
                return true;
        }
    }

    private static class Group {
        final String action, target;
        final LinkedHashSet<String> users = new LinkedHashSet<>();
        JSONObject newest;
        long order, oldest;

        Group(String action, String target) {
            this.action = action;
            this.target = target;
        }
    }

    /**
     * Groups the still-holding events that pass the filter by action and target (and, if
     * byUser, by user too), newest first; each group knows its users newest first.
     */
    private List<Group> groups(java.util.function.Predicate<JSONObject> filter, boolean byUser) {
        Map<String, Group> groups = new LinkedHashMap<>();
        List<JSONObject> events = server.events;
        for (int i = events.size() - 1; i >= 0; i--) {
            JSONObject e = events.get(i);
            if (!filter.test(e) || !stillHolds(e)) continue;
            String key = e.optString("action") + ":" + e.optString("target_id")
                    + (byUser ? ":" + e.optString("user_id") : "");
            Group g = groups.get(key);
            if (g == null) {
                groups.put(key, g = new Group(e.optString("action"), e.optString("target_id")));
                g.newest = e;
                g.order = 2L * i + 1;
            }
            g.users.add(e.optString("user_id"));
            g.oldest = e.optLong("timestamp");
        }
        return new ArrayList<>(groups.values());
    }

    /** One page of groups after the reference (an order), as Feeds carried with what they name. */
    private Reply feedPage(Req req, String scope, List<Group> groups, String reference, int size) throws JSONException {
        long before = reference == null || reference.isEmpty() ? Long.MAX_VALUE : Long.parseLong(reference);
        JSONArray feeds = new JSONArray();
        Reply r = new Reply();
        String next = null;
        for (Group g : groups) {
            if (g.order >= before) continue;
            if (feeds.length() == size) {
                next = String.valueOf(g.order + 1);
                break;
            }
            JSONObject feed = new JSONObject().put("id", "f_" + scope + "_" + g.action + "_" + g.target)
                    .put("action", g.action).put("user_id", g.newest.optString("user_id"))
                    .put("target_id", g.target).put("target_type", g.newest.optString("target_type"))
                    .put("trigger_ids", new JSONArray(g.users)).put("timestamp", g.newest.optLong("timestamp"));
            r.with("Feed", feed);
            server.carry(r, req, g.target);
            for (String user : g.users) server.carry(r, req, user);
            feeds.put(new JSONObject().put("id", feed.getString("id")));
        }
        return paged(r.put("feeds", feeds), next);
    }

    /** What the collectors the user follows published, commented, red-dotted and followed, and the user's own publications. */
    private Reply newsfeed(Req req) throws Exception {
        String me = server.me(req);
        Set<String> circle = server.following.getOrDefault(me, Collections.emptySet());
        List<Group> groups = groups(e -> {
            String action = e.optString("action"), user = e.optString("user_id");
            if (action.equals("publish_action")) return circle.contains(user) || user.equals(me);
            return circle.contains(user) && !action.equals("request_action");
        }, false);
        return feedPage(req, me, groups, req.query.get("reference"), FEED_PAGE);
    }

    /** What one collector did, newest first; a private collector's only for their followers. */
    private Reply activity(Req req) throws Exception {
        String me = server.me(req), userId = req.arg(1);
        JSONObject user = server.get(userId);
        if (user == null || !"User".equals(server.typeOf(userId))) return CoboServer.error(404, "USER_0003", "No such collector.");
        if (!me.equals(userId) && isPrivate(user) && !"followed".equals(followStatus(me, userId))) {
            return CoboServer.error(403, "USER_0004", "This collector's profile is private.");
        }
        List<Group> groups = groups(e -> e.optString("user_id").equals(userId)
                && !e.optString("action").equals("request_action"), false);
        return feedPage(req, "a" + userId, groups, req.arg(3), Integer.parseInt(req.arg(2)));
    }

    // ---- notifications

    private String targetType(String id) {
        String type = server.typeOf(id);
        return "User".equals(type) ? "Collector" : type;
    }

    private static String names(int n, String verb) {
        StringBuilder sb = new StringBuilder("{0}");
        if (n == 2) sb.append(" and {1}");
        if (n > 2) sb.append(", {1} and ").append(n - 2).append(n == 3 ? " other" : " others");
        return sb.append(" ").append(verb).append(" {").append(n).append("}").toString();
    }

    /** All of a user's notifications, newest first, each with its order under "order". */
    private List<JSONObject> notificationsOf(String owner) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        List<Group> groups = groups(e -> {
            String action = e.optString("action"), target = e.optString("target_id");
            if (e.optString("user_id").equals(owner)) return false;
            if (action.equals("follow_action") || action.equals("request_action")) return target.equals(owner);
            JSONObject object = server.get(target);
            if (!action.equals("reddot_action") && !action.equals("comment_action") || object == null) return false;
            return owner.equals(object.optString("owner_id", object.optString("user_id")));
        }, true);
        // follows and requests are one notification per collector, red dots and comments one per target
        Map<String, Group> merged = new LinkedHashMap<>();
        for (Group g : groups) {
            boolean perUser = g.action.equals("follow_action") || g.action.equals("request_action");
            String key = g.action + ":" + (perUser ? g.users.iterator().next() : g.target);
            Group m = merged.get(key);
            if (m == null) {
                merged.put(key, g);
            } else {
                m.users.addAll(g.users);
                m.oldest = Math.min(m.oldest, g.oldest);
            }
        }
        for (Group g : merged.values()) {
            String type, template, target;
            List<String> users = new ArrayList<>(g.users);
            switch (g.action) {
                case "follow_action":
                    type = "follow_notification";
                    template = "{0} started following you";
                    target = users.get(0);
                    break;
                case "request_action":
                    type = "request_notification";
                    template = "{0} wants to follow you";
                    target = users.get(0);
                    break;
                default:
                    boolean reddot = g.action.equals("reddot_action");
                    type = reddot ? "reddot_notification" : "comment_notification";
                    template = names(users.size(), reddot ? "red-dotted" : "commented on");
                    target = g.target;
            }
            list.add(new JSONObject().put("id", "n_" + type.replace("_notification", "") + "_" + target + "_" + owner)
                    .put("type", type).put("text_template", template).put("owner_id", owner)
                    .put("target_id", target).put("target_type", targetType(target))
                    .put("trigger_ids", new JSONArray(users)).put("created_at", g.oldest)
                    .put("updated_at", g.newest.optLong("timestamp")).put("order", g.order));
        }
        for (JSONObject n : server.all("Notification")) {
            if (owner.equals(n.optString("owner_id"))) {
                list.add(new JSONObject(n.toString()).put("order", givenOrder.get(n.getString("id"))));
            }
        }
        list.sort((a, b) -> Long.compare(b.optLong("order"), a.optLong("order")));
        long read = readUpTo.getOrDefault(owner, -1L);
        for (JSONObject n : list) n.put("is_read", String.valueOf(n.optLong("order") <= read));
        return list;
    }

    private int unread(String owner) throws JSONException {
        int count = 0;
        for (JSONObject n : notificationsOf(owner)) if (n.getString("is_read").equals("false")) count++;
        return count;
    }

    private Reply carryNotification(Reply r, Req req, JSONObject n) {
        r.with("Notification", n);
        server.carry(r, req, n.optString("target_id"));
        JSONArray triggers = n.optJSONArray("trigger_ids");
        for (int i = 0; triggers != null && i < triggers.length(); i++) server.carry(r, req, triggers.optString(i));
        return r;
    }

    /** A page of the user's notifications; listing the first page marks them all read. */
    private Reply notifications(Req req) throws Exception {
        String me = server.me(req), reference = req.query.get("reference");
        long before = reference == null ? Long.MAX_VALUE : Long.parseLong(reference);
        List<JSONObject> all = notificationsOf(me);
        Reply r = new Reply();
        JSONArray ids = new JSONArray();
        String next = null;
        for (int i = 0; i < all.size(); i++) {
            JSONObject n = all.get(i);
            if (n.getLong("order") >= before) continue;
            if (ids.length() == NOTIFICATION_PAGE) {
                next = String.valueOf(all.get(i - 1).getLong("order"));
                break;
            }
            carryNotification(r, req, n);
            ids.put(new JSONObject().put("id", n.getString("id")));
        }
        if (reference == null && !all.isEmpty()) readUpTo.put(me, all.get(0).getLong("order"));
        // the signed-in user too, with the unread counts the page shows
        server.carry(r, req, me);
        return paged(r.put("notifications", ids), next);
    }

    private Reply notification(Req req) throws Exception {
        for (JSONObject n : notificationsOf(server.me(req))) {
            if (n.getString("id").equals(req.arg(1))) return carryNotification(new Reply(), req, n);
        }
        return CoboServer.error(404, "NOTI_0001", "No such notification.");
    }
}
