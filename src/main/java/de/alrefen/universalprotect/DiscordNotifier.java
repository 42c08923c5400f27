/*
 * Turns alerts, staff commands and startup errors into webhook JSON and delivers it off the
 * calling thread. Each public entry point reads the volatile Conf once, builds an embed with
 * field, code, md, json and cut, then passes it to enqueue, which checks the URL and offers a Job
 * to the bounded queue. pending counts jobs queued or in delivery, so shutdown can wait for it to
 * reach zero before interrupting the worker. The worker started in the constructor takes jobs one
 * by one, runs deliver with retries through the Transport, then pauses. Entry points swallow
 * RuntimeException so a notification problem never reaches the caller.
 */
package de.alrefen.universalprotect;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * Sends alerts and the staff command feed to Discord via webhooks. All HTTP work happens
 * on a single worker thread behind a small bounded queue, so it never blocks the caller: when the
 * queue is full, new messages are dropped with a warning. Rate limits (HTTP 429) are honored by
 * waiting out "Retry-After", and deliveries are spaced at least 600 ms apart.
 */
public final class DiscordNotifier {

    /**
     * With 100 jobs waiting, the next offer fails and that message is dropped.
     */
    private static final int QUEUE_MAX = 100;

    /** JSON POST without response body, reduced to status code and retry delay. */
    public interface Transport {
        /**
         * Injected through the package-private constructor so a different transport can be used;
         * an InterruptedException thrown here ends the worker.
         */
        Reply post(String url, String json) throws Exception;
    }

    /** HTTP status plus the "Retry-After" wait in milliseconds (0 when absent). */
    public record Reply(int status, long retryAfterMs) {
    }

    /** Live config snapshot (immutable, swapped on reload so callers never lock). */
    public record Conf(boolean enabled, String alertsUrl, String auditUrl, int minLevel,
                       Set<String> auditEvents, boolean startupErrors, String serverName) {
        /**
         * Disabled, minimum level 2, no audit events and no startup errors.
         */
        public static Conf off() {
            return new Conf(false, "", "", 2, Set.of(), false, "");
        }
    }

    private record Job(String url, String json) {
    }

    private static final long MIN_GAP_MS = 600;
    /**
     * Upper bound on one rate-limit wait, whatever Retry-After says.
     */
    private static final long MAX_WAIT_MS = 30_000;
    private static final int MAX_ATTEMPTS = 3;

    private final Logger log;
    private final Transport transport;
    private final BlockingQueue<Job> queue = new LinkedBlockingQueue<>(QUEUE_MAX);
    /**
     * Incremented before the offer so shutdown never sees zero while a job sits in the queue, and
     * decremented only after delivery ends.
     */
    private final AtomicInteger pending = new AtomicInteger();
    private final Thread worker;
    /**
     * Each method copies it to a local once, so one message is built from a single consistent
     * snapshot.
     */
    private volatile Conf conf = Conf.off();
    private volatile boolean running = true;
    /**
     * Starts at 0, so the first warning is always logged.
     */
    private volatile long lastWarn;

    public DiscordNotifier(Logger log) {
        this(log, httpTransport());
    }

    DiscordNotifier(Logger log, Transport transport) {
        this.log = log;
        this.transport = transport;
        worker = new Thread(this::loop, "UniversalProtect-Discord");
        // A daemon thread does not keep the JVM alive if shutdown is never called.
        worker.setDaemon(true);
        worker.start();
    }

    /** Applies a config snapshot. Existing queue items are delivered regardless of "enabled". */
    public void reload(Conf c) {
        // Null is treated as fully disabled.
        conf = c == null ? Conf.off() : c;
    }

    /** A webhook URL is accepted only as a plain https Discord webhook (no other host, port, or user info). */
    public static boolean validUrl(String url) {
        // Requires https, no user info and no explicit port (even an explicit 443 fails), a host
        // from the fixed Discord set compared case-insensitively, and a path under /api/webhooks/.
        // URI.create throws IllegalArgumentException on malformed input, which lands in the catch
        // and yields false.
        if (url == null || url.isBlank())
            return false;
        try {
            URI u = URI.create(url.trim());
            if (!"https".equalsIgnoreCase(u.getScheme()) || u.getUserInfo() != null || u.getPort() != -1)
                return false;
            String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
            boolean discord = host.equals("discord.com") || host.equals("discordapp.com")
                    || host.equals("ptb.discord.com") || host.equals("canary.discord.com");
            String path = u.getPath() == null ? "" : u.getPath();
            return discord && path.startsWith("/api/webhooks/");
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Posts an alert to the alerts channel. Counts toward QUEUE_MAX like any message. */
    public void alert(String player, String rule, int level, String severityLabel, String summary,
                      String world, int x, int y, int z) {
        try {
            Conf c = conf;
            // Levels below minLevel are dropped; with the off() defaults nothing is sent at all.
            if (!c.enabled() || level < c.minLevel())
                return;
            StringBuilder fields = new StringBuilder();
            field(fields, "World", code(world), true);
            field(fields, "Position", code(x + " " + y + " " + z), true);
            // Backticks are stripped from the world name so it cannot close the code span; with an
            // empty name the teleport field is left out.
            String worldName = world == null ? "" : world.replace("`", "").trim();
            if (!worldName.isEmpty())
                field(fields, "Teleport", code("/up tp " + worldName + ' ' + x + ' ' + y + ' ' + z), false);
            // Levels of 3 and above, exactly 2, and everything lower each get their own embed
            // color.
            int color = level >= 3 ? 0xE74C3C : level == 2 ? 0xF39C12 : 0xF1C40F;
            enqueue(c.alertsUrl(), embed("\u26A0 " + severityLabel + " \u00B7 " + rule,
                    "**" + md(player) + "** " + md(summary), color, fields, c));
        } catch (RuntimeException ignored) {
        }
    }

    /** Posts a staff action to the audit channel when the action is in the configured audit events. */
    public void audit(String staff, String command, String args, String world, int x, int y, int z) {
        try {
            Conf c = conf;
            // The command is lower-cased before lookup, so auditEvents entries only match when
            // written in lower case.
            if (!c.enabled() || command == null || !c.auditEvents().contains(command.toLowerCase(Locale.ROOT)))
                return;
            String a = args == null ? "" : args.replace("`", "").trim();
            // Example: "rollback" with args "u:Steve t:1h" yields "/up rollback u:Steve t:1h", cut
            // to 300 characters below.
            String cmd = "/up " + command + (a.isEmpty() ? "" : ' ' + a);
            StringBuilder fields = new StringBuilder();
            field(fields, "Staff", md(staff), true);
            if (world != null && !world.isBlank())
                field(fields, "Position", code(world + ' ' + x + ' ' + y + ' ' + z), true);
            enqueue(c.auditUrl(), embed("\uD83D\uDEE0 Staff action: " + command, "**" + md(staff) + "** ran "
                    + code(cut(cmd, 300)), 0x3498DB, fields, c));
        } catch (RuntimeException ignored) {
        }
    }

    /** Reports a startup error to the audit channel, or the alerts channel when no valid audit URL is set. */
    public void startupError(String title, String message) {
        try {
            Conf c = conf;
            if (!c.enabled() || !c.startupErrors())
                return;
            // Falls back to the alerts URL; if that is invalid too, enqueue drops the message.
            String dest = validUrl(c.auditUrl()) ? c.auditUrl() : c.alertsUrl();
            enqueue(dest, embed("\u274C " + title, md(cut(message == null ? "" : message, 1000)), 0x992D22,
                    new StringBuilder(), c));
        } catch (RuntimeException ignored) {
        }
    }

    /** Stops accepting messages and gives the worker a short grace period to flush the queue. */
    public void shutdown() {
        // enqueue refuses new jobs from now on, while the worker keeps draining the queue.
        running = false;
        long end = System.currentTimeMillis() + 4000;
        // Waits at most about four seconds, checking every 50 ms.
        while (pending.get() > 0 && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        // Wakes the worker from poll, sleep or an interruptible send; anything still queued is
        // abandoned.
        worker.interrupt();
    }

    private void enqueue(String url, String json) {
        // Invalid or blank URLs are dropped silently, without a warning.
        if (!running || !validUrl(url))
            return;
        pending.incrementAndGet();
        // offer never blocks the caller; on a full queue the counter is rolled back.
        if (!queue.offer(new Job(url.trim(), json))) {
            pending.decrementAndGet();
            warn("Discord queue is full, dropping a message.");
        }
    }

    private void loop() {
        while (true) {
            Job job;
            try {
                // The timed poll lets an idle worker notice shutdown within half a second; it only
                // exits once the queue is empty and running is false, or on interrupt.
                job = queue.poll(500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return;
            }
            if (job == null) {
                if (!running)
                    return;
                continue;
            }
            try {
                deliver(job);
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                warn("Discord delivery failed: " + e.getClass().getSimpleName());
            } finally {
                // Runs whether delivery succeeded, failed or was interrupted, keeping pending
                // equal to queued plus in-flight jobs.
                pending.decrementAndGet();
            }
            try {
                // The gap follows every job, failed ones included, and spaces successive messages
                // apart.
                Thread.sleep(MIN_GAP_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void deliver(Job job) throws InterruptedException {
        // Up to three attempts: thrown errors and 5xx wait 2 s before retrying, 429 waits per
        // Retry-After, and any other non-2xx status gives up at once.
        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            Reply res;
            try {
                res = transport.post(job.url(), job.json());
            } catch (InterruptedException e) {
                throw e;
            } catch (Exception e) {
                if (attempt == MAX_ATTEMPTS) {
                    warn("Discord request failed: " + e.getClass().getSimpleName());
                    return;
                }
                Thread.sleep(2000);
                continue;
            }
            int s = res.status();
            if (s >= 200 && s < 300)
                return;
            if (s == 429 || s >= 500) {
                if (attempt == MAX_ATTEMPTS) {
                    warn("Discord is not accepting messages (HTTP " + s + "), message dropped.");
                    return;
                }
                // Example: Retry-After 0.25 s gives 250 ms, raised to 1000; 120 s gives 120000,
                // capped at 30000; a 5xx always waits 2000.
                long wait = s == 429 ? Math.min(MAX_WAIT_MS, Math.max(1000, res.retryAfterMs())) : 2000;
                Thread.sleep(wait);
                continue;
            }
            // Other codes won't improve on retry
            warn("Discord rejected the message (HTTP " + s + "). Check the webhook URL in config.yml.");
            return;
        }
    }

    /** Logs at most one warning per five minutes so a dead Discord can't flood the console. */
    private void warn(String msg) {
        long now = System.currentTimeMillis();
        // Warnings within 300000 ms (five minutes) of the last logged one are discarded, not
        // postponed.
        if (now - lastWarn < 300_000)
            return;
        lastWarn = now;
        log.warning("[Discord] " + msg);
    }

    /**
     * allowed_mentions with an empty parse list keeps names in the text from pinging anyone. Title
     * and description are cut and escaped here, fields arrive already escaped, and every part ends
     * with a comma because the timestamp always closes the object.
     */
    private static String embed(String title, String description, int color, StringBuilder fields, Conf c) {
        StringBuilder sb = new StringBuilder(512);
        sb.append("{\"username\":\"UniversalProtect\",\"allowed_mentions\":{\"parse\":[]},\"embeds\":[{");
        sb.append("\"title\":\"").append(json(cut(title, 250))).append("\",");
        sb.append("\"description\":\"").append(json(cut(description, 3900))).append("\",");
        sb.append("\"color\":").append(color).append(',');
        if (fields.length() > 0)
            sb.append("\"fields\":[").append(fields).append("],");
        String name = c.serverName() == null ? "" : c.serverName().trim();
        if (!name.isEmpty())
            sb.append("\"footer\":{\"text\":\"").append(json(cut(name, 100))).append("\"},");
        // Instant.toString gives an ISO-8601 UTC timestamp, the format the embed timestamp
        // expects.
        sb.append("\"timestamp\":\"").append(Instant.now()).append("\"}]}");
        return sb.toString();
    }

    private static void field(StringBuilder sb, String name, String value, boolean inline) {
        // Separates fields with commas so the builder can be dropped into the JSON array as is.
        if (sb.length() > 0)
            sb.append(',');
        sb.append("{\"name\":\"").append(json(name)).append("\",\"value\":\"")
                .append(json(cut(value, 1000))).append("\",\"inline\":").append(inline).append('}');
    }

    /** Wraps a value in an inline code span, "-" when blank. */
    private static String code(String v) {
        // Backticks become single quotes so the value cannot end the span early.
        String inner = v == null || v.isBlank() ? "-" : v.replace("`", "'");
        return '`' + inner + '`';
    }

    /** Escapes Markdown so player and staff names cannot change the message formatting. */
    private static String md(String s) {
        if (s == null)
            return "";
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Each of these Markdown characters gets a backslash in front.
            if ("\\*_~|`>".indexOf(ch) >= 0)
                sb.append('\\');
            sb.append(ch);
        }
        return sb.toString();
    }

    private static String cut(String s, int max) {
        if (s == null)
            return "";
        if (s.length() <= max)
            return s;
        // The result including the ellipsis is exactly max characters: cut("abcdef", 4) gives
        // "abc…". If the last kept char is a high surrogate, it is dropped too, making the result
        // one shorter.
        int end = max - 1;
        if (end > 0 && Character.isHighSurrogate(s.charAt(end - 1)))
            end--; // never split a surrogate pair
        return s.substring(0, end) + "\u2026";
    }

    private static String json(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                default -> {
                    if (ch < 0x20)
                        sb.append(String.format("\\u%04x", (int) ch));
                    else
                        sb.append(ch);
                }
            }
        }
        return sb.toString();
    }

    private static Transport httpTransport() {
        // Connecting is limited to 5 s and each request to 10 s, which limits how long the worker
        // can be stuck on one attempt.
        HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
        return (url, body) -> {
            HttpRequest req = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build();
            HttpResponse<Void> res = http.send(req, HttpResponse.BodyHandlers.discarding());
            long wait = 0;
            String ra = res.headers().firstValue("Retry-After").orElse("");
            if (!ra.isEmpty()) {
                try {
                    // Retry-After is read as seconds, fractions allowed; a non-numeric value such
                    // as an HTTP date leaves 0, which deliver raises to 1000 ms.
                    wait = (long) (Double.parseDouble(ra) * 1000);
                } catch (NumberFormatException ignored) {
                }
            }
            return new Reply(res.statusCode(), wait);
        };
    }
}
