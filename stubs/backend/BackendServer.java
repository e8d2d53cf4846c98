/*
 * Stand-in for the app's backend, which cannot be had. Written from the app's callers (the URL
 * strings and the reply parsers under src/main/java) and shared/specs/server-api.md.
 * JDK HttpServer only, on http://127.0.0.1:18089/. Seed data: seed.txt beside this file; audio and
 * images are the placeholder.mp3 / placeholder.jpg beside it. State lives in memory and is saved to
 * <dataDir>/state.txt (read back when a run reuses that dir); uploaded avatars go to <dataDir>/userimg.
 * Run alone: cd <project root> && java stubs/backend/BackendServer.java [dataDir]
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackendServer implements HttpHandler {
    public static final int PORT = 18089;
    public static final String BASE = "http://127.0.0.1:" + PORT + "/";
    private static final String BR = "<br>";
    private static final int PAGE_SIZE = 20;
    private static final String HTML = "text/html; charset=utf-8";
    private static final String MP3 = "audio/mpeg";
    private static final String JPG = "image/jpeg";

    // user row: user|username|netname|grade|score|sign|signday|imgurl|vip|messages received
    private static final int U_ID = 1, U_NET = 2, U_GRADE = 3, U_SCORE = 4, U_SIGN = 5, U_DAY = 6, U_IMG = 7, U_VIP = 8, U_RECV = 9;

    private static HttpServer server;
    private static ExecutorService pool;

    // read-only seed; rows as in seed.txt (field 0 is the row tag)
    private final Map<String, String[]> words = new LinkedHashMap<>();
    private final Map<String, String[]> books = new LinkedHashMap<>();
    private final Map<String, String[]> stories = new LinkedHashMap<>();
    private final Set<String> builtins = new HashSet<>();
    // state, saved to state.txt
    private final Map<String, String[]> users = new LinkedHashMap<>();
    private final List<String[]> follows = new ArrayList<>();
    private final List<String[]> messages = new ArrayList<>();
    private final List<String[]> lnhistory = new ArrayList<>();
    private final List<String[]> games = new ArrayList<>();
    private final List<String[]> feedback = new ArrayList<>();
    private int nextId = 1;
    private boolean changed;

    private final File dataDir;
    private final byte[] mp3;
    private final byte[] jpg;

    public static synchronized HttpServer start(File dataDir) throws IOException {
        stop();
        BackendServer backend = new BackendServer(dataDir);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", backend);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.start();
        return server;
    }

    public static HttpServer start() throws IOException {
        return start(Files.createTempDirectory("backend").toFile());
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
            server = null;
        }
    }

    public static void main(String[] args) throws IOException {
        File dir = args.length > 0 ? new File(args[0]) : Files.createTempDirectory("backend").toFile();
        start(dir);
        System.out.println("backend stand-in on " + BASE + " (data dir " + dir.getAbsolutePath() + ")");
    }

    private BackendServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        dataDir.mkdirs();
        mp3 = asset("placeholder.mp3");
        jpg = asset("placeholder.jpg");
        for (String line : new String(asset("seed.txt"), StandardCharsets.UTF_8).split("\n")) {
            if (line.length() > 0 && !line.startsWith("#")) {
                addRow(line.split("\\|", -1));
            }
        }
        File state = new File(dataDir, "state.txt");
        if (state.exists()) {
            users.clear();
            follows.clear();
            messages.clear();
            lnhistory.clear();
            games.clear();
            feedback.clear();
            for (String line : new String(Files.readAllBytes(state.toPath()), StandardCharsets.UTF_8).split("\n")) {
                if (line.length() > 0) {
                    addRow(line.split("\t", -1));
                }
            }
        }
    }

    // The seed files are read from the classpath if they are on it, else from stubs/backend under
    // the working directory (or the folder named by -Dbackend.home).
    private static byte[] asset(String name) throws IOException {
        InputStream in = BackendServer.class.getResourceAsStream(name);
        if (in == null) {
            in = new FileInputStream(new File(System.getProperty("backend.home", "stubs/backend"), name));
        }
        try (InputStream is = in) {
            return is.readAllBytes();
        }
    }

    private void addRow(String[] f) {
        switch (f[0]) {
            case "word": words.put(f[1], f); break;
            case "book": books.put(f[1], f); break;
            case "story": stories.put(f[1], f); break;
            case "builtin":
                // built-in keys get five words in turn from the word list
                List<String> all = new ArrayList<>(words.keySet());
                String[] keys = f[2].split(",");
                for (int i = 0; i < keys.length; i++) {
                    StringBuilder sb = new StringBuilder();
                    for (int j = 0; j < 5; j++) {
                        sb.append(j > 0 ? "," : "").append(all.get((i * 5 + j) % all.size()));
                    }
                    stories.put(keys[i], new String[]{"story", keys[i], f[1], keys[i], keys[i], "0", sb.toString()});
                    builtins.add(keys[i]);
                }
                break;
            case "user": users.put(f[U_ID], f); break;
            case "follow": follows.add(f); break;
            case "sixin":
                messages.add(f);
                nextId = Math.max(nextId, num(f[1]) + 1);
                break;
            case "ln": lnhistory.add(f); break;
            case "game": games.add(f); break;
            case "feed": feedback.add(f); break;
            default: break;
        }
    }

    private void save() throws IOException {
        StringBuilder sb = new StringBuilder();
        List<String[]> rows = new ArrayList<>(users.values());
        rows.addAll(follows);
        rows.addAll(messages);
        rows.addAll(lnhistory);
        rows.addAll(games);
        rows.addAll(feedback);
        for (String[] r : rows) {
            sb.append(String.join("\t", r)).append('\n');
        }
        Files.write(new File(dataDir, "state.txt").toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static final class Reply {
        int code = 200;
        String type;
        byte[] body;

        Reply(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }

    private static Reply text(String s) {
        return new Reply(HTML, s.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex);
            synchronized (this) {
                r = route(path.startsWith("/") ? path.substring(1) : path, p, ex);
                if (changed) {
                    save();
                    changed = false;
                }
            }
        } catch (Exception e) {
            r = new Reply("text/plain; charset=utf-8", ("server error: " + e).getBytes(StandardCharsets.UTF_8));
            r.code = 500;
        }
        if (r == null) {
            r = new Reply("text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            r.code = 404;
        }
        byte[] body = r.body;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (r.code == 200 && MP3.equals(r.type)) {
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            if (range != null && range.startsWith("bytes=") && range.indexOf(',') < 0) {
                String[] se = range.substring(6).split("-", -1);
                int from = se[0].isEmpty() ? Math.max(0, body.length - num(se[1])) : num(se[0]);
                int to = se[0].isEmpty() || se[1].isEmpty() ? body.length - 1 : Math.min(num(se[1]), body.length - 1);
                if (from <= to) {
                    ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
                    body = Arrays.copyOfRange(body, from, to + 1);
                    r.code = 206;
                }
            }
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    // Query and url-encoded form fields; '&' separates, never ';', and '+' stays a '+'.
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        String ctype = ex.getRequestHeaders().getFirst("Content-Type");
        if ("POST".equals(ex.getRequestMethod()) && ctype != null && ctype.contains("x-www-form-urlencoded")) {
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void parseForm(String s, Map<String, String> p) {
        if (s == null) {
            return;
        }
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                p.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
            }
        }
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    // User text is stored so that it cannot break a key=value reply.
    private static String clean(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("<br>", " ").replace(";", "；").replace("=", "＝")
                .replace("\r", " ").replace("\n", " ").replace("\t", " ").trim();
    }

    private static int num(String s) {
        try {
            return s != null && s.matches("[0-9]{1,9}") ? Integer.parseInt(s) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String now(String fmt) {
        return new SimpleDateFormat(fmt).format(new Date());
    }

    private String ok() {
        changed = true;
        return "success";
    }

    private Reply route(String path, Map<String, String> p, HttpExchange ex) throws IOException {
        if (path.startsWith("api/")) {
            String s = api(path.substring(4), p);
            return s == null ? null : text(s);
        }
        String[] parts = path.split("/");
        String file = parts[parts.length - 1];
        String base = file.contains(".") ? file.substring(0, file.lastIndexOf('.')) : file;
        switch (parts[0]) {
            case "tts":
                return new Reply(MP3, mp3);
            case "wordlist":
                // <id>.html is the preview, <id>-all.html the stored list: both carry the full records
                return parts.length == 2 && file.endsWith(".html") ? wrap(wordList(base.replaceFirst("-all$", ""))) : null;
            case "wordvoice":
                return parts.length == 2 && file.endsWith(".zip") ? voiceZip(base) : null;
            case "examplevoice": {
                String[] w = parts.length == 2 && file.endsWith(".mp3") ? findWord(base) : null;
                return w != null && w[7].length() > 0 ? new Reply(MP3, mp3) : null;
            }
            case "wordpic": {
                String[] w = parts.length == 2 && file.endsWith(".jpg") ? findWord(base) : null;
                return w != null && w[5].equals("1") ? new Reply(JPG, jpg) : null;
            }
            case "bookface":
                return parts.length == 2 && file.endsWith(".jpg") && books.containsKey(base) ? new Reply(JPG, jpg) : null;
            case "userimg":
                return parts.length == 2 ? userImage(file) : null;
            case "drawable":
                return path.equals("drawable/upload/upload-file.ashx") ? upload(ex) : null;
            case "story":
                return story(parts, file, base);
            case "write":
                return parts.length == 3 && file.endsWith(".html") ? writeSample(parts[1], base) : null;
            default:
                return null;
        }
    }

    private static Reply wrap(String s) {
        return s == null ? null : text(s);
    }

    private String api(String name, Map<String, String> p) {
        String me = p.getOrDefault("username", "");
        switch (name) {
            case "config": {
                Set<String> types = new LinkedHashSet<>();
                for (String[] b : books.values()) {
                    types.add(b[3]);
                }
                return "booktype=" + String.join(",", types) + ";serversion=99.0;adtype=0;sounetword=0;"
                        + "enaddress=" + BASE + "tts?lan=uk&text=zlqword&spd=2;"
                        + "amaddress=" + BASE + "tts?lan=en&text=zlqword&spd=2;";
            }
            case "get_userinfo": {
                String[] u = users.get(me);
                if (u == null) {
                    return "";
                }
                return "sixincount=" + u[U_RECV] + ";viptag=" + u[U_VIP] + ";score=" + u[U_SCORE] + ";sign=" + u[U_SIGN]
                        + ";signday=" + u[U_DAY] + ";fanscount=" + countFollows(2, me) + ";scarecount=" + countFollows(1, me)
                        + ";imgurl=" + u[U_IMG] + ";";
            }
            case "get_ta_userinfo": {
                String[] u = users.get(me);
                if (u == null) {
                    return "";
                }
                return "netname=" + u[U_NET] + ";grade=" + u[U_GRADE] + ";sign=" + u[U_SIGN] + ";score=" + u[U_SCORE]
                        + ";fansnum=" + countFollows(2, me) + ";imgurl=" + u[U_IMG] + ";";
            }
            case "get_user_rank": {
                int score = num(p.get("score"));
                int rank = 1;
                for (String[] u : users.values()) {
                    if (num(u[U_SCORE]) > score) {
                        rank++;
                    }
                }
                return "" + rank;
            }
            case "get_top_userlist": {
                List<String[]> list = new ArrayList<>();
                for (String[] u : users.values()) {
                    if (u[U_NET].length() > 0) {
                        list.add(u);
                    }
                }
                list.sort((a, b) -> num(b[U_SCORE]) - num(a[U_SCORE]));
                return userPage(list, num(p.get("page")));
            }
            case "get_fanslist": {
                // usertype 1: my fans; 2: the users I follow. Newest first.
                boolean fans = "1".equals(p.get("usertype"));
                String id = p.getOrDefault("userid", "");
                List<String[]> list = new ArrayList<>();
                for (int i = follows.size() - 1; i >= 0; i--) {
                    String[] f = follows.get(i);
                    String[] u = users.get(fans ? f[1] : f[2]);
                    if (u != null && (fans ? f[2] : f[1]).equals(id)) {
                        list.add(u);
                    }
                }
                return userPage(list, num(p.get("page")));
            }
            case "save_user_fans": {
                String fan = p.getOrDefault("fansuser", ""), con = p.getOrDefault("conuser", "");
                if (fan.isEmpty() || con.isEmpty() || fan.equals(con)) {
                    return "fail: missing user";
                }
                user(fan);
                if (findFollow(fan, con) == null) {
                    follows.add(new String[]{"follow", fan, con, now("yyyy-MM-dd HH:mm")});
                }
                return ok();
            }
            case "del_user_fans":
                follows.remove(findFollow(p.getOrDefault("fansuser", ""), p.getOrDefault("conuser", "")));
                return ok();
            case "save_lnhistory":
                lnhistory.add(new String[]{"ln", clean(me), clean(p.get("netname")), clean(p.get("grade")), clean(p.get("bookid")),
                        clean(p.get("bookname")), clean(p.get("lntype")), "" + num(p.get("score")), now("yyyy-MM-dd HH:mm")});
                return ok();
            case "get_lnhistory": {
                StringBuilder sb = new StringBuilder();
                int n = 0;
                for (int i = lnhistory.size() - 1; i >= 0 && n < 50; i--) {
                    String[] l = lnhistory.get(i);
                    if (me.isEmpty() || me.equals(l[1])) {
                        sb.append("bookname=").append(l[5]).append(";username=").append(l[1]).append(";netname=").append(l[2])
                                .append(";grade=").append(l[3]).append(";lntype=").append(l[6]).append(";lntime=").append(l[8])
                                .append(";bookid=").append(l[4]).append(";score=").append(l[7]).append(";").append(BR);
                        n++;
                    }
                }
                return sb.toString();
            }
            case "get_sixinlist": {
                // sixin row: sixin|id|sendusername|sendnetname|recvusername|recvnetname|title|content|date
                String from = p.get("sendname");
                StringBuilder sb = new StringBuilder();
                for (int i = messages.size() - 1; i >= 0; i--) {
                    String[] m = messages.get(i);
                    if (m[4].equals(me) && (from == null || from.equals(m[2]))) {
                        sb.append("id=").append(m[1]).append(";title=").append(m[6]).append(";sendusername=").append(m[2])
                                .append(";sendnetname=").append(m[3]).append(";sixindate=").append(m[8]).append(";").append(BR);
                    }
                }
                return sb.toString();
            }
            case "get_sixincnt": {
                String[] m = findMessage(p.get("id"));
                if (m == null) {
                    return null;
                }
                return "id=" + m[1] + ";title=" + m[6] + ";sendusername=" + m[2] + ";sendnetname=" + m[3] + ";recvusername=" + m[4]
                        + ";recvnetname=" + m[5] + ";content=" + m[7] + ";sixindate=" + m[8] + ";" + BR;
            }
            case "del_sixin":
                messages.remove(findMessage(p.get("id")));
                return ok();
            case "save_sixin": {
                String from = clean(p.get("sendusername")), to = clean(p.get("recvusername"));
                if (from.isEmpty() || to.isEmpty()) {
                    return "fail: missing user";
                }
                addMessage(from, clean(p.get("sendnetname")), to, clean(p.get("recvnetname")), clean(p.get("title")), clean(p.get("content")));
                return ok();
            }
            case "get_vipinfo": {
                String[] u = users.get(me);
                boolean vip = u != null && u[U_VIP].equals("1");
                return "<b>会员状态：</b>" + (vip ? "VIP会员" : "普通用户") + "<br>VIP可下载全部绘本和课文语音。";
            }
            case "save_reguser": {
                String net = clean(p.get("netname"));
                if (me.isEmpty() || net.isEmpty()) {
                    return "fail: empty username or netname";
                }
                String[] u = user(me);
                boolean first = u[U_NET].isEmpty();
                u[U_NET] = net;
                u[U_GRADE] = clean(p.get("grade"));
                if (first) {
                    welcome(u);
                }
                return ok();
            }
            case "save_userscore":
            case "save_userscoresign": {
                if (me.isEmpty()) {
                    return "fail: empty username";
                }
                String[] u = user(me);
                u[U_SCORE] = "" + num(p.get("score"));
                if (name.equals("save_userscoresign")) {
                    String day = p.getOrDefault("signday", "");
                    // kept as sent, so the day the app reports is the day the server shows
                    u[U_SIGN] = "" + num(p.get("sign"));
                    u[U_DAY] = clean(day);
                }
                return ok();
            }
            case "savefeed_back": {
                // feed|kind|username|title|content|word|time; a word-error report names the word after 单词：
                String title = clean(p.get("title")), content = clean(p.get("content"));
                boolean wrong = title.equals("单词纠错反馈");
                String word = "";
                if (wrong && content.startsWith("单词：")) {
                    int end = content.indexOf('；');
                    word = content.substring(3, end > 0 ? end : content.length());
                }
                feedback.add(new String[]{"feed", wrong ? "worderror" : "feedback", clean(me), title, content, word, now("yyyy-MM-dd HH:mm")});
                return ok();
            }
            case "book_list": {
                StringBuilder sb = new StringBuilder();
                for (String[] b : books.values()) {
                    sb.append("bookid=").append(b[1]).append(";bookname=").append(b[2]).append(";booktype=").append(b[3])
                            .append(";bookface=").append(b[1]).append(".jpg;wordnum=").append(b[6].split(",").length)
                            .append(";bookfrom=").append(b[5]).append(";grade=").append(b[4]).append(";").append(BR);
                }
                return sb.toString();
            }
            case "word_list":
            case "word_listall":
                return wordList(p.getOrDefault("bookid", ""));
            case "get_wordex_list": {
                String[] b = books.get(p.getOrDefault("bookid", ""));
                StringBuilder sb = new StringBuilder();
                for (String w : b == null ? new String[0] : b[6].split(",")) {
                    String[] r = words.get(w);
                    sb.append("wordname=").append(r[1]).append(";engexample=").append(r[7]).append(";chexample=").append(r[8])
                            .append(";others=").append(r[9]).append(";").append(BR);
                }
                return sb.toString();
            }
            case "get_wordex_info": {
                String req = p.getOrDefault("wordname", "");
                String[] r = findWord(req);
                return r == null ? "" : "wordname=" + req + ";engexample=" + r[7] + ";chexample=" + r[8] + ";others=" + r[9] + ";";
            }
            case "get_word_info": {
                String[] r = findWord(p.getOrDefault("wordname", ""));
                if (r == null) {
                    return "";
                }
                String bookid = "SYSBOOK_DIY";
                for (String[] b : books.values()) {
                    if (Arrays.asList(b[6].split(",")).contains(r[1])) {
                        bookid = b[1];
                        break;
                    }
                }
                return "wordname=" + r[1] + ";worddesc=" + r[2] + ";engvoice=" + r[3] + ";amvoice=" + r[4] + ";havepic=" + r[5]
                        + ";engexample=" + r[7] + ";chexample=" + r[8] + ";others=" + r[9] + ";bookid=" + bookid + ";";
            }
            case "word_info_page": {
                String[] r = findWord(p.getOrDefault("word", ""));
                String inner = r == null ? "<p>未找到</p>" : "<h3>" + r[1] + "</h3><p>英 " + r[3] + "　美 " + r[4] + "</p><p>" + r[2]
                        + "</p><p>" + r[7] + "</p><p>" + r[8] + "</p><p>" + r[9] + "</p>";
                return "<html><head><meta charset=\"utf-8\"></head><body>" + inner + "</body></html>";
            }
            case "story_list":
                return storyList(p.getOrDefault("bookid", ""));
            case "story_words": {
                String key = p.getOrDefault("storyid", "");
                String[] st = stories.get(key);
                if (st == null) {
                    return null;
                }
                StringBuilder sb = new StringBuilder();
                for (String w : st[6].split(",")) {
                    wordRecord(sb, words.get(w), key).append(";remark=;wordstate=0;teststate=1;voicesrc=0;").append(BR);
                }
                return sb.toString();
            }
            case "get_maxgmscore": {
                // game row: game|username|netname|gametype|gameid|gamename|score
                int best = 0;
                for (String[] g : games) {
                    if (g[3].equals(p.get("gametype")) && g[4].equals(p.get("gameid"))) {
                        best = Math.max(best, num(g[6]));
                    }
                }
                return "score=" + best + ";";
            }
            case "save_maxgmscore": {
                String type = clean(p.get("gametype")), game = clean(p.get("gameid"));
                if (me.isEmpty() || game.isEmpty()) {
                    return "fail: missing user or game";
                }
                String[] row = null;
                for (String[] g : games) {
                    if (g[1].equals(me) && g[3].equals(type) && g[4].equals(game)) {
                        row = g;
                    }
                }
                if (row == null) {
                    row = new String[]{"game", clean(me), "", type, game, "", "0"};
                    games.add(row);
                }
                row[2] = clean(p.get("netname"));
                row[5] = clean(p.get("gamename"));
                row[6] = "" + Math.max(num(row[6]), num(p.get("score")));
                return ok();
            }
            case "get_gmtoplist": {
                String game = p.getOrDefault("gameid", "");
                List<String[]> list = new ArrayList<>();
                for (String[] g : games) {
                    if (g[3].equals(p.get("gametype")) && (game.isEmpty() || g[4].equals(game))) {
                        list.add(g);
                    }
                }
                list.sort((a, b) -> num(b[6]) - num(a[6]));
                StringBuilder sb = new StringBuilder();
                for (String[] g : list.subList(0, Math.min(50, list.size()))) {
                    sb.append("username=").append(g[1]).append(";netname=").append(g[2]).append(";gameid=").append(g[4])
                            .append(";score=").append(g[6]).append(";gamename=").append(g[5]).append(";").append(BR);
                }
                return sb.toString();
            }
            case "save_imginfo": {
                String id = p.getOrDefault("userid", "");
                if (id.isEmpty()) {
                    return "fail: empty userid";
                }
                user(id)[U_IMG] = clean(p.get("filepath"));
                return ok();
            }
            default:
                return null;
        }
    }

    // Gets or creates a user (score, sign and vip 0).
    private String[] user(String id) {
        String[] u = users.get(id);
        if (u == null) {
            u = new String[]{"user", clean(id), "", "", "0", "0", "", "", "0", "0"};
            users.put(id, u);
        }
        return u;
    }

    // A newly registered user gets a follower, a system welcome and a message from a demo user.
    private void welcome(String[] u) {
        addMessage("system", "系统消息", u[U_ID], u[U_NET], "欢迎", "欢迎加入，每天坚持背单词！");
        String[] demo1 = users.get("ENGDEMO0001"), demo2 = users.get("ENGDEMO0002");
        if (demo1 != null) {
            follows.add(new String[]{"follow", demo1[U_ID], u[U_ID], now("yyyy-MM-dd HH:mm")});
        }
        if (demo2 != null) {
            addMessage(demo2[U_ID], demo2[U_NET], u[U_ID], u[U_NET], "你好", "一起学英语吧！");
        }
    }

    private void addMessage(String from, String fromNet, String to, String toNet, String title, String content) {
        messages.add(new String[]{"sixin", "" + nextId++, from, fromNet, to, toNet, title, content, now("yyyy-MM-dd HH:mm")});
        String[] u = user(to);
        u[U_RECV] = "" + (num(u[U_RECV]) + 1);
    }

    private String[] findMessage(String id) {
        for (String[] m : messages) {
            if (m[1].equals(id)) {
                return m;
            }
        }
        return null;
    }

    private String[] findFollow(String fan, String con) {
        for (String[] f : follows) {
            if (f[1].equals(fan) && f[2].equals(con)) {
                return f;
            }
        }
        return null;
    }

    // column 1: how many the user follows; column 2: how many follow the user
    private int countFollows(int column, String id) {
        int n = 0;
        for (String[] f : follows) {
            if (f[column].equals(id)) {
                n++;
            }
        }
        return n;
    }

    private String userPage(List<String[]> list, int page) {
        int from = Math.max(0, page - 1) * PAGE_SIZE;
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < Math.min(from + PAGE_SIZE, list.size()); i++) {
            String[] u = list.get(i);
            sb.append("userid=").append(u[U_ID]).append(";username=").append(u[U_NET]).append(";score=").append(u[U_SCORE])
                    .append(";sign=").append(u[U_SIGN]).append(";fansnum=").append(countFollows(2, u[U_ID]))
                    .append(";grade=").append(u[U_GRADE]).append(";imgurl=").append(u[U_IMG]).append(";").append(BR);
        }
        if (from + PAGE_SIZE >= list.size()) {
            sb.append("endtag=1;");
        }
        return sb.toString();
    }

    // Exact spelling first, then any case.
    private String[] findWord(String w) {
        String[] r = words.get(w.trim());
        if (r == null) {
            for (String[] x : words.values()) {
                if (x[1].equalsIgnoreCase(w.trim())) {
                    return x;
                }
            }
        }
        return r;
    }

    // The fields a word record of the word and story-word lists starts with, up to havepic.
    private static StringBuilder wordRecord(StringBuilder sb, String[] r, String bookid) {
        return sb.append("wordname=").append(r[1]).append(";worddesc=").append(r[2]).append(";bookid=").append(bookid)
                .append(";engvoice=").append(r[3]).append(";amvoice=").append(r[4]).append(";havepic=").append(r[5]);
    }

    private String wordList(String bookid) {
        String[] b = books.get(bookid);
        if (b == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String w : b[6].split(",")) {
            String[] r = words.get(w);
            wordRecord(sb, r, bookid).append(";remark=").append(r[6]).append(";").append(BR);
        }
        return sb.toString();
    }

    // Stories whose type code starts with the asked code (R gives RA, RB and RC); the app lists its
    // built-in keys itself.
    private String storyList(String code) {
        StringBuilder sb = new StringBuilder();
        for (String[] st : stories.values()) {
            if (st[2].startsWith(code) && !builtins.contains(st[1])) {
                sb.append("keytitle=").append(st[1]).append(";entitle=").append(st[3]).append(";chtitle=").append(st[4])
                        .append(";wordtag=1;viptag=").append(st[5]).append(";").append(BR);
            }
        }
        return sb.toString();
    }

    private Reply userImage(String file) throws IOException {
        File f = new File(new File(dataDir, "userimg"), file);
        if (f.isFile() && f.getName().equals(file)) {
            return new Reply(JPG, Files.readAllBytes(f.toPath()));
        }
        for (String[] u : users.values()) {
            if (u[U_IMG].equals(file)) {
                return new Reply(JPG, jpg);
            }
        }
        return null;
    }

    // Book voices: <f>/<word>.mp3 (British) and <f>1/<word>.mp3 (American), f = first letter; the
    // words of a story are asked for as <keytitle>WORD.zip.
    private Reply voiceZip(String id) throws IOException {
        String list;
        if (books.containsKey(id)) {
            list = books.get(id)[6];
        } else if (id.endsWith("WORD") && stories.containsKey(id.substring(0, id.length() - 4))) {
            list = stories.get(id.substring(0, id.length() - 4))[6];
        } else {
            return null;
        }
        List<String> names = new ArrayList<>();
        for (String w : list.split(",")) {
            String f = w.substring(0, 1).toLowerCase();
            names.add(f + "/" + w + ".mp3");
            names.add(f + "1/" + w + ".mp3");
        }
        return zip(names, mp3);
    }

    private static Reply zip(List<String> names, byte[] content) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            for (String n : names) {
                zos.putNextEntry(new ZipEntry(n));
                zos.write(content);
                zos.closeEntry();
            }
        }
        return new Reply("application/zip", bos.toByteArray());
    }

    // story/story-<code>.html, story/<k0>/en|ch|all/<key>.html, story/<k0>/voice/<key>.mp3|.zip,
    // story/<k0>/all/<key>.zip and story/H/<key>/<key>.jpg. A story's lines (pages for H) are the
    // example sentences of its words.
    private Reply story(String[] parts, String file, String key) throws IOException {
        if (parts.length == 2 && file.startsWith("story-") && file.endsWith(".html")) {
            return text(storyList(key.substring(6)));
        }
        String[] st = stories.get(key);
        if (parts.length != 4 || st == null || !key.startsWith(parts[1])) {
            return null;
        }
        List<String[]> lines = new ArrayList<>();
        for (String w : st[6].split(",")) {
            lines.add(words.get(w));
        }
        String kind = parts[2] + "/" + file.substring(key.length());
        StringBuilder sb = new StringBuilder();
        List<String> names = new ArrayList<>();
        switch (kind) {
            case "en/.html":
            case "ch/.html":
                for (String[] r : lines) {
                    sb.append("<p>").append(parts[2].equals("en") ? r[7] : r[8]).append("</p>");
                }
                return text(sb.toString());
            case "all/.html":
                for (String[] r : lines) {
                    sb.append("ENTXT=").append(r[7].replace("<strong>", "").replace("</strong>", ""))
                            .append(";CHTXT=").append(r[8]).append(";").append(BR);
                }
                return text(sb.toString());
            case "voice/.mp3":
                return new Reply(MP3, mp3);
            case "voice/.zip":
                // <key>.mp3 for the whole text, <key>/<i>.mp3 for line or page i
                names.add(key + ".mp3");
                for (int i = 0; i < lines.size(); i++) {
                    names.add(key + "/" + i + ".mp3");
                }
                return zip(names, mp3);
            case "all/.zip":
                for (int i = 0; i < lines.size(); i++) {
                    names.add(key + "/" + i + ".jpg");
                }
                return zip(names, jpg);
            default:
                return parts[2].equals(key) && file.equals(key + ".jpg") ? new Reply(JPG, jpg) : null;
        }
    }

    // write/<key[0..1]>/<key>.html: a writing sample as plain text, the English examples of the
    // story's words, one a line.
    private Reply writeSample(String prefix, String key) {
        String[] st = stories.get(key);
        if (st == null || prefix.length() != 2 || !key.startsWith(prefix)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String w : st[6].split(",")) {
            sb.append(words.get(w)[7].replace("<strong>", "").replace("</strong>", "")).append('\n');
        }
        return text(sb.toString());
    }

    // Avatar upload: the one multipart part "picture" is kept as userimg/<generated>.jpg.
    private Reply upload(HttpExchange ex) throws IOException {
        String ctype = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = ex.getRequestBody().readAllBytes();
        String name = "";
        int b = ctype == null ? -1 : ctype.indexOf("boundary=");
        if (b >= 0) {
            String raw = new String(body, StandardCharsets.ISO_8859_1);
            String boundary = "\r\n--" + ctype.substring(b + 9).replace("\"", "").trim();
            int start = raw.indexOf("\r\n\r\n");
            int end = raw.indexOf(boundary, start);
            if (start >= 0 && end > start) {
                File dir = new File(dataDir, "userimg");
                dir.mkdirs();
                name = "u" + System.currentTimeMillis() + ".jpg";
                Files.write(new File(dir, name).toPath(), Arrays.copyOfRange(body, start + 4, end));
            }
        }
        String json = name.isEmpty() ? "{\"state\":\"fail\",\"msg\":\"\"}" : "{\"state\":\"success\",\"msg\":\"" + name + "\"}";
        return new Reply("application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }
}
