// A stand-in for the downloader library's Error, written from the app's callers.
package com.downloader;

/**
 * Why a download failed: a non-2xx HTTP status (server error), an IOException (connection error),
 * or another exception (neither flag).
 */
public class Error {
    private final boolean mServerError;
    private final boolean mConnectionError;
    private final Exception mException;

    public Error(boolean serverError, boolean connectionError, Exception exception) {
        mServerError = serverError;
        mConnectionError = connectionError;
        mException = exception;
    }

    public boolean isServerError() {
        return mServerError;
    }

    public boolean isConnectionError() {
        return mConnectionError;
    }

    public Exception getException() {
        return mException;
    }
}
