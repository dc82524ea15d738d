// Stand-in for the PlaceholderAPI API, written here for the console server in stubs/standin.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

import standin.ConsoleServer;

/** Resolves the placeholders %identifier_params% that PlaceholderAPI hands it. */
public abstract class PlaceholderExpansion {
    public abstract @NotNull String getIdentifier();

    public abstract @NotNull String getAuthor();

    public abstract @NotNull String getVersion();

    public boolean persist() {
        return false;
    }

    /** The value for params, or null where this expansion has none. */
    public String onPlaceholderRequest(Player player, @NotNull String params) {
        return null;
    }

    /** False where PlaceholderAPI is not on the server. */
    public boolean register() {
        return ConsoleServer.current.getPlugin("PlaceholderAPI") instanceof PlaceholderAPI api && api.register(this);
    }

    public void unregister() {
        if (ConsoleServer.current.getPlugin("PlaceholderAPI") instanceof PlaceholderAPI api) {
            api.unregister(this);
        }
    }
}
