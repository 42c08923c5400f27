/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.entity;

public interface Ageable {
    int getAge();
    void setAge(int age);
}
