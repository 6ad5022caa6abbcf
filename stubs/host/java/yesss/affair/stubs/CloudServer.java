package yesss.affair.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import yesss.affair.Common.Entity.CloudObject;
import yesss.affair.Common.Entity.GetVersionResult;
import yesss.affair.Common.Function.JsonUtil;

/**
 * A stand-in for the real cloud service, which cannot be had: a small working server on 127.0.0.1
 * that answers the app's YesssCloud client (HTTP POST, form fields, one path per call).
 * Per private code it keeps the uploaded data, merging each upload's lists into what it holds by
 * Guid (the newer LastUpdateTime wins); it keeps the suggestions it receives; the version checks,
 * the download file and the sponsor link come from the fields below. Everything is in memory.
 * Start: main(port) or -Dcloud.port, default 8765 (the app's cloud_server_url); main also reads
 * -Dcloud.latestVersion, -Dcloud.updateMessage and -Dcloud.sponsorLink.
 */
public class CloudServer {
    public static String LatestVersion = "";    //空: 版本检查回复空串
    public static String UpdateMessage = "";
    public static String SponsorLink = "";
    public static byte[] ApkBytes = "yesss stub apk file".getBytes(StandardCharsets.UTF_8);

    static final Map<String, CloudObject> data = new ConcurrentHashMap<String, CloudObject>();
    static final List<Map<String, String>> suggestions = new CopyOnWriteArrayList<Map<String, String>>();
    HttpServer server;

    /** Each received suggestion's form fields: content, contact, author, fVersion. */
    public static List<Map<String, String>> getSuggestions() {
        return suggestions;
    }

    /** What is held for a private code, or null. */
    public static CloudObject getData(String code) {
        return data.get(code);
    }

    /** Forgets the uploaded data and suggestions. */
    public static void clear() {
        data.clear();
        suggestions.clear();
    }

    public CloudServer start(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    void handle(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        int status = 200;
        byte[] body;
        try {
            body = path.equals("/apk/yesss.apk") ? ApkBytes
                    : answer(path, readForm(ex.getRequestBody())).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    String answer(String path, Map<String, String> form) throws Exception {
        String code = form.containsKey("code") ? form.get("code") : form.get("privateCode");
        switch (path) {
            case "/DownLoad":
                CloudObject held = data.get(code);
                if (held == null) return "[E]私有码 " + code + " 在云端没有数据,请先上传";
                return "[S]" + JsonUtil.objectToJson(held);
            case "/Upload":
                CloudObject co;
                try {
                    co = JsonUtil.jsonToObject(form.get("json"), CloudObject.class);
                } catch (Exception e) {
                    return "上传数据格式错误:" + e.getMessage();
                }
                merge(code, co, Integer.parseInt(form.get("deadLine")));
                return "";
            case "/GetData":
                return data.containsKey(code) ? JsonUtil.objectToJson(data.get(code)) : "";
            case "/Suggest":
                suggestions.add(form);
                return "S";
            case "/GetSponsorLink":
                return SponsorLink;
            case "/CheckUpdate":
                if (LatestVersion.isEmpty()) return "";
                return LatestVersion + "|" + apkUrl() + "|" + UpdateMessage;
            case "/CheckUpdateV2":
                if (LatestVersion.isEmpty()) return "";
                GetVersionResult r = new GetVersionResult();
                r.issuccess = 1;
                r.version = LatestVersion;
                r.url = apkUrl();
                r.message = UpdateMessage;
                return JsonUtil.objectToJson(r);
        }
        throw new Exception("unknown path " + path);
    }

    String apkUrl() {
        return "http://127.0.0.1:" + getPort() + "/apk/yesss.apk";
    }

    static synchronized void merge(String code, CloudObject co, int deadLine) throws Exception {
        CloudObject held = data.get(code);
        if (held == null) {
            held = new CloudObject();
            data.put(code, held);
        }
        held.UserName = co.UserName;
        held.PassWord = co.PassWord;
        held.PrivateCode = code;
        held.Remark = co.Remark;
        held.UploadDate = co.UploadDate;
        held.DeadLine = deadLine;
        mergeList(held.lstAffairType, co.lstAffairType);
        mergeList(held.lstAffair, co.lstAffair);
        mergeList(held.lstDiary, co.lstDiary);
        mergeList(held.lstGoal, co.lstGoal);
    }

    /** Adds each incoming item, or replaces the held one with the same Guid unless the held one is newer. */
    static <T> void mergeList(List<T> held, List<T> incoming) throws Exception {
        if (incoming == null) return;
        for (T item : incoming) {
            int found = -1;
            for (int i = 0; i < held.size(); i++) {
                if (String.valueOf(field(item, "Guid")).equals(String.valueOf(field(held.get(i), "Guid")))) {
                    found = i;
                    break;
                }
            }
            if (found < 0) {
                held.add(item);
                continue;
            }
            Date mine = (Date) field(held.get(found), "LastUpdateTime");
            Date theirs = (Date) field(item, "LastUpdateTime");
            if (mine == null || (theirs != null && !theirs.before(mine))) held.set(found, item);
        }
    }

    static Object field(Object o, String name) throws Exception {
        return o.getClass().getField(name).get(o);
    }

    static Map<String, String> readForm(InputStream in) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : buf.toString("UTF-8").split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("cloud.port", 8765);
        LatestVersion = System.getProperty("cloud.latestVersion", LatestVersion);
        UpdateMessage = System.getProperty("cloud.updateMessage", UpdateMessage);
        SponsorLink = System.getProperty("cloud.sponsorLink", SponsorLink);
        new CloudServer().start(port);
        System.out.println("CloudServer (stand-in cloud service) on http://127.0.0.1:" + port + "/");
    }
}
