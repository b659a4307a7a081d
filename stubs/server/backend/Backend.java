/*
 * Every HTTPS request goes through handle. It serves names under /media/ straight from the data
 * folder and passes anything else to answer while holding LOCK, so account reads and changes
 * happen one request at a time. answer parses the body, picks the endpoint, and turns a Fail or
 * JSONException into an ERROR reply. The data files are read again on every request. Money is kept
 * in kobo in each account's earning and payout lists, and the balance is always worked out as
 * their difference rather than stored.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's backend: the advert, sign-in and rewards server, which can't be had here.
 * Not the real service: a small server that keeps its accounts in memory and works out every
 * reply from the request and what it has stored.
 *
 * <ul>
 * <li>HTTPS on the loopback address, port 443, for every backend host (the host is ignored), with
 *     the key store named by the properties backend.keystore (default target/backend.p12) and
 *     backend.keystore.password (default changeit); HTTP on port 80 answers any GET with the
 *     caller's address as plain text (the public-IP service).</li>
 * <li>Requests: /api/&lt;KEY&gt;/json/&lt;endpoint&gt; with a JSON body, by GET or POST. Replies:
 *     {"header":{"status":"DONE"|"ERROR","code":"200"|...},"body":...}. A numeric product_ver
 *     below the property backend.min.version (none by default) gives ERROR 131. Unknown endpoint:
 *     ERROR 404; body that is not JSON, or a missing field: ERROR 125.</li>
 * <li>Earning rate: 5.00 for a reported impression, 10.00 for a reported click. Each advert earns
 *     once per user; a reported advert is not served to that user again.</li>
 * <li>Referral bonus: the referrer gets 10% of every advert earning of a user who signed up with
 *     the referrer's code. The referral table splits it into four 30-day periods from that user's
 *     sign-up (month_n = Unix seconds at the end of period n).</li>
 * <li>Payouts: "payout" (bank transfer) takes 100 to 50000 (else 127) and costs a 50.00 charge;
 *     "topup", "donations" and "betting" take 100 to 30000 (else 126), no charge. Amounts are whole
 *     numbers. Checks in order: 125 bad input, 126/127 range, 128 payout with no bank details, 129
 *     amount plus charge above the balance. The balance is lowered by amount plus charge.</li>
 * <li>Data files, in the folder named by backend.data (default stubs/server/data):
 *     categories.json (titles), adverts.json (inventory; each names a media file beside it) and
 *     rewards.json (service types, services, donation and betting receivers).</li>
 * </ul>
 * Data lives in static state, so stop() then start() keeps it; reset() clears it.
 */
public class Backend {

    static final long IMPRESSION = 500, CLICK = 1000;        // in kobo (hundredths)
    static final int BONUS_PERCENT = 10;
    static final long PERIOD = 30L * 24 * 3600;             // one referral period, in seconds
    static final long BANK_CHARGE = 5000;
    static final String MEDIA_URL = "https://adserver.example/media/";
    static final Pattern API = Pattern.compile("/api/[^/]+/json/(.+)");
    static final Pattern MEDIA = Pattern.compile("/media/([A-Za-z0-9_-][A-Za-z0-9._-]*)");

    static final Object LOCK = new Object();
    static final Map<String, Account> users = new LinkedHashMap<>();
    static int nextId = 1;
    static final SecureRandom random = new SecureRandom();

    private static Backend instance;
    private final HttpsServer https;
    private final HttpServer http;
    private final ExecutorService pool;

    static class Account {
        String id, lastName, otherNames, email, password, phone, preference, ageRange, gender;
        String refCode, token = "", bank = "", account = "";
        String latitude = "", longitude = "", location = "";     // sent with the last advert/refresh
        Account referrer;
        long created = now();
        final Set<String> reported = new LinkedHashSet<>();
        /**
         * The third element ties a referral bonus to the referred user, so referrals can split it
         * by period; a 10.00 click by user 3 adds {100, time, 3} to the referrer.
         */
        final List<long[]> earnings = new ArrayList<>();   // {kobo, time, id of referred user or 0}
        final List<Payout> payouts = new ArrayList<>();

        long earned() {
            long sum = 0;
            for (long[] e : earnings) sum += e[0];
            return sum;
        }

        long paid() {
            long sum = 0;
            for (Payout p : payouts) sum += p.amount + p.charges;
            return sum;
        }
    }

    static class Payout {
        long amount, charges, time;
        String type, service, status;
    }

    /** A reply with status ERROR and the given code. */
    static class Fail extends RuntimeException {
        final String code;

        Fail(String code) {
            // Built with no stack trace and no suppressed exceptions; answer only reads its code.
            super(code, null, false, false);
            this.code = code;
        }
    }

    private Backend(HttpsServer https, HttpServer http, ExecutorService pool) {
        this.https = https;
        this.http = http;
        this.pool = pool;
    }

    // ----------------------------------------------------------------- starting and stopping

    /** Starts the HTTPS and HTTP servers once; later calls do nothing until stop(). */
    public static synchronized void start() {
        if (instance != null) return;
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        InetAddress local = InetAddress.getLoopbackAddress();
        HttpsServer https = null;
        try {
            https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", Backend::handle);
            https.setExecutor(pool);
            HttpServer http = HttpServer.create(new InetSocketAddress(local, 80), 0);
            http.createContext("/", Backend::address);
            http.setExecutor(pool);
            https.start();
            http.start();
            instance = new Backend(https, http, pool);
        } catch (IOException | GeneralSecurityException e) {
            // Frees port 443 if it was bound before the failure and ends the pool, so a later
            // start() can try again.
            if (https != null) https.stop(0);
            pool.shutdownNow();
            throw new IllegalStateException("backend could not start", e);
        }
    }

    /** Stops both servers: the app's calls then fail to connect. Stored data is kept. */
    public static synchronized void stop() {
        if (instance == null) return;
        instance.https.stop(0);
        instance.http.stop(0);
        instance.pool.shutdownNow();
        instance = null;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("backend running on ports 443 and 80");
        Thread.currentThread().join();
    }

    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        char[] password = System.getProperty("backend.keystore.password", "changeit").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore", "target/backend.p12"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    // ----------------------------------------------------------------- for tests

    /** Forgets every account, payout and report. */
    public static void reset() {
        synchronized (LOCK) {
            users.clear();
            nextId = 1;
        }
    }

    /** Adds an account as users/register does; returns its id. */
    public static String addUser(String lastName, String otherNames, String email, String password,
                                 String refererCode) {
        synchronized (LOCK) {
            return register(lastName, otherNames, email, password, "", "", "", "", refererCode, "").id;
        }
    }

    /** Records an earning of whole naira for the account with this e-mail (no referral bonus). */
    public static void credit(String email, int naira) {
        synchronized (LOCK) {
            find(email).earnings.add(new long[]{naira * 100L, now(), 0});
        }
    }

    /** Sets the bank details as users/updateAccount does. */
    public static void setBank(String email, String bank, String account) {
        synchronized (LOCK) {
            Account a = find(email);
            a.bank = bank;
            a.account = account;
        }
    }

    /** The current balance as the app is told it, e.g. "15.50"; null for an unknown e-mail. */
    public static String balanceOf(String email) {
        synchronized (LOCK) {
            Account a = byEmail(email);
            return a == null ? null : money(a.earned() - a.paid());
        }
    }

    /**
     * A copy of what is stored for the account with this e-mail, or null: the profile fields as
     * login sends them, plus password, token, bank, account, balances (curent_balance,
     * total_earnings, total_payout), reported (advert refs), and the latitude, longitude and
     * location (IP) the last advert/refresh sent.
     */
    public static JSONObject account(String email) {
        synchronized (LOCK) {
            Account a = byEmail(email);
            if (a == null) return null;
            try {
                JSONObject o = balances(profile(a, "id"), a);
                o.put("password", a.password).put("token", a.token).put("bank", a.bank)
                        .put("account", a.account).put("reported", new JSONArray(a.reported));
                o.put("latitude", a.latitude).put("longitude", a.longitude).put("location", a.location);
                return o;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static Account find(String email) {
        Account a = byEmail(email);
        if (a == null) throw new IllegalArgumentException("no account " + email);
        return a;
    }

    // ----------------------------------------------------------------- HTTP

    private static void address(HttpExchange exchange) throws IOException {
        try (exchange) {
            send(exchange, 200, exchange.getRemoteAddress().getAddress().getHostAddress(), "text/plain");
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            Matcher media = MEDIA.matcher(path);
            if (media.matches()) {
                // The pattern forbids a leading dot and any slash, so the name resolves to a file
                // directly in the data folder.
                Path file = dataDir().resolve(media.group(1));
                if (Files.isRegularFile(file)) {
                    exchange.getResponseHeaders().set("Content-Type", contentType(file.toString()));
                    byte[] bytes = Files.readAllBytes(file);
                    exchange.sendResponseHeaders(200, bytes.length);
                    exchange.getResponseBody().write(bytes);
                } else {
                    send(exchange, 404, "not found", "text/plain");
                }
                return;
            }
            Matcher api = API.matcher(path);
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject reply;
            synchronized (LOCK) {
                reply = api.matches() ? answer(api.group(1), text) : null;
            }
            // Null covers both a path that isn't /api/…/json/… and an endpoint answer doesn't
            // know; both get HTTP 404 with ERROR 404.
            if (reply == null) {
                send(exchange, 404, error("404").toString(), "application/json");
            } else {
                send(exchange, 200, reply.toString(), "application/json");
            }
        }
    }

    private static void send(HttpExchange exchange, int status, String text, String type) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".gif")) return "image/gif";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    // ----------------------------------------------------------------- the endpoints

    /** The reply to one request, or null for an unknown endpoint. */
    static JSONObject answer(String endpoint, String text) {
        try {
            JSONObject req = new JSONObject(text);
            if (outdated(req.opt("product_ver"))) return error("131");
            switch (endpoint) {
                case "list/category": return categories();
                case "users/verifyrefcode":
                    return done(new JSONObject().put("ref_code", byRefCode(req.optString("ref_code")) != null));
                case "users/register": return register(user(req));
                case "users/login": return login(user(req));
                case "users/getDetails":
                    return done(new JSONObject().put("userData", profile(byId(user(req).optString("id"), "107"), "ref")));
                case "users/getbalance":
                    return done(balances(new JSONObject(), byId(user(req).optString("id"), "107")));
                case "users/getRefCode":
                    return done(new JSONObject().put("ref_code", byId(user(req).optString("id"), "107").refCode));
                case "users/getRefTable": return referrals(byId(user(req).optString("id"), "107"));
                case "users/updateDetails": return updateDetails(user(req));
                case "users/updateAccount": return updateAccount(user(req));
                case "users/updatePassword": return updatePassword(user(req));
                case "advert/refresh": return refresh(req);
                case "advert/update": return report(req);
                case "reward/getData": return rewardData(byId(user(req).optString("id"), "107"));
                case "reward/postRequest": return payout(req);
                case "report/earnings": return earnings(byId(user(req).optString("id"), "107"));
                case "report/payouts": return payouts(byId(user(req).optString("id"), "107"));
                default: return null;
            }
        } catch (JSONException e) {
            return error("125");
        } catch (Fail f) {
            return error(f.code);
        } catch (IOException e) {
            e.printStackTrace();
            return error("500");
        }
    }

    static JSONObject categories() throws IOException, JSONException {
        JSONArray file = new JSONArray(read("categories.json"));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < file.length(); i++) titles.add(file.getString(i));
        Collections.sort(titles);
        JSONArray data = new JSONArray();
        for (String t : titles) data.put(new JSONObject().put("title", t));
        return done(null).put("data", data);
    }

    static JSONObject register(JSONObject u) throws JSONException {
        String email = u.optString("email").trim();
        if (email.isEmpty() || u.optString("password").isEmpty()) throw new Fail("125");
        if (byEmail(email) != null) throw new Fail("106");
        Account a = register(u.optString("last_name"), u.optString("other_names"), email, u.optString("password"),
                u.optString("phone"), u.optString("preference"), u.optString("ageRange"), u.optString("gender"),
                u.optString("referer_code"), u.optString("token"));
        return done(new JSONObject().put("id", a.id));
    }

    static Account register(String lastName, String otherNames, String email, String password, String phone,
                            String preference, String ageRange, String gender, String refererCode, String token) {
        if (byEmail(email) != null) throw new IllegalArgumentException("e-mail taken: " + email);
        Account a = new Account();
        // Ids run 1, 2, 3 in sign-up order until reset(); referrals parses them as numbers.
        a.id = String.valueOf(nextId++);
        a.lastName = lastName;
        a.otherNames = otherNames;
        a.email = email.trim();
        a.password = password;
        a.phone = phone;
        a.preference = preference;
        a.ageRange = ageRange;
        a.gender = gender;
        a.token = token;
        a.referrer = byRefCode(refererCode);    // an unknown code signs up without a referrer
        // Six characters from a 32-letter alphabet, drawn again until no account holds the code,
        // matched without regard to case.
        do {
            a.refCode = "";
            for (int i = 0; i < 6; i++) a.refCode += "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32));
        } while (byRefCode(a.refCode) != null);
        users.put(a.id, a);
        return a;
    }

    static JSONObject login(JSONObject u) throws JSONException {
        Account a = byEmail(u.optString("email"));
        if (a == null || !a.password.equals(u.optString("password"))) throw new Fail("107");
        if (!u.optString("token").isEmpty()) a.token = u.optString("token");
        return done(new JSONObject().put("id", profile(a, "id"))
                .put("account", new JSONObject().put("bank", a.bank).put("account", a.account))
                .put("total_payout", money(a.paid())));
    }

    static JSONObject updateDetails(JSONObject u) throws JSONException {
        Account a = byId(u.optString("id"), "107");
        String email = u.optString("email").trim();
        if (email.isEmpty()) throw new Fail("125");
        Account other = byEmail(email);
        if (other != null && other != a) throw new Fail("106");
        a.lastName = u.optString("last_name");
        a.otherNames = u.optString("other_names");
        a.email = email;
        a.phone = u.optString("phone");
        a.preference = u.optString("preference");
        a.ageRange = u.optString("ageRange");
        a.gender = u.optString("gender");
        return done(new JSONObject().put("id", a.id));
    }

    static JSONObject updateAccount(JSONObject u) throws JSONException {
        Account a = byId(u.optString("user"), "111");
        if (u.optString("bank").isEmpty() || u.optString("account").isEmpty()) throw new Fail("125");
        a.bank = u.optString("bank");
        a.account = u.optString("account");
        return done(new JSONObject().put("id", a.id));
    }

    static JSONObject updatePassword(JSONObject u) throws JSONException {
        Account a = byId(u.optString("id"), "107");
        if (!a.password.equals(u.optString("old_password"))) throw new Fail("118");
        if (u.optString("password").isEmpty()) throw new Fail("125");
        a.password = u.optString("password");
        return done(new JSONObject().put("id", a.id));
    }

    static JSONObject referrals(Account a) throws JSONException {
        JSONArray rows = new JSONArray();
        for (Account r : users.values()) {
            if (r.referrer != a) continue;
            JSONObject row = new JSONObject()
                    .put("user", (r.otherNames + " " + r.lastName).trim())
                    .put("create_date", String.valueOf(r.created));
            for (int n = 1; n <= 4; n++) {
                // For a user created at t, period 2 is [t+2592000, t+5184000) and month_2 is
                // t+5184000; a bonus at exactly a boundary counts in the later period, and bonuses
                // after period 4 show in no row.
                long from = r.created + (n - 1) * PERIOD, to = r.created + n * PERIOD, bonus = 0;
                for (long[] e : a.earnings) {
                    if (e[2] == Long.parseLong(r.id) && e[1] >= from && e[1] < to) bonus += e[0];
                }
                row.put("pay_" + n, money(bonus)).put("month_" + n, String.valueOf(to));
            }
            rows.put(row);
        }
        return done(rows);
    }

    static JSONObject refresh(JSONObject req) throws IOException, JSONException {
        JSONObject advert = req.optJSONObject("advert");
        if (advert == null) throw new Fail("125");
        Account a = byId(advert.optString("id"), "107");
        a.latitude = req.optString("latitude");
        a.longitude = req.optString("longitude");
        a.location = req.optString("location");
        JSONArray inventory = new JSONArray(read("adverts.json")), served = new JSONArray();
        for (int i = 0; i < inventory.length(); i++) {
            JSONObject ad = inventory.getJSONObject(i);
            if (a.reported.contains(ad.getString("ref"))) continue;
            String file = ad.getString("file"), type = ad.getString("media_type");
            // The app skips an advert whose media is empty, so a GIF carries its bytes too, though
            // the app downloads it from media_url.
            served.put(new JSONObject()
                    .put("title", ad.getString("title"))
                    .put("ref", ad.getString("ref"))
                    .put("media", Base64.getEncoder().encodeToString(Files.readAllBytes(dataDir().resolve(file))))
                    .put("media_type", type)
                    .put("media_url", type.equals("gif") ? MEDIA_URL + file : "")
                    .put("url", ad.optString("url"))
                    .put("caption", ad.optString("caption"))
                    .put("advert_type", ad.optString("advert_type")));
        }
        if (served.length() == 0) throw new Fail("130");
        return done(served);
    }

    static JSONObject report(JSONObject req) throws IOException, JSONException {
        JSONArray rows = req.optJSONArray("advert");
        if (rows == null) throw new Fail("125");
        Set<String> refs = new LinkedHashSet<>();
        JSONArray inventory = new JSONArray(read("adverts.json"));
        for (int i = 0; i < inventory.length(); i++) refs.add(inventory.getJSONObject(i).getString("ref"));
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            Account a = row == null ? null : users.get(row.optString("user_id"));
            String ref = row == null ? "" : row.optString("id");
            // Unknown users or adverts, and an advert the user already reported, earn nothing.
            if (a == null || !refs.contains(ref) || !a.reported.add(ref)) continue;
            // The advert is already marked reported even if this row earns nothing; a row with
            // both impression and click earns 1500 kobo (15.00), and the referrer gets 150 (1.50).
            long kobo = (row.optInt("impression") > 0 ? IMPRESSION : 0) + (row.optInt("click") > 0 ? CLICK : 0);
            if (kobo == 0) continue;
            long time = now();
            a.earnings.add(new long[]{kobo, time, 0});
            if (a.referrer != null) {
                a.referrer.earnings.add(new long[]{kobo * BONUS_PERCENT / 100, time, Long.parseLong(a.id)});
            }
        }
        return done(new JSONObject());
    }

    static JSONObject rewardData(Account a) throws IOException, JSONException {
        JSONObject file = new JSONObject(read("rewards.json"));
        JSONObject user = balances(new JSONObject().put("id", a.id).put("phone", a.phone)
                .put("bank", a.bank).put("account", a.account), a);
        return done(new JSONObject().put("userData", new JSONObject()
                .put("user", user)
                .put("service_type", file.getJSONArray("service_type"))
                .put("services", file.getJSONArray("services"))
                .put("donations", file.getJSONArray("donations"))
                .put("betting", file.getJSONArray("betting"))));
    }

    static JSONObject payout(JSONObject req) throws IOException, JSONException {
        String type = req.optString("type");
        Account a = users.get(req.optString("user_id"));
        long amount;
        try {
            // Whole naira as text; "150.5" or an empty value give ERROR 125.
            amount = Long.parseLong(req.optString("amount").trim());
        } catch (NumberFormatException e) {
            throw new Fail("125");
        }
        String service;
        if (a == null) throw new Fail("125");
        if (type.equals("payout")) {
            service = a.bank;
        } else {
            String list = type.equals("topup") ? "services" : type.equals("donations") || type.equals("betting") ? type : null;
            if (list == null) throw new Fail("125");
            if (type.equals("topup") && req.optString("number").trim().isEmpty()) throw new Fail("125");
            service = serviceName(new JSONObject(read("rewards.json")).getJSONArray(list), req.optString("productCode"));
        }
        if (type.equals("payout") && (amount < 100 || amount > 50000)) throw new Fail("127");
        if (!type.equals("payout") && (amount < 100 || amount > 30000)) throw new Fail("126");
        if (type.equals("payout") && (a.bank.isEmpty() || a.account.isEmpty())) throw new Fail("128");
        Payout p = new Payout();
        p.amount = amount * 100;
        p.charges = type.equals("payout") ? BANK_CHARGE : 0;
        // With 200.00 earned and nothing paid, a bank payout of 150 needs 15000 + 5000 = 20000
        // kobo and passes; 151 fails with 129.
        if (p.amount + p.charges > a.earned() - a.paid()) throw new Fail("129");
        p.type = type;
        p.service = service;
        p.status = type.equals("payout") ? "pending" : "successful";
        p.time = now();
        a.payouts.add(p);
        return done(new JSONObject());
    }

    /** The title or name of the entry with this code or ref; ERROR 125 when there is none. */
    static String serviceName(JSONArray list, String code) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            if (!code.isEmpty() && (code.equals(o.optString("code")) || code.equals(o.optString("ref")))) {
                return o.has("title") ? o.getString("title") : o.getString("name");
            }
        }
        throw new Fail("125");
    }

    static JSONObject earnings(Account a) throws JSONException {
        JSONArray rows = new JSONArray();
        for (int i = a.earnings.size() - 1; i >= 0; i--) {     // newest first
            long[] e = a.earnings.get(i);
            rows.put(new JSONObject().put("amount", money(e[0])).put("pay_time", String.valueOf(e[1])));
        }
        return done(new JSONObject().put("userData", rows));
    }

    static JSONObject payouts(Account a) throws JSONException {
        // Gives 117 when bank details are missing, even if every payout was a top-up.
        if (a.bank.isEmpty() || a.account.isEmpty()) throw new Fail("117");
        JSONArray rows = new JSONArray();
        for (int i = a.payouts.size() - 1; i >= 0; i--) {      // newest first
            Payout p = a.payouts.get(i);
            rows.put(new JSONObject().put("amount", money(p.amount)).put("charges", money(p.charges))
                    .put("total", money(p.amount + p.charges)).put("service", p.service).put("type", p.type)
                    .put("status", p.status).put("create_time", String.valueOf(p.time)));
        }
        return done(new JSONObject().put("userData", rows));
    }

    // ----------------------------------------------------------------- helpers

    static JSONObject profile(Account a, String idKey) throws JSONException {
        return new JSONObject().put(idKey, a.id).put("last_name", a.lastName).put("other_names", a.otherNames)
                .put("email", a.email).put("phone", a.phone).put("status", "1").put("gender", a.gender)
                .put("ageRange", a.ageRange).put("preference", a.preference).put("ref_code", a.refCode);
    }

    static JSONObject balances(JSONObject o, Account a) throws JSONException {
        return o.put("curent_balance", money(a.earned() - a.paid())).put("total_earnings", money(a.earned()))
                .put("total_payout", money(a.paid()));
    }

    static JSONObject user(JSONObject req) {
        JSONObject u = req.optJSONObject("user");
        if (u == null) throw new Fail("125");
        return u;
    }

    static Account byId(String id, String code) {
        Account a = users.get(id);
        if (a == null) throw new Fail(code);
        return a;
    }

    static Account byEmail(String email) {
        for (Account a : users.values()) {
            if (a.email.equalsIgnoreCase(email == null ? "" : email.trim())) return a;
        }
        return null;
    }

    static Account byRefCode(String code) {
        for (Account a : users.values()) {
            if (code != null && a.refCode.equalsIgnoreCase(code.trim())) return a;
        }
        return null;
    }

    static boolean outdated(Object version) {
        Integer min = Integer.getInteger("backend.min.version");
        if (min == null || version == null) return false;
        try {
            // Compared as a double, so "2.5" is outdated against a minimum of 3; a minimum that
            // isn't an integer gives null from Integer.getInteger and turns the check off.
            return Double.parseDouble(version.toString()) < min;
        } catch (NumberFormatException e) {
            return false;                                        // only a number is compared
        }
    }

    static JSONObject done(Object body) throws JSONException {
        JSONObject reply = new JSONObject().put("header", new JSONObject().put("status", "DONE").put("code", "200"));
        return body == null ? reply : reply.put("body", body);
    }

    static JSONObject error(String code) {
        try {
            return new JSONObject().put("header", new JSONObject().put("status", "ERROR").put("code", code))
                    .put("body", new JSONObject());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static String money(long kobo) {
        long k = Math.abs(kobo);
        // -5 gives "-0.05", 1505 gives "15.05", and 150000 gives "1500.00".
        return (kobo < 0 ? "-" : "") + k / 100 + (k % 100 < 10 ? ".0" : ".") + k % 100;
    }

    static Path dataDir() {
        return Paths.get(System.getProperty("backend.data", "stubs/server/data"));
    }

    static String read(String name) throws IOException {
        return Files.readString(dataDir().resolve(name));
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
