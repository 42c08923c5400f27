/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;

/** The console: has every permission and prints plain text. */
public class ConsoleCommandSender implements CommandSender {
    @Override public void sendMessage(String text) { Bukkit.getServer().print(text); }
    @Override public void sendMessage(Component text) { sendMessage(PlainTextComponentSerializer.plainText().serialize(text)); }
    @Override public boolean hasPermission(String permission) { return true; }
}
