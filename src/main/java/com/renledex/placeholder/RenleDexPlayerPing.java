/*
 * Resolves PlaceholderAPI placeholders under the "enderhq" prefix by matching the parameter
 * case-insensitively against a fixed set of names. Each match is handed to the plugin for ping
 * values, formatted strings, colours and suffixes. Player placeholders check the player's
 * permission first and return the plugin's no-permission message when it is refused. Server-wide
 * and all-player placeholders also work without a player, and check permission only when a player
 * is present.
 */
package com.renledex.placeholder;

import java.util.stream.Collectors;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RenleDexPlayerPing extends PlaceholderExpansion {

    /**
     * Source of every value, permission check and message this expansion returns.
     */
    private final PlaceholderPlugin plugin;

    public RenleDexPlayerPing(PlaceholderPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "enderhq";
    }

    @Override
    public @NotNull String getAuthor() {
        return "PluginAuthor";
    }

    @Override
    public @NotNull String getVersion() {
        // Reports the owning plugin's version from its metadata rather than a fixed string.
        return plugin.getPluginMeta().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true asks PlaceholderAPI to keep this expansion registered when PlaceholderAPI
        // itself reloads.
        return true;
    }

    @Nullable
    @Override
    public String onPlaceholderRequest(Player player, @NotNull String params) {
        // Only the server-wide placeholders can be resolved without a player
        if (player == null && !params.startsWith("all_") && !params.startsWith("server_")) {
            // This prefix check is case-sensitive, unlike the matching below, so with no player
            // "player_ping" and "ALL_PINGS" both yield "N/A". Only lowercase "all_" or "server_"
            // names get past it, so a null player never reaches a player_ branch.
            return "N/A";
        }

        if (params.equalsIgnoreCase("player_ping")) {
            // Each placeholder is checked against its own full %enderhq_...% text, so access can
            // be granted per placeholder.
            if (!plugin.hasPlaceholderPermission(player, "%enderhq_player_ping%")) {
                return plugin.getNoPermissionMessage();
            }
            // The raw ping as a plain number, with no colour or suffix.
            return String.valueOf(plugin.getPing(player));
        }

        if (params.equalsIgnoreCase("player_ping_colored")) {
            if (!plugin.hasPlaceholderPermission(player, "%enderhq_player_ping_colored%")) {
                return plugin.getNoPermissionMessage();
            }
            return plugin.getCachedFormattedPing(player);
        }

        if (params.equalsIgnoreCase("player_ping_bar")) {
            if (!plugin.hasPlaceholderPermission(player, "%enderhq_player_ping_bar%")) {
                return plugin.getNoPermissionMessage();
            }
            return plugin.getCachedPingBar(player);
        }

        if (params.equalsIgnoreCase("player_ping_icon")) {
            if (!plugin.hasPlaceholderPermission(player, "%enderhq_player_ping_icon%")) {
                return plugin.getNoPermissionMessage();
            }
            return plugin.getCachedPingIcon(player);
        }

        if (params.equalsIgnoreCase("player_ping_status")) {
            if (!plugin.hasPlaceholderPermission(player, "%enderhq_player_ping_status%")) {
                return plugin.getNoPermissionMessage();
            }
            return plugin.getCachedPingStatus(player);
        }

        if (params.equalsIgnoreCase("player_ping_status_colored")) {
            if (!plugin.hasPlaceholderPermission(player, "%enderhq_player_ping_status_colored%")) {
                return plugin.getNoPermissionMessage();
            }
            return plugin.getCachedPingStatusColored(player);
        }

        if (params.equalsIgnoreCase("player_ping_avg")) {
            if (!plugin.hasPlaceholderPermission(player, "%enderhq_player_ping_avg%")) {
                return plugin.getNoPermissionMessage();
            }
            // The plugin's rolling average, converted to text the same way as the raw ping.
            return String.valueOf(plugin.getRollingAveragePing(player));
        }

        if (params.equalsIgnoreCase("server_avg_ping")) {
            // With no player the permission check is skipped, so server-wide values are returned
            // to any caller that has no player.
            if (player != null && !plugin.hasPlaceholderPermission(player, "%enderhq_server_avg_ping%")) {
                return plugin.getNoPermissionMessage();
            }
            return String.valueOf(plugin.getServerAveragePing());
        }

        if (params.equalsIgnoreCase("server_avg_ping_colored")) {
            if (player != null && !plugin.hasPlaceholderPermission(player, "%enderhq_server_avg_ping_colored%")) {
                return plugin.getNoPermissionMessage();
            }
            int avg = plugin.getServerAveragePing();
            // Builds colour, number and suffix from a single read of the average; for an average
            // of 42 this gives the colour for 42, then "42", then the suffix for 42.
            return plugin.getColorForPing(avg) + avg + plugin.getSuffixForPing(avg);
        }

        if (params.equalsIgnoreCase("all_pings")) {
            if (player != null && !plugin.hasPlaceholderPermission(player, "%enderhq_all_pings%")) {
                return plugin.getNoPermissionMessage();
            }
            // Lists each online player as "name: ping suffix", separated by ", ". With nobody
            // online the result is an empty string.
            return Bukkit.getOnlinePlayers().stream()
                    .map(p -> p.getName() + ": " + plugin.getPing(p) + plugin.getSuffixForPing(plugin.getPing(p)))
                    .collect(Collectors.joining(", "));
        }

        if (params.equalsIgnoreCase("all_pings_colored")) {
            if (player != null && !plugin.hasPlaceholderPermission(player, "%enderhq_all_pings_colored%")) {
                return plugin.getNoPermissionMessage();
            }
            return Bukkit.getOnlinePlayers().stream()
                    .map(p -> {
                        // The ping is read once so that the colour, the number and the suffix all
                        // come from the same value.
                        int ping = plugin.getPing(p);
                        String color = plugin.getColorForPing(ping);
                        return p.getName() + ": " + color + ping + plugin.getSuffixForPing(ping);
                    })
                    .collect(Collectors.joining(", "));
        }

        // Unmatched names return null, which PlaceholderAPI treats as an unknown placeholder.
        return null;
    }
}
