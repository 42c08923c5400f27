package de.alrefen.universalprotect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parsing of the CoreProtect-style parameter syntax
 * ({@code key:value}, {@code "quoted value"}, {@code #tag}, {@code --tag},
 * and bare page numbers / {@code page:lines}). Short CoreProtect keys are
 * canonicalized so both {@code u:}/{@code user:} and {@code a:}/{@code action:}
 * work.
 */
public final class ParamUtils {

    private static final Pattern TIME = Pattern.compile("(\\d+(\\.\\d+)?)([smhdw])");
    private static final Pattern PAGE = Pattern.compile("(\\d+)(?::(\\d+))?");

    private static final Map<String, String> ALIASES = Map.ofEntries(
            Map.entry("user", "u"), Map.entry("users", "u"),
            Map.entry("time", "t"), Map.entry("radius", "r"),
            Map.entry("action", "a"), Map.entry("actions", "a"),
            Map.entry("include", "i"), Map.entry("exclude", "e"),
            Map.entry("filter", "f"), Map.entry("page", "p"));

    private ParamUtils() {
    }

    public static String canonicalKey(String key) {
        String k = key.toLowerCase(Locale.ROOT);
        return ALIASES.getOrDefault(k, k);
    }

    /**
     * Parses all arguments after the verb. Unrecognized tokens are ignored. All
     * recognized {@code #tag} / {@code --tag} tokens are collected into a single
     * comma separated {@code tags} param.
     */
    public static Map<String, String> parseArgs(String[] args) {
        Map<String, String> params = new HashMap<>();
        StringBuilder tags = new StringBuilder();
        // Index 0 holds the verb and is skipped.
        for (int i = 1; i < args.length; i++) {
            String raw = args[i];
            if (raw.startsWith("#")) {
                tags.append(raw.toLowerCase(Locale.ROOT)).append(',');
                continue;
            }
            // A bare "--" is not a tag and falls through to later checks.
            if (raw.startsWith("--") && raw.length() > 2) {
                tags.append('#').append(raw.substring(2).toLowerCase(Locale.ROOT)).append(',');
                continue;
            }
            // Checked before key:value so "3:20" is read as page 3 with 20 lines rather than key
            // "3".
            Matcher pm = PAGE.matcher(raw);
            if (pm.matches()) {
                params.put("p", pm.group(1));
                if (pm.group(2) != null) {
                    params.put("lines", pm.group(2));
                }
                continue;
            }
            int idx = raw.indexOf(':');
            // No colon, or a colon at index 0 such as ":x", leaves no key, so the token is
            // ignored.
            if (idx <= 0) {
                continue;
            }
            String key = canonicalKey(raw.substring(0, idx));
            String value = raw.substring(idx + 1);
            // A quoted value swallows following arguments, joined by single spaces, until one ends
            // with a quote; an unclosed quote consumes all remaining arguments and keeps no
            // closing quote to strip.
            if (value.startsWith("\"")) {
                StringBuilder sb = new StringBuilder(value.substring(1));
                // Advancing i here means the swallowed arguments are not parsed again by the outer
                // loop.
                while (!endsQuoted(sb) && i + 1 < args.length) {
                    sb.append(' ').append(args[++i]);
                }
                if (endsQuoted(sb)) {
                    sb.setLength(sb.length() - 1);
                }
                value = sb.toString();
            }
            // A repeated key overwrites the earlier value.
            params.put(key, value);
        }
        if (tags.length() > 0) {
            params.put("tags", tags.toString());
        }
        return params;
    }

    private static boolean endsQuoted(CharSequence s) {
        return s.length() > 0 && s.charAt(s.length() - 1) == '"';
    }

    /** Parses a {@code t:} value like {@code 1d2h30m}; returns millis or -1 if invalid. */
    public static long parseTime(String timeStr) {
        if (timeStr == null) {
            return -1;
        }
        long totalMs = 0;
        Matcher m = TIME.matcher(timeStr.trim().toLowerCase(Locale.ROOT));
        boolean found = false;
        // find() skips text between matches, so "1d junk 2h" still yields 26 hours; the string is
        // invalid only when nothing matches.
        while (m.find()) {
            found = true;
            double value = Double.parseDouble(m.group(1));
            long multiplier = switch (m.group(3)) {
                case "m" -> 60_000L;
                case "h" -> 3_600_000L;
                case "d" -> 86_400_000L;
                case "w" -> 604_800_000L;
                default -> 1_000L;
            };
            // Fractions are truncated per unit: "1.5h" gives 5,400,000 ms.
            totalMs += (long) (value * multiplier);
        }
        return found ? totalMs : -1;
    }

    /** Splits a comma separated value into a trimmed list; empty for null/empty. */
    public static List<String> split(String s) {
        List<String> out = new ArrayList<>();
        if (s == null) {
            return out;
        }
        for (String part : s.split(",")) {
            String t = part.trim();
            if (!t.isEmpty()) {
                out.add(t);
            }
        }
        return out;
    }
}
