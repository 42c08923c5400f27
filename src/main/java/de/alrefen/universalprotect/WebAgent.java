/*
 * Links a game server to a web dashboard and keeps the link alive using only outgoing HTTP
 * requests. pair() starts a worker that gets a code, polls until an administrator approves it,
 * saves the returned token and calls beginSession(). beginSession() then starts three daemon
 * loops: the session loop (hello, statistics, heartbeat, regions), the command poller (feeds
 * dashboard jobs to a small pool) and the map pusher. Every request passes through call() and
 * interpret(). interpret() turns 401, protocol mismatch and other 4xx answers into exceptions that
 * each loop handles differently. Start, stop, pair and unlink take the lifecycle lock and bump
 * generation, so threads from an older session stop on their own.
 */
package de.alrefen.universalprotect;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import javax.net.ssl.SSLException;

/**
 * The plugin side of the web dashboard agent: holds the access token, talks to
 * the dashboard over outgoing connections only, and runs its work on daemon
 * threads. The class owns lifecycle, threading and the wire protocol; the
 * statistics and job work live in WebStats, WebMap and WebJobs; everything
 * platform specific is reached through the WebHost interface.
 */
public final class WebAgent {

    /**
     * Wire protocol number sent in both hello and pair/start. The dashboard answers HTTP 400 with
     * code unsupported_protocol when it does not accept it, and interpret() turns that into a
     * FatalException.
     */
    public static final int PROTOCOL = 1;

    /** States, shared with /up status through statusLines(). */
    public enum State { OFF /* switched off in config */, UNLINKED, PAIRING, ONLINE, RETRYING, INCOMPATIBLE }

    /**
     * Counted in raw body bytes inside call(). A reply that goes over it fails with an IOException
     * instead of being buffered in full.
     */
    private static final long MAX_RESPONSE = 1_000_000;            // plugin never accepts a bigger answer
    /**
     * Compared with the length of the serialized result in sendResult(), which is counted in
     * characters, not bytes.
     */
    private static final int MAX_RESULT = 1_800_000;               // ...and never sends a bigger result

    private final WebHost host;
    private final WebStats stats;
    private final WebJobs jobs;
    private final WebMap map;
    /**
     * Shared by every loop, the job pool and the pairing worker. Each request sets its own timeout
     * in call(), on top of the 10 second connect timeout here.
     */
    private final HttpClient http;

    /** The dashboard rejected the access token (HTTP 401). */
    private static final class AuthException extends IOException {
        private static final long serialVersionUID = 1L;

        /**
         * Raised for an HTTP 401, or before sending when no token is held. Each loop answers it by
         * calling onAuthFailure(), which unlinks the server.
         */
        AuthException() { super("The dashboard no longer accepts this server's access token."); }
    }

    /** A problem retrying cannot fix; also attached as a suppressed marker to 4xx answers. */
    private static final class FatalException extends IOException {
        private static final long serialVersionUID = 1L;

        /**
         * Thrown by call() when no valid address is set, and by interpret() on a protocol
         * mismatch. The session loop then switches to INCOMPATIBLE and idles in ten minute sleeps.
         */
        FatalException(String m) { super(m); }
    }

    /**
     * start(), stop(), pair(), unlink() and onAuthFailure() all synchronize here. So does the
     * approval step of pairing. The thread fields below are only changed while this lock is held.
     */
    private final Object lifecycle = new Object();    // serializes start/stop/link/unlink/reload
    private volatile WebHost.Config cfg;              // snapshot of the config section
    private volatile String base;            // normalized origin and path, no trailing slash
    private volatile String token;                    // access token, null = unlinked
    private volatile String serverId;
    private volatile State state = State.OFF;
    private volatile String lastError = "";
    private volatile long lastContact;
    private volatile String latestVersion = "";
    private volatile String versionStatus = "";
    /**
     * Heartbeat interval in seconds, clamped to 2..60 by hello().
     */
    private volatile int hbSeconds = 5;
    /**
     * Long-poll wait in seconds that the command poller asks for, clamped to 1..30 by hello().
     */
    private volatile int pollWait = 25;
    private volatile boolean helloAgain;
    /**
     * Compared with the perm_version each heartbeat reports. A different non-negative value
     * triggers pullPerms().
     */
    private volatile long permVersion = -1;           // dashboard permission set currently applied (-1 = none)
    private volatile boolean mapWarned, permWarned;   // speak once about 4xx answers, not every cycle
    private volatile boolean running;
    /**
     * beginSession() captures this value in every thread it starts. Each loop runs only while its
     * captured value still matches, so bumping it retires old threads even if they miss the
     * interrupt.
     */
    private volatile long generation;                 // bumped on lifecycle change; stale threads bail out

    /**
     * Replaced together by beginSession() and cleared by stopThreads(). pairThread has its own
     * life, which pair() and unlink() control.
     */
    private Thread session, poller, mapper, pairThread; // guarded by lifecycle
    private volatile ExecutorService jobPool;
    /**
     * Holding the batch here means a failed push resends the same id and body instead of draining
     * new statistics. stopThreads() discards it.
     */
    private Pending pending;                          // one statistics batch not yet accepted by the dashboard

    /** A statistics batch kept for resending until the dashboard accepts it. */
    private record Pending(String id, String body) {}
    /**
     * Ids of jobs already dispatched, so a job the poller receives twice runs only once.
     */
    private final Set<String> seenJobs = ConcurrentHashMap.newKeySet();
    private final long startedAt = System.currentTimeMillis();

    /** Wake-up time requested by nudge(); the session loop picks it up. */
    private static volatile long nudgeAt;

    /**
     * All collaborators are built before any thread exists. The map is registered as the chunk
     * sink of the host, RollbackEngine and the stats, so block changes from each of those reach
     * one WebMap.
     */
    public WebAgent(WebHost host) {
        this.host = host;
        this.cfg = host.config();
        // Built from the constructor-time config. start() reconfigures it with a fresh snapshot
        // each time.
        this.stats = new WebStats(null, cfg);
        this.jobs = new WebJobs(host);
        this.map = new WebMap(host);
        // Rollback reports go over the same outgoing connection.
        jobs.rollback().setReporter(body -> authed("POST", "/api/agent/v1/rollback/report", body, 15));
        // The map hears about observed block changes.
        host.setChunkSink(map);
        // Published through a static field, so the WebAgent constructed last is the one whose map
        // RollbackEngine sees.
        RollbackEngine.MAP_TOUCH = map;
        stats.setChunkSink(map);
        // Pinned to HTTP/1.1; redirects are never followed.
        this.http = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .followRedirects(HttpClient.Redirect.NEVER)
                .connectTimeout(Duration.ofSeconds(10))
                .build();
    }

    public WebStats stats() { return stats; }

    public WebMap map() { return map; }

    public WebRollback rollback() { return jobs.rollback(); }

    public State state() { return state; }

    /**
     * True between a successful loadToken() or pairing and the next forgetToken(), even while the
     * session is retrying.
     */
    public boolean isLinked() { return token != null; }

    /**
     * Normalize a configured address: https:// only (plain http:// only for a
     * loopback host, for local development). No query, fragment or user info;
     * scheme and host lowercased, the port and path kept, trailing slashes
     * removed. Returns null if invalid.
     */
    static String normalizeUrl(String raw) {
        // Null input is rejected at once. Trailing slashes are stripped before parsing, so an
        // address that is only slashes parses without a host and returns null.
        if (raw == null) return null;
        String s = raw.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        try {
            URI u = new URI(s);
            String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
            String h = u.getHost();
            // A relative or hostless address has no host and is rejected, as is any address
            // carrying user info, a query or a fragment.
            if (h == null || u.getRawUserInfo() != null
                    || u.getRawQuery() != null || u.getRawFragment() != null) return null;
            // getHost() returns IPv6 literals in brackets, which is why both the bracketed and the
            // bare forms of ::1 are listed.
            boolean loopback = h.equalsIgnoreCase("localhost") || h.equals("127.0.0.1")
                    || h.equals("[::1]") || h.equals("::1");
            // Worked case: an https address passes, an http address with host localhost passes,
            // and an http address with any other host returns null.
            if (!scheme.equals("https") && !(scheme.equals("http") && loopback)) return null;
            String path = u.getRawPath() == null ? "" : u.getRawPath();
            // getPort() is -1 when the address has no port, so the port part is left out. An
            // explicit port, including 443, is kept. The raw path keeps its percent-escapes.
            return scheme + "://" + h.toLowerCase(Locale.ROOT) + (u.getPort() > 0 ? ":" + u.getPort() : "") + path;
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /** Start threads according to the current config and the stored token (called at enable). */
    public void start() {
        // cfg is reloaded first, because every later step reads it. stopThreads() runs before the
        // enabled check, so a reload never leaves an old session running beside a new one.
        synchronized (lifecycle) {
            cfg = host.config();
            stats.configure(cfg);
            stopThreads();
            if (!cfg.enabled()) { state = State.OFF; clearPerms(); return; }     // a reload that switches the agent off must drop its passes
            // base must be set before loadToken(), which compares the stored url against it.
            base = normalizeUrl(cfg.url());
            if (base == null) {
                state = State.UNLINKED;
                lastError = "web.url must be an https:// address.";
                host.warn("web.url is not valid. The dashboard link needs an https:// address.");
                return;
            }
            // When the stored token belongs to a different address, loadToken() leaves token null,
            // and the branch below reports UNLINKED.
            loadToken();
            if (token == null) { state = State.UNLINKED; clearPerms(); return; }
            // Passes from the last permission set are restored before the session starts, so they
            // already apply before the first heartbeat can announce a newer version.
            restorePerms();
            beginSession();
        }
    }

    /** Restart with fresh config (called on /up reload). */
    public void reload() { start(); }

    /** Stop everything without forgetting the link. */
    public void stop() {
        // The goodbye is sent while the lock is held, with a 3 second timeout. Its failure is
        // ignored, so stop() always reaches stopThreads().
        synchronized (lifecycle) {
            String t = token, b = base;
            // The goodbye is only sent when a session was actually running.
            if (t != null && b != null && running) {
                try { call("POST", "/api/agent/v1/goodbye", t, "{}", 3); } catch (Exception ignored) {}
            }
            stopThreads();
            // Unlike stopThreads(), stop() also clears the collected statistics.
            stats.clear();
            // Without running threads the state must drop out of ONLINE.
            if (state != State.OFF) state = cfg.enabled() ? State.UNLINKED : State.OFF;
        }
    }

    /**
     * Interrupts the pairing worker as well.
     */
    private void stopThreads() { stopThreads(true); }

    /**
     * Interrupts the running session threads and drops the job pool. The
     * pairing thread is only interrupted when the caller asked for it: a
     * successful pairing calls this from its own thread right before it
     * starts the new session.
     */
    private void stopThreads(boolean includePair) {
        // Loops check running and generation at the top of each round. Both are changed before the
        // interrupts, so a thread that wakes early still sees that it must exit.
        running = false;
        generation++;
        for (Thread t : new Thread[]{session, poller, mapper}) if (t != null) t.interrupt();
        if (includePair && pairThread != null) pairThread.interrupt();
        mapper = poller = session = null;
        // Map data still waiting to be pushed is thrown away together with the session.
        map.clear();
        if (includePair) pairThread = null;
        ExecutorService p = jobPool;
        if (p != null) p.shutdownNow();
        jobPool = null;
        // An unaccepted statistics batch is lost here. The next session drains fresh data.
        pending = null;
    }

    /**
     * Callers hold the lifecycle lock and call stopThreads() first, so only one set of loops
     * exists at a time.
     */
    private void beginSession() {
        running = true;
        long gen = ++generation;
        // Stays RETRYING until the first successful hello calls touch(). The poller and the map
        // loop stay idle until then.
        state = State.RETRYING;
        // With a bounded queue, the second worker is only created once 20 jobs are waiting. Worked
        // case: 2 running plus 20 queued jobs are accepted, and the 23rd throws
        // RejectedExecutionException, which dispatch() answers with a busy result.
        jobPool = new ThreadPoolExecutor(1, 2, 30L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(20),
                r -> { Thread t = new Thread(r, "UniversalProtect-WebJob"); t.setDaemon(true); return t; });
        session = new Thread(() -> sessionLoop(gen), "UniversalProtect-Web");
        session.setDaemon(true);
        poller = new Thread(() -> pollLoop(gen), "UniversalProtect-WebPoll");
        poller.setDaemon(true);
        mapper = new Thread(() -> mapLoop(gen), "UniversalProtect-WebMap");
        mapper.setDaemon(true);
        session.start();
        poller.start();
        mapper.start();
    }

    /* ---------- token storage ---------- */

    private File tokenFile() { return new File(host.dataDir(), "web-token"); }

    /**
     * Both fields are reset first, so every early return leaves the server unlinked.
     */
    private void loadToken() {
        token = null;
        serverId = null;
        File f = tokenFile();
        if (!f.isFile()) return;
        try {
            Map<String, Object> m = WebJson.parseObject(Files.readString(f.toPath(), StandardCharsets.UTF_8));
            String url = WebJson.str(m, "url", "");
            String tok = WebJson.str(m, "token", "");
            // base has to be set by start() before this comparison runs, or the stored link is
            // always ignored.
            if (!url.equals(base)) {
                host.info("web.url changed since this server was linked. Run /up web pair to link it to the new address.");
                return;
            }
            // A token outside 20..128 characters is ignored without a message.
            if (tok.length() < 20 || tok.length() > 128) return;
            token = tok;
            serverId = WebJson.str(m, "server_id", "");
        } catch (Exception e) {
            host.warn("Could not read the dashboard token file: " + e.getClass().getSimpleName());
        }
    }

    /**
     * The new token is written to a sibling temp file and then moved over the target. The move
     * always uses REPLACE_EXISTING.
     */
    private void saveToken(String tok, String sid) throws IOException {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("url", base);
        m.put("token", tok);
        m.put("server_id", sid == null ? "" : sid);
        Path target = tokenFile().toPath();
        Path tmp = target.resolveSibling("web-token.tmp");
        Files.createDirectories(target.getParent());
        // createFile fails when the file already exists, so a temp file left by an earlier failed
        // save is removed first.
        Files.deleteIfExists(tmp);
        try {
            // On POSIX filesystems the temp file is created readable and writable by the owner
            // only.
            Files.createFile(tmp, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        } catch (UnsupportedOperationException e) {        // non-POSIX filesystem (Windows)
            // Fallback: read and write access is first taken from everyone and then granted back
            // to the owner alone.
            Files.createFile(tmp);
            tmp.toFile().setReadable(false, false);
            tmp.toFile().setReadable(true, true);
            tmp.toFile().setWritable(false, false);
            tmp.toFile().setWritable(true, true);
        }
        Files.writeString(tmp, WebJson.write(m), StandardCharsets.UTF_8);
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Also drops the permission set, since those passes belonged to this link.
     */
    private void forgetToken() {
        token = null;
        serverId = null;
        clearPerms();
        try {
            Files.deleteIfExists(tokenFile().toPath());
        } catch (IOException e) {
            host.warn("Could not delete the dashboard token file.");
        }
    }

    /* ---------- HTTP core ---------- */

    /** The single place every wire request goes through. Never follows redirects. */
    private Resp call(String method, String path, String bearer, String body, int timeoutSec)
            throws IOException, InterruptedException {
        // base is read once, so every part of this request uses the same address even if a reload
        // runs meanwhile.
        String b = base;
        if (b == null) throw new FatalException("No valid dashboard address configured.");
        // Each path is appended to the normalized base, which never ends in a slash, and every
        // path here starts with one.
        HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create(b + path))
                .timeout(Duration.ofSeconds(timeoutSec))
                .header("Accept", "application/json")
                .header("User-Agent", "UniversalProtect/" + host.pluginVersion() + " (" + host.platform() + ")");
        // Pairing calls pass a null bearer and are sent without an Authorization header.
        if (bearer != null) rb.header("Authorization", "Bearer " + bearer);
        if (method.equals("POST")) {
            rb.header("Content-Type", "application/json");
            // A POST with a null body sends an empty JSON object.
            rb.POST(HttpRequest.BodyPublishers.ofString(body == null ? "{}" : body, StandardCharsets.UTF_8));
        } else {
            rb.GET();
        }
        // The status code is not checked here. interpret() decides what it means.
        HttpResponse<InputStream> r = http.send(rb.build(), HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream in = r.body()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            long total = 0;
            int n;
            // The size check runs before each chunk is buffered. Worked case: with 8192-byte
            // reads, the read that pushes the total above 1,000,000 throws, and that chunk is
            // never written.
            while ((n = in.read(buf)) > 0) {
                total += n;
                if (total > MAX_RESPONSE) throw new IOException("The dashboard's answer is too large.");
                out.write(buf, 0, n);
            }
            return new Resp(r.statusCode(), out.toString(StandardCharsets.UTF_8));
        }
    }

    private record Resp(int status, String body) {}

    /** Token-authenticated request expecting a JSON object back; maps HTTP errors to the right signal. */
    private Map<String, Object> authed(String method, String path, String body, int timeoutSec)
            throws IOException, InterruptedException {
        // Fails with AuthException before any network traffic when the server has no token.
        String t = token;
        if (t == null) throw new AuthException();
        return interpret(call(method, path, t, body, timeoutSec));
    }

    /**
     * Checks run in a fixed order: 401 first, then 3xx, then a protocol mismatch, then any other
     * error status. A 401 therefore never becomes a generic error.
     */
    private Map<String, Object> interpret(Resp r) throws IOException {
        if (r.status() == 401) throw new AuthException();
        if (r.status() >= 300 && r.status() < 400) {
            throw new IOException("The dashboard address redirects; redirects are not followed. Check web.url.");
        }
        Map<String, Object> m;
        try {
            // A body that is empty or not valid JSON is treated as an empty object, so an error
            // status still produces a message.
            m = r.body().isEmpty() ? new LinkedHashMap<>() : WebJson.parseObject(r.body());
        } catch (WebJson.JsonException e) { m = new LinkedHashMap<>(); }
        // The error code is read from error.code and falls back to a top-level code.
        if (r.status() == 400 && "unsupported_protocol".equals(WebJson.str(WebJson.obj(m, "error"), "code",
                WebJson.str(m, "code", "")))) {
            throw new FatalException("This plugin version is not compatible with the dashboard. Please update the plugin.");
        }
        if (r.status() >= 400) {
            Map<String, Object> e = WebJson.obj(m, "error");
            String msg = e != null ? WebJson.str(e, "message", "") : WebJson.str(m, "message", "");
            IOException ex = new IOException("The dashboard answered with HTTP " + r.status()
                    + (msg.isEmpty() ? "" : ": " + trim(msg, 120)));
            // Worked case: a 404 or 403 gets the suppressed marker and counts as a client error,
            // while a 429, a 408 or any 5xx is a plain IOException that the loops retry.
            if (r.status() >= 400 && r.status() < 500 && r.status() != 429 && r.status() != 408) {
                // 4xx other than rate-limit/timeout: retrying with the same data cannot help.
                ex.addSuppressed(new FatalException("client"));
            }
            throw ex;
        }
        return m;
    }

    /**
     * Tests for the marker interpret() attaches, and never for the exception's own type.
     */
    private static boolean isClientError(IOException e) {
        for (Throwable s : e.getSuppressed()) if (s instanceof FatalException) return true;
        return false;
    }

    private static String trim(String s, int n) { return s.length() > n ? s.substring(0, n) : s; }

    /** Last region snapshot the dashboard received or rejected. */
    private String lastRegions;

    /** Fast-track the next event push and heartbeat; bursts are coalesced to
     * at most one wake-up per second. */
    public static void nudge() { nudgeAt = System.currentTimeMillis() + 300; }

    /* ---------- session loop: hello, heartbeat, statistics push ---------- */

    private Map<String, Object> helloBody() {
        // cfg is read once, so every capability flag comes from the same config snapshot.
        WebHost.Config c = cfg;
        Map<String, Object> caps = new LinkedHashMap<>();
        caps.put("positions", c.positions());
        caps.put("feed", c.feed());
        caps.put("chat", c.chat());
        caps.put("map", c.map());
        caps.put("lookup", c.lookup());
        caps.put("db_info", c.dbInfo());
        caps.put("db_maintenance", c.dbMaintenance());
        caps.put("permissions", c.permissions());
        caps.put("chat_send", c.chatSend());
        caps.put("rollback", c.rollback());
        caps.put("worldguard", host.worldGuardAvailable());
        caps.put("worldedit", host.worldEditAvailable());
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("protocol", PROTOCOL);
        m.put("platform", host.platform());
        m.put("plugin_version", host.pluginVersion());
        m.put("mc_version", host.mcVersion());
        m.put("capabilities", caps);
        m.put("commands", WebCatalog.commands());
        m.put("worlds", host.worlds());
        return m;
    }

    /**
     * Sends the capabilities and takes the session parameters from the reply.
     */
    private void hello() throws IOException, InterruptedException {
        Map<String, Object> r = authed("POST", "/api/agent/v1/hello", WebJson.write(helloBody()), 20);
        // Clamped so a reply can not set a busy or stalled loop. Worked case: a heartbeat of 0
        // becomes 2, a heartbeat of 300 becomes 60, and a missing value gives 5.
        hbSeconds = (int) Math.max(2, Math.min(60, WebJson.lng(r, "heartbeat", 5)));
        pollWait = (int) Math.max(1, Math.min(30, WebJson.lng(r, "poll_wait", 25)));
        latestVersion = WebJson.str(r, "latest", "");
        versionStatus = WebJson.str(r, "status", "");
        String sid = WebJson.str(r, "server_id", "");
        // An empty server_id in the reply keeps the id loaded from the token file.
        if (!sid.isEmpty()) serverId = sid;
        // The first successful hello moves the state to ONLINE, which also releases the poller and
        // the map loop.
        touch();
        if ("outdated".equals(versionStatus)) {
            host.info("A newer UniversalProtect version is available: " + latestVersion);
        }
    }

    /**
     * Every accepted request clears the last error and marks the session ONLINE.
     */
    private void touch() { lastContact = System.currentTimeMillis(); lastError = ""; state = State.ONLINE; }

    private void heartbeat() throws IOException, InterruptedException {
        // The host fills the snapshot through a callback and may do so from another thread. The
        // future carries the result back to this one.
        CompletableFuture<WebHost.Snapshot> f = new CompletableFuture<>();
        // Bounded: a snapshot that never arrives must not freeze the session thread.
        host.snapshot(f::complete);
        WebHost.Snapshot s;
        try {
            s = f.get(4, TimeUnit.SECONDS);
        } catch (ExecutionException | TimeoutException e) {
            return;
        }
        if (s == null) return;
        WebDb db = host.db();
        boolean pos = cfg.positions();
        List<Map<String, Object>> pl = new ArrayList<>();
        List<WebHost.Player> shown = new ArrayList<>();
        Set<String> hidden = cfg.hidden();
        for (WebHost.Player p : s.players()) {
            // The 500 cap counts only players actually added, so hidden players do not use it up.
            if (pl.size() >= 500) break;
            // Hidden names are matched in lower case. Players with a null name are never filtered.
            if (hidden != null && p.name() != null && hidden.contains(p.name().toLowerCase(Locale.ROOT))) continue;   // hidden players stay off the dashboard
            shown.add(p);
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("uuid", p.uuid());
            o.put("name", p.name());
            // With positions off, each player is still listed, with an empty world and zero
            // coordinates.
            o.put("world", pos ? p.world() : "");
            o.put("x", pos ? p.x() : 0);
            o.put("y", pos ? p.y() : 0);
            o.put("z", pos ? p.z() : 0);
            pl.add(o);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("online", s.online());
        m.put("max", s.max());
        m.put("tps", s.tps());
        m.put("mspt", s.mspt());
        m.put("mem_used", s.memUsedMb());
        m.put("mem_max", s.memMaxMb());
        m.put("uptime", s.uptimeSec());
        m.put("queue", db == null ? 0 : db.queued());
        m.put("db_type", db == null ? "" : db.type());
        m.put("players", pl);
        Map<String, Object> answer = authed("POST", "/api/agent/v1/heartbeat", WebJson.write(m), 15);
        touch();
        // The map gets the same filtered list, and only after the dashboard accepted the
        // heartbeat.
        if (cfg.map()) map.players(shown);
        if (cfg.permissions()) {
            long pv = WebJson.lng(answer, "perm_version", -1);
            // A missing or negative perm_version never triggers a pull.
            if (pv >= 0 && pv != permVersion) pullPerms(pv);
        }
    }

    /**
     * Drop the applied dashboard permission set: persisted copy, live passes,
     * version tracking. Called when the opt-in goes off and on unlink.
     */
    private void clearPerms() {
        // Each step swallows runtime failures, so a failing delete still lets the empty set be
        // applied.
        permVersion = -1;
        try { WebPerms.delete(host.dataDir()); } catch (RuntimeException ignored) {}
        try { host.applyPermissions(Map.of()); } catch (RuntimeException ignored) {}
    }

    /** Re-apply the persisted dashboard permission set, or clear it if the opt-in is off. */
    private void restorePerms() {
        if (!cfg.permissions()) { clearPerms(); return; }
        Map<String, Set<String>> m = new HashMap<>();
        // WebPerms.load fills m and returns the stored version. A negative version leaves the live
        // passes untouched.
        long v = WebPerms.load(host.dataDir(), m);
        permVersion = v;
        if (v >= 0) host.applyPermissions(m);
    }

    /**
     * Fetch the dashboard's permission set, persist it, apply it, acknowledge
     * it. Called when the heartbeat announced a different perm_version.
     */
    private void pullPerms(long announced) throws IOException, InterruptedException {
        // Applies, records and acknowledges in that order. permVersion only advances after a
        // successful apply, so any earlier failure makes the next heartbeat try again.
        try {
            Map<String, Object> r = authed("GET", "/api/agent/v1/permissions", null, 20);
            long version = WebJson.lng(r, "version", -1);
            // A reply without a version is ignored, and the next heartbeat asks again.
            if (version < 0) return;
            Map<String, Set<String>> perms = WebPerms.build(r);
            // Disk first so a restart restores the set; a failing disk is no
            // reason to refuse the live set.
            try {
                WebPerms.save(host.dataDir(), version, perms);
            } catch (IOException e) {
                host.warn("Could not store the permissions from the dashboard: " + e.getClass().getSimpleName());
            }
            host.applyPermissions(perms);
            permVersion = version;
            host.audit("dashboard permissions applied", "version " + version + ", " + perms.size() + " players");
            Map<String, Object> ack = new LinkedHashMap<>();
            ack.put("version", version);
            ack.put("players", perms.size());
            // A failed acknowledgement goes through the catch below, but the set has already been
            // applied and recorded.
            authed("POST", "/api/agent/v1/permissions/ack", WebJson.write(ack), 15);
        } catch (IOException e) {
            if (e instanceof AuthException || e instanceof FatalException) throw e;
            if (isClientError(e)) {                        // a 4xx won't fix itself: note it once, stop pulling this version
                // The announced version is recorded as seen, so that version is not fetched on
                // every heartbeat. A newer version announced later is pulled again.
                permVersion = announced;
                if (!permWarned) { permWarned = true; host.warn("The dashboard did not hand out permissions: " + e.getMessage()); }
                return;
            }
            throw e;
        }
    }

    /** Once a second, collect pending map data and push it while the session is online. */
    private void mapLoop(long gen) {
        // Backoff is 2000 << min(failures, 5), capped at 60 seconds. Worked case: 4, 8, 16, 32
        // seconds, then 60 from the fifth failure on.
        int failures = 0;
        while (running && gen == generation) {
            try {
                Thread.sleep(1000);
                // Nothing is pushed unless the session loop has the link ONLINE and the map is
                // enabled.
                if (state != State.ONLINE || !cfg.map()) continue;
                List<Map<String, Object>> posts = map.collect();
                for (int i = 0; i < posts.size(); i++) {
                    try {
                        authed("POST", "/api/agent/v1/map", WebJson.write(posts.get(i)), 30);
                        failures = 0;
                    } catch (IOException e) {
                        if (e instanceof AuthException || e instanceof FatalException) throw e;
                        if (isClientError(e)) {
                            if (!mapWarned) { mapWarned = true; host.warn("The dashboard did not accept map data: " + e.getMessage()); }
                            // A rejected post is dropped, and the loop goes on with the next one.
                            continue;
                        }
                        // Transient failure: hand back this post and everything
                        // after it for the next round.
                        for (int j = i; j < posts.size(); j++) map.retry(posts.get(j));
                        // Thrown so this round's backoff applies, with the returned posts waiting
                        // in the map for the next pass.
                        throw e;
                    }
                }
            } catch (InterruptedException e) {
                return;
            } catch (AuthException e) {
                onAuthFailure(gen);
                return;
            } catch (FatalException e) {
                // Incompatible plugin version: the session loop already said why; idle.
                try { Thread.sleep(600_000); } catch (InterruptedException ie) { return; }
            } catch (IOException | RuntimeException e) {
                failures++;
                try { Thread.sleep(Math.min(60_000, 2000L << Math.min(failures, 5))); }
                catch (InterruptedException ie) { return; }
            }
        }
    }

    private void flushEvents() throws IOException, InterruptedException {
        // A fresh batch is only drained when no earlier one is waiting. Otherwise the stored body
        // is resent unchanged under the same id.
        if (pending == null) {
            WebStats.Batch b = stats.drain(System.currentTimeMillis());
            if (b.isEmpty()) return;
            Map<String, Object> m = new LinkedHashMap<>();
            String id = UUID.randomUUID().toString().replace("-", "");
            m.put("batch", id);
            m.put("events", b.events());
            m.put("alerts", b.alerts());
            if (b.agg() != null) m.put("agg", b.agg());
            String body = WebJson.write(m);
            // The statistics are already drained, so an oversized batch is lost without being
            // sent.
            if (body.length() > 900_000) return;       // oversized batch is dropped
            pending = new Pending(id, body);
        }
        try {
            authed("POST", "/api/agent/v1/events", pending.body(), 20);
            pending = null;
            // touch() after the push keeps the session ONLINE in the rounds that send statistics.
            touch();
        } catch (IOException e) {
            if (e instanceof AuthException || e instanceof FatalException) throw e;
            if (isClientError(e)) {
                // A 4xx will not fix itself by retrying — drop the batch so the
                // queue cannot wedge forever.
                pending = null;
                host.warn("The dashboard rejected a batch of statistics and it was dropped: " + e.getMessage());
                return;
            }
            throw e;
        }
    }

    /**
     * Push the WorldGuard region snapshot — about once per minute when it
     * changed, or immediately after each hello (force).
     */
    private void uploadRegions(boolean force) throws IOException, InterruptedException {
        // A null list means region data is not available, while an empty list is a real empty
        // snapshot.
        List<Map<String, Object>> list = host.worldGuardRegions();
        if (list == null && !force) return;      // no regions available: leave the stored set alone
        Map<String, Object> m = new LinkedHashMap<>();
        // When forced without data, an empty list is sent so the dashboard's copy is reset after
        // each hello.
        m.put("regions", list == null ? List.of() : list);
        String body = WebJson.write(m);
        // Unchanged snapshots are skipped by comparing the serialized body with the last one sent
        // or rejected.
        if (!force && body.equals(lastRegions)) return;   // unchanged: no traffic
        // Oversized snapshots are neither sent nor remembered, so they are built again and checked
        // every minute.
        if (body.length() > 900_000) return;
        try {
            authed("POST", "/api/agent/v1/regions", body, 20);
            lastRegions = body;
        } catch (IOException e) {
            if (e instanceof AuthException || e instanceof FatalException) throw e;
            if (isClientError(e)) { lastRegions = body; return; }   // rejected once: stop resending the same thing
            throw e;
        }
    }

    /**
     * Each round runs hello when needed, then statistics every 3 seconds, then the heartbeat every
     * hbSeconds, then regions every 60 seconds or right after a hello, and then sleeps 500 ms. Any
     * IOException makes the next round start with a new hello.
     */
    private void sessionLoop(long gen) {
        int failures = 0;
        boolean hello = false;
        long lastHb = 0, lastEv = 0, lastWg = 0, lastNudge = 0;
        boolean wgForce = false;
        while (running && gen == generation) {
            try {
                if (!hello || helloAgain) {
                    helloAgain = false;
                    hello();
                    hello = true;
                    wgForce = true;
                }
                long now = System.currentTimeMillis();
                long na = nudgeAt;
                // nudgeAt lies 300 ms after the nudge, so a burst of nudges moves the target
                // forward and is handled once.
                if (na != 0 && now >= na) {
                    nudgeAt = 0;
                    // At most one nudge-driven wake-up per second.
                    if (now - lastNudge >= 1000) {
                        lastNudge = now;
                        // Zeroing both timestamps makes statistics and the heartbeat run in this
                        // same round.
                        lastEv = 0;
                        lastHb = 0;
                    }
                }
                if (now - lastEv >= 3000) { lastEv = now; flushEvents(); }
                if (now - lastHb >= hbSeconds * 1000L) { lastHb = now; heartbeat(); }
                // A forced upload uses a zero interval, so it always runs right after a hello.
                if (now - lastWg >= (wgForce ? 0 : 60_000)) {
                    lastWg = now;
                    boolean f = wgForce;
                    wgForce = false;
                    uploadRegions(f);
                }
                // Any round without an exception resets the backoff.
                failures = 0;
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            } catch (AuthException e) {
                onAuthFailure(gen);
                return;
            } catch (FatalException e) {
                // Sleeps ten minutes and then retries from the top without a new hello, because
                // hello is still true. An IOException on a later round keeps the state at
                // INCOMPATIBLE.
                state = State.INCOMPATIBLE;
                lastError = e.getMessage();
                host.warn(e.getMessage());
                try { Thread.sleep(600_000); } catch (InterruptedException ie) { return; }
            } catch (IOException | RuntimeException e) {
                failures++;
                hello = false;
                if (state != State.INCOMPATIBLE) state = State.RETRYING;
                lastError = describe(e);
                // Warns on the first failure and on every 20th after that, so a long outage does
                // not fill the log.
                if (failures == 1 || failures % 20 == 0) {
                    host.warn("Cannot reach the dashboard (" + lastError + "). Retrying.");
                }
                // Backoff is 3000 << min(failures, 5), capped at 120 seconds. Worked case: 6, 12,
                // 24, 48, 96 seconds, then 96 from then on.
                try { Thread.sleep(Math.min(120_000, 3000L << Math.min(failures, 5))); }
                catch (InterruptedException ie) { return; }
            }
        }
    }

    private static String describe(Exception e) {
        String m = e.getMessage();
        // Common network failures get short fixed labels. Anything else shows its message, cut to
        // 160 characters, or its class name.
        if (e instanceof ConnectException) return "connection refused";
        if (e instanceof HttpTimeoutException) return "timeout";
        if (e instanceof SSLException) return "TLS error";
        return m != null && !m.isEmpty() ? trim(m, 160) : e.getClass().getSimpleName();
    }

    /**
     * The generation check under the lock means a thread from an older session cannot wipe a link
     * set up after it started. Worked case: two loops failing together unlink only once, because
     * the first call bumps generation.
     */
    private void onAuthFailure(long gen) {
        synchronized (lifecycle) {
            if (gen != generation) return;
            host.warn("The dashboard no longer accepts this server (it was removed there). Run /up web pair to link it again.");
            stopThreads();
            forgetToken();
            state = State.UNLINKED;
            lastError = "Not linked.";
        }
    }

    /* ---------- command poll loop ---------- */

    @SuppressWarnings("unchecked")
    private void pollLoop(long gen) {
        // The request timeout is pollWait + 15 seconds, so the dashboard can hold a long poll for
        // the full wait. Backoff is 1000 << min(failures, 5), capped at 30 seconds: 2, 4, 8, 16,
        // then 30.
        int failures = 0;
        while (running && gen == generation) {
            try {
                if (state != State.ONLINE) {                       // session loop owns recovery
                    Thread.sleep(1000);
                    continue;
                }
                Map<String, Object> r = authed("GET", "/api/agent/v1/commands?wait=" + pollWait, null, pollWait + 15);
                failures = 0;
                Object js = r.get("jobs");
                // Jobs that are not objects are skipped. Pattern matching keeps a malformed reply
                // from throwing.
                if (js instanceof List<?> l) {
                    for (Object o : l) {
                        if (o instanceof Map<?, ?> m) dispatch((Map<String, Object>) m);
                    }
                }
            } catch (InterruptedException e) {
                return;
            } catch (AuthException e) {
                onAuthFailure(gen);
                return;
            } catch (IOException | RuntimeException e) {
                failures++;
                try { Thread.sleep(Math.min(30_000, 1000L << Math.min(failures, 5))); }
                catch (InterruptedException ie) { return; }
            }
        }
    }

    /**
     * The id pattern (8..64 letters, digits, underscore or hyphen) also keeps the id fit for the
     * result path built in sendResult().
     */
    private void dispatch(Map<String, Object> job) {
        String id = WebJson.str(job, "id", "");
        String type = WebJson.str(job, "type", "");
        if (!id.matches("[A-Za-z0-9_-]{8,64}") || type.isEmpty()) return;
        if (!seenJobs.add(id)) return;                              // already seen: never run a job twice
        // Once the set holds more than 500 ids it is emptied completely and starts over.
        if (seenJobs.size() > 500) seenJobs.clear();                 // keeps the set bounded
        // The deadline is compared with currentTimeMillis, so it is epoch milliseconds. 0 means no
        // deadline.
        long deadline = WebJson.lng(job, "deadline", 0);
        Map<String, Object> params = WebJson.obj(job, "params");
        ExecutorService pool = jobPool;
        // After stopThreads() the pool is null, and jobs arriving then are dropped without an
        // answer.
        if (pool == null) return;
        try {
            pool.execute(() -> runJob(id, type, params == null ? new LinkedHashMap<>() : params, deadline));
        } catch (RejectedExecutionException e) {
            // Saturated pool: the job never started, so answer that it was refused.
            sendResult(id, false, null, "The server is busy. Try again in a moment.");
        }
    }

    private void runJob(String id, String type, Map<String, Object> params, long deadline) {
        // Checked when the job starts, not when it is queued. A job skipped this way sends no
        // result.
        if (deadline > 0 && System.currentTimeMillis() > deadline) return;   // past its deadline: skip
        Map<String, Object> data = null;
        String error = null;
        try {
            data = jobs.run(type, params);
        } catch (WebJobs.JobException e) {
            error = e.getMessage();
        } catch (Exception e) {
            host.warn("A dashboard request (" + type + ") failed: " + e);
            error = "The server could not run this request.";
        }
        sendResult(id, error == null, data, error);
    }

    private void sendResult(String id, boolean ok, Map<String, Object> data, String error) {
        try {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("ok", ok);
            if (ok) m.put("data", data); else m.put("error", error == null ? "Failed." : error);
            String body = WebJson.write(m);
            // An oversized result is replaced with a failure, so the dashboard still gets an
            // answer for the job id.
            if (body.length() > MAX_RESULT) {
                m = new LinkedHashMap<>();
                m.put("ok", false);
                m.put("error", "The result is too large. Narrow the search.");
                body = WebJson.write(m);
            }
            authed("POST", "/api/agent/v1/commands/" + id + "/result", body, 20);
        } catch (AuthException e) {
            // Passes the current generation, so this unlinks the session that is live right now.
            onAuthFailure(generation);
        } catch (Exception e) {
            host.warn("Could not deliver a dashboard result: " + describe(e));
        }
    }

    /* ---------- pairing ---------- */

    /**
     * Start the pairing handshake for /up web pair and report progress through
     * `out`. Returns immediately; the waiting happens in a worker thread.
     */
    public void pair(Consumer<String> out) {
        // Returns after starting the worker. Every outcome is reported later through out, from the
        // worker thread.
        synchronized (lifecycle) {
            cfg = host.config();
            if (!cfg.enabled()) {
                out.accept("The dashboard link is switched off. Set web.enabled: true in config.yml, run /up reload and try again.");
                return;
            }
            // An existing token is never replaced here, nor the address it is sent to. Unlinking is
            // a separate step.
            if (token != null) {
                out.accept("This server is already linked. Use /up web unlink first if you want to link it again.");
                return;
            }
            base = normalizeUrl(cfg.url());
            if (base == null) { out.accept("web.url must be an https:// address."); return; }
            // A pairing already running is interrupted, and its catch leaves the state to this
            // call.
            if (pairThread != null) pairThread.interrupt();
            String name = cfg.serverName() != null && !cfg.serverName().isBlank() ? cfg.serverName() : "Minecraft server";
            // The address is captured, so the worker can detect a web.url change made while it
            // waits.
            String urlBase = base;
            Thread t = new Thread(() -> pairing(out, name, urlBase), "UniversalProtect-WebPair");
            t.setDaemon(true);
            pairThread = t;
            state = State.PAIRING;
            t.start();
        }
    }

    /** Worker side of pair(): request a code, show it, then poll until approved, expired or invalid. */
    private void pairing(Consumer<String> out, String name, String urlBase) {
        try {
            Map<String, Object> req = new LinkedHashMap<>();
            req.put("name", name);
            req.put("platform", host.platform());
            req.put("plugin_version", host.pluginVersion());
            req.put("mc_version", host.mcVersion());
            req.put("protocol", PROTOCOL);
            Map<String, Object> m = interpret(call("POST", "/api/agent/v1/pair/start", null, WebJson.write(req), 15));
            String code = WebJson.str(m, "code", "");
            String secret = WebJson.str(m, "poll_secret", "");
            // Worked case: expires_in 30 becomes 60 seconds, 3600 becomes 900, and a missing value
            // gives 600. The poll interval is kept within 2..10 seconds.
            int expires = (int) Math.max(60, Math.min(900, WebJson.lng(m, "expires_in", 600)));
            int interval = (int) Math.max(2, Math.min(10, WebJson.lng(m, "interval", 3)));
            String verify = WebJson.str(m, "verify_url", "");
            // A code outside the expected characters and length, or a poll secret shorter than 20
            // characters, ends pairing before anything is shown.
            if (!code.matches("[A-Za-z0-9 -]{4,20}") || secret.length() < 20) {
                out.accept("The dashboard sent an unexpected answer. Check web.url.");
                state = State.UNLINKED;
                return;
            }
            // Only show a link that points at the configured dashboard.
            if (!verify.startsWith(urlBase + "/")) verify = urlBase + "/#/link?code=" + code;
            out.accept("Open " + verify + " and sign in as an administrator, or enter the code " + code
                    + " in the dashboard under 'Link a server'. The code is valid for " + expires / 60 + " minutes.");
            // The wait is bounded by the clamped expiry, even if the dashboard keeps answering
            // pending.
            long end = System.currentTimeMillis() + expires * 1000L;
            while (System.currentTimeMillis() < end) {
                Thread.sleep(interval * 1000L);
                Map<String, Object> pr = interpret(call("POST", "/api/agent/v1/pair/poll", null,
                        WebJson.write(Map.of("poll_secret", secret)), 15));
                String st = WebJson.str(pr, "status", "");
                if (st.equals("pending")) continue;
                if (st.equals("approved")) {
                    String tok = WebJson.str(pr, "token", "");
                    String sid = WebJson.str(pr, "server_id", "");
                    // The approved token must have the upa_ prefix and 20..128 characters, a range
                    // that loadToken() also enforces on restart.
                    if (tok.length() >= 20 && tok.length() <= 128 && tok.startsWith("upa_")) {
                        synchronized (lifecycle) {
                            // If a reload changed the address during the wait, the token is not
                            // stored, because it was issued for the old address.
                            if (!urlBase.equals(base)) {
                                out.accept("web.url changed while linking. Run /up web pair again.");
                                break;
                            }
                            // The token is saved before the fields are set. If saving throws, the
                            // server stays unlinked and the catch below reports it.
                            saveToken(tok, sid);
                            token = tok;
                            serverId = sid;
                            // false keeps this worker from interrupting itself. pairThread stays
                            // set until a later stop or unlink.
                            stopThreads(false);
                            beginSession();
                        }
                        out.accept("Linked. This server now appears in the dashboard. Statistics are being sent.");
                        host.info("This server was linked to the dashboard.");
                        host.audit("dashboard linked", "claimed by " + trim(WebJson.str(pr, "claimed_by", "?"), 40));
                        return;
                    }
                    out.accept("The dashboard sent an unexpected answer.");
                } else if (st.equals("expired")) {
                    out.accept("The code expired. Run /up web pair again.");
                } else {
                    out.accept("The link request is no longer valid. Run /up web pair again.");
                }
                // Every status other than pending ends the wait, including an approval whose token
                // failed the checks.
                break;
            }
            // Only a state still showing PAIRING is reset, so a session that another call started
            // is left alone.
            if (state == State.PAIRING) state = State.UNLINKED;
        } catch (InterruptedException e) {
            // superseded by a new pairing, an unlink or a restart, which set the state themselves
        } catch (IOException e) {
            out.accept("Could not link: " + describe(e));
            if (state == State.PAIRING) state = State.UNLINKED;
        } catch (RuntimeException e) {
            out.accept("Could not link: " + e.getClass().getSimpleName());
            if (state == State.PAIRING) state = State.UNLINKED;
        }
    }

    /** Tell the dashboard, then drop the token and every running thread (called for /up web unlink). */
    public void unlink(Consumer<String> out) {
        // Also works while only a pairing is running, which it cancels through stopThreads().
        synchronized (lifecycle) {
            String t = token;
            if (t == null && pairThread == null) {
                out.accept("This server is not linked.");
                return;
            }
            if (t != null) {
                try {
                    // The local token is deleted even when this call fails, so unlinking never
                    // depends on reaching the dashboard. A 401 means the dashboard dropped it already.
                    Resp r = call("POST", "/api/agent/v1/unlink", t, "{}", 8);
                    if (r.status() != 401) interpret(r);
                } catch (Exception e) {
                    out.accept("Could not tell the dashboard (" + describe(e)
                            + "). The access token was removed here; remove the server in the dashboard as well.");
                }
            }
            stopThreads();
            forgetToken();
            // OFF when the config has the link switched off, so /up status matches the config.
            state = cfg.enabled() ? State.UNLINKED : State.OFF;
            host.audit("dashboard unlinked", "");
            out.accept("Unlinked. The access token was deleted.");
        }
    }

    public List<String> statusLines() {
        List<String> l = new ArrayList<>();
        // Reads the config fresh, so the address and flags shown can differ from the snapshot the
        // running session uses until the next reload.
        WebHost.Config c = host.config();
        State s = state;
        String text = switch (s) {
            case OFF -> "switched off (web.enabled: false)";
            case UNLINKED -> "not linked (run /up web pair)";
            case PAIRING -> "waiting for an administrator to enter the code";
            case ONLINE -> "connected";
            case RETRYING -> "linked, but the dashboard cannot be reached right now";
            case INCOMPATIBLE -> "not compatible, update the plugin";
        };
        l.add("Dashboard: " + text);
        l.add("Address: " + (c.url() == null ? "" : c.url()));
        // A past error is hidden while ONLINE, because touch() clears it on the next accepted
        // request.
        if (!lastError.isEmpty() && s != State.ONLINE) l.add("Last problem: " + lastError);
        // Contact age is rounded down to whole seconds.
        if (lastContact > 0) l.add("Last contact: " + ((System.currentTimeMillis() - lastContact) / 1000) + "s ago");
        if (!versionStatus.isEmpty() && !latestVersion.isEmpty()) {
            l.add("Version check: " + versionStatus + " (latest " + latestVersion + ")");
        }
        l.add("Shared: positions " + onOff(c.positions()) + ", live feed " + onOff(c.feed())
                + ", chat/command text " + onOff(c.chat()) + ", map " + onOff(c.map()));
        l.add("Allowed requests: lookup " + onOff(c.lookup()) + ", database info " + onOff(c.dbInfo())
                + ", database maintenance " + onOff(c.dbMaintenance()) + ", permissions " + onOff(c.permissions())
                + ", chat from the dashboard " + onOff(c.chatSend()) + ", rollbacks " + onOff(c.rollback()));
        return l;
    }

    private static String onOff(boolean b) { return b ? "on" : "off"; }
}
