/*
 * Answers the app's API: api keeps or issues the session token "u" (an unknown one gets a new
 * logged-out session), routes the path to one handler and wraps its data, success as s "1", c
 * "1000" with the data's "m" lifted into the envelope, a Fail as s "0" with its code and message.
 * Handlers read and change db in place, and reset refills that same object. api, upload and reset
 * hold the store's lock. New ids come from one counter, 1001 first, which reset leaves alone;
 * saveFile keeps uploads in memory, and file serves them or seed resources under /seed/.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stub server's data: it starts from seed/seed.json (what the site's editors publish) and
 * takes in what users send. Every reply is computed from it and the request.
 */
public class Store {
    static final String FILE_HOST = "http://upload.wiki.example";

    public final JSONObject db;
    /** Session token to user id ("" while logged out). */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Login name to the last verification code issued for it. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1000;

    Store() {
        db = seed();
    }

    private static JSONObject seed() {
        try {
            return new JSONObject(new String(resource("seed/seed.json"), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("seed/seed.json not on the class path", e);
        }
    }

    /** Takes the store back to its seed, as a fresh start of the server would. */
    public synchronized void reset() throws Exception {
        JSONObject seed = seed();
        for (String key : new ArrayList<>(keys(db))) {
            db.remove(key);
        }
        for (String key : keys(seed)) {
            db.put(key, seed.get(key));
        }
        sessions.clear();
        codes.clear();
        files.clear();
    }

    private static List<String> keys(JSONObject o) {
        List<String> keys = new ArrayList<>();
        for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        return keys;
    }

    /** A failed request: its code and message go back as {@code c} and {@code m}. */
    static class Fail extends Exception {
        final String code;

        Fail(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** One API request: its {@code d} parameters and the session's user, if any. */
    class Req {
        final JSONObject d;
        final JSONObject user;
        final String token;

        Req(JSONObject d, String token) {
            this.d = d;
            this.token = token;
            this.user = byId("users", "user_id", sessions.get(token));
        }

        String str(String key) {
            return d.optString(key, "");
        }

        int num(String key, int def) {
            try {
                return Integer.parseInt(str(key));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        JSONObject login() throws Fail {
            if (user == null) {
                throw new Fail("1002", "请先登录");
            }
            return user;
        }
    }

    // ---------------------------------------------------------------- envelope

    synchronized JSONObject api(String path, JSONObject envelope) throws Exception {
        String token = envelope.optString("u", "");
        if (!sessions.containsKey(token)) {
            token = UUID.randomUUID().toString().replace("-", "");
            sessions.put(token, "");
        }
        Object d = envelope.opt("d");
        Req req = new Req(d instanceof JSONObject ? (JSONObject) d : new JSONObject(), token);
        JSONObject reply = new JSONObject();
        reply.put("t", String.valueOf(System.currentTimeMillis() / 1000));
        try {
            JSONObject data = route(path, req);
            reply.put("s", "1").put("c", "1000").put("m", data.optString("m", ""));
            data.remove("m");
            reply.put("d", data);
        } catch (Fail f) {
            reply.put("s", "0").put("c", f.code).put("m", f.getMessage()).put("d", new JSONObject());
        }
        reply.put("u", token);
        return reply;
    }

    private JSONObject route(String path, Req r) throws Exception {
        switch (path) {
            case "/index/check":
                return new JSONObject().put("data", new JSONObject().put("user", r.user == null ? JSONObject.NULL : userJson(r.user)));
            case "/index/messages":
                return new JSONObject().put("data", new JSONObject().put("messages", String.valueOf(unread(r.login()))));
            case "/topic/custom":
                return new JSONObject().put("data", db.getJSONObject("custom").getJSONArray(r.str("name")));
            case "/auth/code":
                return code(r);
            case "/auth/login":
                return login(r);
            case "/auth/umologin":
                return partnerLogin(r);
            case "/auth/register":
                return register(r);
            case "/auth/logout":
                sessions.put(r.token, "");
                return new JSONObject();
            case "/user":
                return user(r);
            case "/user/checkin":
                return checkin(r);
            case "/user/profile":
                return profile(r);
            case "/user/resetpwd":
                if (r.str("newpass").length() < 6) {
                    throw new Fail("1007", "密码至少6位");
                }
                r.login().put("password", r.str("newpass"));
                return new JSONObject();
            case "/index/feedback":
                if (r.str("content").trim().isEmpty()) {
                    throw new Fail("1001", "请输入反馈内容");
                }
                db.getJSONArray("feedback").put(new JSONObject().put("user_id", r.user == null ? "" : r.user.getString("user_id"))
                        .put("content", r.str("content")).put("add_time", now()));
                return new JSONObject();
            case "/index/upload":
                return uploadBase64(r);
            case "/user/forum":
                return userPosts(r);
            case "/user/comments":
                return userComments(r);
            case "/user/collection":
                return collection(r);
            case "/user/images":
                return album(r);
            case "/index/banner":
                return new JSONObject().put("list", db.getJSONArray("banners"));
            case "/topic/nav":
                return new JSONObject().put("data", db.getJSONArray("nav"));
            case "/topic/searchs":
                return searchs(r);
            case "/topic/label":
                return new JSONObject().put("data", page(list(db.getJSONArray("labels")), r, r.num("limit", 10)));
            case "/topic/article":
            case "/topic/raider":
            case "/topic/comic":
            case "/topic/novel":
                return reading(path.substring(7), r);
            case "/topic/likes":
                return like(r);
            case "/topic/comment":
                return comments(r);
            case "/index/userinfo":
                return userinfo(r);
            case "/index/space":
                return space(r);
            case "/user/friend":
                return friends(r);
            case "/admin/user":
                return adminUser(r);
            case "/admin/thread":
                return adminThread(r);
            case "/topic/cast":
                return cast(r);
            case "/topic/report":
                r.login();
                db.getJSONArray("reports").put(new JSONObject().put("id", r.str("id")).put("classes", r.str("classes"))
                        .put("user_id", r.user.getString("user_id")).put("add_time", now()));
                return new JSONObject();
            case "/topic/codex":
                return codex(r);
            case "/topic/forum":
                return forum(r);
            default:
                throw new Fail("404", "未知接口 " + path);
        }
    }

    // ---------------------------------------------------------------- accounts

    private JSONObject code(Req r) throws Exception {
        String name = r.str("username");
        boolean known = byId("users", "loginname", name) != null;
        if (name.isEmpty()) {
            throw new Fail("1001", "请输入手机号或邮箱");
        }
        if (r.str("type").equals("register") && known) {
            throw new Fail("1003", "该账号已注册");
        }
        if (!r.str("type").equals("register") && !known) {
            throw new Fail("1004", "该账号未注册");
        }
        String code = String.valueOf(100000 + random.nextInt(900000));
        codes.put(name, code);
        System.out.println("[stub] verification code for " + name + ": " + code);
        return new JSONObject();
    }

    /** The last code issued for a login name, as the server's log shows it. */
    public String codeFor(String loginName) {
        return codes.get(loginName);
    }

    private void checkCode(String name, String code) throws Fail {
        if (code.isEmpty() || !code.equals(codes.get(name))) {
            throw new Fail("1005", "验证码错误");
        }
        codes.remove(name);
    }

    private JSONObject login(Req r) throws Exception {
        String name = r.str("loginname");
        JSONObject user = byId("users", "loginname", name);
        if (!r.str("logincode").isEmpty()) {
            checkCode(name, r.str("logincode"));
        } else if (user != null && !user.getString("password").equals(r.str("password"))) {
            user = null;
        }
        if (user == null) {
            throw new Fail("1006", "账号或密码错误");
        }
        sessions.put(r.token, user.getString("user_id"));
        return new JSONObject();
    }

    /** Stand-in for the partner sign-in service: its accounts are listed in the seed. */
    private JSONObject partnerLogin(Req r) throws Exception {
        JSONObject partner = byId("partners", "username", r.str("username"));
        if (partner == null || !partner.getString("password").equals(r.str("password"))) {
            throw new Fail("1006", "账号或密码错误");
        }
        String loginName = "partner:" + r.str("username");
        JSONObject user = byId("users", "loginname", loginName);
        if (user == null) {
            user = newUser(loginName, "");
        }
        sessions.put(r.token, user.getString("user_id"));
        return new JSONObject();
    }

    private JSONObject register(Req r) throws Exception {
        String name = r.str("loginname");
        if (byId("users", "loginname", name) != null) {
            throw new Fail("1003", "该账号已注册");
        }
        if (r.str("password").length() < 6) {
            throw new Fail("1007", "密码至少6位");
        }
        checkCode(name, r.str("regcode"));
        sessions.put(r.token, newUser(name, r.str("password")).getString("user_id"));
        return new JSONObject();
    }

    private JSONObject newUser(String loginName, String password) throws Exception {
        String id = newId();
        JSONObject u = new JSONObject().put("user_id", id).put("loginname", loginName).put("password", password)
                .put("nickname", "用户" + id).put("avatar_url", "").put("gender", "0").put("intro", "")
                .put("nick_alter", "1").put("block_time", "").put("level", "1").put("level_title", "见习御主")
                .put("rmexp", "0").put("role", "0").put("checkin_nums", "0").put("scores", "0")
                .put("last_checkin", "").put("confs", new JSONArray());
        db.getJSONArray("users").put(u);
        return u;
    }

    private JSONObject userJson(JSONObject u) throws Exception {
        return new JSONObject().put("user_id", u.getString("user_id")).put("nickname", u.getString("nickname"))
                .put("avatar_url", u.getString("avatar_url")).put("gender", u.getString("gender"))
                .put("intro", u.getString("intro")).put("nick_alter", u.getString("nick_alter"))
                .put("block_time", u.getString("block_time")).put("messages", String.valueOf(unread(u)));
    }

    private int unread(JSONObject user) throws Exception {
        int n = 0;
        JSONArray msgs = db.optJSONArray("chats");
        for (int i = 0; msgs != null && i < msgs.length(); i++) {
            JSONObject m = msgs.getJSONObject(i);
            if (m.getString("to_id").equals(user.getString("user_id")) && m.getString("read").equals("0")) {
                n++;
            }
        }
        return n;
    }

    private JSONObject user(Req r) throws Exception {
        JSONObject user = r.login();
        JSONArray confs = user.getJSONArray("confs");
        switch (r.str("action")) {
            case "info":
                return new JSONObject().put("data", new JSONObject().put("forum", new JSONObject()
                        .put("level", user.getString("level")).put("level_title", user.getString("level_title"))
                        .put("rmexp", user.getString("rmexp")).put("role", user.getString("role"))));
            case "confs":
                return new JSONObject().put("data", confs);
            case "sets":
                if (r.str("name").isEmpty()) {
                    throw new Fail("1001", "参数错误");
                }
                removeConfs(confs, r.str("name"), r.str("single").equals("1") ? null : r.str("value"));
                confs.put(new JSONObject().put("config_name", r.str("name")).put("config_value", r.str("value"))
                        .put("config_remark", r.str("remark")));
                return new JSONObject();
            case "dels":
                removeConfs(confs, r.str("name"), r.str("value"));
                return new JSONObject();
            default:
                throw new Fail("1001", "参数错误");
        }
    }

    /** Removes the settings of that name, only those with that value when value is not null. */
    private static void removeConfs(JSONArray confs, String name, String value) throws Exception {
        for (int i = confs.length() - 1; i >= 0; i--) {
            JSONObject c = confs.getJSONObject(i);
            if (c.getString("config_name").equals(name) && (value == null || c.getString("config_value").equals(value))) {
                confs.remove(i);
            }
        }
    }

    /** What a seal costs in check-in points. */
    private static final int SEAL_PRICE = 100;

    private JSONObject checkin(Req r) throws Exception {
        JSONObject user = r.login();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        switch (r.str("action")) {
            case "":
                if (!today.equals(user.getString("last_checkin"))) {
                    user.put("last_checkin", today);
                    user.put("checkin_nums", String.valueOf(Integer.parseInt(user.getString("checkin_nums")) + 1));
                    user.put("scores", String.valueOf(Integer.parseInt(user.getString("scores")) + 10));
                }
                return new JSONObject().put("data", new JSONObject().put("checkin_nums", user.getString("checkin_nums")));
            case "info": {
                int checkedToday = 0;
                for (JSONObject u : list(db.getJSONArray("users"))) {
                    checkedToday += u.getString("last_checkin").equals(today) ? 1 : 0;
                }
                return new JSONObject().put("data", new JSONObject().put("checkin", user.getString("checkin_nums"))
                        .put("total", String.valueOf(checkedToday)).put("scores", user.getString("scores")));
            }
            case "exchange": {
                int scores = Integer.parseInt(user.getString("scores"));
                if (scores < SEAL_PRICE) {
                    throw new Fail("1014", "积分不足");
                }
                user.put("scores", String.valueOf(scores - SEAL_PRICE)).put("seal", r.str("item"));
                return new JSONObject();
            }
            default:
                throw new Fail("1001", "参数错误");
        }
    }

    // ---------------------------------------------------------------- home

    private JSONObject searchs(Req r) throws Exception {
        JSONArray articles = db.getJSONArray("articles");
        if (r.str("action").equals("rank")) {
            List<JSONObject> all = list(articles);
            all.sort((a, b) -> Integer.parseInt(b.optString("click_count", "0")) - Integer.parseInt(a.optString("click_count", "0")));
            JSONArray out = new JSONArray();
            for (JSONObject a : all.subList(0, Math.min(r.num("limit", 5), all.size()))) {
                out.put(pick(a, "id", "title", "classes", "cover_url"));
            }
            return new JSONObject().put("data", out);
        }
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject a : list(articles)) {
            if (a.optString("parent").isEmpty() && matches(a, "cat_id", r.str("cat_id")) && matches(a, "classes", r.str("classes"))
                    && (r.str("label").isEmpty() ? a.getString("title").contains(r.str("wd"))
                        : ("," + a.optString("labels") + ",").contains("," + r.str("label") + ","))) {
                found.add(pick(a, "id", "title", "description", "cover_url", "add_time", "classes")
                        .put("comment_nums", String.valueOf(count("comments", "item_id", a.getString("id")))));
            }
        }
        return new JSONObject().put("list", page(found, r, 10));
    }

    // ---------------------------------------------------------------- reading

    /** Articles and guides with their pages, comics and novels with their volumes. */
    private JSONObject reading(String classes, Req r) throws Exception {
        if (r.str("action").equals("vol")) {
            JSONObject vol = byId("vols", "id", r.str("vol"));
            if (vol == null) {
                throw new Fail("1009", "内容不存在");
            }
            List<JSONObject> siblings = new ArrayList<>();
            for (JSONObject v : list(db.getJSONArray("vols"))) {
                if (v.getString("article_id").equals(vol.getString("article_id"))) {
                    siblings.add(v);
                }
            }
            JSONObject data = new JSONObject().put("vol", pick(vol, "id", "title", "tags", "description")
                    .put("previous", neighbour(siblings, vol, -1)).put("next", neighbour(siblings, vol, 1)));
            if (classes.equals("comic")) {
                data.put("items", toObjects(vol.getJSONArray("items"), "image_url"));
            } else {
                List<JSONObject> sections = list(vol.getJSONArray("sections"));
                JSONObject section = r.str("section").isEmpty() ? sections.get(0) : null;
                for (JSONObject sec : sections) {
                    if (sec.getString("id").equals(r.str("section"))) {
                        section = sec;
                    }
                }
                if (section == null) {
                    throw new Fail("1009", "内容不存在");
                }
                data.put("section", pick(section, "id", "title", "content")
                        .put("previous", neighbour(sections, section, -1)).put("next", neighbour(sections, section, 1)));
            }
            return new JSONObject().put("data", data);
        }
        JSONObject a = byId("articles", "id", r.str(classes));
        if (a == null || !a.getString("classes").equals(classes)) {
            throw new Fail("1009", "内容不存在");
        }
        a.put("click_count", String.valueOf(Integer.parseInt(a.optString("click_count", "0")) + 1));
        JSONObject data = artJson(a).put("content", a.getString("content")).put("imgs", a.optJSONArray("imgs") == null ? new JSONArray() : a.getJSONArray("imgs"));
        JSONObject reply = new JSONObject().put("data", data);
        if (classes.equals("comic") || classes.equals("novel")) {
            JSONArray vols = new JSONArray();
            for (JSONObject v : list(db.getJSONArray("vols"))) {
                if (v.getString("article_id").equals(a.getString("id"))) {
                    vols.put(pick(v, "id", "title", "tags", "description"));
                }
            }
            data.put("vols", vols);
        } else {
            JSONArray pages = new JSONArray();
            String parent = a.optString("parent").isEmpty() ? a.getString("id") : a.getString("parent");
            for (JSONObject p : list(db.getJSONArray("articles"))) {
                if (p.optString("parent").equals(parent)) {
                    pages.put(artJson(p));
                }
            }
            reply.put("list", pages);
        }
        return reply;
    }

    /** An ART object: what lists and headers show of an article. */
    private JSONObject artJson(JSONObject a) throws Exception {
        return pick(a, "id", "title", "description", "cover_url", "add_time", "up_nums", "down_nums", "click_count", "nickname")
                .put("comment_nums", String.valueOf(count("comments", "item_id", a.getString("id"))));
    }

    /** The id of the item step places before or after item in the list, "0" at either end. */
    private static String neighbour(List<JSONObject> items, JSONObject item, int step) throws Exception {
        int i = items.indexOf(item) + step;
        return i >= 0 && i < items.size() ? items.get(i).getString("id") : "0";
    }

    private static JSONArray toObjects(JSONArray values, String key) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < values.length(); i++) {
            out.put(new JSONObject().put(key, values.getString(i)));
        }
        return out;
    }

    /** Up and down are toggles: a second vote of the same kind takes the first back. */
    private JSONObject like(Req r) throws Exception {
        String userId = r.login().getString("user_id");
        String classes = r.str("classes");
        JSONObject item = byId(classes.equals("comment") ? "comments" : classes.equals("post") ? "posts" : "articles", "id", r.str("id"));
        String kind = r.str("action");
        if (item == null || !(kind.equals("up") || kind.equals("down"))) {
            throw new Fail("1009", "内容不存在");
        }
        JSONArray voters = item.optJSONArray(kind + "s");
        if (voters == null) {
            item.put(kind + "s", voters = new JSONArray());
        }
        int n = Integer.parseInt(item.optString(kind + "_nums", "0"));
        int at = -1;
        for (int i = 0; i < voters.length(); i++) {
            if (voters.getString(i).equals(userId)) {
                at = i;
            }
        }
        if (at >= 0) {
            voters.remove(at);
            n--;
        } else {
            voters.put(userId);
            n++;
        }
        item.put(kind + "_nums", String.valueOf(n));
        return new JSONObject();
    }

    // ---------------------------------------------------------------- comments

    private JSONObject comments(Req r) throws Exception {
        switch (r.str("action")) {
            case "list": {
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject c : list(db.getJSONArray("comments"))) {
                    if (c.optString("pid", "0").equals("0") && c.getString("item_id").equals(r.str("id"))
                            && c.getString("item_class").equals(r.str("classes"))
                            && (r.str("lz").isEmpty() || c.getString("user_id").equals(r.str("lz")))
                            && (r.str("floor").isEmpty() || Integer.parseInt(c.getString("floor_id")) >= r.num("floor", 0))) {
                        found.add(c);
                    }
                }
                boolean desc = r.str("sort").equals("desc");
                found.sort((a, b) -> (Integer.parseInt(a.optString("floor_id")) - Integer.parseInt(b.optString("floor_id"))) * (desc ? -1 : 1));
                if (r.str("hot").equals("1")) {
                    found.sort((a, b) -> Integer.parseInt(b.optString("up_nums")) - Integer.parseInt(a.optString("up_nums")));
                }
                int ps = r.num("ps", 20);
                JSONArray out = new JSONArray();
                for (JSONObject c : list(page(found, r, 20))) {
                    out.put(commentJson(c));
                }
                return new JSONObject().put("list", out).put("tc", String.valueOf(found.size()))
                        .put("pc", String.valueOf(Math.max(1, (found.size() + ps - 1) / ps)));
            }
            case "detail": {
                JSONObject c = byId("comments", "id", r.str("id"));
                if (c == null) {
                    throw new Fail("1009", "内容不存在");
                }
                return new JSONObject().put("data", commentJson(c));
            }
            case "replies": {
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject c : list(db.getJSONArray("comments"))) {
                    if (c.optString("pid").equals(r.str("id"))) {
                        found.add(commentJson(c));
                    }
                }
                return new JSONObject().put("list", page(found, r, 10));
            }
            case "submit": {
                JSONObject user = r.login();
                if (r.str("content").trim().isEmpty()) {
                    throw new Fail("1010", "评论内容不能为空");
                }
                if (!user.getString("block_time").isEmpty()) {
                    throw new Fail("1011", "你已被禁言");
                }
                String pid = r.str("pid").isEmpty() ? "0" : r.str("pid");
                int floor = 0;
                for (JSONObject c : list(db.getJSONArray("comments"))) {
                    if (c.getString("item_id").equals(r.str("id")) && c.getString("item_class").equals(r.str("classes"))) {
                        floor = Math.max(floor, Integer.parseInt(c.optString("floor_id", "0")));
                    }
                }
                JSONArray imgs = new JSONArray();
                for (String id : r.str("images").split(",")) {
                    JSONObject img = id.isEmpty() ? null : findImage(id);
                    if (img != null) {
                        imgs.put(pick(img, "id", "medium", "large", "original"));
                    }
                }
                JSONObject c = new JSONObject().put("id", newId()).put("user_id", user.getString("user_id")).put("pid", pid)
                        .put("item_id", r.str("id")).put("item_class", r.str("classes"))
                        .put("floor_id", pid.equals("0") ? String.valueOf(floor + 1) : "0")
                        .put("content", r.str("content")).put("at_id", r.str("atid")).put("at_name", r.str("atname"))
                        .put("bms", r.str("bms")).put("up_nums", "0").put("attachment", "").put("imgs", imgs).put("add_time", now());
                db.getJSONArray("comments").put(c);
                return new JSONObject().put("data", new JSONObject().put("id", c.getString("id")));
            }
            case "delete":
                if (byId("comments", "id", r.str("comment")) == null) {
                    throw new Fail("1009", "内容不存在");
                }
                removeOwn("comments", r.str("comment"), r.login());
                if (byId("comments", "id", r.str("comment")) != null) {
                    throw new Fail("1012", "只能删除自己的评论");
                }
                return new JSONObject();
            default:
                throw new Fail("1001", "参数错误");
        }
    }

    // ---------------------------------------------------------------- codex

    private JSONObject codex(Req r) throws Exception {
        switch (r.str("action")) {
            case "cats":
                return new JSONObject().put("list", db.getJSONArray("codex_cats"));
            case "list":
                String cat = r.str("cat").isEmpty() ? "78" : r.str("cat");
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject c : list(db.getJSONArray("codex"))) {
                    if (c.getString("cat_id").equals(cat) && hasAll(c.optString("attrs"), r.str("ids"))
                            && (!r.str("ids").isEmpty() || c.getString("name").contains(r.str("wd").trim()))) {
                        found.add(pick(c, "id", "name", "cat_id", "icon_url"));
                    }
                }
                return new JSONObject().put("list", page(found, r, 32));
            case "attributes":
                return new JSONObject().put("data", r.str("cat").equals("78") ? db.getJSONObject("codex_attrs") : new JSONObject());
            case "detail":
                for (JSONObject c : list(db.getJSONArray("codex"))) {
                    if (r.str("field").equals("EQUIPID")) {
                        if (c.getString("cat_id").equals(r.str("cat")) && c.getJSONObject("detail").getString("equipid").equals(r.str("val"))) {
                            return new JSONObject().put("data", pick(c, "id", "name", "cat_id", "icon_url"));
                        }
                    } else if (c.getString("id").equals(r.str("id"))) {
                        JSONObject data = new JSONObject(c.getJSONObject("detail").toString());
                        for (String key : new String[]{"id", "name", "cat_id", "icon_url"}) {
                            data.put(key, c.getString(key));
                        }
                        return new JSONObject().put("data", data);
                    }
                }
                throw new Fail("1009", "内容不存在");
            default:
                throw new Fail("1001", "参数错误");
        }
    }

    /** True when every comma-separated id of wanted is among have's. */
    private static boolean hasAll(String have, String wanted) {
        for (String id : wanted.split(",")) {
            if (!id.isEmpty() && !("," + have + ",").contains("," + id + ",")) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- forum

    private JSONObject forum(Req r) throws Exception {
        JSONObject forum = db.getJSONObject("forum");
        switch (r.str("action")) {
            case "detail": {
                String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                JSONArray tops = new JSONArray();
                int todayNums = 0;
                for (JSONObject p : list(db.getJSONArray("posts"))) {
                    if (p.optString("is_top").equals("1")) {
                        tops.put(postJson(p, r));
                    }
                    if (p.getString("add_time").startsWith(today)) {
                        todayNums++;
                    }
                }
                return new JSONObject().put("data", pick(forum, "title", "logo_url", "description")
                        .put("post_nums", String.valueOf(db.getJSONArray("posts").length()))
                        .put("new_nums", String.valueOf(todayNums)).put("tops", tops)
                        .put("fcats", forum.getJSONArray("fcats")));
            }
            case "posts": {
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject p : list(db.getJSONArray("posts"))) {
                    if ((p.getString("title").contains(r.str("wd")) || p.getString("content").contains(r.str("wd")))
                            && matches(p, "cat", r.str("cat"))
                            && (!r.str("classic").equals("1") || p.optString("is_classic").equals("1"))) {
                        found.add(p);
                    }
                }
                String key = r.str("sort").equals("add") ? "add_time" : "update_time";
                found.sort((a, b) -> b.optString(key).compareTo(a.optString(key)));
                JSONArray out = new JSONArray();
                for (JSONObject p : list(page(found, r, 20))) {
                    out.put(postJson(p, r));
                }
                return new JSONObject().put("list", out);
            }
            case "post": {
                JSONObject p = byId("posts", "id", r.str("post"));
                if (p == null) {
                    throw new Fail("1009", "帖子不存在");
                }
                p.put("click_count", String.valueOf(Integer.parseInt(p.getString("click_count")) + 1));
                int total = 0;
                JSONArray votes = new JSONArray();
                for (JSONObject v : list(p.optJSONArray("votes"))) {
                    total += Integer.parseInt(v.getString("vote_nums"));
                    votes.put(pick(v, "id", "option_title", "vote_nums"));
                }
                return new JSONObject().put("data", postJson(p, r).put("content", p.getString("content"))
                        .put("records", p.optJSONArray("records") == null ? new JSONArray() : p.getJSONArray("records"))
                        .put("votes", votes).put("votes_nums", String.valueOf(total)).put("is_locked", p.optString("is_locked", "0")));
            }
            case "submit": {
                JSONObject user = r.login();
                if (r.str("title").trim().isEmpty() || r.str("content").trim().isEmpty()) {
                    throw new Fail("1010", "标题和内容不能为空");
                }
                JSONArray imgs = new JSONArray();
                for (String id : r.str("images").split(",")) {
                    JSONObject img = id.isEmpty() ? null : findImage(id);
                    if (img != null) {
                        imgs.put(pick(img, "id", "medium", "large", "original"));
                    }
                }
                String content = r.str("content");
                JSONObject p = new JSONObject().put("id", newId()).put("user_id", user.getString("user_id")).put("cat", r.str("cat"))
                        .put("title", r.str("title")).put("description", content.length() > 40 ? content.substring(0, 40) : content)
                        .put("content", content).put("add_time", now()).put("update_time", now()).put("click_count", "0")
                        .put("is_classic", "0").put("is_top", "0").put("up_nums", "0").put("down_nums", "0")
                        .put("imgs", imgs).put("votes", new JSONArray());
                db.getJSONArray("posts").put(p);
                return new JSONObject().put("data", new JSONObject().put("id", p.getString("id")));
            }
            case "votes": {
                JSONObject p = byId("posts", "id", r.str("id"));
                if (p == null || !p.getString("user_id").equals(r.login().getString("user_id"))) {
                    throw new Fail("1009", "帖子不存在");
                }
                for (String option : r.str("votes").split("\\n")) {
                    if (!option.trim().isEmpty()) {
                        p.getJSONArray("votes").put(new JSONObject().put("id", newId()).put("option_title", option.trim())
                                .put("vote_nums", "0").put("voters", new JSONArray()));
                    }
                }
                return new JSONObject();
            }
            case "vote": {
                String userId = r.login().getString("user_id");
                for (JSONObject p : list(db.getJSONArray("posts"))) {
                    JSONObject chosen = byId(p.optJSONArray("votes"), r.str("id"));
                    if (chosen != null) {
                        for (JSONObject v : list(p.getJSONArray("votes"))) {
                            if (v.getJSONArray("voters").toString().contains("\"" + userId + "\"")) {
                                throw new Fail("1013", "你已经投过票了");
                            }
                        }
                        chosen.getJSONArray("voters").put(userId);
                        chosen.put("vote_nums", String.valueOf(Integer.parseInt(chosen.getString("vote_nums")) + 1));
                        return new JSONObject();
                    }
                }
                throw new Fail("1009", "投票不存在");
            }
            case "delete":
                removeOwn("posts", r.str("post"), r.login());
                return new JSONObject();
            case "daren": {
                List<JSONObject> users = list(db.getJSONArray("users"));
                users.sort((a, b) -> countOrZero("posts", b) - countOrZero("posts", a));
                JSONArray out = new JSONArray();
                for (JSONObject u : users.subList(0, Math.min(5, users.size()))) {
                    out.put(new JSONObject().put("user_id", u.getString("user_id")).put("nickname", u.getString("nickname"))
                            .put("avatar", u.getString("avatar_url")));
                }
                return new JSONObject().put("data", out);
            }
            case "rank": {
                List<JSONObject> posts = list(db.getJSONArray("posts"));
                posts.sort((a, b) -> Integer.parseInt(b.optString("click_count", "0")) - Integer.parseInt(a.optString("click_count", "0")));
                JSONArray out = new JSONArray();
                for (JSONObject p : posts.subList(0, Math.min(r.num("limit", 5), posts.size()))) {
                    out.put(pick(p, "id", "title"));
                }
                return new JSONObject().put("data", out);
            }
            case "bms": {
                JSONArray out = new JSONArray();
                for (JSONObject u : list(db.getJSONArray("users"))) {
                    if (u.getString("role").equals("1")) {
                        out.put(new JSONObject().put("id", u.getString("user_id")).put("name", u.getString("nickname"))
                                .put("avatar", u.getString("avatar_url")).put("intro", u.getString("intro")));
                    }
                }
                return new JSONObject().put("data", out);
            }
            default:
                throw new Fail("1001", "参数错误");
        }
    }

    private int countOrZero(String array, JSONObject user) {
        try {
            return count(array, "user_id", user.getString("user_id"));
        } catch (Exception e) {
            return 0;
        }
    }

    private static JSONObject byId(JSONArray a, String id) throws Exception {
        for (JSONObject o : list(a)) {
            if (o.getString("id").equals(id)) {
                return o;
            }
        }
        return null;
    }

    /** A post as the forum lists show it, with its author's name, avatar and forum rank. */
    private JSONObject postJson(JSONObject p, Req r) throws Exception {
        JSONObject author = byId("users", "user_id", p.getString("user_id"));
        JSONObject out = pick(p, "id", "user_id", "title", "update_time", "add_time", "click_count", "description",
                "is_classic", "up_nums", "down_nums", "imgs")
                .put("nickname", author.getString("nickname")).put("avatar", author.getString("avatar_url"))
                .put("forum_level", author.getString("level")).put("forum_role", author.getString("role"))
                .put("forum_seal", author.optString("seal", "0"))
                .put("comment_nums", String.valueOf(count("comments", "item_id", p.getString("id"))))
                .put("is_vote", p.has("votes") && p.getJSONArray("votes").length() > 0 ? "1" : "0")
                .put("is_up", r.user != null && p.optJSONArray("ups") != null
                        && p.getJSONArray("ups").toString().contains("\"" + r.user.getString("user_id") + "\"") ? "1" : "0");
        return out;
    }

    // ---------------------------------------------------------------- people

    private JSONObject userinfo(Req r) throws Exception {
        JSONObject u = byId("users", "user_id", r.str("id"));
        if (u == null) {
            throw new Fail("1009", "用户不存在");
        }
        JSONArray recent = new JSONArray();
        for (JSONObject p : list(db.getJSONArray("posts"))) {
            if (p.getString("user_id").equals(u.getString("user_id"))) {
                recent.put(pick(p, "id", "title", "description", "add_time")
                        .put("comments", String.valueOf(count("comments", "item_id", p.getString("id")))));
            }
        }
        return new JSONObject().put("list", recent).put("data", new JSONObject().put("nickname", u.getString("nickname"))
                .put("avatar_url", u.getString("avatar_url")).put("forum_level", u.getString("level"))
                .put("forum_title", u.getString("level_title")).put("intro", u.getString("intro"))
                .put("post_nums", String.valueOf(recent.length()))
                .put("comment_nums", String.valueOf(count("comments", "user_id", u.getString("user_id"))))
                .put("checkin_nums", u.getString("checkin_nums")));
    }

    /** A user space is open to all, to friends or to its owner only, as its owner set "space". */
    private JSONObject space(Req r) throws Exception {
        JSONObject owner = byId("users", "user_id", r.str("user"));
        if (owner == null) {
            throw new Fail("1009", "用户不存在");
        }
        String privacy = "anyone";
        for (JSONObject c : list(owner.getJSONArray("confs"))) {
            if (c.getString("config_name").equals("space")) {
                privacy = c.getString("config_value");
            }
        }
        boolean self = r.user != null && r.user.getString("user_id").equals(owner.getString("user_id"));
        boolean friend = r.user != null && isFriend(owner, r.user.getString("user_id"));
        boolean open = self || privacy.equals("anyone") || (privacy.equals("friend") && friend);
        return new JSONObject().put("data", new JSONObject().put("status", open ? "1" : "0"));
    }

    private boolean isFriend(JSONObject user, String otherId) throws Exception {
        for (JSONObject f : list(user.optJSONArray("friends"))) {
            if (f.getString("friend_id").equals(otherId) && f.optString("status").equals("1")) {
                return true;
            }
        }
        return false;
    }

    /** Friends and private messages: the list, a chat, sending, the chat check and friendship. */
    private JSONObject friends(Req r) throws Exception {
        JSONObject user = r.login();
        String me = user.getString("user_id");
        JSONObject other = byId("users", "user_id", r.str("friend"));
        switch (r.str("action")) {
            case "check":
                return new JSONObject().put("data", new JSONObject().put("chat", chatId(me, r.str("friend")))
                        .put("private", isFriend(user, r.str("friend")) ? "1" : "0"));
            case "chat": {
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject m : list(db.getJSONArray("chats"))) {
                    boolean between = (m.getString("user_id").equals(me) && m.getString("to_id").equals(r.str("friend")))
                            || (m.getString("to_id").equals(me) && m.getString("user_id").equals(r.str("friend")));
                    long time = Long.parseLong(m.getString("unix_time"));
                    if (between && (r.str("end").isEmpty() || time < Long.parseLong(r.str("end")))
                            && (r.str("start").isEmpty() || time > Long.parseLong(r.str("start")))) {
                        if (m.getString("to_id").equals(me)) {
                            m.put("read", "1");
                        }
                        JSONObject from = byId("users", "user_id", m.getString("user_id"));
                        found.add(0, pick(m, "user_id", "content", "item_data", "add_time", "unix_time", "classes", "attachment", "imgs")
                                .put("nickname", from.getString("nickname")).put("avatar", from.getString("avatar_url")));
                    }
                }
                return new JSONObject().put("list", page(found, r, 15));
            }
            case "submit": {
                if (other == null) {
                    throw new Fail("1009", "用户不存在");
                }
                if (r.str("content").trim().isEmpty()) {
                    throw new Fail("1010", "内容不能为空");
                }
                String chat = chatId(me, r.str("friend"));
                if (chat.equals("0")) {
                    chat = newId();
                }
                JSONArray imgs = new JSONArray();
                for (String id : r.str("images").split(",")) {
                    JSONObject img = id.isEmpty() ? null : findImage(id);
                    if (img != null) {
                        imgs.put(pick(img, "medium", "large"));
                    }
                }
                JSONObject m = new JSONObject().put("id", newId()).put("chat_id", chat).put("user_id", me)
                        .put("to_id", r.str("friend")).put("content", r.str("content")).put("classes", "").put("item_data", "")
                        .put("attachment", "").put("imgs", imgs).put("read", "0").put("add_time", now())
                        .put("unix_time", String.valueOf(System.currentTimeMillis() / 1000));
                db.getJSONArray("chats").put(m);
                contact(user, r.str("friend"), chat);
                contact(other, me, chat);
                return new JSONObject().put("data", new JSONObject().put("id", m.getString("id")).put("chat", chat));
            }
            case "status": {
                if (other == null) {
                    throw new Fail("1009", "用户不存在");
                }
                JSONObject entry = contact(user, r.str("friend"), chatId(me, r.str("friend")));
                if (r.str("status").equals("1")) {
                    entry.put("status", "1");
                } else {
                    JSONArray mine = user.getJSONArray("friends");
                    mine.remove(list(mine).indexOf(entry));
                }
                return new JSONObject();
            }
            default: {
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject f : list(user.optJSONArray("friends"))) {
                    JSONObject o = byId("users", "user_id", f.getString("friend_id"));
                    if (o != null && (r.str("status").isEmpty() || f.optString("status").equals(r.str("status")))
                            && o.getString("nickname").contains(r.str("wd"))) {
                        int unread = 0;
                        for (JSONObject m : list(db.getJSONArray("chats"))) {
                            unread += m.getString("user_id").equals(o.getString("user_id")) && m.getString("to_id").equals(me)
                                    && m.getString("read").equals("0") ? 1 : 0;
                        }
                        found.add(new JSONObject().put("user_id", me).put("friend_id", f.getString("friend_id"))
                                .put("nickname", o.getString("nickname")).put("avatar", o.getString("avatar_url"))
                                .put("intro", o.getString("intro")).put("msg_nums", String.valueOf(unread))
                                .put("update_time", f.optString("update_time")).put("last_time", f.optString("update_time"))
                                .put("chat_id", f.optString("chat_id", "0")).put("status", f.optString("status")));
                    }
                }
                return new JSONObject().put("list", page(found, r, 15));
            }
        }
    }

    /** The id of the chat between two users, "0" while they have none. */
    private String chatId(String a, String b) throws Exception {
        for (JSONObject m : list(db.getJSONArray("chats"))) {
            if ((m.getString("user_id").equals(a) && m.getString("to_id").equals(b))
                    || (m.getString("user_id").equals(b) && m.getString("to_id").equals(a))) {
                return m.getString("chat_id");
            }
        }
        return "0";
    }

    /** The user's contact entry for another user, added as a non-friend when missing. */
    private JSONObject contact(JSONObject user, String otherId, String chat) throws Exception {
        JSONArray mine = user.optJSONArray("friends");
        if (mine == null) {
            user.put("friends", mine = new JSONArray());
        }
        for (JSONObject f : list(mine)) {
            if (f.getString("friend_id").equals(otherId)) {
                return f.put("chat_id", chat).put("update_time", now());
            }
        }
        JSONObject f = new JSONObject().put("friend_id", otherId).put("status", "0").put("chat_id", chat).put("update_time", now());
        mine.put(f);
        return f;
    }

    // ---------------------------------------------------------------- moderation

    private JSONObject moderator(Req r) throws Fail {
        JSONObject user = r.login();
        if (!user.optString("role").equals("1")) {
            throw new Fail("1016", "没有管理权限");
        }
        return user;
    }

    /** How long each duration a moderator picks lasts, in hours, by its index; 0 is for ever. */
    private static final int[] DURATION_HOURS = {1, 6, 12, 24, 72, 168, 360, 720, 2160, 4320, 0};

    private static String until(String index) {
        int i = Math.max(0, Math.min(DURATION_HOURS.length - 1, Integer.parseInt(index.isEmpty() ? "0" : index)));
        if (DURATION_HOURS[i] == 0) {
            return "永久";
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() + DURATION_HOURS[i] * 3600000L));
    }

    private JSONObject adminUser(Req r) throws Exception {
        moderator(r);
        JSONObject u = byId("users", "user_id", r.str("user"));
        if (u == null) {
            throw new Fail("1009", "用户不存在");
        }
        switch (r.str("action")) {
            case "detail":
                return new JSONObject().put("data", new JSONObject().put("avatar", u.getString("avatar_url"))
                        .put("nickname", u.getString("nickname")).put("intro", u.getString("intro"))
                        .put("post_nums", String.valueOf(count("posts", "user_id", u.getString("user_id"))))
                        .put("comment_nums", String.valueOf(count("comments", "user_id", u.getString("user_id"))))
                        .put("checkin_nums", u.getString("checkin_nums"))
                        .put("report_nums", String.valueOf(reportsOn(u.getString("user_id"))))
                        .put("reg_time", u.optString("reg_time", "2026-01-01 00:00")).put("visit_time", u.optString("visit_time", now()))
                        .put("ip_address", "127.0.0.1").put("pv_check", u.optString("pv_check", "0")));
            case "nickname":
                u.put("nickname", "用户" + u.getString("user_id")).put("nick_alter", "1");
                return new JSONObject();
            case "intro":
                u.put("intro", "");
                return new JSONObject();
            case "avatar":
                u.put("avatar_url", "");
                return new JSONObject();
            case "suspend":
                u.put("suspended", "1");
                return new JSONObject();
            case "block":
                u.put(r.str("classes").equals("mute") ? "block_time" : "ban_time", until(r.str("time")));
                return new JSONObject();
            default:
                throw new Fail("1001", "参数错误");
        }
    }

    private int reportsOn(String userId) throws Exception {
        int n = 0;
        for (JSONObject rep : list(db.getJSONArray("reports"))) {
            JSONObject item = byId(rep.getString("classes").equals("post") ? "posts" : "comments", "id", rep.getString("id"));
            n += item != null && item.getString("user_id").equals(userId) ? 1 : 0;
        }
        return n;
    }

    private JSONObject adminThread(Req r) throws Exception {
        moderator(r);
        if (r.str("action").equals("comment")) {
            JSONArray all = db.getJSONArray("comments");
            for (int i = all.length() - 1; i >= 0; i--) {
                if (all.getJSONObject(i).getString("id").equals(r.str("comment"))) {
                    all.remove(i);
                    return new JSONObject();
                }
            }
            throw new Fail("1009", "评论不存在");
        }
        if (r.str("action").equals("image")) {
            for (JSONObject p : list(db.getJSONArray("posts"))) {
                JSONArray imgs = p.getJSONArray("imgs");
                for (int i = imgs.length() - 1; i >= 0; i--) {
                    if (imgs.getJSONObject(i).getString("id").equals(r.str("image"))) {
                        imgs.remove(i);
                        return new JSONObject();
                    }
                }
            }
            throw new Fail("1009", "图片不存在");
        }
        JSONObject p = byId("posts", "id", r.str("post"));
        if (p == null) {
            throw new Fail("1009", "帖子不存在");
        }
        switch (r.str("action")) {
            case "detail":
                return new JSONObject().put("data", new JSONObject().put("title", p.getString("title"))
                        .put("content", p.getString("content")).put("imgs", p.getJSONArray("imgs")));
            case "rise":
            case "draw":
                p.put(r.str("action") + "_until", until(r.str("time")));
                p.put("update_time", r.str("action").equals("rise") ? now() : "2000-01-01 00:00:00");
                return new JSONObject();
            case "lock":
                return toggle(p, "is_locked");
            case "classic":
                return toggle(p, "is_classic");
            case "top":
                return toggle(p, "is_top");
            case "remark": {
                JSONArray records = p.optJSONArray("records");
                if (records == null) {
                    p.put("records", records = new JSONArray());
                }
                records.put(new JSONObject().put("nickname", r.user.getString("nickname")).put("add_time", now())
                        .put("remark", r.str("content")).put("single", "0"));
                return new JSONObject();
            }
            case "edit":
                p.put("title", r.str("title")).put("content", r.str("content"));
                return new JSONObject();
            case "delete": {
                JSONArray posts = db.getJSONArray("posts");
                posts.remove(list(posts).indexOf(p));
                db.getJSONArray("deleted").put(new JSONObject().put("id", p.getString("id")).put("reason", r.str("msgs")));
                return new JSONObject();
            }
            default:
                throw new Fail("1001", "参数错误");
        }
    }

    /** Flips a "0"/"1" flag of the post and gives its new value as data.code. */
    private static JSONObject toggle(JSONObject p, String flag) throws Exception {
        String value = p.optString(flag, "0").equals("1") ? "0" : "1";
        p.put(flag, value);
        return new JSONObject().put("data", new JSONObject().put("code", value));
    }

    // ---------------------------------------------------------------- live chat

    /** When each user last looked at the live chat, by user id. */
    private final Map<String, Long> viewers = new ConcurrentHashMap<>();

    private JSONObject cast(Req r) throws Exception {
        if (r.user != null) {
            viewers.put(r.user.getString("user_id"), System.currentTimeMillis());
        }
        String caster = db.optString("caster", "");
        switch (r.str("action")) {
            case "caster": {
                JSONObject u = byId("users", "user_id", caster);
                return new JSONObject().put("data", u == null ? new JSONObject().put("user_id", "").put("nickname", "")
                        .put("avatar", "").put("intro", "") : castUser(u));
            }
            case "users": {
                JSONArray out = new JSONArray();
                for (Map.Entry<String, Long> v : viewers.entrySet()) {
                    if (System.currentTimeMillis() - v.getValue() < 60000) {
                        out.put(castUser(byId("users", "user_id", v.getKey())));
                    }
                }
                return new JSONObject().put("data", out);
            }
            case "msgs": {
                JSONArray out = new JSONArray();
                for (JSONObject m : list(db.getJSONArray("casts"))) {
                    if (Integer.parseInt(m.getString("id")) > r.num("last", 0)) {
                        JSONObject u = byId("users", "user_id", m.getString("user_id"));
                        out.put(pick(m, "id", "user_id", "content", "add_time", "caster_id", "imgs")
                                .put("nickname", u.getString("nickname")).put("avatar", u.getString("avatar_url")));
                    }
                }
                return new JSONObject().put("data", out);
            }
            case "submit": {
                JSONObject user = r.login();
                if (r.str("content").trim().isEmpty()) {
                    throw new Fail("1010", "内容不能为空");
                }
                JSONObject m = new JSONObject().put("id", newId()).put("user_id", user.getString("user_id"))
                        .put("content", r.str("content")).put("add_time", now()).put("imgs", new JSONArray())
                        .put("caster_id", user.getString("user_id").equals(caster) ? "1" : "0");
                db.getJSONArray("casts").put(m);
                return new JSONObject().put("data", new JSONObject().put("id", m.getString("id")));
            }
            case "begin":
                if (!caster.isEmpty() && !caster.equals(r.login().getString("user_id"))) {
                    throw new Fail("1015", "已经有主播了");
                }
                db.put("caster", r.login().getString("user_id"));
                return new JSONObject();
            default:
                throw new Fail("1001", "参数错误");
        }
    }

    private static JSONObject castUser(JSONObject u) throws Exception {
        return new JSONObject().put("user_id", u.getString("user_id")).put("nickname", u.getString("nickname"))
                .put("avatar", u.getString("avatar_url")).put("intro", u.getString("intro"));
    }

    // ---------------------------------------------------------------- the user's own things

    /** A nickname is taken only while the account still has to choose one (nick_alter "1"). */
    private JSONObject profile(Req r) throws Exception {
        JSONObject user = r.login();
        JSONObject reply = new JSONObject();
        if (!r.str("nickname").isEmpty() && user.getString("nick_alter").equals("1")) {
            if (byId("users", "nickname", r.str("nickname")) != null) {
                throw new Fail("1008", "昵称已被使用");
            }
            user.put("nickname", r.str("nickname")).put("nick_alter", "0");
            reply.put("m", r.str("nickname"));
        }
        if (!r.str("intro").isEmpty()) {
            user.put("intro", r.str("intro"));
        }
        if (!r.str("avatarurl").isEmpty()) {
            user.put("avatar_url", r.str("avatarurl"));
        }
        return reply;
    }

    /** A picture sent as URL-safe Base64, kept as an image and attached to what classes names. */
    private JSONObject uploadBase64(Req r) throws Exception {
        JSONObject user = r.login();
        String data = r.str("imgdata").replaceAll("\\s", "").replace('-', '+').replace('_', '/');
        JSONObject img = newImage(java.util.Base64.getDecoder().decode(data), "image.jpg", user);
        String target = r.str("classes").equals("live") ? "casts" : r.str("classes").equals("comment") ? "comments" : null;
        if (target != null) {
            JSONObject item = byId(target, "id", r.str("vid"));
            if (item == null || !item.getString("user_id").equals(user.getString("user_id"))) {
                throw new Fail("1009", "内容不存在");
            }
            item.getJSONArray("imgs").put(img);
        }
        return new JSONObject().put("data", new JSONObject().put("id", img.getString("id")).put("url", img.getString("large")));
    }

    /** Keeps a picture and gives its IMG object, which every size points at. */
    private JSONObject newImage(byte[] data, String name, JSONObject user) throws Exception {
        String url = saveFile(data, name);
        JSONObject img = new JSONObject().put("id", newId()).put("medium", url).put("large", url).put("original", url);
        db.getJSONArray("images").put(new JSONObject(img.toString()).put("user_id", user.getString("user_id")));
        return img;
    }

    private JSONObject userPosts(Req r) throws Exception {
        JSONObject user = r.login();
        if (r.str("action").equals("batch")) {
            removeOwn("posts", r.str("ids"), user);
            return new JSONObject();
        }
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject p : list(db.getJSONArray("posts"))) {
            if (p.getString("user_id").equals(user.getString("user_id"))) {
                mine.add(0, postJson(p, r));
            }
        }
        return new JSONObject().put("list", page(mine, r, 15));
    }

    private JSONObject userComments(Req r) throws Exception {
        JSONObject user = r.login();
        if (r.str("action").equals("batch")) {
            removeOwn("comments", r.str("ids"), user);
            return new JSONObject();
        }
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject c : list(db.getJSONArray("comments"))) {
            if (c.getString("user_id").equals(user.getString("user_id"))) {
                mine.add(0, commentJson(c).put("title", itemTitle(c.getString("item_class"), c.getString("item_id"))));
            }
        }
        return new JSONObject().put("list", page(mine, r, 15));
    }

    /** Removes the listed items of the array that belong to the user. */
    private void removeOwn(String array, String ids, JSONObject user) throws Exception {
        JSONArray a = db.getJSONArray(array);
        for (int i = a.length() - 1; i >= 0; i--) {
            JSONObject o = a.getJSONObject(i);
            if (("," + ids + ",").contains("," + o.getString("id") + ",") && o.getString("user_id").equals(user.getString("user_id"))) {
                a.remove(i);
            }
        }
    }

    private JSONObject collection(Req r) throws Exception {
        JSONObject user = r.login();
        JSONArray mine = user.optJSONArray("collection");
        if (mine == null) {
            user.put("collection", mine = new JSONArray());
        }
        if (r.str("action").equals("list")) {
            List<JSONObject> items = list(mine);
            java.util.Collections.reverse(items);
            return new JSONObject().put("list", page(items, r, 15));
        }
        int at = -1;
        for (int i = 0; i < mine.length(); i++) {
            JSONObject c = mine.getJSONObject(i);
            if (c.getString("item_class").equals(r.str("classes")) && c.getString("item_id").equals(r.str("id"))) {
                at = i;
            }
        }
        if (r.str("action").equals("check")) {
            return new JSONObject().put("data", new JSONObject().put("code", at >= 0 ? "1" : "0"));
        }
        if (at >= 0) {
            mine.remove(at);
        } else {
            String[] info = itemInfo(r.str("classes"), r.str("id"));
            mine.put(new JSONObject().put("item_id", r.str("id")).put("item_class", r.str("classes"))
                    .put("item_name", info[0]).put("item_data", info[1]).put("add_time", now()));
        }
        return new JSONObject().put("data", new JSONObject().put("code", at >= 0 ? "0" : "1"));
    }

    /** The name and the line of description of an item that can be collected or commented on. */
    private String[] itemInfo(String classes, String id) throws Exception {
        JSONObject o;
        if (classes.equals("post")) {
            o = byId("posts", "id", id);
            return o == null ? new String[]{"", ""} : new String[]{o.getString("title"), o.getString("description")};
        }
        if (classes.equals("codex")) {
            o = byId("codex", "id", id);
            return o == null ? new String[]{"", ""} : new String[]{o.getString("name"), o.optString("name_jp")};
        }
        o = byId("articles", "id", id);
        if (o != null && o.getString("classes").equals(classes)) {
            return new String[]{o.getString("title"), o.getString("description")};
        }
        o = byId("pages", "id", id);
        return o == null ? new String[]{"", ""} : new String[]{o.getString("title"), o.optString("description")};
    }

    private String itemTitle(String classes, String id) throws Exception {
        return itemInfo(classes, id)[0];
    }

    /** The user's album: pictures collected from the app's viewers. */
    private JSONObject album(Req r) throws Exception {
        JSONObject user = r.login();
        JSONArray mine = user.optJSONArray("album");
        if (mine == null) {
            user.put("album", mine = new JSONArray());
        }
        switch (r.str("action")) {
            case "add":
                JSONObject img = findImage(r.str("id"));
                if (img == null) {
                    throw new Fail("1009", "图片不存在");
                }
                if (!mine.toString().contains("\"id\":\"" + r.str("id") + "\"")) {
                    mine.put(pick(img, "id", "medium", "large", "original"));
                }
                return new JSONObject();
            case "delete":
                for (int i = mine.length() - 1; i >= 0; i--) {
                    if (mine.getJSONObject(i).getString("id").equals(r.str("id"))) {
                        mine.remove(i);
                    }
                }
                return new JSONObject();
            default:
                List<JSONObject> items = list(mine);
                java.util.Collections.reverse(items);
                return new JSONObject().put("list", page(items, r, 15));
        }
    }

    /** An IMG by its id, among uploaded pictures and those of posts and comments. */
    private JSONObject findImage(String id) throws Exception {
        JSONObject img = byId("images", "id", id);
        for (String array : new String[]{"articles", "posts", "comments"}) {
            for (JSONObject o : list(db.getJSONArray(array))) {
                for (JSONObject i : list(o.optJSONArray("imgs"))) {
                    if (img == null && i.getString("id").equals(id)) {
                        img = i;
                    }
                }
            }
        }
        return img;
    }

    /** A comment as the comment lists show it, with its author and its first replies. */
    JSONObject commentJson(JSONObject c) throws Exception {
        JSONObject author = byId("users", "user_id", c.getString("user_id"));
        JSONArray subs = new JSONArray();
        int subNums = 0;
        for (JSONObject s : list(db.getJSONArray("comments"))) {
            if (s.optString("pid").equals(c.getString("id"))) {
                if (subNums++ < 3) {
                    subs.put(pick(s, "id", "user_id", "add_time", "content", "at_id", "at_name", "item_id", "item_class", "up_nums")
                            .put("nickname", nickname(s.getString("user_id"))).put("avatar", avatar(s.getString("user_id"))));
                }
            }
        }
        return pick(c, "id", "user_id", "add_time", "content", "at_id", "at_name", "floor_id", "item_id", "item_class",
                "up_nums", "attachment", "imgs")
                .put("nickname", author.getString("nickname")).put("avatar", author.getString("avatar_url"))
                .put("forum_level", author.getString("level")).put("forum_role", author.getString("role"))
                .put("forum_seal", author.optString("seal", "0"))
                .put("sub_nums", String.valueOf(subNums)).put("subs", subs);
    }

    private String nickname(String userId) throws Exception {
        JSONObject u = byId("users", "user_id", userId);
        return u == null ? "" : u.getString("nickname");
    }

    private String avatar(String userId) throws Exception {
        JSONObject u = byId("users", "user_id", userId);
        return u == null ? "" : u.getString("avatar_url");
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    // ---------------------------------------------------------------- uploads and files

    /** The upload host: a file, kept and attached to the comment, post or message that b and id name. */
    synchronized JSONObject upload(Multipart m) throws Exception {
        JSONObject reply = new JSONObject().put("t", String.valueOf(System.currentTimeMillis() / 1000))
                .put("u", m.get("sid")).put("d", new JSONObject());
        String userId = sessions.get(m.get("sid"));
        if (userId == null || userId.isEmpty() || m.file == null) {
            return reply.put("s", "0").put("c", "1002").put("m", "请先登录");
        }
        JSONObject user = byId("users", "user_id", userId);
        JSONObject img = newImage(m.file, m.fileName, user);
        String array = m.get("b").equals("comment") ? "comments" : m.get("b").equals("post") ? "posts" : m.get("b").equals("chat") ? "chats" : null;
        JSONObject target = array == null ? null : byId(array, "id", m.get("id"));
        if (target != null && target.getString("user_id").equals(userId)) {
            if (m.get("a").equals("attach")) {
                target.put("attachment", img.getString("large"));
            } else {
                target.getJSONArray("imgs").put(img);
            }
        }
        return reply.put("s", "1").put("c", "1000").put("m", "").put("img", img.getString("large"));
    }

    /** Keeps an uploaded file and gives the URL it is served under. */
    String saveFile(byte[] data, String name) {
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.')) : ".bin";
        String path = "/files/" + newId() + ext;
        files.put(path, data);
        return FILE_HOST + path;
    }

    byte[] file(String path) throws Exception {
        if (files.containsKey(path)) {
            return files.get(path);
        }
        return path.startsWith("/seed/") ? resource("seed/files/" + path.substring(6)) : null;
    }

    static String mimeOf(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".jpg")) return "image/jpeg";
        if (p.endsWith(".gif")) return "image/gif";
        if (p.endsWith(".mp3")) return "audio/mpeg";
        if (p.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    // ---------------------------------------------------------------- helpers

    private String newId() {
        return String.valueOf(++nextId);
    }

    public JSONObject byId(String array, String key, String value) {
        JSONArray a = db.optJSONArray(array);
        for (int i = 0; value != null && a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && value.equals(o.optString(key))) {
                return o;
            }
        }
        return null;
    }

    private int count(String array, String key, String value) throws Exception {
        int n = 0;
        for (JSONObject o : list(db.optJSONArray(array))) {
            if (o.optString(key).equals(value)) {
                n++;
            }
        }
        return n;
    }

    private static boolean matches(JSONObject o, String key, String wanted) {
        return wanted.isEmpty() || wanted.equals(o.optString(key));
    }

    static List<JSONObject> list(JSONArray a) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            out.add(a.getJSONObject(i));
        }
        return out;
    }

    /** Page pn (from 1) of ps items, ps as sent or the default. */
    private static JSONArray page(List<JSONObject> items, Req r, int defaultSize) {
        int ps = r.num("ps", defaultSize);
        int pn = Math.max(1, r.num("pn", 1));
        JSONArray out = new JSONArray();
        for (int i = (pn - 1) * ps; i < Math.min(items.size(), pn * ps); i++) {
            out.put(items.get(i));
        }
        return out;
    }

    private static JSONObject pick(JSONObject o, String... keys) throws Exception {
        JSONObject out = new JSONObject();
        for (String k : keys) {
            out.put(k, o.has(k) ? o.get(k) : "");
        }
        return out;
    }

    private static byte[] resource(String name) throws Exception {
        try (InputStream in = Store.class.getClassLoader().getResourceAsStream(name)) {
            return in == null ? null : StubServer.readAll(in);
        }
    }
}
