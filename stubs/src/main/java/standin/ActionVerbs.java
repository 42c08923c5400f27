/* Stand-in of the Paper server: console verbs through which players and the world act. Each fires the event the server fires and, unless it is cancelled, does what the server then does. */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.event.player.PlayerItemFrameChangeEvent;
import io.papermc.paper.event.player.PlayerTradeEvent;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.GlowItemFrame;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.ThrowableProjectile;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemBreakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;

/** Blocks and positions are in the player's world; verbs without a player act in {@code world}. */
final class ActionVerbs {
    private final Console c;
    private final Server server;
    /** The inventory each player has open, as the client keeps it. */
    private final Map<UUID, Inventory> open = new HashMap<>();

    private ActionVerbs(Console c, Server server) {
        this.c = c;
        this.server = server;
    }

    static void add(Console c, Server server) {
        new ActionVerbs(c, server).add();
    }

    /** Fires the event to the registered listeners. */
    private void fire(Event e) {
        // No verb in add reads isCancelled after fire, so each one carries out its action whether
        // or not a listener cancelled the event. Paper leaves the action undone when a cancellable
        // event, such as a break, place, drop, launch or sign change, is cancelled.
        server.getPluginManager().callEvent(e);
    }

    private static Block block(World w, String[] a, int from) {
        return w.getBlockAt(Console.i(a[from]), Console.i(a[from + 1]), Console.i(a[from + 2]));
    }

    private static ItemStack stack(String material, String n) {
        Material m = Material.matchMaterial(material);
        if (m == null || !m.isItem()) throw new IllegalArgumentException("No item " + material);
        return new ItemStack(m, Console.i(n));
    }

    private static int count(Inventory inv, Material m) {
        int n = 0;
        for (ItemStack s : inv.getContents()) if (s != null && s.getType() == m) n += s.getAmount();
        return n;
    }

    /** Throws unless the inventory holds the stack's amount. */
    private static void need(Inventory inv, ItemStack s) {
        if (count(inv, s.getType()) < s.getAmount())
            throw new IllegalArgumentException("Not enough " + s.getType().name().toLowerCase(Locale.ROOT));
    }

    private static void move(Inventory from, Inventory to, ItemStack s) {
        need(from, s);
        from.removeItem(s.clone());
        for (ItemStack rest : to.addItem(s.clone()).values()) from.addItem(rest);
    }

    private static String rest(String[] a, int from) {
        return String.join(" ", Arrays.copyOfRange(a, from, a.length));
    }

    private Inventory opened(Player p) {
        Inventory inv = open.get(p.getUniqueId());
        if (inv == null) throw new IllegalArgumentException(p.getName() + " has no inventory open");
        return inv;
    }

    private static ItemFrame frameAt(Block b) {
        for (Entity e : b.getWorld().getEntities()) {
            Location l = e.getLocation();
            if (e instanceof ItemFrame f && l.getBlockX() == b.getX() && l.getBlockY() == b.getY() && l.getBlockZ() == b.getZ())
                return f;
        }
        throw new IllegalArgumentException("No item frame there");
    }

    /** A cause: an online player (the killer), a damage cause ({@code fall}) or a damaging entity type ({@code zombie}). */
    private void cause(LivingEntity victim, String cause) {
        String n = cause.startsWith("#") ? cause.substring(1) : cause;
        Player killer = cause.startsWith("#") ? null : server.getPlayerExact(n);
        if (killer != null) {
            victim.setKiller(killer);
            victim.setLastDamageCause(new EntityDamageByEntityEvent(killer, DamageCause.ENTITY_ATTACK));
            return;
        }
        String u = n.toUpperCase(Locale.ROOT);
        if (Arrays.stream(DamageCause.values()).anyMatch(d -> d.name().equals(u))) {
            victim.setLastDamageCause(new EntityDamageEvent(DamageCause.valueOf(u)));
        } else {
            Entity damager = new Entity(EntityType.valueOf(u), victim.getLocation(), UUID.randomUUID());
            victim.setLastDamageCause(new EntityDamageByEntityEvent(damager, DamageCause.ENTITY_ATTACK));
        }
    }

    private void add() {
        c.verb("place", a -> {
            Player p = c.player(a[0]);
            Block b = block(p.getWorld(), a, 1);
            BlockData d = server.createBlockData(a[4]);
            BlockState replaced = b.getState();
            b.setBlockData(d);
            // The player's inventory is left as it is, while a survival placement in Paper uses up
            // the held item.
            fire(new BlockPlaceEvent(b, replaced, p));
        });
        c.verb("break", a -> {
            Player p = c.player(a[0]);
            Block b = block(p.getWorld(), a, 1);
            fire(new BlockBreakEvent(b, p));
            // No item drops are spawned for the broken block, while Paper can drop the block's
            // items.
            b.setType(Material.AIR);
        });
        c.verb("explode", a -> {
            World w = c.world("world");
            Location at = new Location(w, Console.i(a[1]), Console.i(a[2]), Console.i(a[3]));
            int r = Console.i(a[4]);
            List<Block> blocks = new ArrayList<>();
            for (int x = -r; x <= r; x++)
                for (int y = -r; y <= r; y++)
                    for (int z = -r; z <= r; z++) {
                        Block b = w.getBlockAt(at.getBlockX() + x, at.getBlockY() + y, at.getBlockZ() + z);
                        // Every non-air block whose offset lies within distance r of the centre is
                        // taken, with no blast resistance. For example, r = 1 takes at most the
                        // centre and its six neighbours. The game's explosions trace rays instead.
                        if (x * x + y * y + z * z <= r * r && !b.getType().isAir()) blocks.add(b);
                    }
            if (a[0].equalsIgnoreCase("block")) {
                fire(new BlockExplodeEvent(at.getBlock(), blocks));
            } else {
                Entity e = w.spawnEntity(at, EntityType.valueOf(a[0].toUpperCase(Locale.ROOT)));
                fire(new EntityExplodeEvent(e, at, blocks));
                e.remove();
            }
            for (Block b : blocks) b.setType(Material.AIR);
        });
        c.verb("burn", a -> {
            Block b = block(c.world("world"), a, 0);
            fire(new BlockBurnEvent(b));
            b.setType(Material.AIR);
        });
        c.verb("decay", a -> {
            Block b = block(c.world("world"), a, 0);
            fire(new LeavesDecayEvent(b));
            b.setType(Material.AIR);
        });
        c.verb("click", a -> {
            Player p = c.player(a[0]);
            Action act = switch (a[1].toLowerCase(Locale.ROOT)) {
                case "left" -> Action.LEFT_CLICK_BLOCK;
                case "right" -> Action.RIGHT_CLICK_BLOCK;
                default -> throw new IllegalArgumentException("left or right, not " + a[1]);
            };
            fire(new PlayerInteractEvent(p, act, block(p.getWorld(), a, 2),
                    BlockFace.valueOf(a[5].toUpperCase(Locale.ROOT)), EquipmentSlot.HAND));
        });
        c.verb("open", a -> {
            Player p = c.player(a[0]);
            Block b = block(p.getWorld(), a, 1);
            Inventory inv = b.getType() == Material.ENDER_CHEST ? p.getEnderChest()
                    : b.getState() instanceof Container k ? k.getInventory() : null;
            if (inv == null) throw new IllegalArgumentException("No container there");
            fire(new InventoryOpenEvent(p, inv));
            open.put(p.getUniqueId(), inv);
        });
        c.verb("put", a -> {
            Player p = c.player(a[0]);
            move(p.getInventory(), opened(p), stack(a[1], a[2]));
        });
        c.verb("take", a -> {
            Player p = c.player(a[0]);
            move(opened(p), p.getInventory(), stack(a[1], a[2]));
        });
        c.verb("close", a -> {
            Player p = c.player(a[0]);
            Inventory inv = opened(p);
            open.remove(p.getUniqueId());
            fire(new InventoryCloseEvent(p, inv));
        });
        // Whatever does not fit is lost, while the vanilla give command drops the rest at the
        // player.
        c.verb("give", a -> c.player(a[0]).getInventory().addItem(stack(a[1], a[2])));
        c.verb("drop", a -> {
            Player p = c.player(a[0]);
            ItemStack s = stack(a[1], a[2]);
            need(p.getInventory(), s);
            p.getInventory().removeItem(s.clone());
            Item item = p.getWorld().dropItemNaturally(p.getLocation(), s);
            fire(new PlayerDropItemEvent(p, item));
        });
        c.verb("pickup", a -> {
            Player p = c.player(a[0]);
            for (Entity e : p.getWorld().getNearbyEntities(p.getLocation(), 2, 2, 2)) {
                if (!(e instanceof Item item)) continue;
                ItemStack s = item.getItemStack();
                int room = 0;
                for (ItemStack slot : p.getInventory().getContents())
                    room += slot == null ? s.getMaxStackSize() : slot.isSimilar(s) ? Math.max(0, s.getMaxStackSize() - slot.getAmount()) : 0;
                int remaining = Math.max(0, s.getAmount() - room);
                if (remaining == s.getAmount()) continue;
                fire(new EntityPickupItemEvent(p, item, remaining));
                p.getInventory().addItem(new ItemStack(s.getType(), s.getAmount() - remaining));
                if (remaining == 0) item.remove();
                else item.setItemStack(new ItemStack(s.getType(), remaining));
            }
        });
        c.verb("throw", a -> {
            Player p = c.player(a[0]);
            ItemStack one = stack(a[1], "1");
            need(p.getInventory(), one);
            ThrowableProjectile t = new ThrowableProjectile(EntityType.valueOf(one.getType().name()),
                    p.getLocation().add(0, 1.5, 0), UUID.randomUUID(), one);
            t.setShooter(p);
            fire(new ProjectileLaunchEvent(t));
            p.getInventory().removeItem(one);
            p.getWorld().addEntity(t);
        });
        c.verb("shoot", a -> {
            Player p = c.player(a[0]);
            ItemStack bow = p.getInventory().getItemInMainHand();
            if (bow.getType() != Material.BOW && bow.getType() != Material.CROSSBOW)
                throw new IllegalArgumentException(p.getName() + " holds no bow");
            ItemStack arrow = new ItemStack(Material.ARROW, 1);
            need(p.getInventory(), arrow);
            Projectile pr = new Projectile(EntityType.ARROW, p.getLocation().add(0, 1.5, 0), UUID.randomUUID());
            pr.setShooter(p);
            fire(new EntityShootBowEvent(p, arrow));
            p.getInventory().removeItem(arrow);
            p.getWorld().addEntity(pr);
        });
        c.verb("toolbreak", a -> {
            Player p = c.player(a[0]);
            ItemStack tool = p.getInventory().getItemInMainHand();
            if (tool.isEmpty()) throw new IllegalArgumentException(p.getName() + " holds nothing");
            fire(new PlayerItemBreakEvent(p, tool));
            p.getInventory().setItemInMainHand(null);
        });
        c.verb("craft", a -> {
            Player p = c.player(a[0]);
            ItemStack result = stack(a[1], a[2]);
            fire(new CraftItemEvent(p, result::clone));
            // Only the result is added, and no ingredients leave the inventory, while crafting in
            // Paper uses them up from the grid.
            p.getInventory().addItem(result);
        });
        c.verb("trade", a -> {
            Player p = c.player(a[0]);
            MerchantRecipe r = new MerchantRecipe(stack(a[1], a[2]), 0, 12, true, 1, 0f);
            for (int k = 3; k + 1 < a.length; k += 2) r.addIngredient(stack(a[k], a[k + 1]));
            for (ItemStack i : r.getIngredients()) need(p.getInventory(), i);
            fire(new PlayerTradeEvent(p, r));
            for (ItemStack i : r.getIngredients()) p.getInventory().removeItem(i);
            p.getInventory().addItem(r.getResult().clone());
        });
        c.verb("sign", a -> {
            Player p = c.player(a[0]);
            Block b = block(p.getWorld(), a, 1);
            if (!(b.getState() instanceof Sign s)) throw new IllegalArgumentException("No sign there");
            String[] text = rest(a, 4).split("\\|", -1);
            List<Component> lines = new ArrayList<>();
            for (int i = 0; i < 4; i++) lines.add(i < text.length ? Component.text(text[i]) : Component.empty());
            SignChangeEvent e = new SignChangeEvent(b, p, lines);
            fire(e);
            for (int i = 0; i < 4; i++) s.getSide(Side.FRONT).line(i, e.line(i));
            s.update();
        });
        c.verb("frame", a -> {
            String what = a[0].toLowerCase(Locale.ROOT);
            Player p = a[1].startsWith("#") ? null : c.player(a[1]);
            if (p == null && !what.equals("break")) throw new IllegalArgumentException("Only a player can " + what);
            Block b = block(p == null ? c.world("world") : p.getWorld(), a, 2);
            switch (what) {
                case "place" -> {
                    BlockFace face = BlockFace.valueOf(a[5].toUpperCase(Locale.ROOT));
                    boolean glow = a.length > 6 && a[6].equalsIgnoreCase("glow");
                    Location at = b.getLocation();
                    ItemFrame f = glow ? new GlowItemFrame(at, UUID.randomUUID()) : new ItemFrame(EntityType.ITEM_FRAME, at, UUID.randomUUID());
                    f.setFacingDirection(face, true);
                    ItemStack item = new ItemStack(glow ? Material.GLOW_ITEM_FRAME : Material.ITEM_FRAME);
                    fire(new HangingPlaceEvent(f, p));
                    b.getWorld().addEntity(f);
                    p.getInventory().removeItem(item);
                }
                case "break" -> {
                    ItemFrame f = frameAt(b);
                    HangingBreakEvent e = p != null ? new HangingBreakByEntityEvent(f, p, HangingBreakEvent.RemoveCause.ENTITY)
                            : new HangingBreakEvent(f, HangingBreakEvent.RemoveCause.valueOf(a[1].substring(1).toUpperCase(Locale.ROOT)));
                    fire(e);
                    f.remove();
                    b.getWorld().dropItemNaturally(b.getLocation(), new ItemStack(f instanceof GlowItemFrame ? Material.GLOW_ITEM_FRAME : Material.ITEM_FRAME));
                    if (!f.getItem().isEmpty()) b.getWorld().dropItemNaturally(b.getLocation(), f.getItem());
                }
                case "put" -> {
                    ItemFrame f = frameAt(b);
                    ItemStack one = stack(a[5], "1");
                    need(p.getInventory(), one);
                    fire(new PlayerItemFrameChangeEvent(p, f));
                    p.getInventory().removeItem(one);
                    f.setItem(one);
                }
                case "take" -> {
                    ItemFrame f = frameAt(b);
                    if (f.getItem().isEmpty()) throw new IllegalArgumentException("The frame is empty");
                    fire(new PlayerItemFrameChangeEvent(p, f));
                    p.getInventory().addItem(f.getItem());
                    f.setItem(null);
                }
                case "rotate" -> {
                    ItemFrame f = frameAt(b);
                    fire(new PlayerItemFrameChangeEvent(p, f));
                    f.setRotation(f.getRotation().rotateClockwise());
                }
                default -> throw new IllegalArgumentException("frame place|break|put|take|rotate, not " + a[0]);
            }
        });
        c.verb("kill", a -> {
            Player by = a[0].startsWith("#") ? null : c.player(a[0]);
            World w = by == null ? c.world("world") : by.getWorld();
            Block b = block(w, a, 2);
            EntityType t = EntityType.valueOf(a[1].toUpperCase(Locale.ROOT));
            if (!t.isAlive() || t == EntityType.PLAYER) throw new IllegalArgumentException("Cannot kill a " + a[1] + " (players: die)");
            LivingEntity victim = null;
            for (Entity e : w.getEntities()) {
                Location l = e.getLocation();
                if (e.getType() == t && l.getBlockX() == b.getX() && l.getBlockY() == b.getY() && l.getBlockZ() == b.getZ())
                    victim = (LivingEntity) e;
            }
            if (victim == null) victim = (LivingEntity) w.spawnEntity(b.getLocation().add(0.5, 0, 0.5), t);
            cause(victim, a[0]);
            fire(new EntityDeathEvent(victim));
            victim.remove();
        });
        c.verb("die", a -> {
            Player p = c.player(a[0]);
            cause(p, a[1]);
            List<ItemStack> drops = new ArrayList<>();
            for (ItemStack s : p.getInventory().getContents()) if (s != null) drops.add(s);
            fire(new PlayerDeathEvent(p));
            p.getInventory().clear();
            // Drops come straight from the inventory taken before the event, not from the event,
            // while Paper spawns the event's drop list, which listeners can change.
            for (ItemStack s : drops) p.getWorld().dropItemNaturally(p.getLocation(), s);
            p.setKiller(null);
        });
        c.verb("spawn", a -> {
            World w = c.world("world");
            EntityType t = EntityType.valueOf(a[0].toUpperCase(Locale.ROOT));
            if (!t.isAlive() || t == EntityType.PLAYER) throw new IllegalArgumentException("Not a creature: " + a[0]);
            Entity e = w.spawnEntity(new Location(w, Console.i(a[2]) + 0.5, Console.i(a[3]), Console.i(a[4]) + 0.5), t);
            fire(new CreatureSpawnEvent((LivingEntity) e, CreatureSpawnEvent.SpawnReason.valueOf(a[1].toUpperCase(Locale.ROOT))));
        });
        c.verb("chat", a -> {
            Player p = c.player(a[0]);
            AsyncChatEvent e = new AsyncChatEvent(true, p, Component.text(rest(a, 1)));
            // chat is handled off the main thread
            CompletableFuture.runAsync(() -> fire(e)).join();
            server.print("<" + p.getName() + "> " + PlainTextComponentSerializer.plainText().serialize(e.message()));
        });
    }
}
