/*
 * Turns a plain text line into a MiniMessage string in which each http(s) URL becomes a clickable
 * link shown in aqua, while all text between and after URLs goes through Msg.esc.
 */
package de.alrefen.universalprotect;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renders a plain line into a MiniMessage string, turning any http(s) URL into a
 * clickable {@code <click:open_url>}. All non-URL text is escaped, so a stray
 * {@code <label>} in a line can never be parsed as a tag.
 */
public final class WebText {
    private WebText() {}

    /** http(s) URLs; trailing dots are trimmed in {@link #mini}. */
    private static final Pattern URL = Pattern.compile("https?://[A-Za-z0-9._:/#?=&%~+-]+");

    /** Converts a plain line to MiniMessage, making URLs clickable (open_url). */
    public static String mini(String line) {
        // Null input yields an empty string.
        if (line == null) return "";
        Matcher m = URL.matcher(line);
        StringBuilder sb = new StringBuilder();
        int last = 0;
        while (m.find()) {
            String u = m.group();
            // Don't swallow trailing "." that ends the sentence, not the URL.
            int end = m.end();
            while (u.endsWith(".")) { u = u.substring(0, u.length() - 1); end--; }
            sb.append(Msg.esc(line.substring(last, m.start())));
            sb.append("<click:open_url:'").append(u).append("'><aqua>").append(Msg.esc(u)).append("</aqua></click>");
            last = end;
        }
        // Appends the text after the final URL, or the whole line when none matched.
        sb.append(Msg.esc(line.substring(last)));
        return sb.toString();
    }
}
