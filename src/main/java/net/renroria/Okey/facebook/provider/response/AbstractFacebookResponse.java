/*
 * Base result holder for Facebook calls: subclasses fill a payload on success, or an exception and
 * an optional request error on failure, and success depends only on whether an exception is set.
 */
package net.renroria.Okey.facebook.provider.response;

import com.facebook.FacebookRequestError;

public abstract class AbstractFacebookResponse {

    private static final String NO_ERROR = "NO_ERROR";

    Exception exception;
    FacebookRequestError facebookRequestError;


    public boolean isSuccessful() {
        return exception == null;
    }

    public Exception getException() {
        return exception;
    }

    public FacebookRequestError getError() {
        return facebookRequestError;
    }

    public String getErrorMessage() {
        // Prefers the request error's text, then the exception message, then the NO_ERROR marker.
        return facebookRequestError != null ? facebookRequestError.toString() : exception != null ? exception.getMessage() : NO_ERROR;
    }

    protected void setError(FacebookRequestError facebookRequestError) {
        this.facebookRequestError = facebookRequestError;
        this.exception = facebookRequestError.getException();
        // The error must be non-null, and a missing exception is replaced so isSuccessful still
        // turns false.
        if (exception == null) {
            exception = new RuntimeException("There is no exception instance in facebook error");
        }
    }
}
