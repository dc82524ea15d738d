/*
 * Samples each online player's ping on a repeating asynchronous task and caches the raw value plus
 * several pre-rendered strings. It also keeps a per-player rolling history, ranks the highest
 * pings and sends one console alert when a player stays above a threshold long enough. Settings
 * come from config.yml and optimize.yml in a sibling data folder, copied from bundled resources
 * when absent; loadPingConfig fills the tier lists and option fields that both the task and the
 * public getters read. The getters serve cached strings when present, otherwise compute them with
 * the same tier lookups, and read live pings when the task is off. The expansion object is
 * registered only once the PlaceholderAPI plugin is found, with timed retries before the plugin
 * disables itself. A Brigadier /hqping tree offers help, a placeholder list, player checks, the
 * top list, reload and reset; reload and reset both rerun loadPingConfig, then startPingTask, then
 * re-register the expansion.
 */
package com.renledex.placeholder;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Acts as both the plugin entry point and its own event listener. All per-player state is keyed by
 * UUID in concurrent maps, since the sampling task writes them from an asynchronous scheduler
 * thread while commands and getters read them elsewhere.
 */
public class PlaceholderPlugin extends JavaPlugin implements Listener {

    /**
     * Null until the PlaceholderAPI check succeeds, so reload, reset and shutdown test it before
     * unregistering.
     */
    private RenleDexPlayerPing expansion;

    /**
     * Sorted ascending by maxMs after each load, so the color, suffix, status and format lookups
     * all pick the first tier whose maxMs is at least the ping.
     */
    private List<PingTier> pingTiers = new ArrayList<>();
    private String defaultSuffix = "ms";
    /**
     * Seconds between samples; zero or below switches to real-time mode, where no task runs and
     * getPing reads the live value.
     */
    private double updateIntervalSeconds = 1.0;
    private String noPermissionMessage = "No Permission";
    private String pingIconSymbol = "⦿";
    /**
     * Sorted like pingTiers; when no icon tier matches, the icon color falls back to the ping
     * color tiers.
     */
    private List<IconColorTier> iconColorTiers = new ArrayList<>();
    /**
     * Maps a placeholder key to the permission node it needs; a missing or empty entry means no
     * permission is required.
     */
    private final Map<String, String> placeholderPermissions = new ConcurrentHashMap<>();
    private BukkitTask pingTask;
    /**
     * Last sampled ping per player, written on every task pass and read by getPing.
     */
    private final Map<UUID, Integer> cachedPings = new ConcurrentHashMap<>();
    /**
     * Holds each player's recent pings, oldest first, trimmed to rollingAverageSampleSize. Each
     * list is locked on itself, since the task appends while getRollingAveragePing iterates.
     */
    private final Map<UUID, LinkedList<Integer>> rollingPings = new ConcurrentHashMap<>();
    private boolean alertsEnabled = true;
    private int alertThresholdMs = 500;
    private int alertDurationSeconds = 30;
    private String alertMessage = "§c[RenleDex-Ping] §fPlayer {player} has had ping >{threshold}ms for {duration}s!";
    /**
     * Wall-clock millis when the player's current run of above-threshold samples began; removed as
     * soon as a sample falls back to or below the threshold.
     */
    private final Map<UUID, Long> alertFirstExceeded = new ConcurrentHashMap<>();
    /**
     * Marks players already alerted for the current high streak, so the console gets one message
     * per streak rather than one per sample.
     */
    private final Map<UUID, Boolean> alertFired = new ConcurrentHashMap<>();
    /**
     * Pre-rendered strings per player, filled when a cache rebuild is due and cleared on every
     * task restart so strings built from older tiers are not served.
     */
    private final Map<UUID, String> cachedFormattedPings = new ConcurrentHashMap<>();
    private final Map<UUID, String> cachedPingBars = new ConcurrentHashMap<>();
    private final Map<UUID, String> cachedPingIcons = new ConcurrentHashMap<>();
    private final Map<UUID, String> cachedPingStatuses = new ConcurrentHashMap<>();
    private final Map<UUID, String> cachedPingStatusesColored = new ConcurrentHashMap<>();

    /**
     * Replaced as a whole by the task rather than edited in place; volatile so the top command
     * sees the newest list reference without locking.
     */
    private volatile List<Map.Entry<String, Integer>> topPingPlayers = new ArrayList<>();
    /**
     * Sorted by maxMs; loadPingConfig installs four defaults when the config defines none.
     */
    private List<PingBarTier> pingBarTiers = new ArrayList<>();

    private boolean cacheEnabled = true;
    /**
     * The interval options below count 50 ms wall-clock ticks, and zero means the step runs on
     * every task pass.
     */
    private long cacheRebuildIntervalTicks = 0;
    private boolean topListEnabled = true;
    private int topListSize = 5;
    private long topListSortIntervalTicks = 0;
    private boolean cleanupOnQuitEnabled = true;
    private int rollingAverageSampleSize = 10;
    private long memoryCleanupIntervalTicks = 0;

    /**
     * Tick stamps of the last rebuild, sort and cleanup. They start at zero, so on the first pass
     * each enabled step is due whatever its interval.
     */
    private long lastCacheRebuildTick = 0;
    private long lastTopSortTick = 0;
    private long lastCleanupTick = 0;

    @Override
    public void onEnable() {
        // Captured before any setup, so the load time printed on a successful hook covers file
        // creation, config loading and any PlaceholderAPI retries.
        long startTime = System.currentTimeMillis();
        // Uses a folder beside this plugin's own data folder, under the same parent, instead of
        // the data folder itself.
        File dataFolder = new File(getDataFolder().getParentFile(), "RenleDex-Ping");
        if (!dataFolder.exists()) {
            boolean created = dataFolder.mkdirs();
            getLogger().info("Created RenleDex-Ping folder: " + created);
        }
        // Missing files are copied from the bundled resources; existing files are left untouched,
        // so edited settings survive restarts.
        File configFile = new File(dataFolder, "config.yml");
        if (!configFile.exists()) {
            saveResourceTo("config.yml", configFile);
            getLogger().info("Created default config.yml in RenleDex-Ping folder.");
        }
        File placeholdersFile = new File(dataFolder, "placeholders.yml");
        if (!placeholdersFile.exists()) {
            saveResourceTo("placeholders.yml", placeholdersFile);
        }
        File optimizeFile = new File(dataFolder, "optimize.yml");
        if (!optimizeFile.exists()) {
            saveResourceTo("optimize.yml", optimizeFile);
        }
        // Must run before startPingTask, which reads updateIntervalSeconds to choose between
        // real-time mode and the timer period.
        loadPingConfig(dataFolder);
        startPingTask();
        // Starts at attempt 1; if PlaceholderAPI is absent, further attempts are scheduled instead
        // of blocking enable.
        attemptPlaceholderAPIHook(startTime, 1);
        // Registers this instance so onPlayerQuit receives quit events.
        getServer().getPluginManager().registerEvents(this, this);

        // The handler builds the whole /hqping tree with Brigadier builders and registers it
        // through Paper's lifecycle COMMANDS event.
        this.getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            final Commands commands = event.registrar();

            // Each subcommand is a literal child. Reload, check, top and configreset use requires,
            // so they are filtered out for senders lacking hq.ping.admin; help and list have no
            // requirement.
            LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("hqping")
                .then(Commands.literal("reload")
                    .requires(source -> source.getSender().hasPermission("hq.ping.admin"))
                        .executes(ctx -> {
                            // Rereads the files, then restarts the task so a new interval takes
                            // effect and string caches built from the old tiers are dropped, then
                            // replaces the expansion with a fresh one.
                            File folder = new File(getDataFolder().getParentFile(), "RenleDex-Ping");
                            loadPingConfig(folder);
                            startPingTask();
                            if (expansion != null) {
                                expansion.unregister();
                            }
                            expansion = new RenleDexPlayerPing(this);
                            expansion.register();
                            ctx.getSource().getSender().sendMessage("§d[RenleDex] §fPlaceholders reloaded successfully!");
                            getLogger().info("Placeholders reloaded by " + ctx.getSource().getSender().getName());
                            return 1;
                        })
                )
                .then(Commands.literal("help")
                    .executes(ctx -> {
                        // The same lines are sent when /hqping runs with no subcommand.
                        ctx.getSource().getSender().sendMessage("§d§l[RenleDex Ping] §fv" + getPluginMeta().getVersion());
                        ctx.getSource().getSender().sendMessage("§7§m                              ");
                        ctx.getSource().getSender().sendMessage("§a /hqping help §7- §fShow this help menu");
                        ctx.getSource().getSender().sendMessage("§a /hqping list §7- §fList all placeholders");
                        ctx.getSource().getSender().sendMessage("§a /hqping check <player> §7- §fCheck a player's ping");
                        ctx.getSource().getSender().sendMessage("§a /hqping top §7- §fShow top 5 highest ping players");
                        ctx.getSource().getSender().sendMessage("§a /hqping reload §7- §fReload config from file");
                        ctx.getSource().getSender().sendMessage("§a /hqping configreset §7- §fReset config to defaults");
                        ctx.getSource().getSender().sendMessage("§7§m                              ");
                        ctx.getSource().getSender().sendMessage("§7Author: §d§lMarrowfen §7| §7Plugin: §fRenleDex-Ping");
                        return 1;
                    })
                )
                .then(Commands.literal("list")
                    .executes(ctx -> {
                        ctx.getSource().getSender().sendMessage("§d§l[RenleDex Ping] §fPlaceholders");
                        ctx.getSource().getSender().sendMessage("§7§m                              ");
                        ctx.getSource().getSender().sendMessage("§a %enderhq_player_ping%");
                        // Each line shows the node configured for that key, or none when the
                        // permissions section lacks the key; a key present with an empty value
                        // prints as an empty string.
                        ctx.getSource().getSender().sendMessage("   §7Perm: §f" + placeholderPermissions.getOrDefault("%enderhq_player_ping%", "none") + " §7| §fPlayer's ping (raw number)");
                        ctx.getSource().getSender().sendMessage("§a %enderhq_player_ping_colored%");
                        ctx.getSource().getSender().sendMessage("   §7Perm: §f" + placeholderPermissions.getOrDefault("%enderhq_player_ping_colored%", "none") + " §7| §fPlayer's ping with color & suffix");
                        ctx.getSource().getSender().sendMessage("§a %enderhq_player_ping_bar%");
                        ctx.getSource().getSender().sendMessage("   §7Perm: §f" + placeholderPermissions.getOrDefault("%enderhq_player_ping_bar%", "none") + " §7| §fVisual ping bar (colored)");
                        ctx.getSource().getSender().sendMessage("§a %enderhq_player_ping_icon%");
                        ctx.getSource().getSender().sendMessage("   §7Perm: §f" + placeholderPermissions.getOrDefault("%enderhq_player_ping_icon%", "none") + " §7| §fColored ping icon");
                        ctx.getSource().getSender().sendMessage("§a %enderhq_player_ping_status%");
                        ctx.getSource().getSender().sendMessage("   §7Perm: §f" + placeholderPermissions.getOrDefault("%enderhq_player_ping_status%", "none") + " §7| §fPing status word (Excellent/Good/etc)");
                        ctx.getSource().getSender().sendMessage("§a %enderhq_player_ping_status_colored%");
                        ctx.getSource().getSender().sendMessage("   §7Perm: §f" + placeholderPermissions.getOrDefault("%enderhq_player_ping_status_colored%", "none") + " §7| §fColored ping status word");
                        ctx.getSource().getSender().sendMessage("§a %enderhq_player_ping_avg%");
                        ctx.getSource().getSender().sendMessage("   §7Perm: §f" + placeholderPermissions.getOrDefault("%enderhq_player_ping_avg%", "none") + " §7| §fRolling average ping (last 10 checks)");
                        ctx.getSource().getSender().sendMessage("§a %enderhq_server_avg_ping%");
                        ctx.getSource().getSender().sendMessage("   §7Perm: §f" + placeholderPermissions.getOrDefault("%enderhq_server_avg_ping%", "none") + " §7| §fAverage ping of all online players");
                        ctx.getSource().getSender().sendMessage("§a %enderhq_server_avg_ping_colored%");
                        ctx.getSource().getSender().sendMessage("   §7Perm: §f" + placeholderPermissions.getOrDefault("%enderhq_server_avg_ping_colored%", "none") + " §7| §fColored average ping of all online players");
                        ctx.getSource().getSender().sendMessage("§a %enderhq_all_pings%");
                        ctx.getSource().getSender().sendMessage("   §7Perm: §f" + placeholderPermissions.getOrDefault("%enderhq_all_pings%", "none") + " §7| §fAll online players' pings");
                        ctx.getSource().getSender().sendMessage("§a %enderhq_all_pings_colored%");
                        ctx.getSource().getSender().sendMessage("   §7Perm: §f" + placeholderPermissions.getOrDefault("%enderhq_all_pings_colored%", "none") + " §7| §fAll online players' pings with color");
                        ctx.getSource().getSender().sendMessage("§7§m                              ");
                        return 1;
                    })
                )
                .then(Commands.literal("check")
                    .requires(source -> source.getSender().hasPermission("hq.ping.admin"))
                    .then(Commands.argument("target", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            // Matches the lowercase player name against the typed text, which the
                            // builder already gives in lowercase, so suggestions ignore case.
                            String input = builder.getRemainingLowerCase();
                            for (Player online : Bukkit.getOnlinePlayers()) {
                                if (online.getName().toLowerCase().startsWith(input)) {
                                    builder.suggest(online.getName());
                                }
                            }
                            return builder.buildFuture();
                        })
                        .executes(ctx -> {
                            // The argument is a single word. An offline or unknown name gets a
                            // message instead of an error result, since every branch returns 1.
                            String targetName = StringArgumentType.getString(ctx, "target");
                            Player target = Bukkit.getPlayer(targetName);
                            if (target == null) {
                                ctx.getSource().getSender().sendMessage("§d[RenleDex] §cPlayer '§f" + targetName + "§c' is not online.");
                                return 1;
                            }
                            // getPing gives the cached sample while the task runs; with ping tiers
                            // at 50 and 100, a ping of 80 takes the 100 tier's color.
                            int ping = getPing(target);
                            String color = getColorForPing(ping);
                            ctx.getSource().getSender().sendMessage("§d[RenleDex] §f" + target.getName() + "'s ping: " + color + ping + "ms");
                            return 1;
                        })
                    )
                    .executes(ctx -> {
                        // Runs when check is typed without a target.
                        ctx.getSource().getSender().sendMessage("§d[RenleDex] §cUsage: /hqping check <player>");
                        return 1;
                    })
                )
                .then(Commands.literal("top")
                    .requires(source -> source.getSender().hasPermission("hq.ping.admin"))
                    .executes(ctx -> {
                        // Reads the volatile field once, so the whole listing uses one snapshot
                        // even if the task replaces it mid-loop. The list is empty until a sort
                        // has run, and it stays empty in real-time mode.
                        List<Map.Entry<String, Integer>> top = topPingPlayers;
                        if (top.isEmpty()) {
                            ctx.getSource().getSender().sendMessage("§d[RenleDex] §fNo players online.");
                            return 1;
                        }
                        ctx.getSource().getSender().sendMessage("§d§l[RenleDex Ping] §fHighest Ping Players");
                        ctx.getSource().getSender().sendMessage("§7§m                              ");
                        // Entries are already in descending ping order; positions print one-based.
                        for (int i = 0; i < top.size(); i++) {
                            Map.Entry<String, Integer> entry = top.get(i);
                            int ping = entry.getValue();
                            String color = getColorForPing(ping);
                            ctx.getSource().getSender().sendMessage("§f " + (i + 1) + ". §a" + entry.getKey() + " §7- " + color + ping + "ms");
                        }
                        ctx.getSource().getSender().sendMessage("§7§m                              ");
                        return 1;
                    })
                )
                .then(Commands.literal("configreset")
                    .requires(source -> source.getSender().hasPermission("hq.ping.admin"))
                        .executes(ctx -> {
                            // Recreates the folder if it was removed, then overwrites all three
                            // files with the bundled defaults before running the same reload
                            // sequence.
                            File folder = new File(getDataFolder().getParentFile(), "RenleDex-Ping");
                            if (!folder.exists()) {
                                folder.mkdirs();
                            }
                            File resetConfig = new File(folder, "config.yml");
                            saveResourceTo("config.yml", resetConfig);
                            File resetPlaceholders = new File(folder, "placeholders.yml");
                            saveResourceTo("placeholders.yml", resetPlaceholders);
                            File resetOptimize = new File(folder, "optimize.yml");
                            saveResourceTo("optimize.yml", resetOptimize);
                            loadPingConfig(folder);
                            startPingTask();
                            if (expansion != null) {
                                expansion.unregister();
                            }
                            expansion = new RenleDexPlayerPing(this);
                            expansion.register();
                            ctx.getSource().getSender().sendMessage("§d[RenleDex] §fConfig has been reset to defaults and reloaded!");
                            getLogger().info("Config reset to defaults by " + ctx.getSource().getSender().getName());
                            return 1;
                        })
                )
                .executes(ctx -> {
                    // With no subcommand, the root prints the help text.
                    ctx.getSource().getSender().sendMessage("§d§l[RenleDex Ping] §fv" + getPluginMeta().getVersion());
                    ctx.getSource().getSender().sendMessage("§7§m                              ");
                    ctx.getSource().getSender().sendMessage("§a /hqping help §7- §fShow this help menu");
                    ctx.getSource().getSender().sendMessage("§a /hqping list §7- §fList all placeholders");
                    ctx.getSource().getSender().sendMessage("§a /hqping check <player> §7- §fCheck a player's ping");
                    ctx.getSource().getSender().sendMessage("§a /hqping top §7- §fShow top 5 highest ping players");
                    ctx.getSource().getSender().sendMessage("§a /hqping reload §7- §fReload config from file");
                    ctx.getSource().getSender().sendMessage("§a /hqping configreset §7- §fReset config to defaults");
                    ctx.getSource().getSender().sendMessage("§7§m                              ");
                    ctx.getSource().getSender().sendMessage("§7Author: §d§lMarrowfen §7| §7Plugin: §fRenleDex-Ping");
                    return 1;
                });
            // Registered with a description and no aliases.
            commands.register(root.build(), "RenleDex Ping placeholder management", List.of());
        });
    }

    @Override
    public void onDisable() {
        // Cancels the timer so no asynchronous pass runs after shutdown, then unregisters the
        // expansion if the hook had succeeded.
        if (pingTask != null) pingTask.cancel();
        if (expansion != null) expansion.unregister();
        getLogger().info("RenleDex-Placeholders has been disabled.");
    }

    /**
     * Either registers the expansion or reschedules itself. With 10 attempts and 200-tick gaps, 9
     * retries span 1800 ticks, about 90 s at 20 ticks per second, before the plugin disables
     * itself.
     */
    private void attemptPlaceholderAPIHook(long startTime, int attempt) {
        final int MAX_ATTEMPTS = 10;
        final long RETRY_DELAY_TICKS = 200L;
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            expansion = new RenleDexPlayerPing(this);
            expansion.register();
            Bukkit.getConsoleSender().sendMessage("§5━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
            Bukkit.getConsoleSender().sendMessage("§d  RenleDex-Ping §5v" + getPluginMeta().getVersion());
            Bukkit.getConsoleSender().sendMessage("§5  Author: §d§lMarrowfen");
            Bukkit.getConsoleSender().sendMessage("§d  Plugin loaded successfully!");
            Bukkit.getConsoleSender().sendMessage("§5  Load time: §d" + (System.currentTimeMillis() - startTime) + "ms");
            // The attempt number is printed only when the hook needed retries.
            if (attempt > 1) {
                Bukkit.getConsoleSender().sendMessage("§5  Hooked on attempt: §d" + attempt);
            }
            Bukkit.getConsoleSender().sendMessage("§5━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
        } else if (attempt < MAX_ATTEMPTS) {
            Bukkit.getConsoleSender().sendMessage("§c[RenleDex-Ping] §fPlaceholderAPI not found! Retrying in 10s... §7(Attempt " + attempt + "/" + MAX_ATTEMPTS + ")");
            // Each retry carries the original startTime, so the reported load time includes the
            // waiting.
            Bukkit.getScheduler().runTaskLater(this, () -> attemptPlaceholderAPIHook(startTime, attempt + 1), RETRY_DELAY_TICKS);
        } else {
            Bukkit.getConsoleSender().sendMessage("§5━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
            Bukkit.getConsoleSender().sendMessage("§c  RenleDex-Ping §4FAILED TO LOAD");
            Bukkit.getConsoleSender().sendMessage("§c  PlaceholderAPI not found after " + MAX_ATTEMPTS + " attempts.");
            Bukkit.getConsoleSender().sendMessage("§c  Plugin will be disabled.");
            Bukkit.getConsoleSender().sendMessage("§5━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
            // Disabling runs onDisable, which cancels the ping task started earlier in onEnable.
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    private void startPingTask() {
        // Cancelling first means a reload never leaves two samplers running.
        if (pingTask != null) pingTask.cancel();
        // Only the string caches are cleared on a normal restart; raw pings and histories carry
        // over unless real-time mode is chosen below.
        cachedFormattedPings.clear();
        cachedPingBars.clear();
        cachedPingIcons.clear();
        cachedPingStatuses.clear();
        cachedPingStatusesColored.clear();
        // Real-time mode drops all sampled state and schedules no timer. getPing then reads live
        // values, rolling averages fall back to the live ping, and the top list stays empty.
        if (updateIntervalSeconds <= 0) {
            cachedPings.clear();
            rollingPings.clear();
            topPingPlayers = new ArrayList<>();
            getLogger().info("Ping update mode: real-time (no caching)");
            return;
        }
        // Converts at 20 ticks per second with a floor of one tick. For example, 1.0 s gives 20
        // ticks, 2.5 s gives 50, and 0.01 s truncates to 0 and is raised to 1.
        long ticks = Math.max(1L, (long) (updateIntervalSeconds * 20));
        // Starts with no delay and repeats every computed period on an asynchronous scheduler
        // thread.
        pingTask = Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> {
            long now = System.currentTimeMillis();
            // Wall-clock time expressed in 50 ms server ticks
            long currentTick = now / 50;
            // A step is due when its feature is on and either its interval is zero or enough ticks
            // have passed. With a rebuild interval of 40 and the last rebuild at tick 1000, a pass
            // at tick 1030 skips it and one at 1040 runs it. Cleanup has no on/off switch, only
            // its interval.
            boolean shouldRebuildCache = cacheEnabled && (cacheRebuildIntervalTicks == 0 || currentTick - lastCacheRebuildTick >= cacheRebuildIntervalTicks);
            boolean shouldSortTop = topListEnabled && (topListSortIntervalTicks == 0 || currentTick - lastTopSortTick >= topListSortIntervalTicks);
            boolean shouldCleanup = memoryCleanupIntervalTicks == 0 || currentTick - lastCleanupTick >= memoryCleanupIntervalTicks;
            
            // A null list means this pass does not sort, and the loop skips collecting names.
            List<Map.Entry<String, Integer>> topList = shouldSortTop ? new ArrayList<>() : null;
            
            for (Player player : Bukkit.getOnlinePlayers()) {
                UUID uuid = player.getUniqueId();
                int ping = player.getPing();
                // Stored on every pass regardless of cache settings, so getPing stays current even
                // when rebuilds are spaced out.
                cachedPings.put(uuid, ping);
                
                // When no rebuild is due, known players keep their older strings and new players
                // have none, so the getters render theirs on demand.
                if (shouldRebuildCache) {
                    cachedFormattedPings.put(uuid, getFormattedPing(ping));
                    cachedPingBars.put(uuid, buildPingBar(ping));
                    cachedPingIcons.put(uuid, getIconColorForPing(ping) + pingIconSymbol);
                    cachedPingStatuses.put(uuid, getStatusForPing(ping));
                    cachedPingStatusesColored.put(uuid, getColorForPing(ping) + getStatusForPing(ping));
                }
                
                if (topList != null) {
                    topList.add(Map.entry(player.getName(), ping));
                }
                
                // The list is created once per player, then locked while appending and trimming.
                // With a sample size of 10, the 11th sample drops the first; a size of zero or
                // below leaves the list empty after each pass.
                rollingPings.computeIfAbsent(uuid, k -> new LinkedList<>());
                LinkedList<Integer> history = rollingPings.get(uuid);
                synchronized (history) {
                    history.addLast(ping);
                    while (history.size() > rollingAverageSampleSize) {
                        history.removeFirst();
                    }
                }
                
                if (alertsEnabled) {
                    // Only pings strictly above the threshold count; a ping equal to it ends the
                    // streak.
                    if (ping > alertThresholdMs) {
                        // putIfAbsent keeps the start of the streak, so elapsed time grows across
                        // passes. With 500 ms and 30 s, steady samples of 600 ms from t=0 fire
                        // once, on the first pass at or after t=30000 ms.
                        alertFirstExceeded.putIfAbsent(uuid, now);
                        long firstTime = alertFirstExceeded.get(uuid);
                        long elapsedMs = now - firstTime;
                        if (elapsedMs >= alertDurationSeconds * 1000L) {
                            if (!alertFired.getOrDefault(uuid, false)) {
                                String msg = alertMessage
                                    .replace("{player}", player.getName())
                                    .replace("{threshold}", String.valueOf(alertThresholdMs))
                                    .replace("{duration}", String.valueOf(alertDurationSeconds));
                                Bukkit.getConsoleSender().sendMessage(msg);
                                alertFired.put(uuid, true);
                            }
                        }
                    } else {
                        // Dropping both entries when the ping recovers lets a later streak time
                        // from zero and alert again.
                        alertFirstExceeded.remove(uuid);
                        alertFired.remove(uuid);
                    }
                }
            }
            
            if (topList != null) {
                // Sorts descending by ping and keeps at most topListSize entries; pings 120, 300
                // and 80 with size 2 give 300 then 120. The assignment publishes the result
                // through the volatile field.
                topList.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
                topPingPlayers = topList.subList(0, Math.min(topListSize, topList.size()));
                lastTopSortTick = currentTick;
            }
            
            if (shouldRebuildCache) {
                lastCacheRebuildTick = currentTick;
            }
            
            if (shouldCleanup) {
                // Removes entries for players no longer online, which clears leftovers when
                // cleanup on quit is disabled or a map was written after the quit.
                cachedPings.keySet().removeIf(u -> Bukkit.getPlayer(u) == null);
                rollingPings.keySet().removeIf(u -> Bukkit.getPlayer(u) == null);
                alertFirstExceeded.keySet().removeIf(u -> Bukkit.getPlayer(u) == null);
                alertFired.keySet().removeIf(u -> Bukkit.getPlayer(u) == null);
                cachedFormattedPings.keySet().removeIf(u -> Bukkit.getPlayer(u) == null);
                cachedPingBars.keySet().removeIf(u -> Bukkit.getPlayer(u) == null);
                cachedPingIcons.keySet().removeIf(u -> Bukkit.getPlayer(u) == null);
                cachedPingStatuses.keySet().removeIf(u -> Bukkit.getPlayer(u) == null);
                cachedPingStatusesColored.keySet().removeIf(u -> Bukkit.getPlayer(u) == null);
                lastCleanupTick = currentTick;
            }
        }, 0L, ticks);
        getLogger().info("Ping update interval set to " + updateIntervalSeconds + "s (" + ticks + " ticks)");
    }

    public int getPing(Player player) {
        // Real-time mode reads the live value. Otherwise this returns the last sample, or the live
        // value for a player the task has not sampled yet.
        if (updateIntervalSeconds <= 0) {
            return player.getPing();
        }
        return cachedPings.getOrDefault(player.getUniqueId(), player.getPing());
    }

    /**
     * Averages the stored window with integer division; 100, 120 and 130 give 350 / 3 = 116. With
     * no history yet, it returns getPing instead.
     */
    public int getRollingAveragePing(Player player) {
        LinkedList<Integer> history = rollingPings.get(player.getUniqueId());
        if (history == null || history.isEmpty()) return getPing(player);
        synchronized (history) {
            int sum = 0;
            for (int val : history) sum += val;
            return sum / history.size();
        }
    }

    /**
     * Averages getPing over online players with truncation; 40, 50 and 61 give 151 / 3 = 50. An
     * empty server returns 0 rather than dividing by zero.
     */
    public int getServerAveragePing() {
        var players = Bukkit.getOnlinePlayers();
        if (players.isEmpty()) return 0;
        int total = 0;
        for (Player p : players) {
            total += getPing(p);
        }
        return total / players.size();
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // When this is off, the player's entries stay until the task's periodic cleanup runs.
        if (!cleanupOnQuitEnabled) return;
        UUID uuid = event.getPlayer().getUniqueId();
        cachedPings.remove(uuid);
        rollingPings.remove(uuid);
        alertFirstExceeded.remove(uuid);
        alertFired.remove(uuid);
        cachedFormattedPings.remove(uuid);
        cachedPingBars.remove(uuid);
        cachedPingIcons.remove(uuid);
        cachedPingStatuses.remove(uuid);
        cachedPingStatusesColored.remove(uuid);
    }

    /**
     * Each cached getter returns the prebuilt string when present, otherwise renders it from the
     * current ping with the same method the task uses. Callers therefore get a value before the
     * first rebuild or with caching off.
     */
    public String getCachedFormattedPing(Player player) {
        String cached = cachedFormattedPings.get(player.getUniqueId());
        return cached != null ? cached : getFormattedPing(getPing(player));
    }

    public String getCachedPingBar(Player player) {
        String cached = cachedPingBars.get(player.getUniqueId());
        return cached != null ? cached : buildPingBar(getPing(player));
    }

    public String getCachedPingIcon(Player player) {
        String cached = cachedPingIcons.get(player.getUniqueId());
        return cached != null ? cached : getIconColorForPing(getPing(player)) + pingIconSymbol;
    }

    public String getCachedPingStatus(Player player) {
        String cached = cachedPingStatuses.get(player.getUniqueId());
        return cached != null ? cached : getStatusForPing(getPing(player));
    }

    /**
     * Reads the ping once, so the color and status words come from the same tier.
     */
    public String getCachedPingStatusColored(Player player) {
        String cached = cachedPingStatusesColored.get(player.getUniqueId());
        if (cached != null) return cached;
        int ping = getPing(player);
        return getColorForPing(ping) + getStatusForPing(ping);
    }

    /**
     * Takes the first bar tier whose maxMs covers the ping, then draws that many pipes in its
     * color, followed by the rest of ten pipes in a fixed filler color. With the default tiers, 80
     * ms gives 7 colored and 3 filler pipes; a ping above every tier keeps the starting 2 bars and
     * color.
     */
    public String buildPingBar(int ping) {
        int bars = 2;
        String color = "§c";
        for (PingBarTier tier : pingBarTiers) {
            if (ping <= tier.maxMs()) {
                bars = tier.bars();
                color = tier.color();
                break;
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append(color);
        sb.append("|".repeat(bars));
        sb.append("§8");
        sb.append("|".repeat(10 - bars));
        return sb.toString();
    }

    /**
     * Fills the fields from config.yml and, if present, optimize.yml. A missing config.yml leaves
     * every current value unchanged.
     */
    private void loadPingConfig(File dataFolder) {
        File configFile = new File(dataFolder, "config.yml");
        if (!configFile.exists()) {
            getLogger().warning("config.yml not found in RenleDex-Ping folder!");
            return;
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        // Scalar options fall back to built-in defaults when their keys are absent.
        updateIntervalSeconds = config.getDouble("update-interval", 1.0);
        defaultSuffix = config.getString("default-suffix", "ms");
        noPermissionMessage = config.getString("no-permission-message", "No Permission");
        pingIconSymbol = config.getString("ping-icon.symbol", "⦿");
        // Each tier list is cleared before refilling, so a reload never mixes old and new tiers.
        // Section keys are only labels, and order comes from sorting by maxMs afterwards.
        iconColorTiers.clear();
        var iconSection = config.getConfigurationSection("ping-icon.colors");
        if (iconSection != null) {
            for (String key : iconSection.getKeys(false)) {
                // A tier without max-ms gets 999999, so it covers any ping up to that value.
                int maxMs = iconSection.getInt(key + ".max-ms", 999999);
                String color = iconSection.getString(key + ".color", "§f");
                // Ampersand color codes are converted to the section-sign form used in the chat
                // text.
                color = color.replace('&', '§');
                iconColorTiers.add(new IconColorTier(maxMs, color));
            }
        }
        iconColorTiers.sort(Comparator.comparingInt(IconColorTier::maxMs));
        getLogger().info("Loaded ping icon: \"" + pingIconSymbol + "\" with " + iconColorTiers.size() + " color tiers.");
        pingBarTiers.clear();
        var barSection = config.getConfigurationSection("ping-bar");
        if (barSection != null) {
            for (String key : barSection.getKeys(false)) {
                int maxMs = barSection.getInt(key + ".max-ms", 999999);
                int bars = barSection.getInt(key + ".bars", 5);
                String barColor = barSection.getString(key + ".color", "§f");
                barColor = barColor.replace('&', '§');
                pingBarTiers.add(new PingBarTier(maxMs, bars, barColor));
            }
        }
        pingBarTiers.sort(Comparator.comparingInt(PingBarTier::maxMs));
        // Bar tiers are the only list with built-in defaults; empty icon or ping tiers leave their
        // lookups on their fallback values.
        if (pingBarTiers.isEmpty()) {
            pingBarTiers.add(new PingBarTier(50, 10, "§a"));
            pingBarTiers.add(new PingBarTier(100, 7, "§e"));
            pingBarTiers.add(new PingBarTier(200, 4, "§6"));
            pingBarTiers.add(new PingBarTier(999999, 2, "§c"));
        }
        getLogger().info("Loaded " + pingBarTiers.size() + " ping bar tiers.");
        pingTiers.clear();
        var section = config.getConfigurationSection("ping-colors");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                int maxMs = section.getInt(key + ".max-ms", 999999);
                String color = section.getString(key + ".color", "§f");
                // The tier suffix defaults to default-suffix, read earlier in this method, so that
                // read must stay above this loop.
                String tierSuffix = section.getString(key + ".suffix", defaultSuffix);
                String status = section.getString(key + ".status", "Unknown");
                // The template may use {color}, {ping}, {suffix} and {status}, which
                // getFormattedPing fills in.
                String format = section.getString(key + ".format", "{color}{ping}{suffix}");
                color = color.replace('&', '§');
                format = format.replace('&', '§');
                pingTiers.add(new PingTier(maxMs, color, tierSuffix, status, format));
            }
        }
        pingTiers.sort(Comparator.comparingInt(PingTier::maxMs));
        getLogger().info("Loaded " + pingTiers.size() + " ping color tiers from config.");
        placeholderPermissions.clear();
        var permSection = config.getConfigurationSection("permissions");
        if (permSection != null) {
            for (String key : permSection.getKeys(false)) {
                // An empty value here means the placeholder needs no permission.
                String permission = permSection.getString(key, "");
                placeholderPermissions.put(key, permission);
            }
        }
        getLogger().info("Loaded " + placeholderPermissions.size() + " placeholder permissions from config.");
        // Alert settings change only when this section exists; without it, the previous values
        // stay in effect, or the field defaults on first load.
        var alertSection = config.getConfigurationSection("alerts");
        if (alertSection != null) {
            alertsEnabled = alertSection.getBoolean("enabled", true);
            alertThresholdMs = alertSection.getInt("threshold-ms", 500);
            alertDurationSeconds = alertSection.getInt("duration-seconds", 30);
            alertMessage = alertSection.getString("message", "§c[RenleDex-Ping] §fPlayer {player} has had ping >{threshold}ms for {duration}s!");
            alertMessage = alertMessage.replace('&', '§');
        }
        getLogger().info("Console alerts: " + (alertsEnabled ? "enabled (threshold: " + alertThresholdMs + "ms, duration: " + alertDurationSeconds + "s)" : "disabled"));
        // Optimization options likewise keep their previous values when optimize.yml is missing.
        File optimizeFile = new File(dataFolder, "optimize.yml");
        if (optimizeFile.exists()) {
            YamlConfiguration optConfig = YamlConfiguration.loadConfiguration(optimizeFile);
            cacheEnabled = optConfig.getBoolean("cache.enabled", true);
            cacheRebuildIntervalTicks = optConfig.getLong("cache.rebuild-interval-ticks", 0);
            topListEnabled = optConfig.getBoolean("top-list.enabled", true);
            topListSize = optConfig.getInt("top-list.size", 5);
            topListSortIntervalTicks = optConfig.getLong("top-list.sort-interval-ticks", 0);
            cleanupOnQuitEnabled = optConfig.getBoolean("cleanup-on-quit.enabled", true);
            rollingAverageSampleSize = optConfig.getInt("rolling-average.sample-size", 10);
            memoryCleanupIntervalTicks = optConfig.getLong("memory.cleanup-interval-ticks", 0);
            getLogger().info("Optimization settings loaded from optimize.yml");
            getLogger().info("  Cache: " + (cacheEnabled ? "enabled" : "disabled") + " | Top list size: " + topListSize + " | Rolling avg samples: " + rollingAverageSampleSize);
        } else {
            getLogger().info("optimize.yml not found, using defaults.");
        }
    }

    /**
     * Scans the sorted tiers for the first maxMs at or above the ping. With tiers at 50 and 100,
     * 30 takes the first, 100 takes the second and 150 gets the fallback color.
     */
    public String getColorForPing(int ping) {
        for (var tier : pingTiers) {
            if (ping <= tier.maxMs) return tier.color;
        }
        return "§f";
    }

    /**
     * Same scan as the color lookup, falling back to default-suffix when no tier covers the ping.
     */
    public String getSuffixForPing(int ping) {
        for (var tier : pingTiers) {
            if (ping <= tier.maxMs) return tier.suffix;
        }
        return defaultSuffix;
    }

    /**
     * Same scan, falling back to the word Unknown when no tier covers the ping.
     */
    public String getStatusForPing(int ping) {
        for (var tier : pingTiers) {
            if (ping <= tier.maxMs) return tier.status;
        }
        return "Unknown";
    }

    /**
     * Fills the chosen tier's template; with {color}{ping}{suffix} and suffix ms, 42 renders as
     * the tier color followed by 42ms. Above every tier, the result is a fixed color code, the
     * number and default-suffix.
     */
    public String getFormattedPing(int ping) {
        for (var tier : pingTiers) {
            if (ping <= tier.maxMs) {
                return tier.format
                    .replace("{color}", tier.color)
                    .replace("{ping}", String.valueOf(ping))
                    .replace("{suffix}", tier.suffix)
                    .replace("{status}", tier.status);
            }
        }
        return "§f" + ping + defaultSuffix;
    }

    public String getNoPermissionMessage() {
        return noPermissionMessage;
    }

    public String getPingIconSymbol() {
        return pingIconSymbol;
    }

    /**
     * An icon tier wins when one covers the ping. Otherwise the ping color tiers decide, which
     * also covers having no icon tiers at all.
     */
    public String getIconColorForPing(int ping) {
        for (var tier : iconColorTiers) {
            if (ping <= tier.maxMs()) return tier.color();
        }
        return getColorForPing(ping);
    }

    /**
     * Grants access when the placeholder has no node or an empty one. Otherwise the player needs
     * either hq.ping.* or the configured node.
     */
    public boolean hasPlaceholderPermission(Player player, String placeholderKey) {
        String permission = placeholderPermissions.get(placeholderKey);
        if (permission == null || permission.isEmpty()) {
            return true;
        }
        return player.hasPermission("hq.ping.*") || player.hasPermission(permission);
    }

    /**
     * Copies a bundled resource in 1 KB chunks, replacing any existing content. A missing resource
     * writes nothing and an I/O error is only logged, so callers continue either way.
     */
    private void saveResourceTo(String resourceName, File destination) {
        try (var in = getResource(resourceName)) {
            if (in != null) {
                try (var out = new FileOutputStream(destination)) {
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                }
            }
        } catch (IOException e) {
            getLogger().warning("Failed to create " + resourceName + ": " + e.getMessage());
        }
    }

    /**
     * Immutable tier rows built by loadPingConfig, where maxMs is an inclusive upper bound in
     * milliseconds.
     */
    public record PingTier(int maxMs, String color, String suffix, String status, String format) {}
    public record IconColorTier(int maxMs, String color) {}
    public record PingBarTier(int maxMs, int bars, String color) {}
}
