/*
 * Stand-in for the app's HTTP server (the api200 API that NetworkManager, RechargeUtil, RemindNetUtil,
 * HistoryNetUtil and HomeActivity's update check post to), on the JDK's own HTTP server. It keeps in
 * memory accounts keyed by mobile (password, token, profile), each account's patients, medicines,
 * reminders, dose history and wallet. It cannot send text messages: an SMS code is printed to its output
 * and kept for smsCode(mobile). Billing: /Pingpp/pay makes a charge that stays unpaid, so the balance
 * never rises. Replies: {"status":1|-1|0,"message":...,"data":{...}}; -1 means an unknown token.
 * Alone: java ... com.server.AppServer <port> (see README "Server stand-in").
 */
package com.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AppServer {
    static final String PREFIX = "/api200";
    private static final JsonObject DATA = JsonParser.parseString(ServerData.JSON).getAsJsonObject();

    private final HttpServer http;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextUserId = 1;

    /** One account; lists are keyed by name (patients, medicines) or createdAt (reminders). */
    static class Account {
        String mobile, password, token, userId, nickName, age;
        int gender;
        BigDecimal balance = BigDecimal.ZERO;
        final List<JsonObject> changes = new ArrayList<>();
        final Map<String, JsonObject> patients = new LinkedHashMap<>();
        final Map<String, JsonObject> medicines = new LinkedHashMap<>();
        final Map<String, JsonObject> records = new LinkedHashMap<>();
        final List<JsonObject> history = new ArrayList<>();
        final List<JsonObject> charges = new ArrayList<>();

        JsonObject info() {
            JsonObject o = new JsonObject();
            o.addProperty("userId", userId);
            o.addProperty("mobile", mobile);
            o.addProperty("nickName", nickName);
            o.addProperty("age", age);
            o.addProperty("gender", gender);
            o.addProperty("token", token);
            return o;
        }
    }

    /** A refused request: answered with status 0 and this message. */
    static class Refused extends Exception {
        Refused(String message) {
            super(message);
        }
    }

    private AppServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1 (port 0 picks a free port). */
    public static AppServer start(int port) throws IOException {
        AppServer server = new AppServer(port);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        AppServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("App server stand-in at " + server.baseUrl());
    }

    /** The address the client's setting (NetworkUtil.BASE_URL) takes. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + PREFIX;
    }

    public void stop() {
        http.stop(0);
    }

    /** The last SMS code made for this mobile and not used yet (null if none). */
    public synchronized String smsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith(PREFIX)) path = path.substring(PREFIX.length());
        byte[] body;
        String type;
        if (path.equalsIgnoreCase("/download/app.apk")) {
            body = apk();
            type = "application/vnd.android.package-archive";
        } else {
            Map<String, String> p = params(ex);
            JsonObject reply;
            synchronized (this) {
                try {
                    reply = answer(path.toLowerCase(), p, ex.getRequestHeaders().getFirst("Host"));
                } catch (Refused e) {
                    reply = reply(0, e.getMessage(), null);
                } catch (RuntimeException e) {
                    reply = reply(0, "参数错误: " + e, null);
                }
            }
            body = reply.toString().getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Form fields of a loopj post (application/x-www-form-urlencoded) and of the query string. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String text : new String[]{query, form}) {
            if (text == null || text.isEmpty()) continue;
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private JsonObject answer(String path, Map<String, String> p, String host) throws Refused {
        switch (path) {
            case "/user/sendsmscode": return sendSmsCode(p);
            case "/user/register": return register(p);
            case "/user/login": return login(p);
            case "/user/resetpassword": return resetPassword(p);
            case "/user/getshopurl": return reply(1, "", obj("shopUrl", DATA.get("shopUrl")));
            case "/common/checkupdate": return checkUpdate(p, host);
            case "/medicine/searchmedicine": return searchMedicine(p);
        }
        Account a = null;
        for (Account each : accounts.values()) {
            if (each.token.equals(p.get("token"))) a = each;
        }
        if (a == null) return reply(-1, "登录已失效，请重新登录", null);
        switch (path) {
            case "/user/edituserinfo":
                if (p.containsKey("nickName")) a.nickName = p.get("nickName");
                if (p.containsKey("age")) a.age = p.get("age");
                if (p.containsKey("gender")) a.gender = Integer.parseInt(p.get("gender"));
                return reply(1, "修改成功", null);
            case "/user/changepassword":
                check(a.password.equals(password(p, "oldPassword")), "旧密码错误");
                a.password = password(p, "newPassword");
                return reply(1, "修改成功", null);
            case "/user/download": return download(a);
            case "/user/adddefaultmedicine": return addDefaultMedicine(a);
            case "/medicine/addmedicine":
                check(!a.medicines.containsKey(name(p)), "该药品已存在");
                a.medicines.put(name(p), medicine(p));
                return reply(1, "添加成功", null);
            case "/medicine/changemedicine":
                rename(a.medicines, p, medicine(p), "该药品已存在");
                return reply(1, "修改成功", null);
            case "/medicine/delmedicine":
                check(a.medicines.remove(name(p)) != null, "药品不存在");
                return reply(1, "删除成功", null);
            case "/patient/addpatient":
                check(!a.patients.containsKey(name(p)), "该用药人已存在");
                a.patients.put(name(p), patient(p));
                return reply(1, "添加成功", null);
            case "/patient/changepatient":
                rename(a.patients, p, patient(p), "该用药人已存在");
                return reply(1, "修改成功", null);
            case "/patient/delpatient":
                check(a.patients.remove(name(p)) != null, "用药人不存在");
                return reply(1, "删除成功", null);
            case "/record/addrecord":
                check(!a.records.containsKey(p.get("createdAt")), "该提醒已存在");
                a.records.put(p.get("createdAt"), record(p, 1));
                return reply(1, "添加提醒成功", null);
            case "/record/editrecord":
                check(a.records.containsKey(p.get("createdAt")), "提醒不存在");
                a.records.put(p.get("createdAt"), record(p, a.records.get(p.get("createdAt")).get("status").getAsInt()));
                return reply(1, "修改提醒成功", null);
            case "/record/delrecord":
                check(a.records.remove(p.get("createdAt")) != null, "提醒不存在");
                return reply(1, "删除提醒成功", null);
            case "/record/editrecordstatus":
                check(a.records.containsKey(p.get("createdAt")), "提醒不存在");
                a.records.get(p.get("createdAt")).addProperty("status", Integer.parseInt(p.get("status")));
                return reply(1, "设置成功", null);
            case "/history/addhistory": return addHistory(a, p);
            case "/finance/getscore": return reply(1, "", obj("score", a.balance.toPlainString()));
            case "/finance/scorelist": return scoreList(a, p);
            case "/finance/pricelist": return reply(1, "", obj("priceList", DATA.get("prices")));
            case "/pingpp/pay": return pay(a, p);
        }
        return reply(0, "没有这个接口: " + path, null);
    }

    private JsonObject sendSmsCode(Map<String, String> p) throws Refused {
        String mobile = p.get("mobile");
        check(mobile != null && mobile.matches("1\\d{10}"), "手机号码格式不对");
        if ("1".equals(p.get("type"))) check(!accounts.containsKey(mobile), "该手机号已注册");
        else check(accounts.containsKey(mobile), "该手机号未注册");
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(mobile, code);
        System.out.println("[AppServer] SMS code for " + mobile + ": " + code);
        return reply(1, "验证码已发送", null);
    }

    private JsonObject register(Map<String, String> p) throws Refused {
        String mobile = p.get("mobile");
        check(!accounts.containsKey(mobile), "该手机号已注册");
        useSmsCode(p);
        Account a = new Account();
        a.mobile = mobile;
        a.password = password(p, "password");
        a.userId = String.valueOf(nextUserId++);
        a.nickName = p.getOrDefault("nickName", "");
        a.age = p.getOrDefault("age", "");
        a.gender = Integer.parseInt(p.getOrDefault("gender", "1"));
        a.token = UUID.randomUUID().toString();
        accounts.put(mobile, a);
        return reply(1, "注册成功", a.info());
    }

    private JsonObject login(Map<String, String> p) throws Refused {
        Account a = accounts.get(p.get("mobile"));
        check(a != null && a.password.equals(password(p, "password")), "手机号或密码错误");
        a.token = UUID.randomUUID().toString();
        return reply(1, "登录成功", a.info());
    }

    private JsonObject resetPassword(Map<String, String> p) throws Refused {
        Account a = accounts.get(p.get("mobile"));
        check(a != null, "该手机号未注册");
        useSmsCode(p);
        a.password = password(p, "password");
        return reply(1, "密码修改成功", null);
    }

    private void useSmsCode(Map<String, String> p) throws Refused {
        String code = smsCodes.get(p.get("mobile"));
        check(code != null && code.equals(p.get("smsCode")), "验证码错误");
        smsCodes.remove(p.get("mobile"));
    }

    /** The client sends its version name ("version"); an older one is offered the download. */
    private JsonObject checkUpdate(Map<String, String> p, String host) {
        // The version and forceUpdate come from the fixed ServerData, so the offered update stays
        // the same while the server runs.
        String current = DATA.get("version").getAsString();
        JsonObject info = new JsonObject();
        info.addProperty("version", current);
        info.addProperty("url", "http://" + host + PREFIX + "/download/app.apk");
        info.addProperty("forceUpdate", older(p.getOrDefault("version", "0"), current) ? DATA.get("forceUpdate").getAsInt() : 0);
        return reply(1, "", obj("updateInfo", info));
    }

    static boolean older(String version, String than) {
        String[] a = version.split("\\."), b = than.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i].replaceAll("\\D", "0")) : 0;
            int y = i < b.length ? Integer.parseInt(b[i].replaceAll("\\D", "0")) : 0;
            if (x != y) return x < y;
        }
        return false;
    }

    private JsonObject searchMedicine(Map<String, String> p) {
        String q = p.getOrDefault("drugName", "");
        JsonArray list = new JsonArray();
        // Searches only the fixed drug list in ServerData, by plain substring of drugName or
        // componentName; a missing or empty drugName matches every drug.
        for (JsonElement drug : DATA.getAsJsonArray("drugs")) {
            JsonObject d = drug.getAsJsonObject();
            if (d.get("drugName").getAsString().contains(q) || d.get("componentName").getAsString().contains(q)) list.add(d);
        }
        return reply(1, "", obj("drugList", list));
    }

    /** The account in the shape of com.model.DownloadModel. */
    private JsonObject download(Account a) {
        JsonObject d = new JsonObject();
        d.add("patient", array(a.patients.values()));
        d.add("medicine", array(a.medicines.values()));
        d.add("medicineRecord", array(a.records.values()));
        d.add("history", array(a.history));
        d.add("userInfo", a.info());
        return reply(1, "", d);
    }

    private JsonObject addDefaultMedicine(Account a) {
        // The defaults are the fixed ServerData list; the reply holds that whole list, including
        // entries the account already had and that were not added again.
        JsonArray list = DATA.getAsJsonArray("defaultMedicines");
        for (JsonElement m : list) {
            String name = m.getAsJsonObject().get("name").getAsString();
            if (!a.medicines.containsKey(name)) {
                JsonObject medicine = m.getAsJsonObject().deepCopy();
                medicine.addProperty("avoid", "");
                a.medicines.put(name, medicine);
            }
        }
        return reply(1, "", obj("medicineList", list));
    }

    private static void rename(Map<String, JsonObject> items, Map<String, String> p, JsonObject item, String taken) throws Refused {
        String old = p.get("oldName");
        check(items.containsKey(old), "原记录不存在");
        check(old.equals(name(p)) || !items.containsKey(name(p)), taken);
        items.remove(old);
        items.put(name(p), item);
    }

    private static JsonObject medicine(Map<String, String> p) {
        JsonObject m = new JsonObject();
        m.addProperty("name", p.get("name"));
        m.addProperty("unit", p.getOrDefault("unit", ""));
        m.addProperty("avoid", p.getOrDefault("remarks", ""));
        m.addProperty("drugNameId", p.getOrDefault("drugNameId", "0"));
        return m;
    }

    private static JsonObject patient(Map<String, String> p) {
        JsonObject m = new JsonObject();
        m.addProperty("name", p.get("name"));
        m.addProperty("mobile", p.getOrDefault("mobile", ""));
        m.addProperty("remarks", p.getOrDefault("remarks", ""));
        return m;
    }

    /** An uploaded reminder in the download's shape: medicineItem's medicineName and int count become name and a string. */
    private static JsonObject record(Map<String, String> p, int status) {
        JsonObject r = new JsonObject();
        r.addProperty("createdAt", p.get("createdAt"));
        r.addProperty("patientName", p.get("patientName"));
        r.addProperty("mobile", p.get("mobile"));
        r.addProperty("advice", p.get("advice"));
        r.addProperty("isRepeat", Integer.parseInt(p.getOrDefault("isRepeat", "0")));
        r.addProperty("recordType", Integer.parseInt(p.get("recordType")));
        r.addProperty("sms", Integer.parseInt(p.getOrDefault("sms", "0")));
        r.addProperty("status", status);
        JsonArray list = new JsonArray();
        for (JsonElement e : JsonParser.parseString(p.getOrDefault("medicineItem", "[]")).getAsJsonArray()) {
            JsonObject item = e.getAsJsonObject(), m = new JsonObject();
            m.addProperty("name", item.get("medicineName").getAsString());
            m.addProperty("count", item.get("count").getAsString());
            m.addProperty("takingTime", item.get("takingTime").getAsString());
            list.add(m);
        }
        r.add("medicineList", list);
        return r;
    }

    /** Merges the uploaded history (ToJson.getHistoryJson) by patient and day, skipping lines already held. */
    private static JsonObject addHistory(Account a, Map<String, String> p) {
        for (JsonElement e : JsonParser.parseString(p.getOrDefault("history", "[]")).getAsJsonArray()) {
            JsonObject day = e.getAsJsonObject(), held = null;
            for (JsonObject h : a.history) {
                if (h.get("patientName").equals(day.get("patientName")) && h.get("takingTime").equals(day.get("takingTime"))) held = h;
            }
            if (held == null) {
                held = day.deepCopy();
                held.add("medicineHistory", new JsonArray());
                a.history.add(held);
            }
            for (JsonElement line : day.getAsJsonArray("medicineHistory")) {
                if (!held.getAsJsonArray("medicineHistory").contains(line)) held.getAsJsonArray("medicineHistory").add(line);
            }
        }
        return reply(1, "上传成功", null);
    }

    /** The balance's changes, newest first, page by page (pages count from 1). */
    private static JsonObject scoreList(Account a, Map<String, String> p) {
        int page = Integer.parseInt(p.getOrDefault("page", "1")), size = Integer.parseInt(p.getOrDefault("pageSize", "20"));
        JsonArray list = new JsonArray();
        for (int i = a.changes.size() - 1 - (page - 1) * size, n = 0; i >= 0 && n < size; i--, n++) {
            list.add(a.changes.get(i));
        }
        return reply(1, "", obj("scoreList", list));
    }

    /** Makes a Ping++-style charge for one of the listed prices; it stays unpaid. */
    private static JsonObject pay(Account a, Map<String, String> p) throws Refused {
        boolean listed = false;
        for (JsonElement price : DATA.getAsJsonArray("prices")) {
            listed |= price.getAsJsonObject().get("price").getAsString().equals(p.get("amount"));
        }
        check(listed, "充值金额不正确");
        // The charge carries only id, object, amount, channel and paid, without the credential a
        // Ping++ charge gives its SDK to pay with, so it can never be paid; amount is in
        // hundredths, "12.5" giving 1250, and intValue drops any further digits.
        JsonObject charge = new JsonObject();
        charge.addProperty("id", "ch_" + a.userId + "_" + (a.charges.size() + 1));
        charge.addProperty("object", "charge");
        charge.addProperty("amount", new BigDecimal(p.get("amount")).movePointRight(2).intValue());
        charge.addProperty("channel", p.get("channel"));
        charge.addProperty("paid", false);
        a.charges.add(charge);
        return reply(1, "", obj("charge", charge));
    }

    private static byte[] apk() throws IOException {
        // The download is a zip holding only version.txt with ServerData's version, not an
        // installable package, so Android's installer refuses it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write(DATA.get("version").getAsString().getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** The password as the MD5 hex the client sends with encode=1 (encode=2 sends it plain). */
    private static String password(Map<String, String> p, String key) {
        String value = p.getOrDefault(key, "");
        if (!"2".equals(p.get("encode"))) return value;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String name(Map<String, String> p) throws Refused {
        String name = p.get("name");
        check(name != null && !name.trim().isEmpty(), "名称不能为空");
        return name;
    }

    private static void check(boolean ok, String message) throws Refused {
        if (!ok) throw new Refused(message);
    }

    private static JsonArray array(Iterable<JsonObject> items) {
        JsonArray list = new JsonArray();
        for (JsonObject item : items) list.add(item);
        return list;
    }

    private static JsonObject obj(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static JsonObject obj(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    private static JsonObject reply(int status, String message, JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", message);
        o.add("data", data == null ? new JsonObject() : data);
        return o;
    }
}
