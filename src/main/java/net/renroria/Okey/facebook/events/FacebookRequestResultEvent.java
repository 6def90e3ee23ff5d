/*
 * Describes a request outcome as one of three result types, with an error message, recipient ids
 * and request id fixed at construction.
 */
package net.renroria.Okey.facebook.events;

import java.util.List;

public class FacebookRequestResultEvent {
    private final ResultType resultType;
    private final String errorMessage;
    private final List<String> toFriends;
    private final String requestId;
    /**
     * Not final and not set by the constructor, so it stays 0 until setRequestCode is called.
     */
    private int requestCode;

    public enum ResultType {
        SUCCESS,
        CANCELLED,
        ERROR
    }

    /**
     * Nothing ties errorMessage to resultType; callers decide which values matter for each type.
     */
    public FacebookRequestResultEvent(ResultType resultType, String errorMessage, List<String> toFriends, String requestId) {
        this.resultType = resultType;
        this.errorMessage = errorMessage;
        this.toFriends = toFriends;
        this.requestId = requestId;
    }

    public ResultType getResultType() {
        return resultType;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public List<String> getToFriends() {
        return toFriends;
    }

    public String getRequestId() {
        return requestId;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }
}
