/*
 * Handles the reload command: a sender with alert.command.reload and exactly one argument, reload
 * or rl in any case, triggers the plugin reload, and any other input gets the help or
 * no-permission text.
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
		if(sender.hasPermission("alert.command.reload")) {
			if(args.length == 1) {
				if(args[0].equalsIgnoreCase("reload") || args[0].equalsIgnoreCase("rl")) {
					BungeeAlert.getInstance().reload();
					String reloadMsg = BungeeAlert.config.getString("ReloadCommandMessage.Done").replaceAll("&", "§");
					// Each reply is read from config with & replaced by §, and a reply equal to x,
					// ignoring case, is not sent; the help and no-permission texts follow the same
					// rule.
					if(!reloadMsg.equalsIgnoreCase("x")) sender.sendMessage(reloadMsg);
				}else {
					String helpMsg = BungeeAlert.config.getString("ReloadCommandMessage.Help").replaceAll("&", "§");
					if (!helpMsg.equalsIgnoreCase("x")) sender.sendMessage(helpMsg);
				}
			}else {
				String helpMsg = BungeeAlert.config.getString("ReloadCommandMessage.Help").replaceAll("&", "§");
				if (!helpMsg.equalsIgnoreCase("x")) sender.sendMessage(helpMsg);
			}
		}else {
			String noPerms = BungeeAlert.config.getString("ReloadCommandMessage.NoPermission").replaceAll("&", "§");
			if(!noPerms.equalsIgnoreCase("x"))sender.sendMessage(noPerms);
		}
	}
}
