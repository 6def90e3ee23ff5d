package net.renroria.Okey.facebook.events;

/**
 * Event posted when the user is logged out of Facebook.
 */
public class FacebookLogoutEvent {

}
