// Stand-in for the Paper server, written here: a short console server that loads the plugin and does
// what Paper and PlaceholderAPI do for it. It is also the plugin manager, scheduler and lifecycle
// manager that the plugin reaches through getServer(), Bukkit.getScheduler() and getLifecycleManager().
package standin;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public final class ConsoleServer {
    /** The server that Bukkit's static calls and new plugins reach. */
    public static ConsoleServer current;

    private final File pluginsFolder;
    private final PrintStream out;
    private final Sender console = new Sender("CONSOLE", null);
    private final Map<String, Object> plugins = new LinkedHashMap<>();
    private final List<JavaPlugin> enabled = new ArrayList<>();
    private final Map<String, Sender> online = new LinkedHashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final List<Consumer<CommandsEvent>> commandHandlers = new ArrayList<>();
    private final List<CommandNode<CommandSourceStack>> dispatcher = new ArrayList<>();
    private long currentTick;
    private boolean running = true;

    /** What the COMMANDS lifecycle event hands its handlers. */
    public record CommandsEvent(Commands registrar) {
    }

    /** Loads and enables the plugin that plugin.yml names, PlaceholderAPI beside it where asked. */
    public ConsoleServer(File pluginsFolder, boolean withPlaceholderApi, PrintStream out)
            throws IOException, ReflectiveOperationException {
        current = this;
        this.pluginsFolder = pluginsFolder;
        this.out = out;
        if (withPlaceholderApi) {
            plugins.put("PlaceholderAPI", new PlaceholderAPI());
        }
        Map<String, Object> description;
        try (InputStream in = ConsoleServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")))
                .getDeclaredConstructor().newInstance();
        plugins.put(String.valueOf(description.get("name")), plugin);
        enabled.add(plugin);
        plugin.onEnable();
        commandHandlers.forEach(handler -> handler.accept(new CommandsEvent(new Commands(dispatcher))));
    }

    /** Starts the server on plugins/ and reads console lines until stop or the end of the input. */
    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        ConsoleServer server = new ConsoleServer(new File("plugins"), !Arrays.asList(args).contains("--no-placeholderapi"), out);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            Scanner in = new Scanner(System.in, StandardCharsets.UTF_8);
            while (in.hasNextLine()) {
                lines.add(in.nextLine());
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        for (long nextTick = System.nanoTime(); server.running; ) {
            String line = lines.poll(nextTick - System.nanoTime(), TimeUnit.NANOSECONDS);
            if (line == null) {
                server.tick();
                nextTick += 50_000_000L;
            } else if (!line.isBlank()) {
                try {
                    server.run(line);
                } catch (RuntimeException e) {
                    out.println("Could not run '" + line + "': " + e.getMessage());
                }
            }
        }
        System.exit(0);
    }

    /**
     * Runs one console line: join NAME PING [PERMISSION...], ping NAME MS, quit NAME, as NAME COMMAND...,
     * tab COMMAND..., papi parse NAME TEXT, stop; any other line is a command run by the console.
     */
    public void run(String line) {
        String[] words = line.trim().split(" +");
        switch (words[0]) {
            case "join" -> {
                Sender player = new Sender(words[1], Set.of(Arrays.copyOfRange(words, 3, words.length)));
                player.ping = Integer.parseInt(words[2]);
                online.put(words[1].toLowerCase(Locale.ROOT), player);
            }
            case "ping" -> online(words[1]).ping = Integer.parseInt(words[2]);
            case "quit" -> {
                PlayerQuitEvent event = new PlayerQuitEvent(online(words[1]));
                for (Listener listener : listeners) {
                    for (Method method : listener.getClass().getMethods()) {
                        if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                            try {
                                method.invoke(listener, event);
                            } catch (ReflectiveOperationException e) {
                                throw new IllegalStateException(e);
                            }
                        }
                    }
                }
                online.remove(words[1].toLowerCase(Locale.ROOT));
            }
            case "as" -> dispatch(online(words[1]), line.trim().split(" +", 3)[2]);
            case "tab" -> suggest(line.stripLeading().substring(4));
            case "papi" -> {
                if (getPlugin("PlaceholderAPI") instanceof PlaceholderAPI api) {
                    String[] parts = line.trim().split(" +", 4);
                    out.println(api.setPlaceholders(getPlayer(parts[2]), parts[3]));
                } else {
                    dispatch(console, line);
                }
            }
            case "stop" -> {
                List.copyOf(enabled).forEach(this::disablePlugin);
                running = false;
            }
            default -> dispatch(console, line.trim());
        }
    }

    /** Moves the scheduler on one tick and runs the tasks that are due. */
    public void tick() {
        currentTick++;
        for (Task task : List.copyOf(tasks)) {
            if (task.due > currentTick || !tasks.contains(task)) {
                continue;
            }
            if (task.period > 0) {
                task.due += task.period;
            } else {
                tasks.remove(task);
            }
            task.body.run();
        }
    }

    private void dispatch(CommandSender sender, String command) {
        CommandSourceStack source = () -> sender;
        Map<String, String> arguments = new HashMap<>();
        CommandNode<CommandSourceStack> node = walk(source, command.split(" +"), arguments);
        if (node == null || node.command() == null) {
            sender.sendMessage("Unknown or incomplete command");
        } else {
            node.command().run(new CommandContext<>(source, arguments));
        }
    }

    /** Prints what the argument after the command's words offers for its last word. */
    private void suggest(String command) {
        String[] words = command.split(" ", -1);
        CommandSourceStack source = () -> console;
        CommandNode<CommandSourceStack> node = walk(source, Arrays.copyOf(words, words.length - 1), new HashMap<>());
        if (node == null) {
            return;
        }
        for (CommandNode<CommandSourceStack> child : node.children()) {
            if (child.suggestions() != null && child.requirement().test(source)) {
                child.suggestions().getSuggestions(new CommandContext<>(source, Map.of()),
                        new SuggestionsBuilder(words[words.length - 1])).join().forEach(out::println);
            }
        }
    }

    /** The node that the words lead to, through nodes open to this source (literals before arguments), or null. */
    private CommandNode<CommandSourceStack> walk(CommandSourceStack source, String[] words, Map<String, String> arguments) {
        CommandNode<CommandSourceStack> node = null;
        List<CommandNode<CommandSourceStack>> children = dispatcher;
        for (String word : words) {
            node = children.stream()
                    .filter(child -> (child.argument() || child.name().equals(word)) && child.requirement().test(source))
                    .min((a, b) -> Boolean.compare(a.argument(), b.argument()))
                    .orElse(null);
            if (node == null) {
                return null;
            }
            if (node.argument()) {
                arguments.put(node.name(), word);
            }
            children = node.children();
        }
        return node;
    }

    private Sender online(String name) {
        Sender player = online.get(name.toLowerCase(Locale.ROOT));
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    public File getPluginsFolder() {
        return pluginsFolder;
    }

    public Collection<Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    /**
     * Only an exact name, ignoring case, is found here; Bukkit's getPlayer(String) also returns
     * the closest online name that starts with the text.
     */
    public Player getPlayer(String name) {
        return online.get(name.toLowerCase(Locale.ROOT));
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public ConsoleServer getPluginManager() {
        return this;
    }

    /**
     * The plugin argument is ignored and listeners remain after disablePlugin, unlike Bukkit,
     * which files listeners under their plugin and unregisters them when that plugin is disabled.
     */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        listeners.add(listener);
    }

    public Object getPlugin(String name) {
        return plugins.get(name);
    }

    public void disablePlugin(JavaPlugin plugin) {
        if (enabled.remove(plugin)) {
            plugin.onDisable();
            tasks.removeIf(task -> task.owner == plugin);
        }
    }

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable body, long delay) {
        return schedule(plugin, body, delay, 0);
    }

    /** Runs on the server's one thread here too. */
    public BukkitTask runTaskTimerAsynchronously(JavaPlugin plugin, Runnable body, long delay, long period) {
        return schedule(plugin, body, delay, period);
    }

    private BukkitTask schedule(JavaPlugin plugin, Runnable body, long delay, long period) {
        Task task = new Task(plugin, body, period, currentTick + Math.max(1, delay));
        tasks.add(task);
        return task;
    }

    /**
     * The type is ignored and every handler gets the COMMANDS event, the only one fired here;
     * Paper keeps handlers separately for each lifecycle event type.
     */
    public void registerEventHandler(String type, Consumer<CommandsEvent> handler) {
        commandHandlers.add(handler);
    }

    private final class Task implements BukkitTask {
        private final JavaPlugin owner;
        private final Runnable body;
        private final long period;
        private long due;

        private Task(JavaPlugin owner, Runnable body, long period, long due) {
            this.owner = owner;
            this.body = body;
            this.period = period;
            this.due = due;
        }

        @Override
        public void cancel() {
            tasks.remove(this);
        }
    }

    /** A player joined on the console, or the console itself, which holds every permission. */
    private final class Sender implements Player {
        private final String name;
        private final Set<String> permissions;
        private int ping;

        private Sender(String name, Set<String> permissions) {
            this.name = name;
            this.permissions = permissions;
        }

        @Override
        public void sendMessage(String message) {
            out.println(this == console ? message : "[" + name + "] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return permissions == null || permissions.contains(permission);
        }

        @Override
        public String getName() {
            return name;
        }

        /** As an offline-mode server makes it: the same for a name each time it joins. */
        @Override
        public UUID getUniqueId() {
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public int getPing() {
            return ping;
        }
    }
}
