package stub.cobo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stub.cobo.CoboServer.Reply;
import stub.cobo.CoboServer.Req;

/**
 * Messaging on the stand-in server: conversations (MessageGroup) and their members, messages,
 * each member's read time and unread count. Group times are in nanoseconds, as the app's
 * MessageGroup reads them; lists page by the time of the last item given.
 */
public class Messages {
    static final int PAGE = 20;

    private final CoboServer server;
    /** Each group's messages, oldest first. */
    private final Map<String, List<String>> messagesOf = new HashMap<>();
    /** Each message's time in nanoseconds. */
    private final Map<String, Long> nanos = new HashMap<>();
    /** Group id -> member -> last read time in nanoseconds. */
    private final Map<String, Map<String, Long>> lastRead = new HashMap<>();
    private long lastNanos;

    Messages(CoboServer server) {
        this.server = server;
        server.messages = this;
        server.route("GET", "/api/message/list/?", this::list);
        server.route("GET", "/api/message/recent/?", this::recent);
        server.route("GET", "/api/message/single/([^/]+)/?", this::single);
        server.route("GET", "/api/message/([^/]+)/?", this::messages);
        server.route("POST", "/api/message/group", this::createGroup);
        server.route("POST", "/api/message", this::send);
    }

    private synchronized long nextNanos() {
        lastNanos = Math.max(System.currentTimeMillis() * 1000000L, lastNanos + 1);
        return lastNanos;
    }

    private long lastNanosOf(JSONObject group) {
        return group.optLong("last_msg_timestamp");
    }

    /** The direct conversation of these two users, made if they have none yet. */
    public synchronized JSONObject directGroup(String userId, String otherId) throws JSONException {
        for (JSONObject group : server.all("MessageGroup")) {
            JSONArray users = group.getJSONArray("users");
            if ("direct".equals(group.optString("type")) && users.length() == 2 && member(group, userId)
                    && member(group, otherId)) {
                return group;
            }
        }
        JSONObject group = server.add("MessageGroup", "mg_", new JSONObject().put("name", "").put("type", "direct")
                .put("user_id", userId).put("users", new JSONArray().put(userId).put(otherId))
                .put("last_msg", "").put("last_msg_timestamp", 0)
                .put("last_update_timestamp", CoboServer.now()));
        messagesOf.put(group.getString("id"), new ArrayList<>());
        lastRead.put(group.getString("id"), new HashMap<>());
        return group;
    }

    /** Stores a message from a member to a group; the sender has read it. */
    public synchronized JSONObject send(String userId, JSONObject group, String text) throws JSONException {
        String groupId = group.getString("id");
        JSONObject message = server.add("Message", "m_", new JSONObject().put("text", text).put("attachments", "")
                .put("user_id", userId).put("group_id", groupId));
        long time = nextNanos();
        nanos.put(message.getString("id"), time);
        messagesOf.get(groupId).add(message.getString("id"));
        group.put("last_msg", text).put("last_msg_timestamp", time).put("last_update_timestamp", CoboServer.now());
        lastRead.get(groupId).put(userId, time);
        countUnread(group);
        return message;
    }

    private int unread(JSONObject group, String userId) throws JSONException {
        long read = lastRead.get(group.getString("id")).getOrDefault(userId, 0L);
        int count = 0;
        for (String id : messagesOf.get(group.getString("id"))) {
            if (nanos.get(id) > read && !userId.equals(server.get(id).getString("user_id"))) count++;
        }
        return count;
    }

    /** Keeps each member's total of unread messages on the member, as the app reads it. */
    private void countUnread(JSONObject group) throws JSONException {
        JSONArray users = group.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            int total = 0;
            for (JSONObject g : groupsOf(users.getString(i))) total += unread(g, users.getString(i));
            server.get(users.getString(i)).put("unread_msg_count", total);
        }
    }

    private static boolean member(JSONObject group, String userId) throws JSONException {
        JSONArray users = group.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getString(i).equals(userId)) return true;
        }
        return false;
    }

    private List<JSONObject> groupsOf(String userId) throws JSONException {
        List<JSONObject> groups = new ArrayList<>();
        for (JSONObject group : server.all("MessageGroup")) {
            if (member(group, userId)) groups.add(group);
        }
        return groups;
    }

    /** Carries a group as the given member sees it: with that member's read time and unread count. */
    private Reply carryGroup(Reply reply, Req req, JSONObject group, String userId) throws JSONException {
        server.carry(reply, req, group.getString("id"));
        JSONObject view = new JSONObject(group.toString())
                .put("last_read_timestamp", lastRead.get(group.getString("id")).getOrDefault(userId, 0L))
                .put("unread_count", unread(group, userId));
        return reply.with("MessageGroup", view);
    }

    /** A group the signed-in user belongs to, or null. */
    private JSONObject memberGroup(String groupId, String userId) throws JSONException {
        JSONObject group = "MessageGroup".equals(server.typeOf(groupId)) ? server.get(groupId) : null;
        return group != null && member(group, userId) ? group : null;
    }

    /** Puts the paging cursor where the app reads it: in data.supp and the top-level supp. */
    private static Reply paged(Reply reply, Object nextReference) throws JSONException {
        JSONObject supp = new JSONObject().put("next_reference", nextReference).put("reference", nextReference);
        reply.supp = supp;
        return reply.put("supp", supp);
    }

    private synchronized Reply list(Req req) throws Exception {
        String me = server.me(req);
        long before = req.query.containsKey("reference") ? Long.parseLong(req.query.get("reference")) : Long.MAX_VALUE;
        List<JSONObject> groups = new ArrayList<>();
        for (JSONObject group : groupsOf(me)) {
            if (lastNanosOf(group) > 0 && lastNanosOf(group) < before) groups.add(group);
        }
        groups.sort((a, b) -> Long.compare(lastNanosOf(b), lastNanosOf(a)));
        Reply reply = new Reply();
        JSONArray contacts = new JSONArray();
        for (JSONObject group : groups.subList(0, Math.min(PAGE, groups.size()))) {
            contacts.put(new JSONObject().put("id", group.getString("id")));
            carryGroup(reply, req, group, me);
        }
        reply.put("contacts", contacts);
        return paged(reply, groups.size() > PAGE ? String.valueOf(lastNanosOf(groups.get(PAGE - 1))) : JSONObject.NULL);
    }

    /** A group's messages, newest first; reading them marks the group read for the reader. */
    private synchronized Reply messages(Req req) throws Exception {
        String me = server.me(req);
        JSONObject group = memberGroup(req.arg(1), me);
        if (group == null) return CoboServer.error(404, "MESG_0001", "This conversation is not available.");
        long before = req.query.containsKey("reference") ? Long.parseLong(req.query.get("reference")) : Long.MAX_VALUE;
        List<String> ids = new ArrayList<>();
        for (String id : messagesOf.get(group.getString("id"))) {
            if (nanos.get(id) < before) ids.add(id);
        }
        Collections.reverse(ids);
        Reply reply = new Reply();
        JSONArray messages = new JSONArray();
        for (String id : ids.subList(0, Math.min(PAGE, ids.size()))) {
            messages.put(new JSONObject().put("id", id));
            server.carry(reply, req, id);
        }
        Map<String, Long> read = lastRead.get(group.getString("id"));
        read.put(me, Math.max(read.getOrDefault(me, 0L), lastNanosOf(group)));
        countUnread(group);
        reply.put("messages", messages);
        return paged(reply, ids.size() > PAGE ? String.valueOf(nanos.get(ids.get(PAGE - 1))) : JSONObject.NULL);
    }

    private synchronized Reply single(Req req) throws Exception {
        String me = server.me(req);
        JSONObject message = "Message".equals(server.typeOf(req.arg(1))) ? server.get(req.arg(1)) : null;
        if (message == null || memberGroup(message.getString("group_id"), me) == null) {
            return CoboServer.error(404, "MESG_0002", "This message is not available.");
        }
        return server.carry(new Reply().put("message", new JSONObject().put("id", req.arg(1))), req, req.arg(1));
    }

    /** The people the signed-in user last wrote with, latest first. */
    private synchronized Reply recent(Req req) throws Exception {
        String me = server.me(req);
        List<JSONObject> groups = groupsOf(me);
        groups.sort((a, b) -> Long.compare(lastNanosOf(b), lastNanosOf(a)));
        Reply reply = new Reply();
        JSONArray users = new JSONArray();
        List<String> seen = new ArrayList<>();
        for (JSONObject group : groups) {
            if (lastNanosOf(group) == 0 || !"direct".equals(group.optString("type"))) continue;
            JSONArray members = group.getJSONArray("users");
            for (int i = 0; i < members.length(); i++) {
                String user = members.getString(i);
                if (!user.equals(me) && !seen.contains(user) && seen.size() < PAGE) {
                    seen.add(user);
                    users.put(new JSONObject().put("id", user));
                    server.carry(reply, req, user);
                }
            }
        }
        return reply.put("recent_users", users);
    }

    private synchronized Reply createGroup(Req req) throws Exception {
        String me = server.me(req);
        JSONArray userIds = req.body.optJSONArray("user_ids");
        String other = userIds == null || userIds.length() != 1 ? null : userIds.optString(0);
        if (!"direct".equals(req.body.optString("type")) || !"User".equals(server.typeOf(other)) || me.equals(other)) {
            return CoboServer.error(400, "MESG_0003", "A conversation needs one other collector.");
        }
        JSONObject group = directGroup(me, other);
        return carryGroup(new Reply().put("contact", new JSONObject().put("id", group.getString("id"))), req, group, me);
    }

    private synchronized Reply send(Req req) throws Exception {
        String me = server.me(req);
        if (req.body.optString("text").trim().isEmpty()) {
            return CoboServer.error(400, "MESG_0004", "The message is empty.");
        }
        JSONObject group;
        if (req.body.has("group_id")) {
            group = memberGroup(req.body.getString("group_id"), me);
        } else {
            String other = req.body.optString("user_id");
            group = "User".equals(server.typeOf(other)) && !me.equals(other) ? directGroup(me, other) : null;
        }
        if (group == null) return CoboServer.error(404, "MESG_0001", "This conversation is not available.");
        JSONObject message = send(me, group, req.body.optString("text"));
        Reply reply = new Reply().put("message", new JSONObject().put("id", message.getString("id")));
        reply.supp = new JSONObject().put("group", new JSONObject().put("id", group.getString("id")));
        server.carry(reply, req, message.getString("id"));
        return carryGroup(reply, req, group, me);
    }
}
