/*
 * Plain holder whose three public fields callers set and read directly.
 */
package net.renroria.Okey.facebook.events;

public class FacebookRequestDataFetchedEvent {
    public String data;
    public String requestID;
    public boolean success;
}
