/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.block.sign;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.DyeColor;

/** Four lines of text, a colour and the glow flag. */
public final class SignSide {
    private final Component[] lines = {Component.empty(), Component.empty(), Component.empty(), Component.empty()};
    private DyeColor color = DyeColor.BLACK;
    private boolean glowing;

    public List<Component> lines() { return new ArrayList<>(List.of(lines)); }
    public void line(int i, Component c) { lines[i] = c == null ? Component.empty() : c; }
    public DyeColor getColor() { return color; }
    public void setColor(DyeColor c) { color = c; }
    public boolean isGlowingText() { return glowing; }
    public void setGlowingText(boolean g) { glowing = g; }

    public SignSide copy() {
        SignSide s = new SignSide();
        System.arraycopy(lines, 0, s.lines, 0, 4);
        s.color = color;
        s.glowing = glowing;
        return s;
    }
}
