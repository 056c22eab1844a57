/*
 * Keeps email accounts in a map keyed by the lowercased email, each holding the user id and a
 * random salt made anew for every password, while the user record itself lives in the CoboServer
 * object store through server.add and server.get. The constructor installs itself as
 * server.accounts and registers its routes. Signing up, signing in and changing the password all
 * end in session, which puts a fresh random token for the user id into server.tokens; a password
 * change first drops every token of that user, so other sign-ins lapse. Handlers that act on the
 * signed-in user find it through server.me, and updateSetting keeps the user record's privacy
 * field in step with the settings map.
 */
package stub.cobo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import stub.cobo.CoboServer.Reply;
import stub.cobo.CoboServer.Req;

/**
 * Accounts on the stand-in server: sign-up, sign-in (email), sign-out, password reset requests,
 * the signed-in user's profile and settings, the terms and privacy pages, and the story site's
 * login cookie. Passwords are kept as salted SHA-256 hashes.
 */
public class Accounts {
    private static class Account {
        String userId, salt, hash;
    }

    private final CoboServer server;
    private final Map<String, Account> byEmail = new HashMap<>();
    /** Each user's settings: language, privacy, receive_subscription_email. */
    public final Map<String, JSONObject> settings = new HashMap<>();
    /** The emails that asked for a password reset, in order. */
    public final List<String> resetRequests = new ArrayList<>();

    Accounts(CoboServer server) {
        this.server = server;
        server.accounts = this;
        server.route("POST", "/api/user/sign_up", this::signUp);
        server.route("POST", "/api/user/sign_in", this::signIn);
        server.route("POST", "/api/user/forgot", this::forgot);
        server.route("POST", "/api/user/sign_out", this::signOut);
        server.route("GET", "/api/me/profile", req -> profile(req, server.me(req)));
        server.route("PUT", "/api/me/profile", this::updateProfile);
        server.route("GET", "/api/me/setting", req -> new Reply().put("setting", settings.get(server.me(req))));
        server.route("PUT", "/api/me/setting", this::updateSetting);
        server.route("PUT", "/api/me/password", this::changePassword);
        server.route("GET", "/api/misc/(terms|privacy)", this::page);
        server.route("POST", "/wp/generate_auth_cookie/", this::cookie);
    }

    private static String hash(String salt, String password) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : d) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    private void setPassword(Account account, String password) throws Exception {
        byte[] salt = new byte[8];
        new SecureRandom().nextBytes(salt);
        account.salt = java.util.Base64.getEncoder().encodeToString(salt);
        account.hash = hash(account.salt, password);
    }

    private Account check(String email, String password) throws Exception {
        Account account = byEmail.get(email == null ? "" : email.toLowerCase());
        return account != null && account.hash.equals(hash(account.salt, password)) ? account : null;
    }

    /** Creates an account and its collector; the email is the login. */
    synchronized JSONObject createUser(String email, String password, String firstName, String lastName,
                                       boolean newsletter) throws Exception {
        JSONObject user = server.add("User", "u_", new JSONObject()
                .put("first_name", firstName).put("last_name", lastName)
                .put("display_name", (firstName + " " + lastName).trim())
                .put("username", email).put("user_login", email)
                .put("email", new JSONObject().put("email", email).toString())
                .put("fb", JSONObject.NULL).put("weibo", JSONObject.NULL)
                .put("privacy", "public").put("collects", "").put("bio", ""));
        user.put("wp_user_id", user.getString("id").substring(2));
        Account account = new Account();
        account.userId = user.getString("id");
        setPassword(account, password);
        byEmail.put(email.toLowerCase(), account);
        settings.put(account.userId, new JSONObject().put("language", "en").put("privacy", 0)
                .put("receive_subscription_email", newsletter));
        return user;
    }

    private Reply session(Req req, String code, String userId) throws JSONException {
        String token = UUID.randomUUID().toString();
        server.tokens.put(token, userId);
        JSONObject user = server.get(userId);
        Reply r = new Reply().put("token", token)
                .put("user", new JSONObject().put("id", userId).put("user_login", user.optString("user_login")));
        r.code = code;
        return server.carry(r, req, userId);
    }

    private synchronized Reply signUp(Req req) throws Exception {
        String email = req.body.optString("key");
        if (byEmail.containsKey(email.toLowerCase())) {
            return CoboServer.error(409, "USER_0001", "This email is already registered.");
        }
        JSONObject user = createUser(email, req.body.optString("password"), req.body.optString("first_name"),
                req.body.optString("last_name"), req.body.optBoolean("receive_subscription_email"));
        return session(req, "RESP_CRET", user.getString("id"));
    }

    private synchronized Reply signIn(Req req) throws Exception {
        if (!"email".equals(req.body.optString("type"))) {
            return CoboServer.error(401, "SECU_0002", "Facebook sign-in can't be checked here.");
        }
        Account account = check(req.body.optString("key"), req.body.optString("password"));
        if (account == null) {
            return CoboServer.error(401, "SECU_0001", "Wrong email or password.");
        }
        return session(req, "RESP_OKAY", account.userId);
    }

    private synchronized Reply forgot(Req req) {
        String email = req.body.optString("email").toLowerCase();
        if (!byEmail.containsKey(email)) {
            return CoboServer.error(404, "USER_0002", "No account uses this email.");
        }
        resetRequests.add(email);
        return new Reply();
    }

    private synchronized Reply signOut(Req req) throws Exception {
        server.me(req);
        server.tokens.remove(req.token);
        return new Reply();
    }

    Reply profile(Req req, String userId) throws JSONException {
        return server.carry(new Reply().put("profile", new JSONObject().put("id", userId)), req, userId);
    }

    private synchronized Reply updateProfile(Req req) throws Exception {
        String me = server.me(req);
        JSONObject user = server.get(me);
        for (String key : new String[]{"display_name", "first_name", "last_name", "collects", "bio"}) {
            if (req.body.has(key)) user.put(key, req.body.getString(key));
        }
        if (req.body.has("subscription_email")) {
            String email = req.body.getString("subscription_email");
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return CoboServer.error(400, "UGET_0002", "The email is not valid.");
            }
            user.put("email", new JSONObject().put("email", email).toString());
        }
        for (String[] photo : new String[][]{{"photodata", "picture_id"}, {"cover_photodata", "cover_photo_id"}}) {
            if (!req.body.has(photo[0])) continue;
            String data = req.body.getString(photo[0]);
            if (data.trim().isEmpty()) {
                user.put(photo[1], "false");
            } else {
                JSONObject p = server.add("Photo", "p_", new JSONObject().put("url", server.saveFile(data, "jpg")));
                user.put(photo[1], p.getString("id"));
            }
        }
        return profile(req, me);
    }

    private synchronized Reply updateSetting(Req req) throws Exception {
        JSONObject setting = settings.get(server.me(req));
        for (String key : new String[]{"language", "privacy", "receive_subscription_email"}) {
            if (req.body.has(key)) setting.put(key, req.body.get(key));
        }
        server.get(server.me(req)).put("privacy", setting.optInt("privacy") == 1 ? "private" : "public");
        return new Reply();
    }

    private synchronized Reply changePassword(Req req) throws Exception {
        String me = server.me(req);
        JSONObject user = server.get(me);
        Account account = check(user.optString("user_login"), req.body.optString("old_password"));
        if (account == null) {
            return CoboServer.error(400, "SECU_0005", "The current password is wrong.");
        }
        if (!req.body.optString("new_password").equals(req.body.optString("repeat_password"))) {
            return CoboServer.error(400, "SECU_0006", "The new passwords don't match.");
        }
        setPassword(account, req.body.optString("new_password"));
        server.tokens.values().removeIf(me::equals);
        return session(req, "RESP_OKAY", me);
    }

    private Reply page(Req req) {
        String lang = req.query.getOrDefault("lang", "en");
        String title = req.arg(1).equals("terms") ? "Terms and Conditions" : "Privacy Policy";
        String html = "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>lang=" + lang
                + "</p></body></html>";
        return CoboServer.page("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** The story site's login cookie, for the same email and password. */
    private synchronized Reply cookie(Req req) throws Exception {
        Account account = check(req.body.optString("username"), req.body.optString("password"));
        if (account == null) {
            return CoboServer.error(401, "SECU_0001", "Wrong email or password.");
        }
        return new Reply().put("cookie", new JSONObject().put("name", "wordpress_logged_in")
                .put("value", CoboServer.md5hex(account.userId + account.hash)).put("domain", "localhost"));
    }
}
