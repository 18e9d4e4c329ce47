/*
 * Drives the alert plug-in end to end against a Mockito proxy. Each test writes config.yml in a
 * temporary folder where needed and calls enable() to run onEnable() with a fresh PluginManager.
 * It adds mocked players whose permissions decide who triggers and who receives alerts, then fires
 * connect, switch and disconnect events or dispatches commands. It checks the exact chat lines and
 * the YAML files. The helpers share the manager field, the online list that getPlayers() returns
 * and the folder, so set() must run before enable() for start-up settings, while reload tests
 * change the file after it.
 */
package de.talrirel.bungeealert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * Runs the plug-in as the proxy joins it: onEnable() on a mocked proxy with the API's real
 * PluginManager, events through callEvent and commands through dispatchCommand.
 */
class BungeeAlertTest {

	/**
	 * Static because ProxyServer accepts its singleton only once, so every test shares this mock
	 * and the per-test stubs such as getPlayers() are set again in enable().
	 */
	private static final BungeeCord proxy = mock(BungeeCord.class);
	/**
	 * Expected when alice, who is on pvp through player(), switches from the lobby server given in
	 * the event.
	 */
	private static final String SWITCH = "§calice §7went from §elobby §7to §apvp";
	private static final String WELCOME = "§6Welcome to our server, §aalice§6!";
	private static final String JOIN = "§calice §7logged in at §alobby";
	private static final String NO_PERMISSION = "§cYou do not have permission to execute this command!";
	private static final String HELP = "§cUse: /bsa reload or /bungeeswitchalert reload";

	/**
	 * JUnit gives each test an empty folder, so config.yml and player.yml never carry over from
	 * one test to the next.
	 */
	@TempDir
	File folder;
	/**
	 * Returned by the proxy's getPlayers(); every mock built by player() is added here and so can
	 * receive alerts.
	 */
	private final List<ProxiedPlayer> online = new ArrayList<>();
	private PluginManager manager;

	@BeforeAll
	static void setInstance() {
		when(proxy.getLogger()).thenReturn(Logger.getLogger("proxy"));
		// The mocked ProxyConfig answers each call with Mockito defaults such as false or null,
		// instead of the proxy returning no config at all.
		when(proxy.getConfig()).thenReturn(mock(ProxyConfig.class));
		ProxyServer.setInstance(proxy);
	}

	private void enable() {
		// Each call replaces the manager, so commands and listeners of an earlier start are
		// dropped and commands() shows only the latest registration.
		manager = new PluginManager(proxy);
		when(proxy.getPluginManager()).thenReturn(manager);
		when(proxy.getPlayers()).thenReturn(online);
		// Real methods run except the two stubbed below, so onEnable() finds this proxy and the
		// temporary folder without Plugin's usual set-up.
		BungeeAlert plugin = mock(BungeeAlert.class, withSettings().defaultAnswer(CALLS_REAL_METHODS));
		// doReturn rather than when(), because when(plugin.getProxy()) would call the real method
		// before stubbing it.
		doReturn(proxy).when(plugin).getProxy();
		doReturn(folder).when(plugin).getDataFolder();
		plugin.onEnable();
	}

	private ProxiedPlayer player(String name, String server, String... permissions) {
		// Deep stubs let the getServer().getInfo().getName() chain be stubbed in one line;
		// hasPermission gives true only for the listed permissions and Mockito's false for the
		// rest.
		ProxiedPlayer player = mock(ProxiedPlayer.class, RETURNS_DEEP_STUBS);
		when(player.getName()).thenReturn(name);
		when(player.getServer().getInfo().getName()).thenReturn(server);
		for (String permission : permissions)
			when(player.hasPermission(permission)).thenReturn(true);
		online.add(player);
		return player;
	}

	private static ServerInfo server(String name) {
		ServerInfo server = mock(ServerInfo.class);
		when(server.getName()).thenReturn(name);
		return server;
	}

	private void join(ProxiedPlayer player) {
		// Always targets lobby with reason JOIN_PROXY, so the join line reads "at lobby" even for
		// alice, whose own server is pvp.
		manager.callEvent(new ServerConnectEvent(player, server("lobby"), ServerConnectEvent.Reason.JOIN_PROXY));
	}

	private Configuration load(String name) throws IOException {
		return ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(folder, name));
	}

	private void set(String key, Object value) throws IOException {
		// Read, change, write: repeated calls accumulate keys, and before the first enable() the
		// file holds only the keys set here, leaving the plug-in to add the other defaults; dotted
		// keys such as ToggleCommandMessage.On become nested sections.
		Configuration config = new File(folder, "config.yml").exists() ? load("config.yml") : new Configuration();
		config.set(key, value);
		ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, new File(folder, "config.yml"));
	}

	private Set<String> commands() {
		// Keys of the manager's command map, that is every registered alias.
		return manager.getCommands().stream().map(entry -> entry.getKey()).collect(Collectors.toSet());
	}

	@Test
	void startFillsMissingDefaultsAndRegistersCommands() throws IOException {
		enable();
		Configuration config = load("config.yml");
		for (String key : List.of("ServerSwitchMessage", "BungeeFirstConnectMessage", "BungeeConnectMessage",
				"BungeeDisconnectMessage", "EnableToggleCommand", "ToggleCommandName", "ToggleCommandMessage.NoPermission",
				"ToggleCommandMessage.On", "ToggleCommandMessage.Off", "ReloadCommandMessage.Done",
				"ReloadCommandMessage.Help", "ReloadCommandMessage.NoPermission"))
			assertTrue(config.contains(key), key);
		assertTrue(new File(folder, "player.yml").exists());
		assertEquals(Set.of("toggle", "bsa", "bungeeswitchalert"), commands());

		set("ServerSwitchMessage", "kept");
		set("ToggleCommandName", "mute");
		// A second start keeps the edited value and registers the toggle command under the
		// configured ToggleCommandName.
		enable();
		assertEquals("kept", load("config.yml").getString("ServerSwitchMessage"));
		assertEquals(Set.of("mute", "bsa", "bungeeswitchalert"), commands());

		set("EnableToggleCommand", false);
		enable();
		// With EnableToggleCommand false no toggle alias is registered at all, only the two reload
		// aliases.
		assertEquals(Set.of("bsa", "bungeeswitchalert"), commands());
	}

	@Test
	void toggleMutesTheReceiverOnly() throws IOException {
		enable();
		ProxiedPlayer alice = player("alice", "pvp", "alert.trigger");
		ProxiedPlayer bob = player("bob", "lobby", "alert.receive", "alert.command.toggle");
		ProxiedPlayer carol = player("carol", "lobby", "alert.receive");
		// The first join only records alice and welcomes her to firstjoin receivers, of which
		// there are none here, so later joins produce JOIN.
		join(alice);

		manager.dispatchCommand(bob, "toggle");
		verify(bob).sendMessage("§cYou will not receive server switch messages anymore.");
		// Muting is stored as bob: false, while unmuting further down removes the key rather than
		// writing true.
		assertFalse(load("player.yml").getBoolean("bob", true));
		manager.callEvent(new ServerSwitchEvent(alice, server("lobby")));
		join(alice);
		manager.callEvent(new PlayerDisconnectEvent(alice));
		// bob's one message is the toggle reply, so the switch, join and disconnect alerts all
		// skipped him while carol got each of them.
		verify(bob, times(1)).sendMessage(anyString());
		verify(carol).sendMessage(SWITCH);
		verify(carol).sendMessage(JOIN);
		verify(carol).sendMessage("§calice §7logged out from §apvp");

		manager.dispatchCommand(bob, "toggle");
		verify(bob).sendMessage("§aYou will now receive server switch messages.");
		assertFalse(load("player.yml").contains("bob"));
		join(alice);
		verify(bob).sendMessage(JOIN);
	}

	@Test
	void toggleAnswersOnlyPermittedPlayers() throws IOException {
		enable();
		ProxiedPlayer carol = player("carol", "lobby", "alert.receive");
		CommandSender console = mock(CommandSender.class);
		when(console.hasPermission(anyString())).thenReturn(true);
		manager.dispatchCommand(carol, "toggle");
		manager.dispatchCommand(console, "toggle");
		verify(carol).sendMessage(NO_PERMISSION);
		// The console holds every permission yet gets no reply and leaves no player.yml entry.
		verify(console, never()).sendMessage(anyString());
		assertFalse(load("player.yml").contains("carol"));
	}

	@Test
	void switchAlertNeedsATriggerAReceiverAndAPreviousServer() {
		enable();
		ProxiedPlayer alice = player("alice", "pvp", "alert.trigger");
		ProxiedPlayer bob = player("bob", "pvp");
		ProxiedPlayer carol = player("carol", "lobby", "alert.receive");
		manager.callEvent(new ServerSwitchEvent(alice, null));
		manager.callEvent(new ServerSwitchEvent(bob, server("lobby")));
		manager.callEvent(new ServerSwitchEvent(alice, server("lobby")));
		// A null previous server gives no alert and bob lacks alert.trigger, so only the third
		// event produces SWITCH; alice is not a receiver and hears nothing.
		verify(carol, times(1)).sendMessage(anyString());
		verify(carol).sendMessage(SWITCH);
		verify(alice, never()).sendMessage(anyString());
	}

	@Test
	void firstJoinIsRecordedAndWelcomedThenAnnouncedAsAJoin() throws IOException {
		enable();
		ProxiedPlayer alice = player("alice", "lobby", "alert.trigger");
		ProxiedPlayer carol = player("carol", "lobby", "alert.receive.firstjoin");
		ProxiedPlayer dave = player("dave", "lobby", "alert.receive");
		join(alice);
		// HasJoined.alice is written on the first join; the welcome goes only to
		// alert.receive.firstjoin holders, so the plain receiver dave gets nothing yet.
		assertTrue(load("player.yml").getBoolean("HasJoined.alice"));
		verify(carol).sendMessage(WELCOME);
		verify(dave, never()).sendMessage(anyString());

		join(alice);
		verify(dave).sendMessage(JOIN);
		// On the second join dave gets JOIN, while carol, lacking alert.receive, keeps her single
		// welcome.
		verify(carol, times(1)).sendMessage(anyString());
	}

	@Test
	void leaveAlertNamesTheServerTheTriggerWasOn() {
		enable();
		ProxiedPlayer alice = player("alice", "pvp", "alert.trigger");
		ProxiedPlayer bob = player("bob", "lobby");
		ProxiedPlayer carol = player("carol", "lobby", "alert.receive");
		manager.callEvent(new PlayerDisconnectEvent(bob));
		manager.callEvent(new PlayerDisconnectEvent(alice));
		// bob has no alert.trigger, so only alice's disconnect is announced, naming pvp from her
		// own getServer() chain.
		verify(carol, times(1)).sendMessage(anyString());
		verify(carol).sendMessage("§calice §7logged out from §apvp");
	}

	@Test
	void reloadRereadsTheConfigAndMovesTheToggleCommand() throws IOException {
		enable();
		ProxiedPlayer admin = player("admin", "lobby", "alert.command.reload");
		ProxiedPlayer carol = player("carol", "lobby");
		set("ReloadCommandMessage.Done", "first");
		// The file changed after enable(), so answering "first" shows that reload re-reads it.
		manager.dispatchCommand(admin, "bsa reload");
		verify(admin).sendMessage("first");

		set("ReloadCommandMessage.Done", "second");
		set("ToggleCommandName", "mute");
		// The long alias and upper-case RL both reload, and the toggle command moves to its newly
		// configured name.
		manager.dispatchCommand(admin, "bungeeswitchalert RL");
		verify(admin).sendMessage("second");
		assertEquals(Set.of("mute", "bsa", "bungeeswitchalert"), commands());

		manager.dispatchCommand(admin, "bsa");
		manager.dispatchCommand(admin, "bsa help");
		manager.dispatchCommand(admin, "bsa reload now");
		// No argument, an unknown argument and an extra argument each give the help text, three
		// sends in all.
		verify(admin, times(3)).sendMessage(HELP);
		manager.dispatchCommand(carol, "bsa reload");
		verify(carol).sendMessage(NO_PERMISSION);
	}

	@Test
	void messagesOfXAreNeverSent() throws IOException {
		for (String key : List.of("ServerSwitchMessage", "BungeeFirstConnectMessage", "BungeeConnectMessage",
				"BungeeDisconnectMessage", "ToggleCommandMessage.NoPermission", "ReloadCommandMessage.Done",
				"ReloadCommandMessage.Help", "ReloadCommandMessage.NoPermission"))
			set(key, key.startsWith("Bungee") ? "X" : "x");
		enable();
		ProxiedPlayer alice = player("alice", "pvp", "alert.trigger", "alert.receive", "alert.receive.firstjoin");
		ProxiedPlayer admin = player("admin", "lobby", "alert.receive", "alert.command.reload");
		join(alice);
		// The first join is still recorded even though its welcome text is X.
		assertTrue(load("player.yml").getBoolean("HasJoined.alice"));
		join(alice);
		manager.callEvent(new ServerSwitchEvent(alice, server("lobby")));
		manager.callEvent(new PlayerDisconnectEvent(alice));
		manager.dispatchCommand(alice, "toggle");
		manager.dispatchCommand(alice, "bsa rl");
		manager.dispatchCommand(admin, "bsa");
		manager.dispatchCommand(admin, "bsa rl");
		// alice's toggle and reload fail on permissions and admin's help and reload succeed, yet
		// with every text set to X or x nothing reaches either player.
		verify(alice, never()).sendMessage(anyString());
		verify(admin, never()).sendMessage(anyString());
	}
}
