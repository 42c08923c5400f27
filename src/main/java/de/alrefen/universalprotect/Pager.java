/*
 * Keeps one recent paged result per sender key in a bounded, access-ordered map and renders any
 * page of it as chat lines through Investigator.Out. send stores a copy of the result and renders
 * it at once, while show re-renders a stored result unless it is older than KEEP_MS. Rendering
 * first works out a per-page line budget from the heading, the pinned lines and the navigation
 * line. pack then splits the body greedily using height, which estimates wrapped chat lines from
 * per-character pixel widths and the configured window width.
 */
package de.alrefen.universalprotect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the last paged result per sender and renders it page by page: a
 * heading, pinned lines repeated on every page, the scrollable body and a
 * navigation line, all packed to fit a chat window of {@value #MAX_LINES} lines.
 *
 * Line heights are estimated from the rendered pixel width, so entries that
 * the client wraps count as several chat lines.
 */
public final class Pager {

    /** Number of chat lines a page is packed into. */
    public static final int MAX_LINES = 20;
    /** Sentinel page number: jump to the last page. */
    public static final int LAST = -1;
    /** Held results expire after this long. */
    private static final long KEEP_MS = 30L * 60 * 1000;

    private static final String RULE_SIDE =
            "<dark_green><strikethrough>   </strikethrough></dark_green>";
    private static final String RULE_FULL =
            "<dark_green><strikethrough>                                                </strikethrough></dark_green>";

    /** Approximate chat window width in default-font pixels (configurable). */
    private static volatile int width = 300;

    public static void configure(int px) {
        // Clamps to 120..640 px, so 1000 becomes 640 and 50 becomes 120; the field is volatile so
        // renders on other threads see the new width.
        width = Math.max(120, Math.min(640, px));
    }

    /**
     * Snapshot of one result; time is set once in send and never refreshed, so expiry counts from
     * when the result was sent, not from the last page viewed.
     */
    private record Held(String title, List<String> pinned, List<String> lines, String extra, long time) {
    }

    /** Key lookups and inserts both refresh recency (access order), so the
     *  eldest removal drops whatever the player hasn't touched for longest. */
    private static final Map<String, Held> HELD = Collections.synchronizedMap(
            new LinkedHashMap<>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Held> eldest) {
                    // Caps the map at 64 senders: inserting a 65th key evicts the least recently
                    // read or written one.
                    return size() > 64;
                }
            });

    private Pager() {
    }

    // --- formatting helpers --------------------------------------------------

    /** A "key: value" detail line. */
    public static String kv(String key, String val) {
        return " <dark_green>▪</dark_green> <gray>" + key + ":</gray> <white>" + val + "</white>";
    }

    /** The framed section heading. */
    public static String head(String title) {
        return RULE_SIDE + " <green><bold>UniversalProtect</bold></green> <white>- " + title + "</white> " + RULE_SIDE;
    }

    public static String foot() {
        return RULE_FULL;
    }

    // --- width-aware line packing ----------------------------------------------

    /**
     * Approximate rendered width of one character in the default Minecraft
     * font, in pixels - so pages are filled by visible width (matching what
     * the player actually sees) instead of raw character counts.
     */
    private static int cw(char c, boolean bold) {
        int w;
        switch (c) {
            case ' ' -> w = 4;
            case '!', '\'', ',', '.', ':', ';', 'i', '|' -> w = 3;
            case '"', '(', ')', '*', 'I', '[', ']', 't', '{', '}' -> w = 5;
            case '@', '~' -> w = 7;
            case 'l' -> w = 4;
            // Other ASCII and characters below U+0250 count as 6 px, everything beyond as 8 px;
            // bold adds 1 px to any character.
            default -> w = (c < 0x80) ? 6 : (c < 0x250 ? 6 : 8);
        }
        return bold ? w + 1 : w;
    }

    /**
     * How many chat lines this MiniMessage entry occupies once the client
     * wraps it: spaces are break points, tags are skipped, bold widens the
     * text and newline/br tags start a new line.
     */
    public static int height(String mini) {
        // An empty or null message still occupies one chat line.
        if (mini == null || mini.isEmpty()) return 1;
        // lineW is the width already committed to the current chat line, wordW the width of the
        // word still being read; a word only moves onto a line at a space or at the end.
        int max = width, lines = 1, lineW = 0, wordW = 0, n = mini.length(), i = 0;
        boolean bold = false;
        while (i < n) {
            char c = mini.charAt(i);
            // A backslash escapes the next character, which is counted as visible text and can
            // never open a tag.
            if (c == '\\' && i + 1 < n) { wordW += cw(mini.charAt(i + 1), bold); i += 2; continue; }
            // '<' only starts a tag when followed by '/' or a letter; the scan skips backslash
            // escapes and single-quoted arguments, so a '>' inside quotes does not end the tag.
            if (c == '<' && i + 1 < n && (mini.charAt(i + 1) == '/' || Character.isLetter(mini.charAt(i + 1)))) {
                int j = i + 1;
                boolean quote = false;
                while (j < n) {
                    char q = mini.charAt(j);
                    if (q == '\\' && j + 1 < n) { j += 2; continue; }
                    if (q == '\'') quote = !quote;
                    else if (q == '>' && !quote) break;
                    j++;
                }
                // With no closing '>', the '<' falls through and is measured as an ordinary
                // character.
                if (j < n) {
                    // Tag names are case-insensitive; only the part before a ':' argument counts.
                    String tn = mini.substring(i + 1, j);
                    boolean close = tn.startsWith("/");
                    if (close) tn = tn.substring(1);
                    tn = tn.toLowerCase(Locale.ROOT);
                    int ci = tn.indexOf(':');
                    if (ci >= 0) tn = tn.substring(0, ci);
                    if (tn.equals("bold") || tn.equals("b")) bold = !close;
                    else if (tn.equals("reset")) bold = false;
                    else if (tn.equals("newline") || tn.equals("br")) { if (lineW + wordW > max && lineW > 0) lines++; lines++; lineW = 0; wordW = 0; }
                    i = j + 1;
                    continue;
                }
            }
            if (c == ' ') {
                // At a space the pending word is committed, wrapping to a new line when it would
                // overflow a line that already holds text.
                if (lineW > 0 && lineW + wordW > max) { lines++; lineW = 0; }
                lineW += wordW;
                wordW = 0;
                // A single word wider than the window is split into full-width chunks: lineW 700
                // at width 300 adds (700-1)/300 = 2 lines and leaves 100 px.
                if (lineW > max) { lines += (lineW - 1) / max; lineW %= max; }
                lineW += cw(' ', bold);
            } else {
                wordW += cw(c, bold);
            }
            i++;
        }
        // The last word is committed the same way; for example 60 plain letters are 360 px, which
        // at width 300 gives 1 + (360-1)/300 = 2 lines.
        if (lineW > 0 && lineW + wordW > max) { lines++; lineW = 0; }
        lineW += wordW;
        if (lineW > max) lines += (lineW - 1) / max;
        return lines;
    }

    public static int total(Collection<String> lines) {
        int t = 0;
        for (String l : lines) t += height(l);
        return t;
    }

    /** How many entries starting at {@code idx} fit in the budget (at least 1). */
    public static int fit(List<String> lines, int idx, int budget) {
        int sum = 0, n = 0;
        for (int i = idx; i < lines.size(); i++) {
            int h = height(lines.get(i));
            // The first entry is always taken even when it alone exceeds the budget, so an
            // oversized entry gets its own page instead of stalling packing.
            if (n > 0 && sum + h > budget) break;
            sum += h;
            n++;
        }
        return n;
    }

    /** Greedy page starts for the whole list under {@code budget} lines/page. */
    private static List<Integer> pack(List<String> lines, int budget) {
        List<Integer> starts = new ArrayList<>();
        int i = 0;
        while (i < lines.size()) {
            starts.add(i);
            // Each step advances by at least one entry, so the loop always terminates.
            i += Math.max(1, fit(lines, i, budget));
        }
        // An empty body still yields one page starting at 0, so render can index starts and shows
        // an empty page.
        if (starts.isEmpty()) starts.add(0);
        return starts;
    }

    // --- holding + rendering a result ------------------------------------------

    /**
     * Hold a result and render the starting page. {@code pinned} lines are
     * repeated on every page above the scrolling body.
     */
    public static void send(Investigator.Out out, String title, List<String> pinned, List<String> lines, int page, String extra) {
        // The lists are copied, so later changes to the caller's lists do not alter the held
        // pages; a null pinned list becomes empty.
        Held h = new Held(title, pinned == null ? List.of() : new ArrayList<>(pinned),
                new ArrayList<>(lines), extra, System.currentTimeMillis());
        // Replaces any earlier result for the same key.
        HELD.put(out.key(), h);
        render(out, h, page);
    }

    public static void show(Investigator.Out out, int page) {
        Held h = HELD.get(out.key());
        // Expired entries are only reported here, not removed; they stay until evicted or
        // overwritten by send.
        if (h == null || System.currentTimeMillis() - h.time() > KEEP_MS) {
            out.err("Nothing to page through. Run /up help, /up investigate, /up timeline or /up audit first.");
            return;
        }
        render(out, h, page);
    }

    private static String nav(int p, int pages, String extra) {
        StringBuilder nav = new StringBuilder(" ");
        if (pages > 1) {
            if (p > 1) {
                nav.append("<click:run_command:'/up view ").append(p - 1)
                        .append("'><hover:show_text:'Previous page'><green>« Prev</green></hover></click>");
            } else {
                nav.append("<dark_gray>« Prev</dark_gray>");
            }
            nav.append(" <dark_gray>|</dark_gray> <white>").append(p).append("/").append(pages)
                    .append("</white> <dark_gray>|</dark_gray> ");
            if (p < pages) {
                nav.append("<click:run_command:'/up view ").append(p + 1)
                        .append("'><hover:show_text:'Next page'><green>Next »</green></hover></click>");
            } else {
                nav.append("<dark_gray>Next »</dark_gray>");
            }
        }
        // Extra text is trimmed and set off by three spaces only when page links precede it.
        if (extra != null) nav.append(pages > 1 ? "   " : "").append(extra.trim());
        return nav.toString();
    }

    private static void render(Investigator.Out out, Held h, int page) {
        // Heading and navigation are measured with a worst-case "99/99", so the budget and thus
        // the page split stay the same whichever page is shown; the navigation line is counted
        // even when it is not printed, and the closing rule takes a line too. With a one-line
        // heading, two pinned lines and a one-line nav this gives 20-1-2-1-1 = 15.
        int budget = MAX_LINES - height(head(h.title() + " (99/99)"))
                - total(h.pinned()) - height(nav(99, 99, h.extra())) - 1; // worst-case title width + safety buffer
        // Keeps at least 3 body lines per page even when pinned lines use up the window.
        budget = Math.max(3, budget);

        List<Integer> starts = pack(h.lines(), budget);
        int pages = starts.size();
        // LAST selects the final page; any other number is clamped into 1..pages, so page 9 of 4
        // shows page 4 and 0 shows page 1.
        int p = (page == LAST) ? pages : Math.max(1, Math.min(pages, page));

        out.raw(head(h.title() + (pages > 1 ? " <gray>(" + p + "/" + pages + ")</gray>" : "")));
        for (String l : h.pinned()) out.raw(l);

        int from = starts.get(p - 1);
        // A page ends where the next one starts, and the last page runs to the end of the list.
        int to = (p < pages) ? starts.get(p) : h.lines().size();
        for (int i = from; i < to; i++) out.raw(h.lines().get(i));

        // The navigation line is printed only when there are several pages or extra text to show.
        if (pages > 1 || h.extra() != null) out.raw(nav(p, pages, h.extra()));
        out.raw(RULE_FULL);
    }
}
