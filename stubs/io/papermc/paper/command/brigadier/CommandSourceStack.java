// Stand-in for the Paper API, written here for the console server in stubs/standin.
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

/** Who runs a command. */
public interface CommandSourceStack {
    CommandSender getSender();
}
