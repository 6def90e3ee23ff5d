/*
 * Pairs an error message with a user action message id and a request id, all set only in the
 * constructor since no setters exist, and read back through getters.
 */
package net.renroria.Okey.facebook.events;

public class FacebookErrorEvent {
    private String errorMessage;
    private int userActionMessageId;
    private int requestId;

    public FacebookErrorEvent(String errorMessage, int userActionMessageId, int requestId) {
        this.errorMessage = errorMessage;
        this.userActionMessageId = userActionMessageId;
        this.requestId = requestId;
    }

    public String getErrorMessage() {
        return errorMessage;
    }


    public int getRequestId() {
        return requestId;
    }

    /**
     * Prints the message and user action id but leaves out requestId.
     */
    @Override
    public String toString() {
        return "FacebookErrorEvent{" +
                "errorMessage='" + errorMessage + '\'' +
                ", userActionMessageId=" + userActionMessageId +
                '}';
    }

    public int userActionMessageId() {
        return userActionMessageId;
    }
}
