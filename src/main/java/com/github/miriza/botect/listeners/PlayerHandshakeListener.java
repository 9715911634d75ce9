/*
 * Rate-limits handshakes per source IP. The first handshake creates a record, and later ones
 * within the interval raise its count. Once the count reaches the limit, the connection is
 * disconnected until the ban duration has passed since the last recorded try. The handler is
 * synchronized, so two handshakes on this listener cannot interleave their read-modify-write of
 * one record.
 */
package com.github.miriza.botect.listeners;

import com.github.miriza.botect.BotectPlugin;
import com.github.miriza.botect.SuspectIP;

import java.time.Instant;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.event.PlayerHandshakeEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class PlayerHandshakeListener implements Listener {
    @EventHandler
    public synchronized void onPlayerHandshake(PlayerHandshakeEvent event) {
        String ip = event.getConnection().getAddress().getAddress().getHostAddress();
        SuspectIP suspectIP = BotectPlugin.SuspectsIPs.get(ip);

        //New IP
        if(suspectIP == null) {
            BotectPlugin.SuspectsIPs.put(ip, new SuspectIP(ip));
            return;
        }
        //Existing IP
        else {
            long elapsedTimeSinceLastConnection = Instant.now().getEpochSecond() - suspectIP.getTimeOfLastConnectionTry();

            // With interval 5, max 3 and ban 60, tries at t, t+2 and t+4 give counts 1, 2 and 3,
            // and the third is refused with 58 seconds left.
            if(elapsedTimeSinceLastConnection <= BotectPlugin.getIntervalForConnectionsTries()) {
                suspectIP.increaseConnectionsNumber();
            }

            //Method called but Suspect done too many attempts
            if(suspectIP.getConnectionsNumber() >= BotectPlugin.getMaxConnectionsTries()) {
                //Attack is over
                if (elapsedTimeSinceLastConnection > BotectPlugin.getBanDurationWhenAttackDetected()) {
                    // Ban has elapsed: counting restarts and this handshake is let through.
                    suspectIP.resetConnectionsNumber();
                    suspectIP.setTimeOfConnectionTry();
                }
                //Attack continues - disconnect with the remaining ban time
                else {
                    // The timestamp is not refreshed on refusal, so the remaining time counts down
                    // from the last accepted try rather than from this one.
                    long unBanIn = BotectPlugin.getBanDurationWhenAttackDetected() - elapsedTimeSinceLastConnection;
                    BaseComponent kickMessage = new TextComponent(String.format(BotectPlugin.getCustomMessages().get("TryAgainIn"), unBanIn));

                    event.getConnection().disconnect(kickMessage);
                }
            }
            //Call but this is normal flow
            else {
                // The timestamp moves on every accepted try, so the interval is measured between
                // consecutive tries and not from the first one.
                suspectIP.setTimeOfConnectionTry();
                if(elapsedTimeSinceLastConnection > BotectPlugin.getIntervalForConnectionsTries()) {
                    suspectIP.resetConnectionsNumber();
                }
            }
        }
    }
}
