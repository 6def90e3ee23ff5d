package net.renroria.Okey.facebook.events;

/**
 * Event posted when initialization of Facebook SDK is successfully completed.
 */
public class FacebookInitializeCompleted {

}
