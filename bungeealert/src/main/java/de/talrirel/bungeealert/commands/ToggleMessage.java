package de.talrirel.bungeealert.commands;

import de.talrirel.bungeealert.BungeeAlert;

import java.io.IOException;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class ToggleMessage extends Command{

	public ToggleMessage(String name) {
		super(name);
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		// Console senders get no reply at all.
		if (sender instanceof ProxiedPlayer) {
			ProxiedPlayer p = (ProxiedPlayer) sender;
			if (p.hasPermission("alert.command.toggle")) {
				// With the toggle command disabled, even permitted players get no reply.
				if (!BungeeAlert.config.getBoolean("EnableToggleCommand")) return;
				String msgOn = BungeeAlert.config.getString("ToggleCommandMessage.On").replaceAll("&", "§");
				String msgOff = BungeeAlert.config.getString("ToggleCommandMessage.Off").replaceAll("&", "§");
				// Any key under the player's name mutes the alerts sent to that player, because the
				// listeners test only presence. Unmuting must remove the key, not store true.
				if (BungeeAlert.player.contains(p.getName())){							//hat Name
					if (BungeeAlert.player.getBoolean(p.getName())) {					//Name: true	
						BungeeAlert.player.set(p.getName(), false);
						save();
						p.sendMessage(msgOff);
					}else {																//Name: false
						BungeeAlert.player.set(p.getName(), null);
						save();
						p.sendMessage(msgOn);
					}
				}else {																	//hat Name nicht
					BungeeAlert.player.set(p.getName(), false);
					save();																//Name: false
					p.sendMessage(msgOff);
				}
			}else {
				String noPerms = BungeeAlert.config.getString("ToggleCommandMessage.NoPermission").replaceAll("&", "§");
				if (noPerms.equalsIgnoreCase("x")) return;
				p.sendMessage(noPerms);
			}
		}
	}
	
	
	 /**
	  * Writes the whole player file. On failure the in-memory change stays and is only logged.
	  */
	 public static void save() {
		try {
			ConfigurationProvider.getProvider(YamlConfiguration.class).save(BungeeAlert.player, BungeeAlert.playerFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
   }
}
