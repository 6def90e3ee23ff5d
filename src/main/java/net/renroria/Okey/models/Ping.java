package net.renroria.Okey.models;

/**
 * A keep-alive message. The server echoes the client's ping, so time is the client's sending time;
 * Long.MIN_VALUE means the ping carried no time.
 */
public class Ping {
    public long counter;
    public long time = Long.MIN_VALUE;
}
