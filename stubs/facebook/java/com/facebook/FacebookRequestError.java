// Stand-in for the Facebook SDK's FacebookRequestError (sign-in service, not rebuilt): the error
// a Graph request answers with.
package com.facebook;

public class FacebookRequestError {
	private final int errorCode;
	private final String errorMessage;
	private final FacebookException exception;

	FacebookRequestError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.exception = new FacebookException(errorMessage);
	}

	public FacebookException getException() {
		return exception;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	@Override
	public String toString() {
		return "FacebookRequestError{errorCode: " + errorCode + ", errorMessage: " + errorMessage + "}";
	}
}
