/*
 * Reads the plugin's own version when loaded. On enable it copies the default config.yml and
 * messages.yml out of the jar into the data folder if they are missing, then loads the rate-limit
 * settings into static fields and every message into a shared map. It registers the handshake
 * listener last, so the listener only runs once both loads have been attempted. The listener
 * reaches this state through the static getters and the public SuspectsIPs map rather than through
 * a plugin instance.
 */
package com.github.miriza.botect;

import com.github.miriza.botect.listeners.PlayerHandshakeListener;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class BotectPlugin extends Plugin {

    /**
     * Set in onLoad from the bundled plugin.yml and used only in the startup log line.
     */
    private String versionInfo;

    /**
     * Seconds an IP stays refused once it reaches the try limit; this and the two limits below
     * keep the default 0 if config.yml cannot be read.
     */
    private static long banDurationWhenAttackDetected;
    private static int maxConnectionsTries;
    private static long intervalForConnectionsTries;

    /**
     * Maps a message key to its text, filled from every top-level key of messages.yml; the
     * listener formats the TryAgainIn entry with the remaining ban seconds.
     */
    private static ConcurrentHashMap<String, String> CustomMessages = new ConcurrentHashMap<>();

    /**
     * Maps an IP address string to its tracking record; the listener adds entries and nothing here
     * removes them.
     */
    public static ConcurrentHashMap<String, SuspectIP> SuspectsIPs = new ConcurrentHashMap<>();

    @Override
    public void onLoad() {
        Configuration plugin = ConfigurationProvider.getProvider(YamlConfiguration.class)
                .load(getResourceAsStream("plugin.yml"));
        versionInfo = plugin.getString("version");
    }

    @Override
    public void onEnable() {
        getLogger().log(Level.INFO, "is starting... | version: {0}", versionInfo);

        loadOrCreateConfig();
        loadOrCreateCustomMessages();

        getProxy().getPluginManager().registerListener(this, new PlayerHandshakeListener());
    }

    /**
     * Copies the bundled default only when config.yml is absent, so edits to an existing file
     * survive restarts; a failed copy is logged and the load below is still attempted.
     */
    private void loadOrCreateConfig() {
        if(!getDataFolder().exists()) {
            getDataFolder().mkdir();
        }

        File configFile = new File(getDataFolder(), "config.yml");
        if(!configFile.exists()) {
            try(InputStream resource = getResourceAsStream("config.yml")) {
                Files.copy(resource, configFile.toPath());
            }
            catch(Exception e) {
                getLogger().log(Level.WARNING, "Filed to create config file. End with error: " + e.getMessage());
            }
        }

        try {
            // Keys missing from the file read as 0 through getInt and getLong.
            Configuration configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configFile);
            maxConnectionsTries = configuration.getInt("maxConnectionsTries");
            intervalForConnectionsTries = configuration.getLong("intervalForConnectionsTries");
            banDurationWhenAttackDetected = configuration.getLong("banDurationWhenAttackDetected");
        }
        catch(Exception e) {
            getLogger().log(Level.WARNING, "Filed to load config file. End with error: " + e.getMessage());
        }
    }

    /**
     * Same copy-then-load pattern as the config; keys already in the map are overwritten and the
     * map is never cleared first.
     */
    private void loadOrCreateCustomMessages() {
        if(!getDataFolder().exists()) {
            getDataFolder().mkdir();
        }

        File messagesFile = new File(getDataFolder(), "messages.yml");
        if(!messagesFile.exists()) {
            try(InputStream resource = getResourceAsStream("messages.yml")) {
                Files.copy(resource, messagesFile.toPath());
            }
            catch(Exception e) {
                getLogger().log(Level.WARNING, "Filed to create messages file. End with error: " + e.getMessage());
            }
        }

        try {
            Configuration messages = ConfigurationProvider.getProvider(YamlConfiguration.class).load(messagesFile);
            for(String message : messages.getKeys()) {
                CustomMessages.put(message, messages.getString(message));
            }
        }
        catch(Exception e) {
            getLogger().log(Level.WARNING, "Filed to load messages file. End with error: " + e.getMessage());
        }
    }

    @Override
    public void onDisable() {

    }

    public static ConcurrentHashMap<String, String> getCustomMessages() { return CustomMessages; }

    public static long getBanDurationWhenAttackDetected() { return banDurationWhenAttackDetected; }

    public static int getMaxConnectionsTries() { return maxConnectionsTries; }

    public static long getIntervalForConnectionsTries() { return intervalForConnectionsTries; }
}
