/*
 * Announces proxy activity to staff. Server moves, repeat logins and logouts of players with
 * alert.trigger go to every online player who has alert.receive and whose name is not a key in the
 * player config. A one-time welcome goes out on a player's first login ever. Each message comes
 * from a config template, with & turned into § and the %placeholders% filled in. First joins are
 * tracked as HasJoined.<name> in the same player config that holds the opt-outs, and are saved
 * through ToggleMessage.save.
 */
package de.talrirel.events;

import de.talrirel.bungeealert.BungeeAlert;
import de.talrirel.bungeealert.commands.ToggleMessage;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class ServerSwitch implements Listener {

	@EventHandler
	public void onSwitch(ServerSwitchEvent e) {
		ProxiedPlayer p = e.getPlayer();
		// A null origin marks the player's first server after login, so only real moves between
		// servers are reported here.
		if (e.getFrom() != null) {
			if (p.hasPermission("alert.trigger")) {
				String msg = BungeeAlert.config.getString("ServerSwitchMessage").replaceAll("&", "§")
						.replaceAll("%player%", p.getName()).replaceAll("%oldServer%", e.getFrom().getName())
						.replaceAll("%newServer%", p.getServer().getInfo().getName());
				for (ProxiedPlayer team : BungeeCord.getInstance().getPlayers()) {
					if (team.hasPermission("alert.receive")) {
						if (!BungeeAlert.player.contains(team.getName())) {
							team.sendMessage(msg);
						}
					}
				}
			}
		}
	}

	@EventHandler
	public void onConnect(ServerConnectEvent e) {
		ProxiedPlayer p = e.getPlayer();
		// Only the first server connection of a login counts here; later changes of server reach
		// onSwitch.
		if (e.getReason() == ServerConnectEvent.Reason.JOIN_PROXY) {
			// This is true when the HasJoined flag is missing or false. For example, a brand-new
			// player has no key, so the welcome branch runs.
			if (!BungeeAlert.player.contains("HasJoined." + p.getName())
					|| BungeeAlert.player.contains("HasJoined." + p.getName())
							&& !BungeeAlert.player.getBoolean("HasJoined." + p.getName())) {
				// The flag is stored and saved before the x check, so even with the welcome
				// disabled the player's next login takes the regular branch.
				BungeeAlert.player.set("HasJoined." + p.getName(), true);
				ToggleMessage.save();
				String msg = BungeeAlert.config.getString("BungeeFirstConnectMessage").replaceAll("&", "§")
						.replaceAll("%server%", e.getTarget().getName()).replaceAll("%player%", p.getName());
				// a message of "x" disables the first join broadcast
				if (msg.equalsIgnoreCase("x"))
					return;
				for (ProxiedPlayer all : BungeeCord.getInstance().getPlayers()) {
					// Welcome messages ignore alert.trigger and opt-outs and need only
					// alert.receive.firstjoin, and a first join never also sends the normal
					// connect message.
					if (all.hasPermission("alert.receive.firstjoin")) {
						all.sendMessage(msg);
					}
				}
			} else if (p.hasPermission("alert.trigger")) {
				String msg = BungeeAlert.config.getString("BungeeConnectMessage").replaceAll("&", "§")
						.replaceAll("%player%", p.getName()).replaceAll("%server%", e.getTarget().getName());
				for (ProxiedPlayer team : BungeeCord.getInstance().getPlayers()) {
					if (team.hasPermission("alert.receive")) {
						if (!BungeeAlert.player.contains(team.getName())) {
							team.sendMessage(msg);
						}
					}
				}
			}
		}

	}

	@EventHandler
	public void onDisconnect(PlayerDisconnectEvent e) {
		ProxiedPlayer p = e.getPlayer();
		if (p.hasPermission("alert.trigger")) {
			// The server is null when the player leaves before any backend server accepted them.
			String msg = BungeeAlert.config.getString("BungeeDisconnectMessage").replaceAll("&", "§")
					.replaceAll("%player%", p.getName())
					.replaceAll("%server%", p.getServer() == null ? "" : p.getServer().getInfo().getName());
			for (ProxiedPlayer team : BungeeCord.getInstance().getPlayers()) {
				if (team.hasPermission("alert.receive")) {
					if (!BungeeAlert.player.contains(team.getName())) {
						team.sendMessage(msg);
					}
				}
			}
		}
	}

}
