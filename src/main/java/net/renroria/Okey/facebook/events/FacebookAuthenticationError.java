/*
 * Holds no fields or methods, so only its type carries meaning.
 */
package net.renroria.Okey.facebook.events;

public class FacebookAuthenticationError {
}
