package de.alrefen.universalprotect;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;

/** Chat helpers: every text is MiniMessage markup; user-supplied text goes through {@link #esc}. */
public final class Msg {

    public static final String PREFIX = "<dark_aqua>UniversalProtect</dark_aqua> <dark_gray>»</dark_gray> ";
    private static final MiniMessage MM = MiniMessage.miniMessage();

    private Msg() {
    }

    /** Prefixed message. */
    public static void send(CommandSender to, String text) {
        raw(to, PREFIX + "<gray>" + text + "</gray>");
    }

    /** Message without prefix. */
    public static void raw(CommandSender to, String text) {
        if (to != null) to.sendMessage(MM.deserialize(text));
    }

    public static void err(CommandSender to, String text) {
        raw(to, PREFIX + "<red>" + text + "</red>");
    }

    public static void ok(CommandSender to, String text) {
        raw(to, PREFIX + "<green>" + text + "</green>");
    }

    public static void info(CommandSender to, String text) {
        raw(to, PREFIX + "<yellow>" + text + "</yellow>");
    }

    public static void header(CommandSender to, String title) {
        raw(to, "<dark_gray>----- </dark_gray><dark_aqua>UniversalProtect</dark_aqua> <gray>|</gray> <white>"
                + title + "</white><dark_gray> -----</dark_gray>");
    }

    public static void footer(CommandSender to) {
        raw(to, "<dark_gray>-----------------------------</dark_gray>");
    }

    /** A "key: value" line; the value is markup. */
    public static void kv(CommandSender to, String key, String value) {
        raw(to, " <gray>" + key + ":</gray> <white>" + value + "</white>");
    }

    /** A bullet line "• key value"; both are markup. */
    public static void item(CommandSender to, String key, String value) {
        raw(to, " <dark_gray>•</dark_gray> <white>" + key + "</white> <gray>" + value + "</gray>");
    }

    /** Escapes text so MiniMessage shows it literally. */
    public static String esc(String text) {
        return text == null ? "" : MM.escapeTags(text);
    }

    /** {@code minecraft:oak_stairs[facing=east]} becomes {@code oak stairs}. */
    public static String cleanBlock(String data) {
        if (data == null) return "?";
        String s = data;
        int b = s.indexOf('[');
        if (b >= 0) s = s.substring(0, b);
        int c = s.indexOf(':');
        if (c >= 0) s = s.substring(c + 1);
        return s.toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    /** A duration such as {@code 45s}, {@code 12m}, {@code 3.5h} or {@code 2.0d}. */
    public static String ago(long ms) {
        long s = Math.max(0, ms) / 1000;
        if (s < 60) return s + "s";
        if (s < 3600) return (s / 60) + "m";
        if (s < 86_400) return String.format(Locale.ROOT, "%.1fh", s / 3600.0);
        return String.format(Locale.ROOT, "%.1fd", s / 86_400.0);
    }

    /** {@code yyyy-MM-dd HH:mm:ss}; a new formatter per call, as callers run on several threads. */
    public static String date(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(ms));
    }
}
