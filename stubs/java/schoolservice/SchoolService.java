// Stand-in for the school service, which can't be had here: a small working replacement that the
// app's ApiClient reaches through the setting schoolos.api.base. In memory, bound to 127.0.0.1,
// seeded from the data file of one school (system property schoolservice.data, default
// stubs/school.json, else /school.json on the class path). Plain Java, no dependencies.
//
// Routes under /api (a bearer token is needed except for login and learner access):
//   /auth/login, /auth/me, /auth/logout, /auth/change-password, /auth/learner-access/request|poll|cancel (requests
//   expire after 15 minutes), /users/{sub}/profile, /dashboard/overview, /quizzes, /quizzes/{id}, /quizzes/{id}/start,
//   PATCH /quizzes/{id}/session, /quizzes/{id}/submit, /quizzes/{id}/attempts/{learnerId}, /inbox (GET, POST),
//   PATCH /inbox/{id}/read, /inbox/recipients, /inbox/conversations[/{peer}], PATCH /inbox/conversations/{peer}/read,
//   /notifications, /broadcasts, /live/config, /live/devices[/remove], /live/events (text/event-stream: notification,
//   change, resync), /students[/{id}], /attendance, /grades, /settings/family, /fees, /fees/summary, /fees/transactions,
//   /fees/{id}/paystack/initialize, /fees/paystack/verify/{reference}, /invoices/{id}/pdf, /receipts/{id}/pdf,
//   /school-life/pickups (GET, POST), /school-life/pickups/{id}/cancel, /school-life/report/{learner}[/pdf],
//   /calendar-events, /operations/assignments, /operations/submissions (GET, POST), /operations/records/{id} (GET, PUT),
//   /operations/records/{id}/actions, /operations/records/{id}/documents, /operations/documents/{id}/download.
// The school's side: a principal or deputy POSTs {code} to /admin/learner-access/approve or /reject.
// Payments are billing: checkout is https://checkout.paystack.com/<reference> and stays PENDING unless a test calls
// confirmPayment(reference) or failPayment(reference); no route settles a payment.
// Errors answer {code, message} with the HTTP status.
package schoolservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class SchoolService {
    private static final List<String> STAFF = List.of("TEACHER", "PRINCIPAL", "DEPUTY", "STAFF");
    private static final List<String> UPLOAD_TYPES = List.of("application/pdf", "image/png", "image/jpeg", "text/plain", "text/csv");
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static SchoolService shared;

    private final HttpServer server;
    private final ExecutorService executor;
    private final String seed;
    private final SecureRandom random = new SecureRandom();
    private final List<Stream> streams = new CopyOnWriteArrayList<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Map> quizSessions = new HashMap<>();
    private Map<String, Object> db;
    private long clockOffset;
    private int seq = 1000;
    private volatile boolean stopped;

    private record Raw(String type, byte[] bytes) { }

    private static final class Stream {
        final String userId;
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        Stream(String userId) { this.userId = userId; }
    }

    private static final class ApiError extends RuntimeException {
        final int status;
        final String code;
        ApiError(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    private static final class Req {
        String method, path;
        String[] segs;
        List<String> args;
        boolean seen;
        final Map<String, String> query = new HashMap<>();
        Map<String, Object> body = new LinkedHashMap<>();
        Map user;
        HttpExchange ex;
    }

    private SchoolService(int port, String seed) throws IOException {
        this.seed = seed;
        reset();
        executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "school-service"); t.setDaemon(true); return t; });
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts a server on 127.0.0.1 (port 0 = any free port) seeded from the default data file. */
    public static SchoolService start(int port) throws IOException {
        return start(port, System.getProperty("schoolservice.data", "stubs/school.json"));
    }

    public static SchoolService start(int port, String dataFile) throws IOException {
        Path path = Path.of(dataFile);
        if (Files.exists(path)) return new SchoolService(port, Files.readString(path));
        try (InputStream in = SchoolService.class.getResourceAsStream("/" + path.getFileName())) {
            if (in == null) throw new FileNotFoundException(dataFile);
            return new SchoolService(port, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** One server per class loader, started on first use; points the app (schoolos.api.base) at it on every call. */
    public static synchronized SchoolService shared() throws IOException {
        if (shared == null) shared = start(0);
        System.setProperty("schoolos.api.base", shared.baseUrl());
        return shared;
    }

    public static void main(String[] args) throws Exception {
        SchoolService service = start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.out.println(service.baseUrl());
        new CountDownLatch(1).await();
    }

    public int port() { return server.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/api"; }

    public void stop() {
        stopped = true;
        for (Stream s : streams) s.queue.offer("");
        server.stop(0);
        executor.shutdownNow();
    }

    /** Back to the seed: data, sessions, requests, payments and the clock. */
    public synchronized void reset() {
        db = (Map<String, Object>) Json.parse(seed);
        tokens.clear();
        quizSessions.clear();
        clockOffset = 0;
    }

    /** The live school settings (features, subscriptionStatus, push ...), for a test to change as the school would. */
    public synchronized Map<String, Object> school() { return (Map<String, Object>) db.get("school"); }

    /** Test hook: a live table of the data (users, messages, devices, ...), for a test to shape or read. */
    public synchronized List<Map<String, Object>> table(String name) { return (List<Map<String, Object>>) db.computeIfAbsent(name, k -> new ArrayList<>()); }

    /** Moves the service's clock forward (request expiry, test deadlines, pickup codes). */
    public synchronized void advanceClock(long millis) { clockOffset += millis; }

    /** The payment provider reports success for this checkout: the fee and a receipt are updated. */
    public synchronized void confirmPayment(String reference) {
        Map c = find("checkouts", "reference", reference);
        if (c == null || !"PENDING".equals(c.get("status"))) throw new IllegalStateException("No pending checkout " + reference);
        c.put("status", "CONFIRMED");
        Map fee = byId("fees", str(c, "feeId"));
        fee.put("amountPaid", num(fee, "amountPaid") + num(c, "amount"));
        list("payments").add(obj("id", newId("pay"), "studentId", c.get("studentId"), "feeId", c.get("feeId"), "amount", c.get("amount"),
                "receiptNumber", "RCT-" + seq, "method", "card".equals(c.get("channel")) ? "Card" : "M-Pesa", "status", "CONFIRMED",
                "receivedAt", now(), "reference", reference));
        publish(family(str(c, "studentId")), "change", obj("type", "payment", "reference", reference));
    }

    /** The payment provider reports that this checkout was not completed. */
    public synchronized void failPayment(String reference) {
        Map c = find("checkouts", "reference", reference);
        if (c == null || !"PENDING".equals(c.get("status"))) throw new IllegalStateException("No pending checkout " + reference);
        c.put("status", "FAILED");
    }

    /** What the principal does in the school's system: approve or reject a pending learner-access request by its code. */
    public synchronized Map<String, Object> decideAccess(String code, boolean approve) {
        Map a = null;
        for (Map m : list("accessRequests")) {
            if ("PENDING".equals(m.get("status")) && code != null && code.trim().equals(m.get("verificationCode"))) a = m;
        }
        if (a == null || clock().isAfter(Instant.parse(str(a, "expiresAt")))) {
            throw fail(404, "REQUEST_NOT_FOUND", "No pending request has that code.");
        }
        a.put("status", approve ? "APPROVED" : "REJECTED");
        a.put("decidedAt", now());
        return accessView(a);
    }

    // ---- HTTP plumbing

    private void handle(HttpExchange ex) {
        int status = 200;
        Object result;
        try {
            Req r = request(ex);
            if (r.method.equals("GET") && r.path.equals("/live/events")) {
                Map user;
                synchronized (this) { user = auth(r); }
                stream(ex, str(user, "id"));
                return;
            }
            synchronized (this) { result = route(r); }
        } catch (ApiError e) {
            status = e.status;
            result = obj("code", e.code, "message", e.getMessage());
        } catch (Exception e) {
            status = 500;
            result = obj("code", "SERVER_ERROR", "message", "The school service could not complete this request.");
        }
        try {
            Raw raw = result instanceof Raw x ? x : new Raw("application/json; charset=utf-8", Json.write(result).getBytes(StandardCharsets.UTF_8));
            ex.getResponseHeaders().set("Content-Type", raw.type());
            ex.sendResponseHeaders(status, raw.bytes().length == 0 ? -1 : raw.bytes().length);
            ex.getResponseBody().write(raw.bytes());
        } catch (IOException ignored) {
            // The client went away.
        } finally {
            ex.close();
        }
    }

    private Req request(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.ex = ex;
        r.method = ex.getRequestMethod().toUpperCase();
        String raw = ex.getRequestURI().getRawPath();
        if (!raw.startsWith("/api/")) throw fail(404, "NOT_FOUND", "No such route.");
        r.path = raw.substring(4);
        r.segs = r.path.split("/");
        for (int k = 0; k < r.segs.length; k++) r.segs[k] = URLDecoder.decode(r.segs[k], StandardCharsets.UTF_8);
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) r.query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!text.isBlank()) {
            try {
                r.body = (Map<String, Object>) Json.parse(text);
            } catch (RuntimeException e) {
                throw fail(400, "INVALID_JSON", "The request body is not valid JSON.");
            }
        }
        return r;
    }

    private void stream(HttpExchange ex, String userId) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        Stream s = new Stream(userId);
        streams.add(s);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(": connected\n\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            while (!stopped) {
                String event = s.queue.poll(15, TimeUnit.SECONDS);
                if (stopped || "".equals(event)) break;
                out.write((event == null ? ": keep-alive\n\n" : event).getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException | InterruptedException ignored) {
            // The app disconnected.
        } finally {
            streams.remove(s);
            ex.close();
        }
    }

    private void publish(Collection<String> userIds, String event, Map data) {
        String text = "id: " + (++seq) + "\nevent: " + event + "\ndata: " + Json.write(data) + "\n\n";
        for (Stream s : streams) if (userIds.contains(s.userId)) s.queue.offer(text);
    }

    private static boolean on(Req r, String method, String pattern) {
        String[] p = pattern.split("/");
        if (p.length != r.segs.length) return false;
        List<String> args = new ArrayList<>();
        for (int k = 0; k < p.length; k++) {
            if (p[k].equals("*")) args.add(r.segs[k]);
            else if (!p[k].equals(r.segs[k])) return false;
        }
        r.seen = true;
        if (!r.method.equals(method)) return false;
        r.args = args;
        return true;
    }

    private Object route(Req r) {
        if (on(r, "POST", "/auth/login")) return login(r);
        if (on(r, "POST", "/auth/learner-access/request")) return accessRequest(r);
        if (on(r, "POST", "/auth/learner-access/poll")) return accessPoll(r);
        if (on(r, "POST", "/auth/learner-access/cancel")) return accessCancel(r);
        r.user = auth(r);
        String me = str(r.user, "id");
        if (on(r, "GET", "/auth/me")) return with(userView(r.user), "tenant", tenantView());
        if (on(r, "POST", "/auth/logout")) {
            tokens.remove(r.ex.getRequestHeaders().getFirst("Authorization").substring(7).trim());
            return obj("signedOut", true);
        }
        if (on(r, "POST", "/auth/change-password")) return changePassword(r);
        if (on(r, "GET", "/users/*/profile")) return profile(r);
        if (on(r, "POST", "/admin/learner-access/approve") || on(r, "POST", "/admin/learner-access/reject")) {
            principal(r);
            return decideAccess(str(r.body, "code"), r.path.endsWith("/approve"));
        }
        if (on(r, "GET", "/live/config")) return school().getOrDefault("push", obj("enabled", false));
        if (on(r, "POST", "/live/devices")) {
            String token = required(r.body, "token", "A device token is required.");
            list("devices").removeIf(d -> token.equals(d.get("token")));
            list("devices").add(obj("token", token, "platform", str(r.body, "platform"), "userId", me, "registeredAt", now()));
            return obj("registered", true);
        }
        if (on(r, "POST", "/live/devices/remove")) {
            String token = str(r.body, "token");
            return obj("removed", list("devices").removeIf(d -> d.get("token").equals(token) && me.equals(d.get("userId"))));
        }
        Object result = quizzes(r);
        if (result == null) result = inbox(r);
        if (result == null) result = family(r);
        if (result == null) result = operations(r);
        if (result != null) return result;
        throw r.seen ? fail(405, "METHOD_NOT_ALLOWED", "This route does not take " + r.method + ".") : fail(404, "NOT_FOUND", "No such route.");
    }

    // ---- accounts, sessions and learner access

    private Map login(Req r) {
        Map u = null;
        if (text(r.body, "schoolCode").equalsIgnoreCase(str(school(), "code"))) u = find("users", "email", text(r.body, "email").toLowerCase());
        if (u == null || !String.valueOf(u.get("password")).equals(str(r.body, "password"))) {
            throw fail(401, "INVALID_CREDENTIALS", "Incorrect school code, email or password.");
        }
        if (Boolean.FALSE.equals(u.get("active"))) throw fail(403, "ACCOUNT_DISABLED", "This account is disabled. Contact your school office.");
        checkMfa(u, str(r.body, "mfaCode"));
        return newSession(u);
    }

    private Map auth(Req r) {
        String header = r.ex.getRequestHeaders().getFirst("Authorization");
        String id = header != null && header.startsWith("Bearer ") ? tokens.get(header.substring(7).trim()) : null;
        Map u = id == null ? null : byId("users", id);
        String school = r.ex.getRequestHeaders().getFirst("X-School-Code");
        if (u == null || Boolean.FALSE.equals(u.get("active")) || (school != null && !school.equalsIgnoreCase(str(school(), "code")))) {
            throw fail(401, "UNAUTHORIZED", "Your session ended. Sign in again.");
        }
        return u;
    }

    private Map newSession(Map u) {
        String token = hex(24);
        tokens.put(token, str(u, "id"));
        return obj("accessToken", token, "tokenType", "Bearer", "user", userView(u), "tenant", tenantView());
    }

    private static Map userView(Map u) {
        return obj("sub", u.get("id"), "id", u.get("id"), "email", u.get("email"), "fullName", u.get("fullName"), "role", u.get("role"),
                "mfaEnabled", u.get("mfaSecret") != null);
    }

    private Map tenantView() {
        Map s = school();
        return obj("code", s.get("code"), "name", s.get("name"), "plan", s.get("plan"), "subscriptionStatus", s.get("subscriptionStatus"),
                "features", new ArrayList<>(features()));
    }

    private void checkMfa(Map u, String code) {
        String secret = str(u, "mfaSecret");
        if (secret == null) return;
        if (code == null || code.isBlank()) throw fail(401, "MFA_REQUIRED", "Enter the code from your authenticator app or a recovery code.");
        code = code.replace(" ", "");
        List recovery = (List) u.get("recoveryCodes");
        if (recovery != null && recovery.remove(code)) return;
        long step = Instant.now().getEpochSecond() / 30;
        for (long w = -1; w <= 1; w++) if (totp(secret, (step + w) * 30).equals(code)) return;
        throw fail(401, "INVALID_MFA_CODE", "That authenticator or recovery code is not valid.");
    }

    /** The six-digit time-based code (RFC 6238, SHA-1, 30 s) an authenticator shows for this base32 secret at this moment. */
    public static String totp(String base32Secret, long epochSecond) {
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        int buffer = 0, bits = 0;
        for (char c : base32Secret.toUpperCase().toCharArray()) {
            int v = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
            if (v < 0) continue;
            buffer = (buffer << 5) | v;
            bits += 5;
            if (bits >= 8) { key.write((buffer >> (bits - 8)) & 0xff); bits -= 8; }
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.toByteArray(), "HmacSHA1"));
            byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(epochSecond / 30).array());
            int o = h[19] & 0xf;
            int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
            return String.format("%06d", bin % 1_000_000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Map changePassword(Req r) {
        if (!String.valueOf(r.user.get("password")).equals(str(r.body, "currentPassword"))) {
            throw fail(400, "INVALID_PASSWORD", "Your current password is incorrect.");
        }
        String password = str(r.body, "password");
        if (password == null || password.length() < 12) throw fail(400, "WEAK_PASSWORD", "Use at least 12 characters.");
        r.user.put("password", password);
        String me = str(r.user, "id");
        publish(Set.of(me), "resync", obj("type", "password-changed"));
        tokens.values().removeIf(me::equals);
        return obj("changed", true);
    }

    private Map profile(Req r) {
        need(r, null);
        String sub = r.args.get(0);
        if (!sub.equals(r.user.get("id")) && !STAFF.contains(str(r.user, "role"))) throw fail(403, "FORBIDDEN", "You can only open your own profile.");
        Map u = byId("users", sub);
        if (u == null) throw fail(404, "NOT_FOUND", "We could not find that account.");
        Map out = obj("user", userView(u));
        Map s = studentOf(u);
        if (s != null) out.put("studentProfile", studentView(s));
        if ("PARENT".equals(u.get("role"))) {
            List children = new ArrayList();
            for (Map c : visibleStudents(u)) children.add(studentView(c));
            out.put("children", children);
        }
        return out;
    }

    private void principal(Req r) {
        if (!List.of("PRINCIPAL", "DEPUTY").contains(str(r.user, "role"))) throw fail(403, "FORBIDDEN", "Only the principal or deputy can review access requests.");
    }

    private Map accessRequest(Req r) {
        if (!text(r.body, "schoolCode").equalsIgnoreCase(str(school(), "code"))) throw fail(404, "SCHOOL_NOT_FOUND", "We could not find that school code.");
        String admission = text(r.body, "admissionNumber");
        Map s = null;
        for (Map m : list("students")) if (admission.equalsIgnoreCase(str(m, "admissionNumber"))) s = m;
        if (s == null) throw fail(404, "LEARNER_NOT_FOUND", "We could not find that admission number at this school.");
        if (byId("users", str(s, "userId")) == null) throw fail(409, "ACCOUNT_NOT_READY", "This learner has no account yet. Contact your school office.");
        String secret = sha256(required(r.body, "deviceSecret", "A device secret is required."));
        for (Map a : list("accessRequests")) {
            if ("PENDING".equals(a.get("status")) && secret.equals(a.get("secretHash"))) a.put("status", "CANCELLED");
        }
        String code;
        do code = digits(6); while (find("accessRequests", "verificationCode", code) != null);
        Instant t = clock();
        Map a = obj("deviceId", "dev-" + hex(8), "secretHash", secret, "studentId", s.get("id"), "userId", s.get("userId"),
                "schoolCode", str(school(), "code"), "admissionNumber", s.get("admissionNumber"),
                "deviceName", text(r.body, "deviceName"), "verificationCode", code, "status", "PENDING",
                "createdAt", iso(t), "expiresAt", iso(t.plusSeconds(15 * 60)));
        list("accessRequests").add(a);
        return obj("deviceId", a.get("deviceId"), "verificationCode", code, "expiresAt", a.get("expiresAt"), "status", "PENDING");
    }

    private Map device(Req r) {
        Map a = find("accessRequests", "deviceId", str(r.body, "deviceId"));
        String secret = str(r.body, "deviceSecret");
        if (a == null || secret == null || !sha256(secret).equals(a.get("secretHash"))) {
            throw fail(401, "INVALID_DEVICE", "This phone request is not recognised. Request school approval again.");
        }
        if ("PENDING".equals(a.get("status")) && clock().isAfter(Instant.parse(str(a, "expiresAt")))) a.put("status", "EXPIRED");
        return a;
    }

    private Map accessPoll(Req r) {
        Map a = device(r);
        Map u = byId("users", str(a, "userId"));
        if ("APPROVED".equals(a.get("status")) && (u == null || Boolean.FALSE.equals(u.get("active")))) a.put("status", "REVOKED");
        if (!"APPROVED".equals(a.get("status"))) return obj("status", a.get("status"), "deviceId", a.get("deviceId"));
        checkMfa(u, str(r.body, "mfaCode"));
        return with(with(newSession(u), "status", "APPROVED"), "deviceId", a.get("deviceId"));
    }

    private Map accessCancel(Req r) {
        Map a = device(r);
        if ("PENDING".equals(a.get("status")) || "APPROVED".equals(a.get("status"))) a.put("status", "CANCELLED");
        return obj("status", a.get("status"), "deviceId", a.get("deviceId"));
    }

    private Map accessView(Map a) {
        Map s = byId("students", str(a, "studentId"));
        return obj("deviceId", a.get("deviceId"), "verificationCode", a.get("verificationCode"), "status", a.get("status"),
                "admissionNumber", a.get("admissionNumber"), "learnerName", learnerName(s), "deviceName", a.get("deviceName"),
                "expiresAt", a.get("expiresAt"));
    }

    // ---- quizzes

    private Object quizzes(Req r) {
        if (on(r, "GET", "/quizzes")) {
            Map s = learner(r);
            List out = new ArrayList();
            for (Map q : list("quizzes")) if (visible(q, s)) out.add(quizView(q, false));
            return out;
        }
        if (on(r, "GET", "/dashboard/overview")) return overview(r);
        if (on(r, "GET", "/quizzes/*/attempts/*")) {
            need(r, "QUIZZES_ASSIGNMENTS");
            String learnerId = r.args.get(1);
            Map q = byId("quizzes", r.args.get(0));
            if (q == null || !canSee(r.user, learnerId)) throw fail(404, "NOT_FOUND", "We could not find that test.");
            Map s = byId("students", learnerId);
            session(q, s);
            Map last = lastAttempt(q, s);
            if (last == null) throw fail(404, "NOT_FOUND", "No attempt yet.");
            return last;
        }
        boolean detail = on(r, "GET", "/quizzes/*"), start = !detail && on(r, "POST", "/quizzes/*/start");
        boolean save = !detail && !start && on(r, "PATCH", "/quizzes/*/session");
        boolean submit = !detail && !start && !save && on(r, "POST", "/quizzes/*/submit");
        if (!detail && !start && !save && !submit) return null;
        Map s = learner(r);
        Map q = byId("quizzes", r.args.get(0));
        if (q == null || !visible(q, s)) throw fail(404, "NOT_FOUND", "We could not find that test.");
        if (detail) return quizView(q, true);
        Map ses = session(q, s);
        if (start) {
            if (ses == null) {
                if (lastAttempt(q, s) != null && !Boolean.TRUE.equals(q.get("allowRetry"))) {
                    throw fail(409, "RETRY_NOT_ALLOWED", "You have already completed this test.");
                }
                Instant t = clock();
                ses = obj("id", newId("ses"), "quizId", q.get("id"), "studentId", s.get("id"), "answers", new LinkedHashMap<>(),
                        "startedAt", iso(t), "expiresAt", iso(t.plusSeconds((long) (60 * num(q, "timeLimit")))), "status", "IN_PROGRESS");
                quizSessions.put(q.get("id") + "|" + s.get("id"), ses);
            }
            return with(new LinkedHashMap<>(ses), "serverTime", now());
        }
        if (!String.valueOf(s.get("id")).equals(str(r.body, "studentId"))) throw fail(403, "FORBIDDEN", "These answers belong to another learner.");
        if (ses == null) throw fail(409, "NO_ACTIVE_SESSION", "Start the test first.");
        // The app saves the answers, then submits them, when the time runs out: the save gets the submit's minute of grace.
        boolean open = !clock().isAfter(Instant.parse(str(ses, "expiresAt")).plusSeconds(60));
        if (save && !open) throw fail(409, "SESSION_EXPIRED", "The time for this test is over.");
        Object answers = r.body.get("answers");
        if (answers instanceof Map given) {
            for (Object question : (List) q.get("questions")) {
                Object id = ((Map) question).get("id");
                if (given.containsKey(id)) ((Map) ses.get("answers")).put(id, String.valueOf(given.get(id)));
            }
        }
        return save ? with(new LinkedHashMap<>(ses), "serverTime", now()) : grade(q, s, ses);
    }

    private boolean visible(Map q, Map s) {
        return "PUBLISHED".equals(q.get("status")) && (q.get("className") == null || q.get("className").equals(s.get("className")));
    }

    private Map learner(Req r) {
        need(r, "QUIZZES_ASSIGNMENTS");
        Map s = "STUDENT".equals(r.user.get("role")) ? studentOf(r.user) : null;
        if (s == null) throw fail(403, "FORBIDDEN", "Only learners can take tests.");
        return s;
    }

    private static Map quizView(Map q, boolean questions) {
        Map v = new LinkedHashMap<>(q);
        List all = (List) q.get("questions");
        v.put("questionCount", all.size());
        v.remove("questions");
        if (questions) {
            List out = new ArrayList();
            for (Object x : all) { Map c = new LinkedHashMap<>((Map) x); c.remove("answer"); out.add(c); }
            v.put("questions", out);
        }
        return v;
    }

    /** The learner's running session of this quiz, or null; one left past its deadline (and a minute's grace) is graded as it stands. */
    private Map session(Map q, Map s) {
        Map ses = quizSessions.get(q.get("id") + "|" + s.get("id"));
        if (ses != null && clock().isAfter(Instant.parse(str(ses, "expiresAt")).plusSeconds(60))) {
            grade(q, s, ses);
            return null;
        }
        return ses;
    }

    private Map grade(Map q, Map s, Map ses) {
        double score = 0, max = 0;
        Map answers = (Map) ses.get("answers");
        for (Object x : (List) q.get("questions")) {
            Map question = (Map) x;
            double points = num(question, "points");
            max += points;
            String given = str(answers, str(question, "id")), right = str(question, "answer");
            if (given != null && right != null && given.trim().equalsIgnoreCase(right.trim())) score += points;
        }
        Map attempt = obj("id", newId("att"), "quizId", q.get("id"), "studentId", s.get("id"), "status", "SUBMITTED",
                "score", out(score), "maxScore", out(max), "percentage", max > 0 ? Math.round(score * 100 / max) : 0,
                "canRetry", Boolean.TRUE.equals(q.get("allowRetry")), "answers", new LinkedHashMap<>(answers),
                "startedAt", ses.get("startedAt"), "submittedAt", now());
        list("attempts").add(attempt);
        quizSessions.remove(q.get("id") + "|" + s.get("id"));
        publish(family(str(s, "id")), "change", obj("type", "quiz-result", "quizId", q.get("id")));
        return attempt;
    }

    private Map lastAttempt(Map q, Map s) {
        Map last = null;
        for (Map a : list("attempts")) if (a.get("quizId").equals(q.get("id")) && a.get("studentId").equals(s.get("id"))) last = a;
        return last;
    }

    private Map overview(Req r) {
        need(r, null);
        Map s = "STUDENT".equals(r.user.get("role")) ? studentOf(r.user) : null;
        if (s == null) throw fail(403, "FORBIDDEN", "The progress overview is for learners.");
        List<Map> grades = new ArrayList<>();
        if (features().contains("EXAMS_GRADING")) {
            for (Map g : of("grades", s)) if (Boolean.TRUE.equals(g.get("approved"))) grades.add(g);
        }
        grades.sort(Comparator.comparing((Map g) -> String.valueOf(g.get("gradedAt"))).reversed());
        double sum = 0;
        for (Map g : grades) sum += num(g, "maxScore") > 0 ? num(g, "score") * 100 / num(g, "maxScore") : 0;
        int present = 0, absent = 0;
        if (features().contains("ATTENDANCE")) {
            for (Map a : of("attendance", s)) {
                if ("PRESENT".equals(a.get("status"))) present++;
                if ("ABSENT".equals(a.get("status"))) absent++;
            }
        }
        return obj("student", studentView(s),
                "summary", obj("totalGrades", grades.size(), "averageScore", grades.isEmpty() ? 0 : Math.round(sum / grades.size() * 10) / 10.0),
                "attendance", obj("present", present, "absent", absent, "total", present + absent),
                "recentGrades", new ArrayList<>(grades.subList(0, Math.min(5, grades.size()))));
    }

    // ---- messages, notices and conversations

    private Object inbox(Req r) {
        String me = str(r.user, "id");
        if (on(r, "GET", "/inbox")) {
            need(r, null);
            List out = new ArrayList();
            for (Map m : newestFirst("messages")) {
                if ("NOTICE".equals(m.get("kind")) && (me.equals(m.get("senderUserId")) || me.equals(m.get("recipientUserId")))) out.add(m);
            }
            return out;
        }
        if (on(r, "GET", "/notifications")) {
            need(r, null);
            List out = new ArrayList();
            for (Map m : newestFirst("messages")) if (me.equals(m.get("recipientUserId"))) out.add(m);
            return out;
        }
        if (on(r, "GET", "/broadcasts")) {
            need(r, null);
            String audience = "PARENT".equals(r.user.get("role")) ? "PARENTS" : "STUDENT".equals(r.user.get("role")) ? "STUDENTS" : "STAFF";
            List out = new ArrayList();
            for (Map b : newestFirst("broadcasts")) if ("ALL".equals(b.get("audience")) || audience.equals(b.get("audience"))) out.add(b);
            return out;
        }
        if (on(r, "GET", "/inbox/recipients")) {
            need(r, null);
            List out = new ArrayList();
            for (Map u : list("users")) if (mayWrite(r.user, u)) out.add(obj("id", u.get("id"), "fullName", u.get("fullName"), "role", u.get("role")));
            out.sort(Comparator.comparing(u -> String.valueOf(((Map) u).get("fullName"))));
            return out;
        }
        if (on(r, "POST", "/inbox")) return send(r);
        if (on(r, "PATCH", "/inbox/*/read")) {
            need(r, null);
            Map m = byId("messages", r.args.get(0));
            if (m == null || !me.equals(m.get("recipientUserId"))) throw fail(404, "NOT_FOUND", "We could not find that message.");
            if (m.get("readAt") == null) m.put("readAt", now());
            return m;
        }
        if (on(r, "GET", "/inbox/conversations")) {
            need(r, "MESSAGING");
            Map<String, Map> byPeer = new LinkedHashMap<>();
            for (Map m : list("messages")) {
                if (!"DIRECT_MESSAGE".equals(m.get("kind"))) continue;
                boolean sent = me.equals(m.get("senderUserId"));
                if (!sent && !me.equals(m.get("recipientUserId"))) continue;
                Map peer = byId("users", str(m, sent ? "recipientUserId" : "senderUserId"));
                Map c = byPeer.computeIfAbsent(str(peer, "id"), k -> obj("peerId", peer.get("id"), "peerName", peer.get("fullName"),
                        "peerRole", peer.get("role"), "peerActive", !Boolean.FALSE.equals(peer.get("active")), "unreadCount", 0L));
                if (String.valueOf(m.get("createdAt")).compareTo(String.valueOf(c.getOrDefault("lastMessageAt", ""))) >= 0) {
                    c.put("lastMessage", m.get("message"));
                    c.put("lastMessageAt", m.get("createdAt"));
                }
                if (!sent && m.get("readAt") == null) c.put("unreadCount", (Long) c.get("unreadCount") + 1);
            }
            List<Map> all = new ArrayList<>();
            for (Map c : byPeer.values()) if (!"true".equals(r.query.get("unread")) || (Long) c.get("unreadCount") > 0) all.add(c);
            Comparator<Map> order = Comparator.comparing((Map c) -> cursor(c)).reversed();
            all.sort(order);
            String before = r.query.get("before");
            if (before != null && !before.isBlank() && !before.equals("null")) all.removeIf(c -> cursor(c).compareTo(before) >= 0);
            List page = new ArrayList<>(all.subList(0, Math.min(20, all.size())));
            return obj("conversations", page, "nextCursor", all.size() > 20 ? cursor((Map) page.get(19)) : null);
        }
        if (on(r, "GET", "/inbox/conversations/*")) {
            need(r, "MESSAGING");
            Map peer = byId("users", r.args.get(0));
            if (peer == null) throw fail(404, "NOT_FOUND", "We could not find that person.");
            List<Map> thread = thread(me, str(peer, "id"));
            String before = r.query.get("before");
            int end = thread.size();
            for (int k = 0; k < thread.size(); k++) if (thread.get(k).get("id").equals(before)) end = k;
            int from = Math.max(0, end - 50);
            return obj("peer", obj("id", peer.get("id"), "fullName", peer.get("fullName"), "role", peer.get("role"),
                    "isActive", !Boolean.FALSE.equals(peer.get("active"))),
                    "messages", new ArrayList<>(thread.subList(from, end)), "nextCursor", from > 0 ? thread.get(from).get("id") : null);
        }
        if (on(r, "PATCH", "/inbox/conversations/*/read")) {
            need(r, "MESSAGING");
            List ids = r.body.get("ids") instanceof List l ? l : List.of();
            int updated = 0;
            for (Map m : thread(me, r.args.get(0))) {
                if (ids.contains(m.get("id")) && me.equals(m.get("recipientUserId")) && m.get("readAt") == null) { m.put("readAt", now()); updated++; }
            }
            return obj("updated", updated);
        }
        return null;
    }

    private static String cursor(Map c) { return c.get("lastMessageAt") + "|" + c.get("peerId"); }

    private List<Map> thread(String me, String peer) {
        List<Map> out = new ArrayList<>();
        for (Map m : list("messages")) {
            if ("DIRECT_MESSAGE".equals(m.get("kind")) && ((me.equals(m.get("senderUserId")) && peer.equals(m.get("recipientUserId")))
                    || (peer.equals(m.get("senderUserId")) && me.equals(m.get("recipientUserId"))))) out.add(m);
        }
        out.sort(Comparator.comparing((Map m) -> String.valueOf(m.get("createdAt"))).thenComparing(m -> String.valueOf(m.get("id"))));
        return out;
    }

    private boolean mayWrite(Map from, Map to) {
        if (to == from || Boolean.FALSE.equals(to.get("active"))) return false;
        String a = str(from, "role"), b = str(to, "role");
        if (STAFF.contains(a) || STAFF.contains(b)) return !"PARENT".equals(b) || STAFF.contains(a);
        return "STUDENT".equals(a) && "STUDENT".equals(b);
    }

    private Map send(Req r) {
        String clientId = str(r.body, "clientMessageId");
        boolean chat = clientId != null;
        need(r, chat ? "MESSAGING" : null);
        String me = str(r.user, "id");
        if (chat) {
            for (Map m : list("messages")) if (me.equals(m.get("senderUserId")) && clientId.equals(m.get("clientMessageId"))) return obj("message", m);
        }
        Map to = byId("users", str(r.body, "recipientId"));
        if (to == null || !mayWrite(r.user, to)) throw fail(403, "RECIPIENT_NOT_ALLOWED", "You can't send a message to this person.");
        String subject = text(r.body, "subject"), message = text(r.body, "message");
        if (subject.isEmpty() || message.isEmpty()) throw fail(400, "VALIDATION_ERROR", "Enter a subject and message.");
        if (subject.length() > 160 || message.length() > 5000) throw fail(400, "VALIDATION_ERROR", "The subject or message is too long.");
        Map quiz = byId("quizzes", str(r.body, "quizId"));
        Map m = obj("id", newId("msg"), "kind", chat ? "DIRECT_MESSAGE" : "NOTICE", "senderUserId", me, "senderName", r.user.get("fullName"),
                "senderRole", r.user.get("role"), "recipientUserId", to.get("id"), "recipientName", to.get("fullName"),
                "subject", subject, "message", message, "createdAt", now(), "readAt", null, "replyToId", str(r.body, "replyToId"),
                "clientMessageId", clientId, "quizId", quiz == null ? null : quiz.get("id"), "quizTitle", quiz == null ? null : quiz.get("title"),
                "questionId", str(r.body, "questionId"));
        list("messages").add(m);
        publish(Set.of(str(to, "id")), "notification", obj("id", m.get("id"), "kind", m.get("kind")));
        return obj("message", m);
    }

    // ---- the family's school life

    private Object family(Req r) {
        if (on(r, "GET", "/students")) { need(r, null); return views(visibleStudents(r.user)); }
        if (on(r, "GET", "/students/*")) { need(r, null); return studentView(student(r, r.args.get(0))); }
        if (on(r, "GET", "/attendance")) return sorted(ofFamily(r, "ATTENDANCE", "attendance"), "date");
        if (on(r, "GET", "/grades")) return sorted(ofFamily(r, "EXAMS_GRADING", "grades"), "gradedAt");
        if (on(r, "GET", "/calendar-events")) {
            need(r, "SCHOOL_CALENDAR");
            List<Map> events = new ArrayList<>(list("calendar"));
            events.sort(Comparator.comparing(e -> String.valueOf(e.get("startDate"))));
            return events;
        }
        if (on(r, "GET", "/settings/family")) {
            need(r, null);
            Map s = school(), out = new LinkedHashMap();
            for (String k : List.of("phone", "email", "county", "currentTerm", "academicYear", "termStart", "termEnd")) out.put(k, s.get(k));
            out.put("schoolName", s.get("name"));
            out.put("schoolMotto", s.get("motto"));
            return out;
        }
        if (on(r, "GET", "/fees")) {
            List out = new ArrayList();
            for (Map f : ofFamily(r, "FEE_MANAGEMENT", "fees")) out.add(feeView(f));
            return out;
        }
        if (on(r, "GET", "/fees/summary")) {
            double billed = 0, paid = 0, balance = 0;
            List<Map> fees = ofFamily(r, "FEE_MANAGEMENT", "fees");
            for (Map f : fees) {
                billed += num(f, "amount");
                paid += num(f, "amountPaid");
                balance += Math.max(0, num(f, "amount") - num(f, "amountPaid"));
            }
            return obj("totalBilled", billed, "totalPaid", paid, "totalBalance", balance, "feeCount", fees.size());
        }
        if (on(r, "GET", "/fees/transactions")) return sorted(ofFamily(r, "FEE_MANAGEMENT", "payments"), "receivedAt");
        if (on(r, "POST", "/fees/*/paystack/initialize")) return checkout(r);
        if (on(r, "GET", "/fees/paystack/verify/*")) {
            need(r, "FEE_MANAGEMENT");
            Map c = find("checkouts", "reference", r.args.get(0));
            if (c == null || !canSee(r.user, str(c, "studentId"))) throw fail(404, "NOT_FOUND", "We could not find that payment.");
            return obj("reference", c.get("reference"), "status", c.get("status"), "amount", c.get("amount"), "feeId", c.get("feeId"));
        }
        if (on(r, "GET", "/invoices/*/pdf")) {
            need(r, "FEE_MANAGEMENT");
            Map f = find("fees", "invoiceId", r.args.get(0));
            if (f == null || !canSee(r.user, str(f, "studentId"))) throw fail(404, "NOT_FOUND", "We could not find that invoice.");
            return pdf("Invoice " + f.get("invoiceId"), List.of(str(school(), "name"), "Learner: " + learnerName(byId("students", str(f, "studentId"))),
                    f.get("description") + " (" + f.get("term") + ")", "Billed: KES " + num(f, "amount"), "Paid: KES " + num(f, "amountPaid"),
                    "Balance: KES " + Math.max(0, num(f, "amount") - num(f, "amountPaid")), "Due: " + f.get("dueDate")));
        }
        if (on(r, "GET", "/receipts/*/pdf")) {
            need(r, "FEE_MANAGEMENT");
            Map p = byId("payments", r.args.get(0));
            if (p == null || !canSee(r.user, str(p, "studentId"))) throw fail(404, "NOT_FOUND", "We could not find that receipt.");
            return pdf("Receipt " + p.get("receiptNumber"), List.of(str(school(), "name"), "Learner: " + learnerName(byId("students", str(p, "studentId"))),
                    "Amount: KES " + num(p, "amount"), "Method: " + p.get("method"), "Reference: " + p.get("reference"), "Received: " + p.get("receivedAt")));
        }
        if (on(r, "GET", "/school-life/pickups")) {
            need(r, null);
            List out = new ArrayList();
            for (Map p : sorted(of("pickups", visibleStudents(r.user)), "createdAt")) { Map v = pickupView(p); v.remove("code"); out.add(v); }
            return out;
        }
        if (on(r, "POST", "/school-life/pickups")) {
            need(r, null);
            Map s = student(r, str(r.body, "studentId"));
            String collector = text(r.body, "collectorName"), relationship = text(r.body, "relationship");
            if (collector.isEmpty() || relationship.isEmpty()) throw fail(400, "VALIDATION_ERROR", "Enter the collector and relationship");
            // A new code replaces the child's earlier one that still holds.
            for (Map earlier : of("pickups", s)) if ("AUTHORIZED".equals(pickupView(earlier).get("status"))) earlier.put("status", "REPLACED");
            Instant t = clock();
            Map p = obj("id", newId("pick"), "type", "PICKUP_AUTHORIZATION", "title", "Collection of " + learnerName(s), "status", "AUTHORIZED",
                    "studentId", s.get("id"), "ownerId", r.user.get("id"), "code", digits(6), "createdAt", iso(t),
                    "expiresAt", iso(t.plusSeconds(30 * 60)),
                    "data", obj("studentId", s.get("id"), "collectorName", collector, "relationship", relationship));
            list("pickups").add(p);
            publish(family(str(s, "id")), "change", obj("type", "pickup", "id", p.get("id")));
            return pickupView(p);
        }
        if (on(r, "POST", "/school-life/pickups/*/cancel")) {
            need(r, null);
            Map p = byId("pickups", r.args.get(0));
            if (p == null || !canSee(r.user, str(p, "studentId"))) throw fail(404, "NOT_FOUND", "We could not find that pickup code.");
            if (!"AUTHORIZED".equals(pickupView(p).get("status"))) throw fail(409, "INVALID_STATE", "This pickup code can no longer be cancelled.");
            p.put("status", "CANCELLED");
            publish(family(str(p, "studentId")), "change", obj("type", "pickup", "id", p.get("id")));
            Map v = pickupView(p);
            v.remove("code");
            return v;
        }
        boolean pdf = on(r, "GET", "/school-life/report/*/pdf");
        if (!pdf && !on(r, "GET", "/school-life/report/*")) return null;
        need(r, "REPORT_CARDS_BASIC");
        Map s = student(r, r.args.get(0));
        String year = r.query.getOrDefault("year", ""), term = r.query.getOrDefault("term", "");
        List assessments = new ArrayList(), grades = new ArrayList();
        for (Map a : of("assessments", s)) {
            if (year.equals(str(a, "academicYear")) && term.equals(a.get("term")) && Boolean.TRUE.equals(a.get("published"))) assessments.add(a);
        }
        for (Map g : of("grades", s)) {
            if (year.equals(str(g, "academicYear")) && term.equals(g.get("term")) && Boolean.TRUE.equals(g.get("approved"))) grades.add(g);
        }
        if (!pdf) {
            return obj("student", obj("id", s.get("id"), "name", learnerName(s), "admissionNumber", s.get("admissionNumber"), "className", s.get("className")),
                    "academicYear", year, "term", term, "assessments", assessments, "grades", grades);
        }
        List<String> lines = new ArrayList<>(List.of(str(school(), "name"), learnerName(s) + " (" + s.get("admissionNumber") + ")", term + " " + year, ""));
        for (Object x : assessments) {
            Map a = (Map) x;
            lines.add(a.get("subject") + ": " + a.get("level"));
            lines.add("  " + a.get("outcome"));
        }
        for (Object x : grades) lines.add(((Map) x).get("subject") + ": " + num((Map) x, "score") + " / " + num((Map) x, "maxScore"));
        if (assessments.isEmpty() && grades.isEmpty()) lines.add("No published results for this period.");
        return pdf("Learner report", lines);
    }

    private Map feeView(Map f) {
        Map v = new LinkedHashMap<>(f);
        double paid = num(f, "amountPaid"), amount = num(f, "amount");
        v.put("status", paid >= amount ? "PAID" : paid > 0 ? "PARTIAL" : "UNPAID");
        v.put("balance", Math.max(0, amount - paid));
        return v;
    }

    private Map pickupView(Map p) {
        Map v = new LinkedHashMap<>(p);
        if ("AUTHORIZED".equals(p.get("status")) && clock().isAfter(Instant.parse(str(p, "expiresAt")))) v.put("status", "EXPIRED");
        v.put("collectorName", ((Map) p.get("data")).get("collectorName"));
        return v;
    }

    private Map checkout(Req r) {
        need(r, "FEE_MANAGEMENT");
        Map f = byId("fees", r.args.get(0));
        if (f == null || !canSee(r.user, str(f, "studentId"))) throw fail(404, "NOT_FOUND", "We could not find that fee.");
        double balance = Math.max(0, num(f, "amount") - num(f, "amountPaid")), amount = num(r.body, "amount");
        if (!(amount > 0) || amount > balance + 1e-9 || Math.abs(amount * 100 - Math.round(amount * 100)) > 1e-6) {
            throw fail(400, "INVALID_AMOUNT", "Enter an amount between 0 and the balance, with up to two decimals.");
        }
        String email = text(r.body, "email");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fail(400, "INVALID_EMAIL", "Enter a valid email address for the receipt.");
        String channel = text(r.body, "channel");
        if (!List.of("mpesa", "card").contains(channel)) throw fail(400, "INVALID_CHANNEL", "Choose M-Pesa or card.");
        String reference = "sch_" + hex(10);
        list("checkouts").add(obj("reference", reference, "feeId", f.get("id"), "studentId", f.get("studentId"), "amount", amount,
                "email", email, "channel", channel, "status", "PENDING", "userId", r.user.get("id"), "createdAt", now()));
        return obj("authorization_url", "https://checkout.paystack.com/" + reference, "access_code", hex(8), "reference", reference);
    }

    // ---- homework records and documents

    private Object operations(Req r) {
        boolean assignments = on(r, "GET", "/operations/assignments");
        if (assignments || on(r, "GET", "/operations/submissions")) {
            need(r, "QUIZZES_ASSIGNMENTS");
            List<Map> all = new ArrayList<>();
            for (Map rec : sorted(list("records"), "createdAt")) {
                if (assignments == "ASSIGNMENT".equals(rec.get("type")) && mayRead(r.user, rec)) all.add(recordView(rec));
            }
            int page = Math.max(1, (int) num(r.query, "page"));
            int from = Math.min(all.size(), (page - 1) * 100);
            return obj("records", new ArrayList<>(all.subList(from, Math.min(all.size(), from + 100))), "total", all.size(), "page", page);
        }
        if (on(r, "POST", "/operations/submissions")) {
            need(r, "QUIZZES_ASSIGNMENTS");
            Map data = r.body.get("data") instanceof Map d ? d : new LinkedHashMap();
            Map s = student(r, str(data, "studentId"));
            Map a = byId("records", str(data, "assignmentId"));
            if (a == null || !"PUBLISHED".equals(a.get("status")) || !mayRead(r.user, a)) throw fail(404, "NOT_FOUND", "We could not find that homework.");
            if (text(data, "answer").isEmpty()) throw fail(400, "VALIDATION_ERROR", "Enter the learner’s answer");
            for (Map rec : list("records")) {
                if ("SUBMISSION".equals(rec.get("type")) && s.get("id").equals(rec.get("studentId")) && a.get("id").equals(((Map) rec.get("data")).get("assignmentId"))) {
                    throw fail(409, "ALREADY_SUBMITTED", "This homework already has a submission. Refresh and try again.");
                }
            }
            Map rec = obj("id", newId("rec"), "type", "SUBMISSION", "title", text(r.body, "title"), "status", "SUBMITTED", "version", 1L,
                    "ownerId", r.user.get("id"), "studentId", s.get("id"), "createdAt", now(), "submittedAt", now(),
                    "data", obj("studentId", s.get("id"), "assignmentId", a.get("id"), "className", s.get("className"), "answer", str(data, "answer")));
            list("records").add(rec);
            publish(family(str(s, "id")), "change", obj("type", "submission", "id", rec.get("id")));
            return recordView(rec);
        }
        if (on(r, "GET", "/operations/documents/*/download")) {
            need(r, "QUIZZES_ASSIGNMENTS");
            Map d = byId("documents", r.args.get(0));
            Map rec = d == null ? null : byId("records", str(d, "recordId"));
            if (rec == null || !mayRead(r.user, rec)) throw fail(404, "NOT_FOUND", "We could not find that document.");
            byte[] bytes = d.get("base64") != null ? Base64.getDecoder().decode(str(d, "base64")) : text(d, "content").getBytes(StandardCharsets.UTF_8);
            return new Raw(str(d, "mimeType"), bytes);
        }
        boolean get = on(r, "GET", "/operations/records/*"), put = !get && on(r, "PUT", "/operations/records/*");
        boolean action = !get && !put && on(r, "POST", "/operations/records/*/actions");
        boolean upload = !get && !put && !action && on(r, "POST", "/operations/records/*/documents");
        if (!get && !put && !action && !upload) return null;
        need(r, "QUIZZES_ASSIGNMENTS");
        Map rec = byId("records", r.args.get(0));
        if (rec == null || !mayRead(r.user, rec)) throw fail(404, "NOT_FOUND", "We could not find that record.");
        if (get) return recordView(rec);
        if (!"SUBMISSION".equals(rec.get("type")) || "STUDENT".equals(r.user.get("role")) && !canSee(r.user, str(rec, "studentId"))) {
            throw fail(403, "FORBIDDEN", "You can't change this record.");
        }
        String status = str(rec, "status");
        if (upload) {
            if ("GRADED".equals(status)) throw fail(409, "INVALID_STATE", "This submission can no longer be changed.");
            String type = text(r.body, "mimeType");
            byte[] bytes;
            try {
                bytes = Base64.getDecoder().decode(text(r.body, "base64"));
            } catch (IllegalArgumentException e) {
                throw fail(400, "VALIDATION_ERROR", "The file could not be read.");
            }
            if (!UPLOAD_TYPES.contains(type)) throw fail(400, "UNSUPPORTED_FILE", "Choose a PDF, picture, text or CSV file");
            if (bytes.length == 0 || bytes.length > 5 * 1024 * 1024) throw fail(400, "FILE_TOO_LARGE", "Choose a file smaller than 5 MB");
            list("documents").add(obj("id", newId("doc"), "recordId", rec.get("id"), "fileName", text(r.body, "fileName"), "mimeType", type,
                    "size", bytes.length, "base64", Base64.getEncoder().encodeToString(bytes), "uploadedAt", now()));
        } else {
            if ((long) num(rec, "version") != (long) num(r.body, "version")) throw fail(409, "VERSION_CONFLICT", "This record changed. Refresh and try again.");
            if (!List.of("DRAFT", "RETURNED").contains(status)) throw fail(409, "INVALID_STATE", "This submission can no longer be changed.");
            if (put) {
                Map data = r.body.get("data") instanceof Map d ? d : Map.of();
                if (data.containsKey("answer")) ((Map) rec.get("data")).put("answer", str(data, "answer"));
                if (!text(r.body, "title").isEmpty()) rec.put("title", text(r.body, "title"));
            } else {
                if (!"SUBMITTED".equals(str(r.body, "action"))) throw fail(400, "INVALID_ACTION", "This action is not available.");
                rec.put("status", "SUBMITTED");
                rec.put("submittedAt", now());
            }
            rec.put("version", (long) num(rec, "version") + 1);
            rec.put("updatedAt", now());
        }
        publish(family(str(rec, "studentId")), "change", obj("type", "submission", "id", rec.get("id")));
        return recordView(rec);
    }

    private boolean mayRead(Map user, Map rec) {
        if (STAFF.contains(str(user, "role"))) return true;
        if (!"ASSIGNMENT".equals(rec.get("type"))) return canSee(user, str(rec, "studentId"));
        if (!"PUBLISHED".equals(rec.get("status"))) return false;
        for (Map s : visibleStudents(user)) if (s.get("className").equals(((Map) rec.get("data")).get("className"))) return true;
        return false;
    }

    private Map recordView(Map rec) {
        Map v = new LinkedHashMap<>(rec);
        v.put("data", new LinkedHashMap<>((Map) rec.get("data")));
        List docs = new ArrayList();
        for (Map d : list("documents")) {
            if (rec.get("id").equals(d.get("recordId"))) {
                int size = d.get("size") != null ? (int) num(d, "size") : text(d, "content").getBytes(StandardCharsets.UTF_8).length;
                docs.add(obj("id", d.get("id"), "fileName", d.get("fileName"), "mimeType", d.get("mimeType"), "size", size));
            }
        }
        v.put("documents", docs);
        return v;
    }

    // ---- learners, families and access

    private List<String> features() { return (List<String>) school().get("features"); }

    private void need(Req r, String feature) {
        List<String> f = features();
        if (!"ACTIVE".equals(school().get("subscriptionStatus"))) {
            throw fail(403, "SUBSCRIPTION_REQUIRED", "Your school's subscription is not active. Contact your school office.");
        }
        String role = str(r.user, "role");
        String portal = "STUDENT".equals(role) ? "STUDENT_PORTAL" : "PARENT".equals(role) ? "PARENT_PORTAL" : null;
        if (portal != null && !f.contains(portal)) throw fail(403, "PORTAL_NOT_INCLUDED", "Your school's plan does not include this portal.");
        if (feature != null && !f.contains(feature)) throw fail(403, "FEATURE_NOT_INCLUDED", "Your school's plan does not include this feature.");
    }

    private Map studentOf(Map user) { return find("students", "userId", user.get("id")); }

    private List<Map> visibleStudents(Map user) {
        String role = str(user, "role");
        if (STAFF.contains(role)) return list("students");
        List<Map> out = new ArrayList<>();
        List children = user.get("childIds") instanceof List l ? l : List.of();
        for (Map s : list("students")) {
            if ("PARENT".equals(role) ? children.contains(s.get("id")) : user.get("id").equals(s.get("userId"))) out.add(s);
        }
        return out;
    }

    private boolean canSee(Map user, String studentId) {
        for (Map s : visibleStudents(user)) if (s.get("id").equals(studentId)) return true;
        return false;
    }

    private Map student(Req r, String id) {
        Map s = byId("students", id);
        if (s == null || !canSee(r.user, id)) throw fail(404, "NOT_FOUND", "We could not find that learner.");
        return s;
    }

    /** The accounts that follow a learner: the learner and the linked parents. */
    private Set<String> family(String studentId) {
        Set<String> out = new HashSet<>();
        Map s = byId("students", studentId);
        if (s != null && s.get("userId") != null) out.add(str(s, "userId"));
        for (Map u : list("users")) if (u.get("childIds") instanceof List l && l.contains(studentId)) out.add(str(u, "id"));
        return out;
    }

    private Map studentView(Map s) {
        Map v = new LinkedHashMap<>(s);
        Map u = byId("users", str(s, "userId"));
        v.put("fullName", learnerName(s));
        v.put("account", u == null ? null : obj("id", u.get("id"), "fullName", u.get("fullName"), "email", u.get("email")));
        return v;
    }

    private List views(List<Map> students) {
        List out = new ArrayList();
        for (Map s : students) out.add(studentView(s));
        return out;
    }

    private String learnerName(Map s) {
        Map u = s == null ? null : byId("users", str(s, "userId"));
        return u != null ? str(u, "fullName") : s == null ? "" : str(s, "admissionNumber");
    }

    private List<Map> of(String name, Map s) { return of(name, List.of(s)); }

    private List<Map> of(String name, List<Map> students) {
        Set<Object> ids = new HashSet<>();
        for (Map s : students) ids.add(s.get("id"));
        List<Map> out = new ArrayList<>();
        for (Map m : list(name)) if (ids.contains(m.get("studentId"))) out.add(m);
        return out;
    }

    private List<Map> ofFamily(Req r, String feature, String name) {
        need(r, feature);
        return of(name, visibleStudents(r.user));
    }

    // ---- small helpers

    private List<Map> list(String name) { return (List<Map>) db.computeIfAbsent(name, k -> new ArrayList<>()); }

    private Map find(String name, String key, Object value) {
        for (Map m : list(name)) if (value != null && value.equals(m.get(key))) return m;
        return null;
    }

    private Map byId(String name, String id) { return find(name, "id", id); }

    private List<Map> newestFirst(String name) { return sorted(list(name), "createdAt"); }

    private static List<Map> sorted(List<Map> items, String key) {
        List<Map> out = new ArrayList<>(items);
        out.sort(Comparator.comparing((Map m) -> String.valueOf(m.get(key))).reversed());
        return out;
    }

    private static String str(Map m, String key) {
        Object v = m == null ? null : m.get(key);
        return v == null ? null : String.valueOf(v);
    }

    private static String text(Map m, String key) {
        String v = str(m, key);
        return v == null ? "" : v.trim();
    }

    private static String required(Map m, String key, String message) {
        if (text(m, key).isEmpty()) throw fail(400, "VALIDATION_ERROR", message);
        return text(m, key);
    }

    private static double num(Map m, String key) {
        Object v = m.get(key);
        if (v instanceof Number n) return n.doubleValue();
        try {
            return v == null ? 0 : Double.parseDouble(String.valueOf(v));
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static Object out(double d) { return d == Math.rint(d) ? (Object) (long) d : (Object) d; }

    private static Map obj(Object... kv) {
        Map m = new LinkedHashMap();
        for (int k = 0; k < kv.length; k += 2) m.put(kv[k], kv[k + 1]);
        return m;
    }

    private static Map with(Map m, String key, Object value) {
        m.put(key, value);
        return m;
    }

    private static ApiError fail(int status, String code, String message) { return new ApiError(status, code, message); }

    private Instant clock() { return Instant.now().plusMillis(clockOffset); }

    private String now() { return iso(clock()); }

    /** Millisecond UTC timestamps of one length, so that they sort as text. */
    private static String iso(Instant t) { return ISO.format(t); }

    private String newId(String prefix) { return prefix + "-" + (++seq); }

    private String digits(int n) {
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < n; k++) b.append(random.nextInt(10));
        return b.toString();
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder out = new StringBuilder();
        for (byte x : b) out.append(String.format("%02x", x));
        return out.toString();
    }

    private static String sha256(String text) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A one-page PDF with a title and lines of text. */
    private static Raw pdf(String title, List<String> lines) {
        StringBuilder c = new StringBuilder("BT /F1 16 Tf 50 790 Td 18 TL (" + pdfText(title) + ") Tj T* /F1 11 Tf");
        for (String line : lines) c.append(" (").append(pdfText(line)).append(") Tj T*");
        c.append(" ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>", "<< /Length " + c.length() + " >>\nstream\n" + c + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int k = 0; k < objects.length; k++) {
            offsets.add(pdf.length());
            pdf.append(k + 1).append(" 0 obj\n").append(objects[k]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return new Raw("application/pdf", pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private static String pdfText(String s) {
        StringBuilder b = new StringBuilder();
        for (char ch : String.valueOf(s).toCharArray()) {
            if (ch == '\\' || ch == '(' || ch == ')') b.append('\\').append(ch);
            else b.append(ch >= 32 && ch < 127 ? ch : '?');
        }
        return b.toString();
    }
}
