// Stand-in for the BungeeCord proxy, which no registry serves: loads the plug-ins of a folder through
// the API's PluginManager and fires a PlayerHandshakeEvent for each IP read from standard input.
package standin;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.logging.Logger;

import net.md_5.bungee.api.*;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.*;
import net.md_5.bungee.api.connection.*;
import net.md_5.bungee.api.event.PlayerHandshakeEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.protocol.packet.Handshake;

public class StandInProxy extends ProxyServer {

    private final Logger logger = Logger.getAnonymousLogger();
    private File pluginsFolder;
    private PluginManager pluginManager;

    public static void main(String[] args) throws Exception {
        StandInProxy proxy = new StandInProxy();
        ProxyServer.setInstance(proxy);
        proxy.start(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for(String line; (line = in.readLine()) != null; ) {
            try {
                System.out.println(proxy.handshake(line.trim()));
            }
            catch(UnknownHostException e) {
                System.out.println(line + " is no IP");
            }
        }
    }

    // Loads and enables the plug-ins anew from their jars
    public void start(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        pluginManager = new PluginManager(this);
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    // One connection from ip: "IP went on" or "IP disconnected: message"
    public String handshake(String ip) throws UnknownHostException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(ip), 25565);
        String[] kick = { null };
        // Unlike a real pending connection, this one answers only getAddress; disconnect only
        // records the message and closes nothing, and every other method returns null.
        PendingConnection connection = (PendingConnection) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] { PendingConnection.class }, (self, method, args) -> {
                    if(method.getName().equals("getAddress")) {
                        return address;
                    }
                    if(method.getName().equals("disconnect")) {
                        kick[0] = ((BaseComponent) args[0]).toPlainText();
                    }
                    return null;
                });
        pluginManager.callEvent(new PlayerHandshakeEvent(connection, new Handshake()));
        return ip + (kick[0] == null ? " went on" : " disconnected: " + kick[0]);
    }

    @Override public Logger getLogger() { return logger; }
    @Override public File getPluginsFolder() { return pluginsFolder; }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public String getName() { return "StandInProxy"; }
    @Override public String getVersion() { return null; }
    /**
     * Returns null for every key, where BungeeCord returns the translated message text.
     */
    @Override public String getTranslation(String name, Object... args) { return null; }
    @Override public Collection<ProxiedPlayer> getPlayers() { return null; }
    @Override public ProxiedPlayer getPlayer(String name) { return null; }
    @Override public ProxiedPlayer getPlayer(UUID uuid) { return null; }
    @Override public Map<String, ServerInfo> getServers() { return null; }
    @Override public ServerInfo getServerInfo(String name) { return null; }
    @Override public ConfigurationAdapter getConfigurationAdapter() { return null; }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { }
    @Override public ReconnectHandler getReconnectHandler() { return null; }
    @Override public void setReconnectHandler(ReconnectHandler handler) { }
    @Override public void stop() { }
    @Override public void stop(String reason) { }
    @Override public void registerChannel(String channel) { }
    @Override public void unregisterChannel(String channel) { }
    @Override public Collection<String> getChannels() { return null; }
    @Override public String getGameVersion() { return null; }
    @Override public int getProtocolVersion() { return 0; }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return null; }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return null; }
    @Override public CommandSender getConsole() { return null; }
    /**
     * Returns null, where BungeeCord returns a working task scheduler, so a plug-in that schedules
     * tasks fails here.
     */
    @Override public TaskScheduler getScheduler() { return null; }
    @Override public int getOnlineCount() { return 0; }
    @Override public void broadcast(String message) { }
    @Override public void broadcast(BaseComponent... message) { }
    @Override public void broadcast(BaseComponent message) { }
    @Override public Collection<String> getDisabledCommands() { return null; }
    @Override public ProxyConfig getConfig() { return null; }
    @Override public Collection<ProxiedPlayer> matchPlayer(String name) { return null; }
    @Override public Title createTitle() { return null; }
    @Override public Unsafe unsafe() { return null; }
}
