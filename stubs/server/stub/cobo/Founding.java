package stub.cobo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stub.cobo.CoboServer.Reply;
import stub.cobo.CoboServer.Req;

/**
 * The founding members on the stand-in server: the collectors whose User carries
 * "founding_member": true, listed page by page, and followed all at once by a new collector.
 * Follows go into the server's shared following (follower -> followed users).
 */
class Founding {
    private final CoboServer server;

    Founding(CoboServer server) {
        this.server = server;
        server.route("GET", "/api/collector/founding_members", this::members);
        server.route("POST", "/api/collector/founding_members/follow", this::followAll);
    }

    private List<JSONObject> founders() {
        List<JSONObject> users = server.all("User");
        users.removeIf(u -> !u.optBoolean("founding_member"));
        return users;
    }

    /** A page of founding members: count of them from reference, the index where the page starts. */
    private synchronized Reply members(Req req) throws Exception {
        List<JSONObject> founders = founders();
        int count = Integer.parseInt(req.query.getOrDefault("count", "9"));
        int from = Integer.parseInt(req.query.getOrDefault("reference", "0"));
        int to = Math.min(founders.size(), from + count);
        Reply reply = new Reply();
        JSONArray ids = new JSONArray();
        for (JSONObject user : founders.subList(Math.min(from, to), to)) {
            ids.put(user.getString("id"));
            server.carry(reply, req, user.getString("id"));
        }
        JSONObject supp = new JSONObject().put("next_reference", to < founders.size() ? String.valueOf(to) : JSONObject.NULL);
        supp.put("reference", supp.get("next_reference"));
        reply.supp = supp;
        return reply.put("ids", ids).put("supp", supp);
    }

    /** The signed-in collector follows every founding member but those in exclude_ids. */
    private synchronized Reply followAll(Req req) throws Exception {
        String me = server.me(req);
        Set<String> excluded = new HashSet<>();
        JSONArray exclude = req.body.optJSONArray("exclude_ids");
        for (int i = 0; exclude != null && i < exclude.length(); i++) excluded.add(exclude.getString(i));
        Set<String> followed = server.following.computeIfAbsent(me, k -> new java.util.LinkedHashSet<>());
        for (JSONObject founder : founders()) {
            String id = founder.getString("id");
            if (id.equals(me) || excluded.contains(id) || !followed.add(id)) continue;
            server.event("follow_action", me, id);
            countFollowers(founder);
        }
        server.get(me).put("num_of_following", followed.size());
        return new Reply();
    }

    private void countFollowers(JSONObject user) throws JSONException {
        int followers = 0;
        for (Set<String> followed : server.following.values()) {
            if (followed.contains(user.getString("id"))) followers++;
        }
        user.put("num_of_followers", followers);
    }
}
