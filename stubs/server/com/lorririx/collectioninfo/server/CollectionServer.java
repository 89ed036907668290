// STAND-IN for the app's server (http://203.0.113.10/collection/), for tests and the local start only.
// It is NOT part of the app: a small in-memory re-implementation of the server's API.
package com.lorririx.collectioninfo.server;

import com.alibaba.fastjson.JSON;
import com.lorririx.collectioninfo.model.AppActivityInfo;
import com.lorririx.collectioninfo.model.AppActivitySkeleton;
import com.lorririx.collectioninfo.model.AppComment;
import com.lorririx.collectioninfo.model.AppReponse;
import com.lorririx.collectioninfo.model.AppUser;
import com.lorririx.collectioninfo.model.ImageHolder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * In-memory stand-in for the collection server. Point the app at it with the JVM proxy settings
 * http.proxyHost=127.0.0.1 / http.proxyPort=getPort(); every path under /collection/ is served here.
 */
public final class CollectionServer {
    private static final String JSON_TYPE = "application/json; charset=UTF-8";
    /** "男生人数:N   女生人数:M" as IssueActivity appends it; half- or full-width colon. */
    private static final Pattern FELLOWSHIP = Pattern.compile(
            "男生人数\\s*[:：]\\s*(\\d+)\\s*女生人数\\s*[:：]\\s*(\\d+)");
    private static final String ACTIVITY_IMG = "upload/img/activityImage/";
    private static final String FACE_IMG = "upload/img/UserLicense/";

    private static final String MSG_MISSING = "缺少参数";
    private static final String MSG_NO_STUDENT = "该学号未注册";
    private static final String MSG_BAD_PASSWORD = "密码错误";
    private static final String MSG_TAKEN = "学号已注册";
    private static final String MSG_NO_USER = "用户不存在";
    private static final String MSG_NO_ACTIVITY = "活动不存在";
    private static final String MSG_BAD_TYPE = "类型错误";
    private static final String MSG_BAD_TIME = "时间格式错误";
    private static final String MSG_EMPTY = "内容不能为空";
    private static final String MSG_NOT_OWNER = "不是你发布的活动";

    private static final class User {
        String id, studentID, password, phone, academic, name, faceUrl, type;
    }

    private static final class Activity {
        String id, userID, title, content;
        long seq, created, implement;
        int type, browseCount, male, female;
        final List<String> images = new ArrayList<String>();
        final List<Comment> comments = new ArrayList<Comment>();
    }

    private static final class Comment {
        String userID, content;
        long seq, created;
    }

    private static final Comparator<Activity> NEWEST_FIRST = new Comparator<Activity>() {
        public int compare(Activity a, Activity b) { return Long.compare(b.seq, a.seq); }
    };

    // ---- the store; every access holds its monitor ----
    private final Object store = new Object();
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, Activity> activities = new LinkedHashMap<String, Activity>();
    private final Map<String, Set<String>> saves = new HashMap<String, Set<String>>(); // userID -> activityIDs
    private final Map<String, byte[]> activityImages = new HashMap<String, byte[]>();
    private final Map<String, byte[]> faceImages = new HashMap<String, byte[]>();
    private long nextSeq = 1; // ids of users, activities and comments share one counter

    private HttpServer server;
    private ExecutorService pool;

    private CollectionServer() {
    }

    /** Binds 127.0.0.1 on a free port and starts serving. */
    public static CollectionServer start() {
        final CollectionServer s = new CollectionServer();
        try {
            s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "collection-server");
            t.setDaemon(true);
            return t;
        });
        s.server.setExecutor(s.pool);
        s.server.createContext("/collection/", s::handle);
        s.server.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /**
     * Seeds an account directly (e.g. type "0" society or "1" faculty, which "reg" cannot create).
     * Returns the new userID, or null when the student ID is taken.
     */
    public String addUser(String studentID, String password, String phone, String name, String type) {
        synchronized (store) {
            if (findByStudentID(studentID) != null) return null;
            return newUser(studentID, password, phone, "", name, type).id;
        }
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String rest = path.startsWith("/collection/") ? path.substring("/collection/".length()) : "";
            if (rest.startsWith(ACTIVITY_IMG)) {
                sendImage(ex, activityImages, rest.substring(ACTIVITY_IMG.length()));
            } else if (rest.startsWith(FACE_IMG)) {
                sendImage(ex, faceImages, rest.substring(FACE_IMG.length()));
            } else if (rest.equals("uploadimg")) {
                send(ex, upload(ex), JSON_TYPE, "{\"success\":true}".getBytes(StandardCharsets.UTF_8));
            } else {
                Map<String, String> p = parseForm(ex.getRequestURI().getRawQuery());
                p.putAll(parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
                Object reply;
                synchronized (store) {
                    reply = dispatch(rest, p);
                }
                if (reply == null) {
                    send(ex, 404, "text/plain; charset=UTF-8", "Not Found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, JSON_TYPE, JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** Sends status with the body; a status other than 200 sends its JSON/text body too. */
    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private void sendImage(HttpExchange ex, Map<String, byte[]> images, String name) throws IOException {
        byte[] bytes;
        synchronized (store) {
            bytes = images.get(name);
        }
        if (bytes == null) {
            send(ex, 404, "text/plain; charset=UTF-8", "Not Found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "image/png", bytes);
        }
    }

    /** uploadimg?id=&type=(0 activity picture | 1 user face)&fileName=, body = the picture. Returns the status. */
    private int upload(HttpExchange ex) throws IOException {
        Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        String id = q.get("id"), type = q.get("type"), name = q.get("fileName");
        if (!"POST".equals(ex.getRequestMethod()) || isEmpty(id) || isEmpty(name) || body.length == 0
                || name.contains("/") || name.contains("\\") || !("0".equals(type) || "1".equals(type))) {
            return 400;
        }
        synchronized (store) {
            if ("0".equals(type)) {
                Activity a = activities.get(id);
                if (a == null) return 404;
                activityImages.put(name, body);
                a.images.add(name);
            } else {
                User u = users.get(id);
                if (u == null) return 404;
                if (u.faceUrl != null && !u.faceUrl.equals(name)) faceImages.remove(u.faceUrl);
                faceImages.put(name, body);
                u.faceUrl = name;
            }
        }
        return 200;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String s) throws IOException {
        Map<String, String> m = new HashMap<String, String>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return m;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static <T extends AppReponse> T fail(T r, String msg) {
        r.setSuccess(false);
        r.setErrMessage(msg);
        return r;
    }

    // ------------------------------------------------------------------ the API (store lock held)

    /** Returns the reply bean, or null for an unknown path. */
    private Object dispatch(String op, Map<String, String> p) {
        String id = p.get("id");
        switch (op) {
            case "login": {
                String sid = p.get("studentID"), pw = p.get("password");
                if (isEmpty(sid) || pw == null) return fail(new AppUser(), MSG_MISSING);
                User u = findByStudentID(sid);
                if (u == null) return fail(new AppUser(), MSG_NO_STUDENT);
                if (!pw.equals(u.password)) return fail(new AppUser(), MSG_BAD_PASSWORD);
                return userBean(u, true);
            }
            case "reg": {
                String sid = p.get("studentID"), pw = p.get("password"), name = p.get("name");
                if (isEmpty(sid) || isEmpty(pw) || isEmpty(name)) return fail(new AppUser(), MSG_MISSING);
                if (findByStudentID(sid) != null) return fail(new AppUser(), MSG_TAKEN);
                return userBean(newUser(sid, pw, p.get("phone"), p.get("academic"), name, "2"), true);
            }
            case "getuserinfobyid": {
                User u = id == null ? null : users.get(id);
                return u == null ? fail(new AppUser(), MSG_NO_USER) : userBean(u, true);
            }
            case "modifypersonalinfo": {
                User u = id == null ? null : users.get(id);
                String type = p.get("modifyType"), info = p.get("info");
                if (u == null) return fail(new AppUser(), MSG_NO_USER);
                if (isEmpty(info)) return fail(new AppUser(), MSG_EMPTY);
                if ("1".equals(type)) u.name = info;
                else if ("2".equals(type)) u.password = info;
                else if ("3".equals(type)) u.phone = info;
                else return fail(new AppUser(), MSG_BAD_TYPE);
                return userBean(u, true);
            }
            case "releaseactivity":
                return release(id, p);
            case "getallactivitytoshow": {
                String type = p.get("type");
                List<AppActivitySkeleton> list = new ArrayList<AppActivitySkeleton>();
                for (Activity a : newestFirst(activities.values())) {
                    if (type == null || type.equals(String.valueOf(a.type))) list.add(skeleton(a));
                }
                return list;
            }
            case "getactivityinfo": {
                Activity a = activities.get(String.valueOf(p.get("activity_id")));
                if (a == null) return fail(new AppActivityInfo(), MSG_NO_ACTIVITY);
                a.browseCount++;
                return info(a);
            }
            case "enshrine": {
                Activity a = activities.get(String.valueOf(p.get("activityID")));
                if (id == null || !users.containsKey(id)) return fail(new AppReponse(), MSG_NO_USER);
                if (a == null) return fail(new AppReponse(), MSG_NO_ACTIVITY);
                Set<String> s = saves.get(id);
                if (s == null) saves.put(id, s = new LinkedHashSet<String>());
                s.add(a.id);
                return ok(new AppReponse());
            }
            case "getenshrine": {
                List<Activity> saved = new ArrayList<Activity>();
                Set<String> s = id == null ? null : saves.get(id);
                if (s != null) for (String aid : s) if (activities.containsKey(aid)) saved.add(activities.get(aid));
                Collections.reverse(saved); // most recently saved first
                return skeletons(saved);
            }
            case "deletemyenshrine": {
                if (id == null || !users.containsKey(id)) return fail(new AppReponse(), MSG_NO_USER);
                Set<String> s = saves.get(id);
                if (s != null) s.remove(p.get("activityID")); // removing an absent save is fine (idempotent)
                return ok(new AppReponse());
            }
            case "releasecomment": {
                Activity a = activities.get(String.valueOf(p.get("activityID")));
                String content = p.get("content");
                if (id == null || !users.containsKey(id)) return fail(new AppReponse(), MSG_NO_USER);
                if (a == null) return fail(new AppReponse(), MSG_NO_ACTIVITY);
                if (isEmpty(content)) return fail(new AppReponse(), MSG_EMPTY);
                Comment c = new Comment();
                c.seq = nextSeq++;
                c.userID = id;
                c.content = content;
                c.created = System.currentTimeMillis();
                a.comments.add(c);
                return ok(new AppReponse());
            }
            case "getallmyreleased": {
                List<Activity> mine = new ArrayList<Activity>();
                for (Activity a : newestFirst(activities.values())) if (a.userID.equals(id)) mine.add(a);
                return skeletons(mine);
            }
            case "deletemyreleased": {
                Activity a = activities.get(String.valueOf(p.get("activityID")));
                if (a == null) return fail(new AppActivitySkeleton(), MSG_NO_ACTIVITY);
                if (!a.userID.equals(id)) return fail(new AppActivitySkeleton(), MSG_NOT_OWNER);
                AppActivitySkeleton s = skeleton(a);
                activities.remove(a.id);
                for (Set<String> set : saves.values()) set.remove(a.id);
                for (String img : a.images) activityImages.remove(img);
                return s;
            }
            case "getallmsg": {
                List<Comment> all = new ArrayList<Comment>();
                for (Activity a : activities.values()) if (a.userID.equals(id)) all.addAll(a.comments);
                Collections.sort(all, new Comparator<Comment>() {
                    public int compare(Comment x, Comment y) { return Long.compare(y.seq, x.seq); }
                });
                List<AppComment> list = new ArrayList<AppComment>();
                for (Comment c : all) list.add(commentBean(c));
                return list;
            }
            default:
                return null;
        }
    }

    private Object release(String id, Map<String, String> p) {
        User u = id == null ? null : users.get(id);
        String title = p.get("title"), content = p.get("content"), time = p.get("time"), type = p.get("type");
        if (u == null) return fail(new AppActivitySkeleton(), MSG_NO_USER);
        if (isEmpty(title) || content == null) return fail(new AppActivitySkeleton(), MSG_EMPTY);
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        fmt.setLenient(false);
        Date when;
        try {
            when = fmt.parse(String.valueOf(time).trim());
        } catch (ParseException e) {
            return fail(new AppActivitySkeleton(), MSG_BAD_TIME);
        }
        int t;
        try {
            t = Integer.parseInt(String.valueOf(type).trim());
        } catch (NumberFormatException e) {
            t = -1;
        }
        if (t < 0 || t > 3) return fail(new AppActivitySkeleton(), MSG_BAD_TYPE);
        Activity a = new Activity();
        a.seq = nextSeq++;
        a.id = String.valueOf(a.seq);
        a.userID = u.id;
        a.title = title;
        a.content = content;
        a.type = t;
        a.created = System.currentTimeMillis();
        a.implement = when.getTime();
        if (t == 3) {
            Matcher m = FELLOWSHIP.matcher(content);
            if (m.find()) {
                a.male = Integer.parseInt(m.group(1));
                a.female = Integer.parseInt(m.group(2));
            }
        }
        activities.put(a.id, a);
        return skeleton(a);
    }

    // ------------------------------------------------------------------ records -> beans

    private User findByStudentID(String studentID) {
        for (User u : users.values()) if (u.studentID.equals(studentID)) return u;
        return null;
    }

    private User newUser(String studentID, String password, String phone, String academic, String name, String type) {
        User u = new User();
        u.id = String.valueOf(nextSeq++);
        u.studentID = studentID;
        u.password = password;
        u.phone = phone;
        u.academic = academic;
        u.name = name;
        u.type = type;
        users.put(u.id, u);
        return u;
    }

    private static <T extends AppReponse> T ok(T r) {
        r.setSuccess(true);
        return r;
    }

    /** withPassword false for users embedded as authors (the app only checks its own account's password). */
    private static AppUser userBean(User u, boolean withPassword) {
        AppUser b = ok(new AppUser());
        b.setUserID(u.id);
        b.setStudengID(u.studentID);
        b.setPhone(u.phone);
        b.setName(u.name);
        b.setPassword(withPassword ? u.password : null);
        b.setFaceUrl(u.faceUrl);
        b.setType(u.type);
        return b;
    }

    private static List<Activity> newestFirst(Iterable<Activity> in) {
        List<Activity> list = new ArrayList<Activity>();
        for (Activity a : in) list.add(a);
        Collections.sort(list, NEWEST_FIRST);
        return list;
    }

    private List<AppActivitySkeleton> skeletons(List<Activity> in) {
        List<AppActivitySkeleton> out = new ArrayList<AppActivitySkeleton>();
        for (Activity a : in) out.add(skeleton(a));
        return out;
    }

    private AppActivitySkeleton skeleton(Activity a) {
        int saved = 0;
        for (Set<String> s : saves.values()) if (s.contains(a.id)) saved++;
        AppActivitySkeleton s = ok(new AppActivitySkeleton());
        s.setActivityID(a.id);
        s.setTitle(a.title);
        s.setImageUrl(a.images.isEmpty() ? null : a.images.get(0));
        s.setBrowseCount(a.browseCount);
        s.setCommentCount(a.comments.size());
        s.setEnshrineCount(saved);
        s.setCreateTime(new Date(a.created));
        s.setImplementTime(new Date(a.implement));
        s.setMaleCount(a.male);
        s.setFemaleCount(a.female);
        return s;
    }

    private AppComment commentBean(Comment c) {
        AppComment b = new AppComment();
        b.setContent(c.content);
        User u = users.get(c.userID);
        b.setUser(u == null ? null : userBean(u, false));
        b.setCreateTime(new Date(c.created));
        return b;
    }

    private AppActivityInfo info(Activity a) {
        AppActivityInfo b = ok(new AppActivityInfo());
        b.setActivityID(a.id);
        b.setTitle(a.title);
        b.setContent(a.content);
        User u = users.get(a.userID);
        b.setUser(u == null ? null : userBean(u, false));
        b.setCreateTime(new Date(a.created));
        b.setImplementTime(new Date(a.implement));
        List<AppComment> comments = new ArrayList<AppComment>();
        for (Comment c : a.comments) comments.add(commentBean(c)); // oldest first
        b.setComments(comments);
        List<ImageHolder> images = new ArrayList<ImageHolder>();
        for (String name : a.images) {
            ImageHolder h = new ImageHolder();
            h.setImageUrl(name);
            images.add(h);
        }
        b.setImageUrls(images);
        return b;
    }
}
