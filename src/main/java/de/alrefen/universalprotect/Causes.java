/*
 * Sorts the actor strings stored in log rows into a few kinds and renders them as MiniMessage
 * text, with an optional culprit taken from the meta field. kind drives isPlayer and label, while
 * by and inferred read the "by:" and "likely:" prefixes of meta.
 */
package de.alrefen.universalprotect;

import java.util.Locale;

/**
 * Interpretatie van de oorzaak-string (actor) in de logs.
 *
 * <p>Natuurlijke/tool-oorzaken worden opgeslagen als <code>#actor</code>, spelers als gewone naam.
 * Het meta-veld kan een dader-hint bevatten: likely:&lt;naam&gt; (waarschijnlijke dader)
 * of by:&lt;naam&gt; (vastgelegde veroorzaker).
 */
public final class Causes {

    public enum Kind {
        PLAYER("Player"), EXPLOSION("Explosion"), FIRE("Fire/Lava"),
        MOB("Mob"), NATURE("Nature"), PLUGIN("Plugin/Tool");
        private final String label;
        Kind(String label) { this.label = label; }
        public String label() { return label; }
    }

    private Causes() {}

    /** Classificeer een oorzaak-string. */
    public static Kind kind(String actor) {
        // Null, empty or any text without a leading '#' counts as a player name.
        if (actor == null || actor.isEmpty() || actor.charAt(0) != '#') return Kind.PLAYER;
        String a = actor.substring(1).toLowerCase(Locale.ROOT);
        // plugin/tools eerst (bijv. #worldedit, #fawe, #api, #script)
        if (a.contains("worldedit") || a.contains("fawe") || a.contains("plugin") || a.contains("script")
                || a.equals("api")) return Kind.PLUGIN;
        // Explosion names are tested before fire names because some contain "fire": "#fireball"
        // ends up here as EXPLOSION, not FIRE.
        if (a.contains("explo") || a.contains("tnt") || a.contains("creeper") || a.contains("fireball")
                || a.contains("crystal") || a.contains("wither") || a.contains("dragon")
                || a.contains("bed") || a.contains("anchor")) return Kind.EXPLOSION;
        if (a.contains("fire") || a.contains("lava") || a.contains("burn") || a.contains("magma")
                || a.contains("hot_floor")) return Kind.FIRE;
        // Natural causes mix prefixes and whole names: "#fall" and "#falling_block" both match
        // startsWith("fall"), while "decay", "void", "contact" and "gravity" must match exactly.
        if (a.equals("decay") || a.startsWith("fall") || a.contains("drown") || a.contains("starv")
                || a.contains("suffocat") || a.equals("void") || a.equals("contact") || a.contains("cramming")
                || a.contains("freez") || a.contains("melting") || a.contains("drying") || a.contains("lightning")
                || a.equals("gravity")) return Kind.NATURE;
        // Every '#' actor not matched above is treated as a mob, e.g. "#zombie".
        return Kind.MOB;
    }

    /** Echte spelernaam (geen <code>#</code>-oorzaak). */
    public static boolean isPlayer(String actor) { return kind(actor) == Kind.PLAYER; }

    /**
     * De vastgelegde dader uit het meta-veld (<code>by:</code> of <code>likely:</code>), of null.
     */
    public static String by(String meta) {
        if (meta == null) return null;
        if (meta.startsWith("by:")) return meta.substring(3);
        // The prefix is cut off by its length, so "likely:X" gives "X". Meta with neither prefix
        // yields null.
        if (meta.startsWith("likely:")) return meta.substring(7);
        return null;
    }

    /** Is dit een afgeleide (niet-bewezen) dader-hint? */
    public static boolean inferred(String meta) { return meta != null && meta.startsWith("likely:"); }

    /** Leesbare weergave: <code>#block_explosion</code> → <code>block explosion</code>. */
    public static String pretty(String actor) {
        if (actor == null) return "?";
        String a = actor.startsWith("#") ? actor.substring(1) : actor;
        return a.replace('_', ' ');
    }

    /** Korte MiniMessage-weergave van een oorzaak (speler in het wit, tool/natuur in goud). */
    public static String label(String actor, String meta) {
        // Players are shown by name only; the meta hint is added just for non-player causes.
        if (kind(actor) == Kind.PLAYER) return "<white>" + Msg.esc(actor == null ? "?" : actor) + "</white>";
        StringBuilder s = new StringBuilder("<gold>").append(Msg.esc(pretty(actor))).append("</gold>");
        String by = by(meta);
        // A "likely:" hint reads as probably by and a "by:" hint as caused by. For example,
        // "#block_explosion" with meta "likely:X" becomes gold "block explosion" followed by gray
        // "(probably by X)".
        if (by != null) s.append(" <gray>(").append(inferred(meta) ? "probably by " : "caused by ")
                .append(Msg.esc(by)).append(")</gray>");
        return s.toString();
    }
}
