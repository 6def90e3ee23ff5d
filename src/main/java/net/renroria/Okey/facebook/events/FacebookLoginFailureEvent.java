/*
 * Wraps one error message string, fixed at construction and read back through a single getter.
 */
package net.renroria.Okey.facebook.events;

public class FacebookLoginFailureEvent {
    private String errorMessage;

    public FacebookLoginFailureEvent(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
