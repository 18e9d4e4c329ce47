/*
 * Plugin entry point that owns the shared state: the config, the player config and their files
 * live in public static fields that the commands and the listener read directly. On enable it
 * stores the instance, loads both files, and registers the listener, the toggle command under its
 * configured name if enabled, and the reload command under two aliases. reload re-reads both
 * files, asks the plugin manager to drop the toggle command under its previous name, and registers
 * it again under the current name when enabled.
 */
package de.talrirel.bungeealert;

import de.talrirel.bungeealert.commands.Reload;
import de.talrirel.bungeealert.commands.ToggleMessage;
import de.talrirel.events.ServerSwitch;

import java.io.File;
import java.io.IOException;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class BungeeAlert extends Plugin {

	public static File configFile;
	public static Configuration config;
	public static File playerFile;
	/**
	 * Holds both the opt-out keys named after players and the HasJoined.<name> flags;
	 * ToggleMessage.save writes it back.
	 */
	public static Configuration player;
	/**
	 * Set in onEnable and null before then, so getInstance only works once the plugin is enabled.
	 */
	private static BungeeAlert ba;

	public static BungeeAlert getInstance() {
		return ba;
	}

	/**
	 * The name the toggle command was last registered under, kept so reload can unregister it
	 * after the name in config has changed.
	 */
	public static String toggleCommand = "";

	@Override
	public void onDisable() {
		System.out.println("Plugin deactivated.");
	}

	@Override
	public void onEnable() {
		ba = this;
		// This must run before anything below, because the command name, the enable switch and
		// every message are read from config.
		loadConfiguration();
		toggleCommand = config.getString("ToggleCommandName");
		getProxy().getPluginManager().registerListener(this, new ServerSwitch());
		if (config.getBoolean("EnableToggleCommand"))
			BungeeCord.getInstance().getPluginManager()
					.registerCommand(this, new ToggleMessage(config.getString("ToggleCommandName")));
		BungeeCord.getInstance().getPluginManager().registerCommand(this, new Reload("bsa"));
		BungeeCord.getInstance().getPluginManager().registerCommand(this, new Reload("bungeeswitchalert"));
		System.out.println("Plugin activated.");

	}

	public void reload() {
		loadConfiguration();
		// Uses the old name still held in toggleCommand, before the next line overwrites it from
		// the newly loaded config.
		BungeeCord.getInstance().getPluginManager().unregisterCommand(new ToggleMessage(toggleCommand));
		toggleCommand = config.getString("ToggleCommandName");
		if (config.getBoolean("EnableToggleCommand"))
			BungeeCord.getInstance().getPluginManager()
					.registerCommand(this, new ToggleMessage(config.getString("ToggleCommandName")));
	}

	/**
	 * Makes sure config.yml and player.yml exist and loads them. It adds each missing config key
	 * with its default, leaves values already set untouched, and saves so the file lists every
	 * key. Dotted keys such as ToggleCommandMessage.On become nested sections. Each file has its
	 * own try block, so an IOException on config.yml is printed and player.yml is still loaded.
	 */
	@SuppressWarnings("deprecation")
	public void loadConfiguration() {
		try {
			if (!getDataFolder().exists())
				getDataFolder().mkdir();
			configFile = new File(getDataFolder().getPath(), "config.yml");
			if (!configFile.exists())
				configFile.createNewFile();
			config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configFile);
			if (!config.contains("ServerSwitchMessage"))
				config.set("ServerSwitchMessage", "&c%player% &7went from &e%oldServer% &7to &a%newServer%");
			if (!config.contains("BungeeFirstConnectMessage"))
				config.set("BungeeFirstConnectMessage", "&6Welcome to our server, &a%player%&6!");
			if (!config.contains("BungeeConnectMessage"))
				config.set("BungeeConnectMessage", "&c%player% &7logged in at &a%server%");
			if (!config.contains("BungeeDisconnectMessage"))
				config.set("BungeeDisconnectMessage", "&c%player% &7logged out from &a%server%");
			if (!config.contains("EnableToggleCommand"))
				config.set("EnableToggleCommand", true);
			if (!config.contains("ToggleCommandName"))
				config.set("ToggleCommandName", "toggle");
			if (!config.contains("ToggleCommandMessage.NoPermission"))
				config.set("ToggleCommandMessage.NoPermission", "&cYou do not have permission to execute this command!");
			if (!config.contains("ToggleCommandMessage.On"))
				config.set("ToggleCommandMessage.On", "&aYou will now receive server switch messages.");
			if (!config.contains("ToggleCommandMessage.Off"))
				config.set("ToggleCommandMessage.Off", "&cYou will not receive server switch messages anymore.");
			if (!config.contains("ReloadCommandMessage.Done"))
				config.set("ReloadCommandMessage.Done", "&aSuccessfully reloaded the config.");
			if (!config.contains("ReloadCommandMessage.Help"))
				config.set("ReloadCommandMessage.Help", "&cUse: /bsa reload or /bungeeswitchalert reload");
			if (!config.contains("ReloadCommandMessage.NoPermission"))
				config.set("ReloadCommandMessage.NoPermission", "&cYou do not have permission to execute this command!");
			ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, configFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if (!getDataFolder().exists())
				getDataFolder().mkdir();
			playerFile = new File(getDataFolder().getPath(), "player.yml");
			if (!playerFile.exists())
				playerFile.createNewFile();
			player = ConfigurationProvider.getProvider(YamlConfiguration.class).load(playerFile);
			ConfigurationProvider.getProvider(YamlConfiguration.class).save(player, playerFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
