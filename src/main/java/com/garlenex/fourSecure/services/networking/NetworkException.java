package com.garlenex.fourSecure.services.networking;

/**
 * A failed server request. Written in Java so that Kotlin callers read errorMessage as a property
 * while ServerApiNetworkException overrides getErrorMessage() with localized text.
 */
public class NetworkException extends Exception {

    public NetworkException(String message) {
        super(message);
    }

    /**
     * The text to show for this failure: here the message it was built with.
     */
    public String getErrorMessage() {
        String message = getMessage();
        return message != null ? message : "";
    }
}
