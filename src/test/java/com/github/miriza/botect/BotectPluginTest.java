package com.github.miriza.botect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import net.md_5.bungee.api.ProxyServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import standin.StandInProxy;

// Loads the built jar into the stand-in proxy, as the proxy loads a plug-in
public class BotectPluginTest {

    @Rule
    public TemporaryFolder plugins = new TemporaryFolder();

    private static final String KICK = "disconnected: Too many connection attempts. Try again in %d seconds.";
    private static final StandInProxy PROXY = new StandInProxy();
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    /**
     * StreamHandler buffers its records, so LOG only shows them once the handler is flushed, which
     * restart does after each start.
     */
    private static final StreamHandler LOG_HANDLER = new StreamHandler(LOG, new SimpleFormatter());

    static {
        // The proxy is registered as the API's instance once, in the static block, before any
        // plug-in is loaded.
        ProxyServer.setInstance(PROXY);
        PROXY.getLogger().addHandler(LOG_HANDLER);
    }

    private Path data() { return plugins.getRoot().toPath().resolve("Security"); }

    // Starts the proxy on the plugins folder, with the jar and the given config.yml, if any, in it
    private void start(String config) throws IOException {
        // Files.copy fails if the target exists, so this relies on the rule giving each test an
        // empty folder; start runs once per test for the same reason.
        Files.copy(Paths.get(System.getProperty("jar")), plugins.getRoot().toPath().resolve("botect.jar"));
        if(config != null) {
            Files.createDirectories(data());
            Files.write(data().resolve("config.yml"), config.getBytes());
        }
        restart();
    }

    private void restart() {
        // Clearing the buffer first means the assertions only see log lines from this start.
        LOG.reset();
        PROXY.start(plugins.getRoot());
        LOG_HANDLER.flush();
    }

    private void assertTries(String ip, String... answers) throws IOException {
        for(String answer : answers) {
            // Each answer costs one handshake, in order, so the tries from one IP add up across a
            // call.
            assertEquals(ip + " " + answer, PROXY.handshake(ip));
        }
    }

    @Test
    public void startCreatesSettingsAndMessages() throws IOException {
        start(null);
        assertTrue(LOG.toString(), LOG.toString().contains("[Security] is starting... | version: 1.0\n"));
        assertTrue(Files.exists(data().resolve("config.yml")) && Files.exists(data().resolve("messages.yml")));
    }

    @Test
    public void floodingIpIsDisconnectedWithTimeLeft() throws IOException {
        start(null);
        // With the default settings, four tries pass and the fifth is kicked with 300 seconds;
        // "::1" still passes afterwards, so the count is kept per address.
        assertTries("10.0.0.1", "went on", "went on", "went on", "went on", String.format(KICK, 300));
        assertTries("::1", "went on", "went on");
    }

    @Test
    public void editedFilesTakeEffectAtNextStart() throws IOException {
        start(null);
        Files.write(data().resolve("config.yml"), "maxConnectionsTries: 2\nbanDurationWhenAttackDetected: 50\n".getBytes());
        Files.write(data().resolve("messages.yml"), "TryAgainIn: 'Back in %d s'\n".getBytes());
        // The plug-in is loaded again from the same jar without copying it, so the edited files
        // are read.
        restart();
        assertTries("10.0.0.2", "went on", "disconnected: Back in 50 s");
    }

    @Test
    public void quietGapResetsCountAndBanLifts() throws Exception {
        start("maxConnectionsTries: 3\nintervalForConnectionsTries: 1\nbanDurationWhenAttackDetected: 3\n");
        assertTries("10.0.0.3", "went on", "went on");
        // The 2.1 s pause is longer than the 1 s interval; without a reset, the third try below
        // would not be the first one kicked.
        Thread.sleep(2100);
        assertTries("10.0.0.3", "went on", "went on", String.format(KICK, 3));
        // The 4.1 s pause outlasts the 3 s ban, so the address passes again.
        Thread.sleep(4100);
        assertTries("10.0.0.3", "went on", "went on");
    }

    @Test
    public void brokenConfigIsLoggedAndPluginStillEnables() throws IOException {
        start("maxConnectionsTries: [\n");
        assertTrue(LOG.toString(), LOG.toString().contains("[Security] Filed to load config file."));
        // With the unreadable config the plug-in still answers, and the second try is kicked with
        // 0 seconds.
        assertTries("10.0.0.4", "went on", String.format(KICK, 0));
    }
}
