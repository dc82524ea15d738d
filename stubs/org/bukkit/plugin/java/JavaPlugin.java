// Stand-in for the Bukkit API, written here for the console server in stubs/standin.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.yaml.snakeyaml.Yaml;

import standin.ConsoleServer;

/** A plugin as the server that creates it sees it, described by the plugin.yml beside its classes. */
public abstract class JavaPlugin {
    private final ConsoleServer server = ConsoleServer.current;
    private final Map<String, Object> description = new Yaml().load(getResource("plugin.yml"));
    private final String name = String.valueOf(description.get("name"));
    private final Logger logger = Logger.getAnonymousLogger();

    protected JavaPlugin() {
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                server.getConsoleSender().sendMessage("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** plugins/name, name being the one in plugin.yml. */
    public File getDataFolder() {
        return new File(server.getPluginsFolder(), name);
    }

    public InputStream getResource(String filename) {
        return getClass().getClassLoader().getResourceAsStream(filename);
    }

    public Logger getLogger() {
        return logger;
    }

    public ConsoleServer getServer() {
        return server;
    }

    public PluginMeta getPluginMeta() {
        return () -> String.valueOf(description.get("version"));
    }

    public ConsoleServer getLifecycleManager() {
        return server;
    }
}
