// Stands in for the app's backend: API and file domains plus the Aliyun OSS object store, with in-memory state.
package com.torvevel.lyprint.server;

import com.auth.AuthConstant;
import com.core.CoreConstants;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torvevel.lyprint.AppConstants;

import fr.opensagres.poi.xwpf.converter.pdf.PdfConverter;
import fr.opensagres.poi.xwpf.converter.pdf.PdfOptions;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;

/**
 * Replies are {"head":{"ret","msg"},"data"}; ret 2/3 for an expired/unknown or missing jwttoken.
 * SMS codes are written to the log and kept per phone ({@link #smsCode}). Run alone:
 * main(port) or -Dport=.
 */
public class BackendServer {
    static final String BUCKET = "lyprint";
    static final String MOBILE = "bymobile";
    // 同一手机号连续发送超过此数后需要图片验证码
    static final int SMS_LIMIT = 3;
    static final long TOKEN_TTL = 2 * 3600 * 1000L;

    interface Route {
        Object handle(Req r) throws Exception;
    }

    static class Fail extends Exception {
        final int ret;

        Fail(int ret, String msg) {
            super(msg);
            this.ret = ret;
        }
    }

    /** A reply that is not JSON: an image or a file. */
    static class Raw {
        final byte[] bytes;
        final String type;

        Raw(byte[] bytes, String type) {
            this.bytes = bytes;
            this.type = type;
        }
    }

    static class Req {
        final JsonObject p = new JsonObject();
        byte[] body;
        String token;
        String msg = "成功";

        String s(String key) {
            JsonElement e = p.get(key);
            return e == null || e.isJsonNull() ? "" : e.getAsString();
        }

        int i(String key, int def) {
            String v = s(key);
            return v.isEmpty() ? def : Integer.parseInt(v);
        }
    }

    public static class User {
        public String userId, codeId, phone, password, nickName, userPic, sex;
        public boolean disabled;
        // 第三方账号 {account, loginway, name, unionid, openid}
        public final List<JsonObject> thirdParty = new ArrayList<>();
        public final Set<String> follows = new HashSet<>(), shields = new HashSet<>();
    }

    public static class Feed {
        public String feedId, userId, content, createDate;
        public List<String> pics = new ArrayList<>(), labelIds = new ArrayList<>();
        public final Set<String> likers = new HashSet<>();
        public int downloads;
    }

    private final HttpServer http;
    private final String base;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final JsonObject seed;
    private final Map<String, Route> routes = new HashMap<>();
    // 文件域名下的文件和 OSS 对象，key 为路径，如 upload/x.png
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final Map<String, User> users = new LinkedHashMap<>();
    // 新的在前
    public final List<Feed> feeds = new ArrayList<>();
    public final List<JsonObject> printHistory = new ArrayList<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Integer> smsCounts = new HashMap<>();
    private final Map<String, String> captchas = new HashMap<>();
    private final Map<String, Object[]> tokens = new HashMap<>(); // token -> {userId, expiresAt}
    private int nextId = 10000;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("port", "8080"));
        System.out.println("Backend stand-in at " + new BackendServer(port).baseUrl());
    }

    /** Starts on 127.0.0.1:port (0 = a free port). Seed and files are read from stubs/server. */
    public BackendServer(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        Path dir = Paths.get(System.getProperty("stub.server.dir", "stubs/server"));
        seed = JsonParser.parseString(new String(Files.readAllBytes(dir.resolve("seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        for (String path : seedPaths(seed, new ArrayList<>())) {
            Path local = dir.resolve("files").resolve(path);
            files.put(path, Files.exists(local) ? Files.readAllBytes(local)
                    : path.endsWith(".png") ? png(path.substring(path.lastIndexOf('/') + 1), 320, 160)
                    : path.endsWith(".html") ? ("<html><body><h1>" + path + "</h1></body></html>").getBytes(StandardCharsets.UTF_8)
                    : ("placeholder " + path).getBytes(StandardCharsets.UTF_8));
        }
        addAccountRoutes();
        addAppRoutes();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public String baseUrl() {
        return base;
    }

    /** The "pro" domain JSON that points the app at this server; the file domain, like the app's own, has no trailing "/". */
    public String domainJson() {
        return "{\"apiDomain\":\"" + base + "\",\"fileDomain\":\"" + base.substring(0, base.length() - 1) + "\",\"h5Domain\":\"" + base + "h5/\"}";
    }

    public void stop() {
        http.stop(0);
    }

    /** The last SMS code sent to the phone and not used yet. */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** Every access token issued so far expires now. */
    public synchronized void expireTokens() {
        for (Object[] t : tokens.values()) {
            t[1] = 0L;
        }
    }

    // ---------------------------------------------------------------- accounts

    private void addAccountRoutes() {
        routes.put(AuthConstant.URL.GET_SMS_CODE, r -> {
            String phone = r.s("phone");
            if (phone.isEmpty()) throw new Fail(1, "手机号不能为空");
            int count = smsCounts.getOrDefault(phone, 0);
            if (!r.s("captcha").isEmpty()) {
                if (!r.s("captcha").equalsIgnoreCase(captchas.get(phone))) throw new Fail(CoreConstants.REQUEST_RET.PICCODE_INVALID, "图片验证码错误");
                captchas.remove(phone);
                count = 0;
            } else if (count >= SMS_LIMIT) {
                throw new Fail(CoreConstants.REQUEST_RET.SMS_SEND_TOO_MUCH, "短信发送过于频繁，请输入图片验证码");
            }
            smsCounts.put(phone, count + 1);
            String code = String.format("%06d", random.nextInt(1000000));
            smsCodes.put(phone, code);
            System.out.println("[sms] " + phone + " 验证码 " + code);
            return null;
        });
        routes.put(AuthConstant.URL.GET_CAPTCHA.substring(0, AuthConstant.URL.GET_CAPTCHA.indexOf('?')), r -> {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 4; i++) code.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
            captchas.put(r.s("phone"), code.toString());
            return new Raw(png(code.toString(), 120, 48), "image/png");
        });
        routes.put(AuthConstant.URL.LOGIN, r -> {
            User u = byPhone(r.s("account"));
            if (!r.s("password").isEmpty()) {
                if (u == null || !r.s("password").equals(u.password)) throw new Fail(1, "账号或密码错误");
            } else {
                checkCode(r.s("account"), r.s("validatorcode"));
                if (u == null) u = register(r.s("account"), null);
            }
            return login(u);
        });
        // 一键登录的 token 即运营商认证过的手机号
        routes.put(AuthConstant.URL.ONE_KEY_LOGIN, r -> {
            User u = byPhone(r.s("token"));
            return login(u != null ? u : register(r.s("token"), null));
        });
        routes.put(AuthConstant.URL.THIRD_PART_LOGIN, r -> {
            User u = byAccount(r.s("account"), r.s("loginway"));
            if (u == null) {
                if (!r.s("phone").isEmpty()) {
                    checkCode(r.s("phone"), r.s("validatorcode"));
                    u = byPhone(r.s("phone"));
                }
                if (u == null) u = register(r.s("phone").isEmpty() ? null : r.s("phone"), r);
                u.thirdParty.add(account(r));
            }
            return login(u);
        });
        routes.put(AuthConstant.URL.RESET_PASSWORD, r -> {
            checkCode(r.s("account"), r.s("validatorcode"));
            User u = byPhone(r.s("account"));
            if (u == null) throw new Fail(1, "账号不存在");
            u.password = r.s("password");
            return null;
        });
        routes.put(AuthConstant.URL.VERIFY_MOBILE, r -> {
            checkCode(r.s("oldaccount"), r.s("validatorcode"));
            return null;
        });
        routes.put(AuthConstant.URL.BIND_ACCOUNT, r -> {
            User u = user(r);
            if (MOBILE.equals(r.s("loginway"))) {
                checkCode(r.s("account"), r.s("validatorcode"));
                User other = byPhone(r.s("account"));
                if (other != null && other != u) throw new Fail(1, "该手机号已绑定其他账号");
                u.phone = r.s("account");
            } else {
                if (byAccount(r.s("account"), r.s("loginway")) != null) throw new Fail(1, "该账号已绑定");
                u.thirdParty.add(account(r));
            }
            return null;
        });
        routes.put(AuthConstant.URL.UNBIND_ACCOUNT, r -> {
            User u = user(r);
            u.thirdParty.removeIf(a -> a.get("loginway").getAsString().equals(r.s("loginway")));
            return null;
        });
        routes.put(CoreConstants.BaseUrl.GET_TOKEN_URL, r -> {
            User u = byAccount(r.s("account"), r.s("loginway"));
            if (u == null) throw new Fail(1, "账号不存在");
            return tokens(u);
        });
    }

    private void checkCode(String phone, String code) throws Fail {
        if (code.isEmpty() || !code.equals(smsCodes.get(phone))) throw new Fail(1, "验证码错误");
        smsCodes.remove(phone);
    }

    private User byPhone(String phone) {
        return users.values().stream().filter(u -> phone.equals(u.phone)).findFirst().orElse(null);
    }

    private User byAccount(String account, String loginway) {
        if (MOBILE.equals(loginway)) return byPhone(account);
        return users.values().stream().filter(u -> u.thirdParty.stream().anyMatch(a ->
                a.get("account").getAsString().equals(account) && a.get("loginway").getAsString().equals(loginway)))
                .findFirst().orElse(null);
    }

    private JsonObject account(Req r) {
        JsonObject a = new JsonObject();
        for (String key : new String[]{"account", "loginway", "name", "unionid", "openid"}) a.addProperty(key, r.s(key));
        return a;
    }

    /** A new user; profile from a third-party login when given. */
    private User register(String phone, Req profile) {
        User u = new User();
        u.codeId = String.valueOf(nextId++);
        u.userId = "u" + u.codeId;
        u.phone = phone;
        u.nickName = profile != null && !profile.s("name").isEmpty() ? profile.s("name")
                : "用户" + (phone == null ? u.codeId : phone.substring(Math.max(0, phone.length() - 4)));
        u.userPic = profile != null && !profile.s("headpic").isEmpty() ? profile.s("headpic") : url("avatar/" + u.userId + ".png");
        u.sex = profile != null && !profile.s("sex").isEmpty() ? profile.s("sex") : "保密";
        files.put("avatar/" + u.userId + ".png", png(u.nickName, 96, 96));
        users.put(u.userId, u);
        return u;
    }

    private JsonObject login(User u) throws Fail {
        if (u.disabled) throw new Fail(1, "账号已停用");
        JsonObject o = new JsonObject();
        o.add("userInfoDto", userDto(u, u));
        JsonArray accounts = new JsonArray();
        if (u.phone != null) {
            JsonObject m = new JsonObject();
            m.addProperty("account", u.phone);
            m.addProperty("loginway", MOBILE);
            m.addProperty("name", u.phone);
            m.addProperty("isSetupPwd", u.password == null ? 0 : 1);
            accounts.add(m);
        }
        u.thirdParty.forEach(accounts::add);
        o.add("accountInfoDto", accounts);
        o.add("accountStatusDto", new JsonObject());
        o.add("tokenDto", tokens(u));
        return o;
    }

    private JsonObject tokens(User u) {
        String access = UUID.randomUUID().toString();
        tokens.put(access, new Object[]{u.userId, System.currentTimeMillis() + TOKEN_TTL});
        JsonObject t = new JsonObject();
        t.addProperty("accesstoken", access);
        t.addProperty("refreshtoken", UUID.randomUUID().toString());
        return t;
    }

    /** The caller, or ret 3 without a token and ret 2 for an unknown or expired one. */
    private User user(Req r) throws Fail {
        if (r.token == null || r.token.isEmpty()) throw new Fail(CoreConstants.REQUEST_RET.TOKEN_NULL, "token不能为空");
        Object[] t = tokens.get(r.token);
        if (t == null || (long) t[1] < System.currentTimeMillis()) throw new Fail(CoreConstants.REQUEST_RET.TOKEN_INVALID, "token已失效");
        return users.get((String) t[0]);
    }

    /** 0-未关注 1-已关注 2-互相关注 */
    private static int followState(User from, User to) {
        return !from.follows.contains(to.userId) ? 0 : to.follows.contains(from.userId) ? 2 : 1;
    }

    private JsonObject userDto(User viewer, User u) {
        JsonObject o = new JsonObject();
        o.addProperty("userId", u.userId);
        o.addProperty("codeId", u.codeId);
        o.addProperty("nickName", u.nickName);
        o.addProperty("userPic", u.userPic);
        o.addProperty("sex", u.sex);
        o.addProperty("isFriend", followState(viewer, u));
        o.addProperty("isShield", viewer.shields.contains(u.userId) ? 1 : 0);
        return o;
    }

    // ---------------------------------------------------------------- app

    private void addAppRoutes() {
        routes.put(AppConstants.URL.BANNER_LIST, r -> list("banners", "type", r.s("type"), (s, o) -> {
            o.addProperty("pic", url(s.get("pic").getAsString()));
            o.add("jumpType", s.get("jumpType"));
            o.add("jumpVal", s.get("jumpVal"));
        }));
        routes.put(AppConstants.URL.VERSION_LIST, r -> list("versions", "channelName", r.s("channel"), (s, o) -> {
            o.add("channelName", s.get("channelName"));
            o.add("version", s.get("version"));
            o.addProperty("url", url(s.get("url").getAsString()));
        }));
        routes.put(AppConstants.URL.LABEL_LIST, r -> list("labels", "type", r.s("type"), (s, o) -> {
            o.add("id", s.get("id"));
            o.add("name", s.get("name"));
        }));
        routes.put(AppConstants.URL.TUTORIAL_LIST, r -> list("tutorials", "category", r.s("category"), (s, o) -> {
            o.add("title", s.get("title"));
            o.addProperty("coverUrl", url(s.get("cover").getAsString()));
            o.addProperty("contentUrl", url(s.get("content").getAsString()));
        }));
        routes.put(AppConstants.URL.FONT_LIST, r -> list("fonts", null, null, (s, o) -> {
            o.add("name", s.get("name"));
            o.addProperty("icon", url(s.get("icon").getAsString()));
            o.addProperty("url", url(s.get("url").getAsString()));
        }));
        routes.put(AppConstants.URL.WEB_PRINT_INDEX, r -> list("webPrint", null, null, (s, o) -> {
            o.add("name", s.get("name"));
            o.addProperty("icon", url(s.get("icon").getAsString()));
            o.addProperty("url", url(s.get("url").getAsString()));
        }));
        routes.put(AppConstants.URL.USER_STATUS, r -> {
            JsonObject o = new JsonObject();
            User u = user(r);
            o.addProperty("isLogout", u.disabled ? 1 : 0);
            if (u.disabled) r.msg = "账号已停用";
            return o;
        });
        routes.put(AppConstants.URL.USER_INFO, r -> {
            JsonObject o = new JsonObject();
            o.add("userInfoDto", userDto(user(r), target(r)));
            return o;
        });
        routes.put(AppConstants.URL.STATISTICS_INFO, r -> {
            user(r);
            User u = target(r);
            JsonObject o = new JsonObject();
            o.addProperty("fansCount", users.values().stream().filter(f -> f.follows.contains(u.userId)).count());
            o.addProperty("followCount", u.follows.size());
            o.addProperty("feedCount", feeds.stream().filter(f -> f.userId.equals(u.userId)).count());
            o.addProperty("likeCount", feeds.stream().filter(f -> f.likers.contains(u.userId)).count());
            o.addProperty("printCount", printHistory.stream().filter(h -> h.get("userId").getAsString().equals(u.userId)).count());
            o.add("serviceTel", seed.get("serviceTel"));
            String shop = seed.has("shopUrl") ? seed.get("shopUrl").getAsString() : null;
            o.addProperty("shopUrl", shop == null || shop.isEmpty() ? shop : url(shop));
            return o;
        });
        routes.put(AppConstants.URL.ADD_FRIEND, r -> {
            User me = user(r), u = target(r);
            if (me == u) throw new Fail(1, "不能关注自己");
            if (r.i("isFriend", 0) == 0) me.follows.add(u.userId);
            else me.follows.remove(u.userId);
            JsonObject o = new JsonObject();
            o.addProperty("status", followState(me, u));
            return o;
        });
        routes.put(AppConstants.URL.SHIELD_USER, r -> {
            User me = user(r), u = target(r);
            if (r.i("isShield", 0) == 1) me.shields.add(u.userId);
            else me.shields.remove(u.userId);
            return null;
        });
        routes.put(AppConstants.URL.ADD_FEED, r -> {
            User me = user(r);
            Feed f = new Feed();
            f.content = r.s("content");
            r.p.getAsJsonArray("pics").forEach(e -> f.pics.add(e.getAsString()));
            r.p.getAsJsonArray("labelIds").forEach(e -> f.labelIds.add(e.getAsString()));
            if (f.content.isEmpty() && f.pics.isEmpty() && f.labelIds.isEmpty()) throw new Fail(1, "动态内容不能为空");
            f.feedId = "f" + nextId++;
            f.userId = me.userId;
            f.createDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            feeds.add(0, f);
            return null;
        });
        routes.put(AppConstants.URL.DELETE_FEED, r -> {
            Feed f = feed(r.s("feedId"));
            if (!f.userId.equals(user(r).userId)) throw new Fail(1, "只能删除自己的动态");
            feeds.remove(f);
            return null;
        });
        routes.put(AppConstants.URL.FEED_LIKE, r -> {
            User me = user(r);
            Feed f = feed(r.s("feedId"));
            if (r.i("isLike", 0) == 1) f.likers.add(me.userId);
            else f.likers.remove(me.userId);
            return null;
        });
        routes.put("/zuul/api/feed/v1/feed/adddownload", r -> {
            feed(r.s("feedid")).downloads++;
            return null;
        });
        // type 0-最新 1-热门（点赞多的在前），屏蔽的用户不出现
        routes.put(AppConstants.URL.FEED_LIST, r -> {
            User me = user(r);
            String label = r.s("labelId");
            Comparator<Feed> order = r.i("type", 0) == 1 ? Comparator.comparingInt((Feed f) -> -f.likers.size()) : (a, b) -> 0;
            return feedPage(me, r, f -> !me.shields.contains(f.userId) && (label.isEmpty() || f.labelIds.contains(label)), order);
        });
        routes.put(AppConstants.URL.USER_FEED_LIST, r -> feedPage(user(r), r, f -> f.userId.equals(r.s("userId")), (a, b) -> 0));
        routes.put(AppConstants.URL.FAVORITE_FEED_LIST, r -> {
            User me = user(r);
            return feedPage(me, r, f -> f.likers.contains(me.userId), (a, b) -> 0);
        });
        routes.put(AppConstants.URL.UPLOAD_FILE, r -> {
            user(r);
            return urlOf(store("upload/", r.s("fileName"), r.body));
        });
        routes.put(AppConstants.URL.WORD_TO_PDF, r -> {
            user(r);
            byte[] pdf;
            try {
                pdf = wordToPdf(r.s("fileName"), r.body);
            } catch (Exception e) {
                e.printStackTrace();
                throw new Fail(1, "文档转换失败");
            }
            return urlOf(store("pdf/", "x.pdf", pdf));
        });
        routes.put(AppConstants.URL.SAVE_PRINT_HISTORY, r -> {
            JsonObject h = r.p.deepCopy();
            h.addProperty("userId", user(r).userId);
            h.addProperty("createDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            printHistory.add(0, h);
            return null;
        });
        // OSS 临时凭证：endPoint 和 bucket 指向本服务器
        routes.put(CoreConstants.URLS.GET_OSSTOKEN, r -> {
            user(r);
            SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            gmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            JsonObject oss = new JsonObject();
            oss.addProperty("endPoint", base.substring(0, base.length() - 1));
            oss.addProperty("bucket", BUCKET);
            oss.addProperty("dir", "upload");
            JsonObject paramMap = new JsonObject();
            paramMap.add("OSS", oss);
            JsonObject o = new JsonObject();
            o.addProperty("accessKeyId", "STS." + UUID.randomUUID().toString().replace("-", ""));
            o.addProperty("accessKeySecret", UUID.randomUUID().toString().replace("-", ""));
            o.addProperty("securityToken", UUID.randomUUID().toString());
            o.addProperty("expiration", gmt.format(new Date(System.currentTimeMillis() + 3600 * 1000L)));
            o.add("paramMap", paramMap);
            return o;
        });
    }

    interface Mapper {
        void map(JsonObject seedItem, JsonObject out);
    }

    /** Seed entries of one kind whose field equals value (all when field is null). */
    private JsonArray list(String kind, String field, String value, Mapper mapper) {
        JsonArray out = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray(kind)) {
            JsonObject s = e.getAsJsonObject();
            if (field != null && !s.get(field).getAsString().equals(value)) continue;
            JsonObject o = new JsonObject();
            mapper.map(s, o);
            out.add(o);
        }
        return out;
    }

    private User target(Req r) throws Fail {
        User u = users.get(r.s("userId"));
        if (u == null) throw new Fail(1, "用户不存在");
        return u;
    }

    private Feed feed(String feedId) throws Fail {
        return feeds.stream().filter(f -> f.feedId.equals(feedId)).findFirst().orElseThrow(() -> new Fail(1, "动态不存在"));
    }

    /** Page pageIndex (from 1) of the matching feeds, continuing after lastId when it is in the list. */
    private JsonArray feedPage(User viewer, Req r, Predicate<Feed> filter, Comparator<Feed> order) {
        List<Feed> list = feeds.stream().filter(filter).sorted(order).collect(Collectors.toList());
        int size = r.i("pageSize", 20), index = r.i("pageIndex", 1);
        int start = Math.max(0, (index - 1) * size);
        for (int i = 0; index > 1 && i < list.size(); i++) {
            if (list.get(i).feedId.equals(r.s("lastId"))) start = i + 1;
        }
        JsonArray out = new JsonArray();
        for (Feed f : list.subList(Math.min(start, list.size()), Math.min(start + size, list.size()))) {
            out.add(feedDto(viewer, f));
        }
        return out;
    }

    private JsonObject feedDto(User viewer, Feed f) {
        User author = users.get(f.userId);
        JsonObject o = new JsonObject();
        o.addProperty("feedId", f.feedId);
        o.addProperty("userId", f.userId);
        o.addProperty("userPic", author.userPic);
        o.addProperty("userName", author.nickName);
        o.addProperty("createDate", f.createDate);
        o.addProperty("content", f.content);
        o.addProperty("htmlUrl", "pages/community/pages/feed-detail/index?feedid=" + f.feedId);
        JsonObject labels = new JsonObject();
        for (JsonElement e : seed.getAsJsonArray("labels")) {
            JsonObject l = e.getAsJsonObject();
            if (f.labelIds.contains(l.get("id").getAsString())) labels.add(l.get("name").getAsString(), l.get("id"));
        }
        o.add("labelMap", labels);
        JsonArray pics = new JsonArray();
        for (String pic : f.pics) {
            JsonObject p = new JsonObject();
            p.addProperty("pic", pic);
            pics.add(p);
        }
        o.add("picDto", pics);
        o.add("smallPicDto", pics);
        o.add("feedCommentDto", new JsonArray());
        o.addProperty("commentNum", 0);
        o.addProperty("likeNum", f.likers.size());
        o.addProperty("isLike", f.likers.contains(viewer.userId) ? 1 : 0);
        o.addProperty("downLoadNum", f.downloads);
        o.addProperty("states", followState(viewer, author));
        return o;
    }

    /** .docx through the served XWPF-to-PDF converter; .doc by its paragraphs' text. */
    static byte[] wordToPdf(String fileName, byte[] word) throws Exception {
        XWPFDocument docx;
        if (fileName.toLowerCase().endsWith(".docx")) {
            docx = new XWPFDocument(new ByteArrayInputStream(word));
        } else {
            docx = new XWPFDocument();
            docx.createStyles();
            // A4，边距 2 cm
            CTSectPr page = docx.getDocument().getBody().addNewSectPr();
            page.addNewPgSz().setW(BigInteger.valueOf(11906));
            page.getPgSz().setH(BigInteger.valueOf(16838));
            CTPageMar margin = page.addNewPgMar();
            BigInteger cm2 = BigInteger.valueOf(1134);
            margin.setTop(cm2);
            margin.setBottom(cm2);
            margin.setLeft(cm2);
            margin.setRight(cm2);
            try (WordExtractor doc = new WordExtractor(new ByteArrayInputStream(word))) {
                for (String text : doc.getParagraphText()) docx.createParagraph().createRun().setText(text.trim());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfConverter.getInstance().convert(docx, out, PdfOptions.create());
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- files and HTTP

    private String store(String dir, String fileName, byte[] bytes) {
        int dot = fileName.lastIndexOf('.');
        String path = dir + UUID.randomUUID().toString().replace("-", "") + (dot < 0 ? "" : fileName.substring(dot).toLowerCase());
        files.put(path, bytes);
        return path;
    }

    private String url(String path) {
        return path.contains("://") ? path : base + path;
    }

    private JsonObject urlOf(String path) {
        JsonObject o = new JsonObject();
        o.addProperty("url", url(path));
        return o;
    }

    private static List<String> seedPaths(JsonElement e, List<String> out) {
        if (e.isJsonObject()) e.getAsJsonObject().entrySet().forEach(en -> seedPaths(en.getValue(), out));
        else if (e.isJsonArray()) e.getAsJsonArray().forEach(x -> seedPaths(x, out));
        else if (e.isJsonPrimitive() && e.getAsString().matches("[\\w-]+/[\\w./-]+\\.\\w+")) out.add(e.getAsString());
        return out;
    }

    static byte[] png(String text, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x3C78FF));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h / 3));
        g.drawString(text, 8, h * 2 / 3);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            // "//zuul/..." (a base URL ending in "/" plus a path) parses as an authority
            URI uri = ex.getRequestURI();
            String path = ((uri.getRawAuthority() != null ? "/" + uri.getRawAuthority() : "") + uri.getRawPath()).replaceAll("/{2,}", "/");
            Route route = routes.get(path);
            Object reply;
            if (route != null) {
                Req r = new Req();
                String query = uri.getRawQuery();
                for (String pair : query == null ? new String[0] : query.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) r.p.addProperty(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
                r.body = ex.getRequestBody().readAllBytes();
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.contains("json") && r.body.length > 0) {
                    JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()
                            .forEach(en -> r.p.add(en.getKey(), en.getValue()));
                }
                r.token = ex.getRequestHeaders().getFirst("jwttoken");
                reply = reply(route, r);
            } else {
                reply = object(ex, decode(path.substring(1)));
            }
            if (reply instanceof Raw) {
                send(ex, 200, ((Raw) reply).type, ((Raw) reply).bytes);
            } else if (reply == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json;charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable t) {
            t.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized Object reply(Route route, Req r) throws Exception {
        JsonObject head = new JsonObject();
        Object data = null;
        try {
            data = route.handle(r);
            if (data instanceof Raw) return data;
            head.addProperty("ret", 0);
            head.addProperty("msg", r.msg);
        } catch (Fail f) {
            head.addProperty("ret", f.ret);
            head.addProperty("msg", f.getMessage());
        }
        JsonObject o = new JsonObject();
        o.add("head", head);
        o.add("data", gson.toJsonTree(data));
        return o;
    }

    /** OSS object PUT/GET (path /bucket/key) and files under the file domain (path /key). */
    private Object object(HttpExchange ex, String key) throws IOException {
        if (key.startsWith(BUCKET + "/")) key = key.substring(BUCKET.length() + 1);
        // Any PUT is stored without checking a signature or security token, whereas OSS rejects a
        // request whose Authorization header does not match the credentials.
        if ("PUT".equals(ex.getRequestMethod())) {
            byte[] bytes = ex.getRequestBody().readAllBytes();
            files.put(key, bytes);
            // The ETag is built from a name-based UUID, which is an MD5 of the bytes with its
            // version and variant bits overwritten. It is upper-cased and quoted. OSS gives the
            // plain uppercase MD5 for a simple upload, so the two values differ in those bits.
            ex.getResponseHeaders().set("ETag", "\"" + UUID.nameUUIDFromBytes(bytes).toString().replace("-", "").toUpperCase() + "\"");
            ex.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString());
            return new Raw(new byte[0], "text/plain");
        }
        byte[] bytes = files.get(key);
        // For a key that is not stored, null leads handle to send 404 with a plain-text "not
        // found" body. OSS answers a GET of a missing object with 404 and an XML error whose code
        // is NoSuchKey.
        if (bytes == null) return null;
        String type = key.endsWith(".png") ? "image/png" : key.endsWith(".pdf") ? "application/pdf"
                : key.endsWith(".html") ? "text/html;charset=utf-8" : "application/octet-stream";
        return new Raw(bytes, type);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
