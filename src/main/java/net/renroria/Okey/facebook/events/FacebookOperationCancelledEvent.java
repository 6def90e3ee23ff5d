package net.renroria.Okey.facebook.events;

/**
 * With no state, the type alone signals the cancellation.
 */
public class FacebookOperationCancelledEvent {
    // No methods and fields. Just a flag to indicate that the user has canceled
    // a Facebook operation.
}
