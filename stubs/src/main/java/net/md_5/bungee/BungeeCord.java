/*
 * Stand-in for the BungeeCord proxy, which no registry serves. It is no network proxy: it loads the
 * plug-in jars in plugins/ through the API's real PluginManager, then plays players, server switches
 * and commands read from standard input, one a line. Members that nothing calls throw
 * UnsupportedOperationException.
 */
package net.md_5.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class BungeeCord extends ProxyServer {

	private final Logger logger = Logger.getLogger("BungeeCord");
	private final PluginManager pluginManager = new PluginManager(this);
	private final File pluginsFolder = new File("plugins");
	private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
	/** The server each online player is on, by name. */
	private final Map<String, String> servers = new LinkedHashMap<>();
	private final CommandSender console = sender(CommandSender.class, "CONSOLE", null);

	public static BungeeCord getInstance() {
		return (BungeeCord) ProxyServer.getInstance();
	}

	/**
	 * Unlike the real proxy it opens no listener: after enabling the plug-ins it reads events from
	 * standard input and calls onDisable on each plug-in when input ends.
	 */
	public static void main(String[] args) throws IOException {
		BungeeCord proxy = new BungeeCord();
		ProxyServer.setInstance(proxy);
		proxy.pluginsFolder.mkdirs();
		proxy.pluginManager.detectPlugins(proxy.pluginsFolder);
		proxy.pluginManager.loadPlugins();
		proxy.pluginManager.enablePlugins();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			proxy.handle(line.trim());
		}
		for (Plugin plugin : proxy.pluginManager.getPlugins()) {
			plugin.onDisable();
		}
	}

	/**
	 * One line of input: join, switch or quit a player, a player's command ("NAME: COMMAND ARGS"), or
	 * else a console command.
	 */
	private void handle(String line) {
		String[] words = line.split(" +");
		ProxiedPlayer player = players.get(words.length > 1 ? words[1] : "");
		ProxiedPlayer speaker = words[0].endsWith(":") ? players.get(words[0].substring(0, words[0].length() - 1)) : null;
		if (words[0].equals("join") && words.length > 2) {
			player = sender(ProxiedPlayer.class, words[1], Set.copyOf(Arrays.asList(words).subList(3, words.length)));
			players.put(words[1], player);
			pluginManager.callEvent(new ServerConnectEvent(player, info(words[2]), ServerConnectEvent.Reason.JOIN_PROXY));
			servers.put(words[1], words[2]);
			pluginManager.callEvent(new ServerSwitchEvent(player, null));
		} else if (words[0].equals("switch") && words.length == 3 && player != null) {
			ServerInfo from = info(servers.get(words[1]));
			pluginManager.callEvent(new ServerConnectEvent(player, info(words[2])));
			servers.put(words[1], words[2]);
			pluginManager.callEvent(new ServerSwitchEvent(player, from));
		} else if (words[0].equals("quit") && words.length == 2 && player != null) {
			pluginManager.callEvent(new PlayerDisconnectEvent(player));
			players.remove(words[1]);
			servers.remove(words[1]);
		} else if (speaker != null) {
			pluginManager.dispatchCommand(speaker, line.substring(words[0].length()).trim());
		} else if (!line.isEmpty()) {
			pluginManager.dispatchCommand(console, line);
		}
	}

	/**
	 * A player, or the console when permissions is null: it holds every permission. Messages to it are
	 * printed.
	 */
	private <T extends CommandSender> T sender(Class<T> type, String name, Set<String> permissions) {
		return stand(type, (self, method, args) -> switch (method.getName()) {
		case "getName", "toString" -> name;
		case "hasPermission" -> permissions == null || permissions.contains(args[0]);
		case "sendMessage" -> {
			System.out.println((permissions == null ? "" : "[" + name + "] ") + args[0]);
			yield null;
		}
		case "getServer" -> stand(Server.class, (s, m, a) -> m.getName().equals("getInfo") ? info(servers.get(name)) : unsupported());
		case "hashCode" -> System.identityHashCode(self);
		case "equals" -> self == args[0];
		default -> unsupported();
		});
	}

	private static ServerInfo info(String name) {
		return stand(ServerInfo.class, (self, method, args) -> method.getName().equals("getName") ? name : unsupported());
	}

	private static <T> T stand(Class<T> type, InvocationHandler handler) {
		return type.cast(Proxy.newProxyInstance(BungeeCord.class.getClassLoader(), new Class<?>[] { type }, handler));
	}

	private static Object unsupported() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public Collection<ProxiedPlayer> getPlayers() {
		return Collections.unmodifiableCollection(players.values());
	}

	@Override
	public PluginManager getPluginManager() {
		return pluginManager;
	}

	@Override
	public File getPluginsFolder() {
		return pluginsFolder;
	}

	@Override
	public CommandSender getConsole() {
		return console;
	}

	@Override
	public Collection<String> getDisabledCommands() {
		// Always empty here, while the real proxy returns the disabled commands from its
		// configuration.
		return Collections.emptySet();
	}

	@Override
	public ProxyConfig getConfig() {
		// Answers only isLogCommands, with false, and throws for anything else; the real proxy
		// returns its loaded configuration.
		return stand(ProxyConfig.class, (self, method, args) -> method.getName().equals("isLogCommands") ? false : unsupported());
	}

	@Override
	public String getTranslation(String name, Object... args) {
		// Uses the name itself as the format pattern, while the real proxy first looks the name up
		// in its message bundle.
		return MessageFormat.format(name, args);
	}

	@Override
	public String getName() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getVersion() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ProxiedPlayer getPlayer(String name) {
		// Throws here, while the real proxy returns the online player with that name, or null.
		throw new UnsupportedOperationException();
	}

	@Override
	public ProxiedPlayer getPlayer(UUID uuid) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Map<String, ServerInfo> getServers() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ServerInfo getServerInfo(String name) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ConfigurationAdapter getConfigurationAdapter() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setConfigurationAdapter(ConfigurationAdapter adapter) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ReconnectHandler getReconnectHandler() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setReconnectHandler(ReconnectHandler handler) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void stop() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void stop(String reason) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void registerChannel(String channel) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void unregisterChannel(String channel) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<String> getChannels() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getGameVersion() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getProtocolVersion() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
		throw new UnsupportedOperationException();
	}

	@Override
	public TaskScheduler getScheduler() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getOnlineCount() {
		// Throws here, while the real proxy returns the number of connected players.
		throw new UnsupportedOperationException();
	}

	@Override
	public void broadcast(String message) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void broadcast(BaseComponent... message) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void broadcast(BaseComponent message) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<ProxiedPlayer> matchPlayer(String match) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Title createTitle() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Unsafe unsafe() {
		throw new UnsupportedOperationException();
	}
}
