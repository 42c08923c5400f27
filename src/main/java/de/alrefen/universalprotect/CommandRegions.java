/*
 * Works out which block boxes a typed setblock, fill or clone command would overwrite, given the
 * executor's position. parse splits the command and skips an execute prefix up to run. It resolves
 * coordinates through a per-call Ctx, which also records whether any coordinate was relative, and
 * box normalises the corners. Every unsupported or unparseable form ends as an empty list rather
 * than an exception.
 */
package de.alrefen.universalprotect;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Leidt blokgebieden af uit commando's die blokken overschrijven.
 *
 * <p>Ondersteund: <code>/fill</code>, <code>/setblock</code> en <code>/clone</code>, ook na
 * <code>execute ... run</code> zolang daarin geen positie-verschuivend subcommando staat.
 *
 * <p>Relatieve (<code>~</code>) coördinaten tellen op vanaf de positie van de uitvoerder;
 * lokale (<code>^</code>) coördinaten worden niet ondersteund. Onder <code>execute</code>
 * maken relatieve coördinaten het resultaat onzeker; dan wordt een lege lijst gegeven.
 */
public final class CommandRegions {

    public record Region(String label, int x1, int y1, int z1, int x2, int y2, int z2) {
        public long volume() {
            // Corners are inclusive, so fill 0 0 0 9 9 9 covers 10*10*10 = 1000 blocks. The cast
            // makes the multiplication run in long.
            return (long) (x2 - x1 + 1) * (y2 - y1 + 1) * (z2 - z1 + 1);
        }
    }

    /** Execute-subcommando's die positie of context van de uitvoering verschuiven. */
    private static final Set<String> SHIFTING = Set.of("at", "positioned", "in", "align", "on");

    private static final class Ctx {
        final double ox, oy, oz;
        /**
         * Set by coord whenever a '~' token is read, and checked after parsing to reject relative
         * positions under execute.
         */
        boolean relative;

        Ctx(double ox, double oy, double oz) { this.ox = ox; this.oy = oy; this.oz = oz; }

        /** Absolute vaste blokcoördinaat van een token; RuntimeException bij onverwerkbare vorm. */
        int coord(String tok, int axis) {
            if (tok.startsWith("^")) throw new IllegalArgumentException("local");
            double origin = axis == 0 ? ox : axis == 1 ? oy : oz;
            if (tok.startsWith("~")) {
                relative = true;
                // A bare '~' means no offset. For example, origin x 10.3 with "~2.5" gives
                // floor(12.8) = 12.
                double off = tok.length() == 1 ? 0 : Double.parseDouble(tok.substring(1));
                return (int) Math.floor(origin + off);
            }
            // Decimal absolute values are floored, so "-5.7" becomes -6. Integer tokens are parsed
            // directly, and anything else throws NumberFormatException.
            return tok.indexOf('.') >= 0 ? (int) Math.floor(Double.parseDouble(tok)) : Integer.parseInt(tok);
        }
    }

    private CommandRegions() {}

    private static String bare(String s) {
        String l = s.toLowerCase(Locale.ROOT);
        return l.startsWith("minecraft:") ? l.substring(10) : l;
    }

    /**
     * De gebieden die dit commando overschrijft, of lege lijst als dat niet aantoonbaar is.
     * <code>ox/oy/oz</code> is waar de uitvoerder staat.
     */
    public static List<Region> parse(String raw, double ox, double oy, double oz) {
        try {
            // Bad numbers, local '^' coordinates and index errors all surface as RuntimeExceptions
            // and become an empty list here.
            return parse0(raw, ox, oy, oz);
        } catch (RuntimeException e) {
            return List.of();
        }
    }

    private static List<Region> parse0(String raw, double ox, double oy, double oz) {
        if (raw == null) return List.of();
        String s = raw.trim();
        if (s.startsWith("/")) s = s.substring(1);
        String[] t = s.split("\\s+");
        if (t.length == 0) return List.of();

        int i = 0;
        boolean exec = false;
        if (bare(t[0]).equals("execute")) {
            exec = true;
            int run = -1;
            // Only execute subcommands before the first run are scanned. One that moves the
            // position or dimension aborts, while others such as "as" are passed over.
            for (int j = 1; j < t.length; j++) {
                if (t[j].equalsIgnoreCase("run")) {
                    run = j;
                    break;
                }
                if (SHIFTING.contains(t[j].toLowerCase(Locale.ROOT))) return List.of();
            }
            // execute without run, or with nothing after run, yields no region.
            if (run < 0 || run + 1 >= t.length) return List.of();
            i = run + 1;
        }

        String cmd = bare(t[i]);
        Ctx c = new Ctx(ox, oy, oz);
        List<Region> out = new ArrayList<>();
        switch (cmd) {
            case "setblock" -> {
                // setblock needs three coordinates and a block token after the command name.
                if (t.length < i + 5) return List.of();
                int x = c.coord(t[i + 1], 0), y = c.coord(t[i + 2], 1), z = c.coord(t[i + 3], 2);
                out.add(new Region("setblock", x, y, z, x, y, z));
            }
            case "fill" -> {
                // fill needs six coordinates and a block token; any later mode tokens are ignored.
                if (t.length < i + 8) return List.of();
                out.add(box("fill",
                        c.coord(t[i + 1], 0), c.coord(t[i + 2], 1), c.coord(t[i + 3], 2),
                        c.coord(t[i + 4], 0), c.coord(t[i + 5], 1), c.coord(t[i + 6], 2)));
            }
            case "clone" -> {
                // clone needs six source coordinates and three destination coordinates.
                if (t.length < i + 10 || t[i + 1].equalsIgnoreCase("from") || t[i + 1].equalsIgnoreCase("to"))
                    return List.of(); // /clone met dimensie-opgave (from/to) wordt niet ondersteund
                Region src = box("clone",
                        c.coord(t[i + 1], 0), c.coord(t[i + 2], 1), c.coord(t[i + 3], 2),
                        c.coord(t[i + 4], 0), c.coord(t[i + 5], 1), c.coord(t[i + 6], 2));
                int dx = c.coord(t[i + 7], 0), dy = c.coord(t[i + 8], 1), dz = c.coord(t[i + 9], 2);
                // The destination box keeps the source's extent from its lower corner. For
                // example, clone 0 0 0 2 3 4 10 10 10 covers x 10..12, y 10..13 and z 10..14.
                out.add(new Region("clone", dx, dy, dz,
                        dx + (src.x2() - src.x1()), dy + (src.y2() - src.y1()), dz + (src.z2() - src.z1())));
                // "move" verwijdert de bron: dat is óók rollback-werk
                for (int k = i + 10; k < t.length; k++)
                    if (t[k].equalsIgnoreCase("move")) out.add(src);
            }
            default -> { return List.of(); }
        }
        // onder execute is de oorsprong van relatieve coördinaten niet zeker
        if (exec && c.relative) return List.of();
        return out;
    }

    private static Region box(String label, int ax, int ay, int az, int bx, int by, int bz) {
        return new Region(label,
                Math.min(ax, bx), Math.min(ay, by), Math.min(az, bz),
                Math.max(ax, bx), Math.max(ay, by), Math.max(az, bz));
    }
}
