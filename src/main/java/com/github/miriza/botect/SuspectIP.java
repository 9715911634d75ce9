/*
 * Holds the handshake state for one IP: a try counter that starts at 1 and the time of the last
 * accepted try in whole epoch seconds, which the listener compares against the configured interval
 * and ban duration.
 */
package com.github.miriza.botect;

import java.time.Instant;

public class SuspectIP {
    private String IP;
    private int connectionsNumber;
    private long timeOfLastConnectionTry;

    public SuspectIP(String IP) {
        this.IP = IP;
        connectionsNumber = 1;
        timeOfLastConnectionTry = Instant.now().getEpochSecond();
    }

    public String getIP() {
        return IP;
    }

    public int getConnectionsNumber() { return connectionsNumber; }

    public void increaseConnectionsNumber() { connectionsNumber++; }

    /**
     * Resets to 1, not 0, because the handshake that triggers the reset counts as a try itself.
     */
    public void resetConnectionsNumber() { connectionsNumber = 1; }

    public long getTimeOfLastConnectionTry() { return timeOfLastConnectionTry; }

    public void setTimeOfConnectionTry() { this.timeOfLastConnectionTry = Instant.now().getEpochSecond(); }

    @Override
    public String toString() { return "IP: " + IP + " Tries: " + connectionsNumber + " LastTry:" + timeOfLastConnectionTry; }
}
