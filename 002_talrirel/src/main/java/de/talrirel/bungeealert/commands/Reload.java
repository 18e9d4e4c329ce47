/*
 * Handles the reload command. A sender with alert.command.reload who passes exactly one argument
 * equal to reload, in any case, makes BungeeAlert reload and gets the Done message. Any other
 * argument count or word gets the Help text, and senders without the permission get the
 * NoPermission text.
 */
package de.talrirel.bungeealert.commands;

import de.talrirel.bungeealert.BungeeAlert;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;

public class Reload extends Command {

	public Reload(String name) {
		super(name);
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		if (sender.hasPermission("alert.command.reload")) {
			if (args.length == 1) {
				if (args[0].equalsIgnoreCase("reload")) {
					BungeeAlert.getInstance().reload();
					// This is read after the reload, so the confirmation already comes from the
					// newly loaded config.
					String reloadMsg = BungeeAlert.config.getString("ReloadCommandMessage.Done").replaceAll("&", "§");
					sender.sendMessage(reloadMsg);
				} else {
					String helpMsg = BungeeAlert.config.getString("ReloadCommandMessage.Help").replaceAll("&", "§");
					sender.sendMessage(helpMsg);
				}
			} else {
				String helpMsg = BungeeAlert.config.getString("ReloadCommandMessage.Help").replaceAll("&", "§");
				sender.sendMessage(helpMsg);
			}
		} else {
			String noPerms = BungeeAlert.config.getString("ReloadCommandMessage.NoPermission").replaceAll("&", "§");
			sender.sendMessage(noPerms);
		}
	}

}
