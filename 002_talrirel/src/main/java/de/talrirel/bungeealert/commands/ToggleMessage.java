/*
 * Lets a player opt out of the alert broadcasts, or back into them, by writing or removing a key
 * named after them in the shared player config, which is saved right away. The listeners treat any
 * top-level key with a player's name as an opt-out, whatever its value.
 */
package de.talrirel.bungeealert.commands;

import de.talrirel.bungeealert.BungeeAlert;

import java.io.IOException;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class ToggleMessage extends Command {

	public ToggleMessage(String name) {
		super(name);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void execute(CommandSender sender, String[] args) {
		// Console and other non-player senders get no reply at all.
		if (sender instanceof ProxiedPlayer) {
			ProxiedPlayer p = (ProxiedPlayer) sender;
			if (p.hasPermission("alert.command.toggle")) {
				// When toggling is turned off in config, the command does nothing and sends no
				// message.
				if (!BungeeAlert.config.getBoolean("EnableToggleCommand"))
					return;
				String msgOn = BungeeAlert.config.getString("ToggleCommandMessage.On").replaceAll("&", "§");
				String msgOff = BungeeAlert.config.getString("ToggleCommandMessage.Off").replaceAll("&", "§");
				if (BungeeAlert.player.contains(p.getName())) {
					if (BungeeAlert.player.getBoolean(p.getName())) {
						BungeeAlert.player.set(p.getName(), false);
						save();
						p.sendMessage(msgOff);
					} else {
						// Setting null removes the key, and that is what turns messages back on;
						// storing true would still count as opted out.
						BungeeAlert.player.set(p.getName(), null);
						save();
						p.sendMessage(msgOn);
					}
				} else {
					BungeeAlert.player.set(p.getName(), false);
					save();
					p.sendMessage(msgOff);
				}
			} else {
				String noPerms = BungeeAlert.config.getString("ToggleCommandMessage.NoPermission").replaceAll("&", "§");
				p.sendMessage(noPerms);
			}
		}
	}

	/**
	 * Writes the whole player config to player.yml. An IOException is only printed, so the
	 * in-memory change stays even when the file was not written.
	 */
	public static void save() {
		try {
			ConfigurationProvider.getProvider(YamlConfiguration.class).save(BungeeAlert.player, BungeeAlert.playerFile);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

}
