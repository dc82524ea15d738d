// Stand-in for the Bukkit API, written here for the console server in stubs/standin.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String name);

    String getName();
}
