// Stand-in for the Bukkit API, written here for the console server in stubs/standin.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    UUID getUniqueId();

    int getPing();
}
