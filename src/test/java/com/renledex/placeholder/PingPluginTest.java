/*
 * Boots the plugin inside the console server of package standin on a fresh JUnit plugins folder,
 * then drives it only through console lines (join, ping, quit, as, tab, papi parse, stop and the
 * hqping commands) and scheduler ticks, checking the printed text and the files written. Every
 * line and tick prints into one buffer, and each helper drains that buffer, so an assertion sees
 * only what its own step produced. Files are written before start or before hqping reload, because
 * the plugin reads them at those points. A tick is one 50 ms game tick, so one second is 20 ticks.
 */
package com.renledex.placeholder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import standin.ConsoleServer;

/** The plugin as the stand-in server loads it, driven through console lines and ticks. */
class PingPluginTest {
    /**
     * Joined with | so that one papi parse returns all eleven values in order; the result is
     * compared whole because some values contain | themselves.
     */
    private static final String ALL_PLACEHOLDERS = "%enderhq_player_ping%|%enderhq_player_ping_colored%|%enderhq_player_ping_bar%|"
            + "%enderhq_player_ping_icon%|%enderhq_player_ping_status%|%enderhq_player_ping_status_colored%|%enderhq_player_ping_avg%|"
            + "%enderhq_server_avg_ping%|%enderhq_server_avg_ping_colored%|%enderhq_all_pings%|%enderhq_all_pings_colored%";

    /**
     * JUnit gives each test a new empty folder, so every test starts with no config files and the
     * plugin writes its defaults.
     */
    @TempDir
    File plugins;
    /**
     * Collects all console output; printed() empties it after each read.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private ConsoleServer server;

    /**
     * Constructing ConsoleServer loads and enables the plugin immediately, so the returned text is
     * the whole startup log.
     */
    private String start(boolean placeholderApi) throws Exception {
        server = new ConsoleServer(plugins, placeholderApi, new PrintStream(printed, true, StandardCharsets.UTF_8));
        return printed();
    }

    private String run(String... lines) {
        for (String line : lines) {
            server.run(line);
        }
        return printed();
    }

    private String ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
        }
        return printed();
    }

    /**
     * Reads the buffer and then resets it, so the next helper returns only newer output.
     */
    private String printed() {
        String text = printed.toString(StandardCharsets.UTF_8);
        printed.reset();
        return text;
    }

    /**
     * The data folder is plugins/<name from plugin.yml>, and these tests expect that name to be
     * RenleDex-Ping.
     */
    private File file(String name) {
        return new File(plugins, "RenleDex-Ping/" + name);
    }

    private void write(String name, String yaml) throws IOException {
        // mkdirs is needed because the data folder does not exist yet before start.
        file(name).getParentFile().mkdirs();
        Files.writeString(file(name).toPath(), yaml);
    }

    /**
     * Reads the version from the same plugin.yml that the server loads, so the assertions follow
     * whatever version is built.
     */
    private static Object version() throws IOException {
        return new Yaml().<Map<String, Object>>load(resource("plugin.yml")).get("version");
    }

    private static String resource(String name) throws IOException {
        try (InputStream in = PingPluginTest.class.getResourceAsStream("/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void startWritesMissingFilesHooksPlaceholderApiAndRegistersCommands() throws Exception {
        write("config.yml", "default-suffix: ' ms'\n");
        String log = start(true);
        // An existing config.yml must be kept as written, while the two missing files are copied
        // byte for byte from the resources.
        assertEquals("default-suffix: ' ms'\n", Files.readString(file("config.yml").toPath()));
        assertEquals(resource("placeholders.yml"), Files.readString(file("placeholders.yml").toPath()));
        assertEquals(resource("optimize.yml"), Files.readString(file("optimize.yml").toPath()));
        assertTrue(log.contains("§d  RenleDex-Ping §5v" + version() + "\n"), log);
        assertTrue(log.contains("§5  Load time: §d"), log);
        // Any reply other than the unknown-command one shows that hqping was registered through
        // the COMMANDS handlers.
        assertFalse(run("hqping list").contains("Unknown"));
    }

    @Test
    void withoutPlaceholderApiRetriesEvery200TicksThenDisablesAfter10Attempts() throws Exception {
        // Attempt n is logged at tick 200·(n-1): attempt 1 at start, attempt 2 at tick 200,
        // attempt 9 after 7·200 more (tick 1600), and at tick 1800 the plugin gives up instead of
        // retrying.
        assertTrue(start(false).contains("PlaceholderAPI not found! Retrying in 10s... §7(Attempt 1/10)"));
        assertFalse(ticks(199).contains("Attempt"));
        assertTrue(ticks(1).contains("(Attempt 2/10)"));
        String retries = ticks(7 * 200);
        assertTrue(retries.contains("(Attempt 9/10)") && !retries.contains("FAILED"), retries);
        String failed = ticks(200);
        assertTrue(failed.contains("§c  RenleDex-Ping §4FAILED TO LOAD"), failed);
        assertTrue(failed.contains("PlaceholderAPI not found after 10 attempts."), failed);
        assertTrue(failed.contains("RenleDex-Placeholders has been disabled."), failed);
    }

    @Test
    void helpShowsTheMenuWithTheVersion() throws Exception {
        start(true);
        // Bare hqping and hqping help must both print the menu, headed by the plugin.yml version.
        for (String command : new String[] {"hqping", "hqping help"}) {
            String help = run(command);
            assertTrue(help.startsWith("§d§l[RenleDex Ping] §fv" + version() + "\n"), help);
            assertTrue(help.contains("§a /hqping check <player> §7- §fCheck a player's ping"), help);
        }
    }

    @Test
    void listShowsEachPlaceholderWithThePermissionConfigGivesIt() throws Exception {
        write("config.yml", "permissions:\n  '%enderhq_player_ping_bar%': hq.ping.bar\n");
        start(true);
        String list = run("hqping list");
        // Splitting on the line break that starts each entry leaves the header plus one piece per
        // entry, so length minus one counts 11 placeholders.
        assertEquals(11, list.split("\n§a %enderhq_").length - 1, list);
        // The bar's permission comes from config.yml; a placeholder with no entry shows none.
        assertTrue(list.contains("%enderhq_player_ping_bar%\n   §7Perm: §fhq.ping.bar §7| §fVisual ping bar"), list);
        assertTrue(list.contains("%enderhq_player_ping%\n   §7Perm: §fnone §7| §fPlayer's ping (raw number)"), list);
    }

    @Test
    void checkShowsThePingInItsTierColourAndCompletesOnlineNames() throws Exception {
        start(true);
        run("join Steve 50", "join Alex 120");
        assertEquals("§d[RenleDex] §fSteve's ping: §a50ms\n", run("hqping check Steve"));
        assertEquals("§d[RenleDex] §cPlayer '§fBob§c' is not online.\n", run("hqping check Bob"));
        assertEquals("§d[RenleDex] §cUsage: /hqping check <player>\n", run("hqping check"));
        // tab prints the completions for the last word: st matches Steve regardless of case, and
        // Alex is not offered.
        assertEquals("Steve\n", run("tab hqping check st"));
    }

    @Test
    void topListsTheHighestPingsFirstCutAtTopListSize() throws Exception {
        write("optimize.yml", "top-list:\n  size: 2\n");
        start(true);
        assertEquals("§d[RenleDex] §fNo players online.\n", run("hqping top"));
        run("join Ann 100", "join Ben 300", "join Cat 200");
        // One tick runs the ping task once before top is asked.
        ticks(1);
        String top = run("hqping top");
        // Sorted 300, 200, 100 and cut at size 2, so Ann is left out; each ping takes its tier
        // colour (300 §c, 200 §6).
        assertTrue(top.contains("§f 1. §aBen §7- §c300ms\n§f 2. §aCat §7- §6200ms\n"), top);
        assertFalse(top.contains("Ann"), top);
    }

    @Test
    void reloadReadsTheFilesRestartsTheTaskAndRegistersTheExpansionAgain() throws Exception {
        start(true);
        run("join Steve 40");
        write("config.yml", "update-interval: 0.5\nping-colors:\n  all:\n    max-ms: 999999\n    color: '&d'\n");
        String reload = run("hqping reload");
        // 0.5 s at 20 ticks per second gives the 10 ticks logged; a single tier reaching 999999 ms
        // with &d turns every ping §d.
        assertTrue(reload.contains("Ping update interval set to 0.5s (10 ticks)"), reload);
        assertTrue(reload.contains("§d[RenleDex] §fPlaceholders reloaded successfully!"), reload);
        assertEquals("§d[RenleDex] §fSteve's ping: §d40ms\n", run("hqping check Steve"));
        // The expansion still answers after reload, which shows it was registered again.
        assertEquals("40\n", run("papi parse Steve %enderhq_player_ping%"));
    }

    @Test
    void configresetWritesTheDefaultsOverTheFilesAndReloads() throws Exception {
        start(true);
        run("join Steve 40");
        write("config.yml", "ping-colors:\n  all:\n    max-ms: 999999\n    color: '&d'\n");
        write("optimize.yml", "top-list:\n  size: 1\n");
        run("hqping reload");
        assertTrue(run("hqping configreset").contains("Config has been reset to defaults and reloaded!"));
        for (String name : new String[] {"config.yml", "optimize.yml", "placeholders.yml"}) {
            assertEquals(resource(name), Files.readString(file(name).toPath()), name);
        }
        // The §d override is gone, so 40 falls back into the §a tier.
        assertEquals("§d[RenleDex] §fSteve's ping: §a40ms\n", run("hqping check Steve"));
        assertEquals("§a40ms\n", run("papi parse Steve %enderhq_player_ping_colored%"));
    }

    @Test
    void placeholdersResolveThroughPlaceholderApiAtEachTiersUpperBound() throws Exception {
        start(true);
        run("join Steve 50", "join Alex 100");
        // One tick samples both players, so the server average is (50+100)/2 = 75 and Steve's own
        // average is his single sample, 50.
        ticks(1);
        // The expected line holds twenty | characters but only ten separate the eleven values, so
        // the bar is itself drawn with |; 50 takes §a, 75 and 100 take §e, and the all-pings lists
        // keep join order.
        assertEquals("50|§a50ms|§a||||||||||§8|§a⦿|Excellent|§aExcellent|50|75|§e75ms|Steve: 50ms, Alex: 100ms|Steve: §a50ms, Alex: §e100ms\n",
                run("papi parse Steve " + ALL_PLACEHOLDERS));
        // Nobody is not online, so the player placeholders give N/A while the server average still
        // counts Steve and Alex.
        assertEquals("N/A|N/A|75\n", run("papi parse Nobody %enderhq_player_ping%|%enderhq_player_ping_avg%|%enderhq_server_avg_ping%"));
    }

    @Test
    void pingTaskSamplesAndCachesEveryUpdateInterval() throws Exception {
        start(true);
        run("join Steve 40");
        // With the default 1.0 s interval the task samples at tick 1 and then every 20 ticks, so
        // the next sample is at tick 21.
        ticks(1);
        run("ping Steve 900");
        ticks(19);
        // At tick 20 the 900 has not been sampled yet, so the cached 40 is still served.
        assertEquals("40|§a40ms\n", run("papi parse Steve %enderhq_player_ping%|%enderhq_player_ping_colored%"));
        ticks(1);
        // Tick 21 resamples, and 900 falls in the §c tier.
        assertEquals("900|§c900ms\n", run("papi parse Steve %enderhq_player_ping%|%enderhq_player_ping_colored%"));
        write("optimize.yml", "cache:\n  enabled: false\n");
        run("hqping reload", "ping Steve 40");
        ticks(1);
        assertEquals("40|§a40ms\n", run("papi parse Steve %enderhq_player_ping%|%enderhq_player_ping_colored%"));
    }

    @Test
    void alertFiresOnceAndAgainOnlyAfterThePingHasDropped() throws Exception {
        write("config.yml", "alerts:\n  threshold-ms: 500\n  duration-seconds: 0\n");
        start(true);
        run("join Steve 900");
        String alert = "§c[RenleDex-Ping] §fPlayer Steve has had ping >500ms for 0s!\n";
        assertEquals(alert, ticks(1));
        // Two more samples at 900 fall in these 40 ticks, but the alert must not repeat while the
        // ping stays high.
        assertEquals("", ticks(40));
        run("ping Steve 100");
        // A sample at 100 re-arms the alert, so the next high sample fires it again.
        ticks(20);
        run("ping Steve 900");
        assertEquals(alert, ticks(20));
    }

    @Test
    void alertWaitsForItsDuration() throws Exception {
        start(true);
        run("join Steve 900");
        // With the default alert settings, samples at ticks 1, 21 and 41 at 900 ms must not alert
        // yet.
        assertEquals("", ticks(41));
    }

    @Test
    void quitDropsThePlayersData() throws Exception {
        start(true);
        run("join Steve 100");
        ticks(1);
        run("quit Steve", "join Steve 10");
        // Only the new 10 shows after rejoining, so the earlier 100 sample was dropped on quit.
        assertEquals("10|10\n", run("papi parse Steve %enderhq_player_ping%|%enderhq_player_ping_avg%"));
    }

    @Test
    void memoryCleanupSweepsPlayersNoLongerOnlineWhenQuitKeepsThem() throws Exception {
        write("optimize.yml", "cleanup-on-quit:\n  enabled: false\n");
        start(true);
        run("join Steve 100");
        ticks(1);
        run("quit Steve", "join Steve 10");
        // With cleanup on quit off, the 100 sample survives quit and rejoin and still sets the
        // average.
        assertEquals("100\n", run("papi parse Steve %enderhq_player_ping_avg%"));
        run("quit Steve");
        // The test expects a periodic sweep within these 20 ticks to remove the data of Steve, who
        // is now offline.
        ticks(20);
        run("join Steve 10");
        assertEquals("10\n", run("papi parse Steve %enderhq_player_ping_avg%"));
    }

    @Test
    void stopDisablesThePluginAndUnregistersItsExpansion() throws Exception {
        start(true);
        run("join Steve 40");
        assertEquals("[INFO] [RenleDex-Ping] RenleDex-Placeholders has been disabled.\n", run("stop"));
        // With the expansion unregistered, the placeholder text comes back unchanged.
        assertEquals("%enderhq_player_ping%\n", run("papi parse Steve %enderhq_player_ping%"));
    }

    @Test
    void commandsAndPlaceholdersAreGatedByPermission() throws Exception {
        write("config.yml", "no-permission-message: Nope\npermissions:\n  '%enderhq_player_ping%': hq.ping.raw\n");
        start(true);
        // Extra join words are exact permissions: Steve has none, Alex the admin node, Mia the raw
        // placeholder node, Zoe the wildcard.
        run("join Steve 40", "join Alex 60 hq.ping.admin", "join Mia 70 hq.ping.raw", "join Zoe 80 hq.ping.*");
        // Steve fails the requirement on these four nodes, so the dispatcher cannot reach them.
        assertEquals("[Steve] Unknown or incomplete command\n".repeat(4),
                run("as Steve hqping check Steve", "as Steve hqping top", "as Steve hqping reload", "as Steve hqping configreset"));
        assertTrue(run("as Steve hqping list").contains("[Steve] §a %enderhq_player_ping%"));
        assertEquals("[Alex] §d[RenleDex] §fSteve's ping: §f40ms\n", run("as Alex hqping check Steve"));
        // Steve lacks hq.ping.raw, so the gated placeholder gives the configured message, while
        // the average has no permission entry and resolves.
        assertEquals("Nope|40\n", run("papi parse Steve %enderhq_player_ping%|%enderhq_player_ping_avg%"));
        assertEquals("70\n80\n", run("papi parse Mia %enderhq_player_ping%", "papi parse Zoe %enderhq_player_ping%"));
    }

    @Test
    void rollingAverageKeepsOnlyTheLastSampleSizeSamples() throws Exception {
        write("optimize.yml", "rolling-average:\n  sample-size: 2\n");
        start(true);
        run("join Steve 100");
        ticks(1);
        run("ping Steve 200");
        ticks(20);
        run("ping Steve 600");
        ticks(20);
        // Samples 100, 200 and 600 land at ticks 1, 21 and 41; keeping the last two gives
        // (200+600)/2 = 400, where all three would give 300.
        assertEquals("400\n", run("papi parse Steve %enderhq_player_ping_avg%"));
    }

    @Test
    void updateIntervalZeroReadsPingsLive() throws Exception {
        write("config.yml", "update-interval: 0\n");
        assertTrue(start(true).contains("Ping update mode: real-time (no caching)"));
        run("join Steve 40");
        ticks(1);
        run("ping Steve 900");
        // 900 shows without any tick, so the value is read on request.
        assertEquals("900\n", run("papi parse Steve %enderhq_player_ping%"));
        write("config.yml", resource("config.yml"));
        run("hqping reload");
        ticks(1);
        write("config.yml", resource("config.yml").replace("update-interval: 1.0", "update-interval: 0"));
        run("hqping reload", "ping Steve 40");
        // After switching to the default interval and back to 0 through reload, every listed
        // placeholder must read the live 40.
        assertEquals("40|§a40ms|§a⦿|Excellent|§aExcellent|40\n", run("papi parse Steve %enderhq_player_ping%|%enderhq_player_ping_colored%|"
                + "%enderhq_player_ping_icon%|%enderhq_player_ping_status%|%enderhq_player_ping_status_colored%|%enderhq_player_ping_avg%"));
        // In real-time mode top reports no players even with Steve online.
        assertEquals("§d[RenleDex] §fNo players online.\n", run("hqping top"));
    }
}
