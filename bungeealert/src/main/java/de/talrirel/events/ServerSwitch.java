/*
 * Broadcasts alerts when a player enters the proxy, switches backend server or disconnects, plus a
 * one-time first-join notice tracked in the shared player config. Each alert fills a config
 * template's placeholders, is dropped when it equals x, and goes to online holders of
 * alert.receive whose name is not a key in the player config, the mute set the toggle command
 * maintains.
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

public class ServerSwitch implements Listener{
	
	@EventHandler
	public void onSwitch(ServerSwitchEvent e) {
		ProxiedPlayer p = e.getPlayer();
		// getFrom is null on the first server connect after joining the proxy, so only moves
		// between backend servers raise this alert.
		if (e.getFrom() != null && p.hasPermission("alert.trigger")) {				//Wenn Spieler den Server wechselt und Permisson hat
			String msg = BungeeAlert.config.getString("ServerSwitchMessage").replaceAll("&", "§").replaceAll("%player%", p.getName())
					.replaceAll("%oldServer%", e.getFrom().getName()).replaceAll("%newServer%", p.getServer().getInfo().getName());
			if(msg.equalsIgnoreCase("x")) return;
			for (ProxiedPlayer team : BungeeCord.getInstance().getPlayers()) {		//streame an alle, die Perms haben, sofern der Spieler nicht getoggelt hat
				if (team.hasPermission("alert.receive") && !BungeeAlert.player.contains(team.getName())) team.sendMessage(msg);
			}
		}	
	}
	
	@EventHandler
	public void onConnect(ServerConnectEvent e) {
		ProxiedPlayer p = e.getPlayer();
		// Only the connect made as the player enters the proxy counts here; later server changes
		// are handled by onSwitch.
		if (e.getReason() == ServerConnectEvent.Reason.JOIN_PROXY) {
			// True when HasJoined.<name> is absent or false, so a player is announced as new once;
			// a stored true sends the normal connect alert instead.
			if(!BungeeAlert.player.contains("HasJoined." + p.getName()) || BungeeAlert.player.contains("HasJoined." + p.getName()) && !BungeeAlert.player.getBoolean("HasJoined." + p.getName())) {
				// The flag is set and saved before the template check, so a disabled first-join
				// message still marks the player as seen.
				BungeeAlert.player.set("HasJoined." + p.getName(), true);													//Config set
				ToggleMessage.save();
				String msg = BungeeAlert.config.getString("BungeeFirstConnectMessage").replaceAll("&", "§").replaceAll("%server%", e.getTarget().getName()).replaceAll("%player%", p.getName());
				if (msg.equalsIgnoreCase("x")) return;
				for (ProxiedPlayer all : BungeeCord.getInstance().getPlayers()) {
					// First-join notices ignore both the trigger permission and the receivers'
					// mute keys.
					if(all.hasPermission("alert.receive.firstjoin")) all.sendMessage(msg);
				}
			}else {
				if (p.hasPermission("alert.trigger")){
					String msg = BungeeAlert.config.getString("BungeeConnectMessage").replaceAll("&", "§").replaceAll("%player%", p.getName()).replaceAll("%server%", e.getTarget().getName());
					if (msg.equalsIgnoreCase("x")) return;
					for (ProxiedPlayer team : BungeeCord.getInstance().getPlayers()) {
						if(team.hasPermission("alert.receive") && !BungeeAlert.player.contains(team.getName())) team.sendMessage(msg);
						
					}
				}
			}
		}
	}
	
	@EventHandler
	public void onDisconnect(PlayerDisconnectEvent e) {
		ProxiedPlayer p = e.getPlayer();
		if (p.hasPermission("alert.trigger")){
			// The server is null when the player leaves before any backend server accepted them.
			String msg = BungeeAlert.config.getString("BungeeDisconnectMessage").replaceAll("&", "§").replaceAll("%player%", p.getName()).replaceAll("%server%", p.getServer() == null ? "" : p.getServer().getInfo().getName());
			if (msg.equalsIgnoreCase("x")) return;
			for (ProxiedPlayer team : BungeeCord.getInstance().getPlayers()) {
				// Same receiver filter as the other alerts, so a muted staff member also misses
				// leave notices.
				if(team.hasPermission("alert.receive") && !BungeeAlert.player.contains(team.getName())) team.sendMessage(msg);
			}
		}
	}
}
