package de.alrefen.universalprotect;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The action vocabulary of the event log and its alias system.
 *
 * Holds the action ids, the categories they belong to, what each alias expands to and
 * the mapping to and from CoreProtect action ids.
 *
 * Prefixed aliases (+x/-x) name one direction of a category, plain aliases name the
 * category or a single action.
 */
public final class Actions {

    private Actions() {
    }

    /**
     * Action ids are stored in log entries and matched literally by expand(), so renaming one
     * makes earlier entries unreachable by name.
     */
    public static final String PLACED = "placed";
    public static final String BROKE = "broke";
    public static final String PUT = "put";
    public static final String TAKE = "take";
    public static final String INV_ADD = "inv_add";
    public static final String INV_REMOVE = "inv_remove";
    public static final String DROP = "drop";
    public static final String PICKUP = "pickup";
    public static final String THROW = "throw";
    public static final String SHOOT = "shoot";
    public static final String TOOL_BREAK = "tool_break";
    public static final String DESTROY = "destroy";
    public static final String CREATE = "create";
    /** an item sold at a shop; counts as an item removal */
    public static final String SELL = "sell";
    /** a shop purchase; counts as an item addition */
    public static final String BUY = "buy";
    public static final String ENDER_ADD = "ender_add";
    public static final String ENDER_REMOVE = "ender_remove";
    public static final String SIGN = "sign";
    public static final String USE = "use";
    public static final String FRAME = "frame";
    public static final String KILL = "kill";
    public static final String SPAWN = "spawn";
    public static final String DEATH = "death";
    public static final String CHAT = "chat";
    public static final String COMMAND = "command";
    public static final String JOIN = "join";
    public static final String QUIT = "quit";
    public static final String USERNAME = "username";

    /**
     * The category sets are unmodifiable and insertion ordered, so iteration order follows the
     * declaration order.
     */
    public static final Set<String> BLOCK = linked(PLACED, BROKE);
    public static final Set<String> CONTAINER = linked(PUT, TAKE);
    public static final Set<String> INVENTORY = linked(INV_ADD, INV_REMOVE);
    public static final Set<String> ITEM_ADD = linked(PICKUP, CREATE, BUY, ENDER_REMOVE);
    public static final Set<String> ITEM_REMOVE = linked(DROP, THROW, SHOOT, TOOL_BREAK, DESTROY, SELL, ENDER_ADD);
    public static final Set<String> ITEM_ALL = union(ITEM_ADD, ITEM_REMOVE);
    public static final Set<String> TEXT = linked(CHAT, COMMAND, SIGN);

    /** actions that can be undone */
    public static final Set<String> ROLLBACKABLE = union(BLOCK, CONTAINER, INVENTORY, linked(KILL, SPAWN));

    /**
     * Every action id must appear here; USER_NAMES and expand() only offer aliases for these.
     */
    public static final Set<String> ALL = union(BLOCK, CONTAINER, INVENTORY, ITEM_ALL,
            linked(SIGN, USE, FRAME, KILL, SPAWN, DEATH, CHAT, COMMAND, JOIN, QUIT, USERNAME));

    private static Set<String> linked(String... values) {
        return Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(values)));
    }

    /**
     * Later sets cannot reorder ids already added; a duplicate keeps its first position.
     */
    @SafeVarargs
    private static Set<String> union(Set<String>... sets) {
        Set<String> out = new LinkedHashSet<>();
        for (Set<String> s : sets) out.addAll(s);
        return Collections.unmodifiableSet(out);
    }

    /**
     * Aliases a user can write, for tab completion. Aliases not listed here are
     * still understood by {@link #expand(String)}.
     */
    public static final List<String> USER_NAMES = List.of(
            "block", "+block", "-block",
            "chat", "click", "command", "sign",
            "container", "+container", "-container",
            "inventory", "+inventory", "-inventory",
            "item", "+item", "-item",
            "drop", "pickup", "throw", "shoot", "destroy", "create", "sell", "buy",
            "kill", "spawn",
            "session", "+session", "-session",
            "username", "frame", "death");

    /**
     * Expand a name to action ids. Known aliases map to many ids, everything else is taken
     * literally — so typos simply match nothing instead of being rejected.
     */
    public static Set<String> expand(String token) {
        // A null token counts as empty; case and surrounding spaces are ignored, so " +Block "
        // matches "+block".
        String name = token == null ? "" : token.trim().toLowerCase(Locale.ROOT);
        return switch (name) {
            case "" -> Set.of();
            // A bare "+" or "-" is short for the block direction, not for any other category.
            case "+", "+block", PLACED, "place" -> linked(PLACED);
            case "-", "-block", BROKE, "break" -> linked(BROKE);
            case "block" -> BLOCK;
            case "+container", PUT -> linked(PUT);
            case "-container", TAKE -> linked(TAKE);
            case "container" -> CONTAINER;
            case "+inventory", "+inv" -> linked(INV_ADD);
            case "-inventory", "-inv" -> linked(INV_REMOVE);
            case "inventory", "inv" -> INVENTORY;
            case "+item" -> ITEM_ADD;
            case "-item" -> ITEM_REMOVE;
            case "item" -> ITEM_ALL;
            case DROP -> linked(DROP);
            case PICKUP -> linked(PICKUP);
            case THROW -> linked(THROW);
            case SHOOT -> linked(SHOOT);
            case DESTROY -> linked(DESTROY);
            case CREATE -> linked(CREATE);
            case SELL -> linked(SELL);
            case BUY -> linked(BUY);
            case SIGN -> linked(SIGN);
            case FRAME -> linked(FRAME);
            // "click" and "interact" are extra names for USE.
            case USE, "click", "interact" -> linked(USE);
            case KILL -> linked(KILL);
            case SPAWN -> linked(SPAWN);
            case DEATH -> linked(DEATH);
            case CHAT -> linked(CHAT);
            case COMMAND -> linked(COMMAND);
            case "+session", JOIN, "login" -> linked(JOIN);
            case "-session", QUIT, "logout" -> linked(QUIT);
            case "session" -> linked(JOIN, QUIT);
            case USERNAME -> linked(USERNAME);
            // The action kinds shown by block inspection: block, container, sign, use and frame.
            case "inspect" -> linked(PLACED, BROKE, PUT, TAKE, SIGN, USE, FRAME);
            // Unknown names pass through unchanged, so "foo" yields {"foo"} and then matches no
            // entry.
            default -> linked(name);
        };
    }

    /**
     * Expand a comma separated list. Returns null for an empty list (= no filter).
     * Empty parts between separators contribute nothing.
     */
    public static Set<String> expandAll(String csv) {
        // Null means no action filter at all, which is different from an empty set that would
        // match nothing.
        if (csv == null || csv.isBlank()) return null;
        Set<String> out = new LinkedHashSet<>();
        // "block,,chat" gives {placed, broke, chat}: the empty part expands to nothing and
        // duplicates collapse.
        for (String part : csv.split(",")) out.addAll(expand(part));
        // A list of only separators or spaces, such as " , ", also means no filter.
        return out.isEmpty() ? null : out;
    }

    // ----- ids used for CoreProtect compatibility -----

    /** fixed CoreProtect action id of an action, -1 when there is none */
    public static int cpId(String action) {
        if (action == null) return -1;
        return switch (action) {
            case BROKE -> 0;
            case PLACED -> 1;
            case USE -> 2;
            case KILL -> 3;
            // PUT and TAKE share id 4, so fromCpId(4) returns both and the direction is lost in a
            // round trip.
            case PUT, TAKE -> 4;
            case CHAT -> 6;
            case COMMAND -> 7;
            case JOIN, QUIT -> 8;
            case USERNAME -> 9;
            case SIGN -> 10;
            case SPAWN -> 13;
            // Item actions are checked before inventory actions and take id 11; other actions map
            // to -1. Id 5 is never produced.
            default -> ITEM_ALL.contains(action) ? 11 : INVENTORY.contains(action) ? 12 : -1;
        };
    }

    /**
     * Maps a CoreProtect id back to every action that shares it; unknown ids, including -1 and 5,
     * give an empty set.
     */
    public static Set<String> fromCpId(int id) {
        return switch (id) {
            case 0 -> linked(BROKE);
            case 1 -> linked(PLACED);
            case 2 -> linked(USE);
            case 3 -> linked(KILL);
            case 4 -> CONTAINER;
            case 6 -> linked(CHAT);
            case 7 -> linked(COMMAND);
            case 8 -> linked(JOIN, QUIT);
            case 9 -> linked(USERNAME);
            case 10 -> linked(SIGN);
            case 11 -> ITEM_ALL;
            case 12 -> INVENTORY;
            case 13 -> linked(SPAWN);
            default -> Set.of();
        };
    }

    // ----- data string helpers -----

    public static boolean isBlockAction(String action) {
        return PLACED.equals(action) || BROKE.equals(action);
    }

    /** "minecraft:chest[facing=north]" -> "minecraft:chest" */
    public static String blockId(String data) {
        if (data == null) return "";
        int b = data.indexOf('[');
        // Block state properties are cut at the first '[' and the rest is lower cased, so
        // "Chest[facing=north]" becomes "minecraft:chest".
        String id = (b >= 0 ? data.substring(0, b) : data).toLowerCase(Locale.ROOT);
        // An id without a namespace gets "minecraft:".
        return id.indexOf(':') < 0 ? "minecraft:" + id : id;
    }
}
