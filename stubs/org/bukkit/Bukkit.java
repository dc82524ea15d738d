// Stand-in for the Bukkit API, written here for the console server in stubs/standin.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import standin.ConsoleServer;

/** The static entry to the running server. */
public final class Bukkit {
    private Bukkit() {
    }

    public static Collection<Player> getOnlinePlayers() {
        return ConsoleServer.current.getOnlinePlayers();
    }

    public static Player getPlayer(String name) {
        // Exact names only, compared without case; Bukkit also falls back to a name prefix.
        return ConsoleServer.current.getPlayer(name);
    }

    public static Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public static CommandSender getConsoleSender() {
        return ConsoleServer.current.getConsoleSender();
    }

    public static ConsoleServer getScheduler() {
        return ConsoleServer.current;
    }
}
