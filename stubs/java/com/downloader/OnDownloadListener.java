// A stand-in for the downloader library's OnDownloadListener, written from the app's callers.
package com.downloader;

/**
 * Hears the end of a download on the main thread. A cancelled download calls neither method.
 */
public interface OnDownloadListener {
    void onDownloadComplete();

    void onError(Error error);
}
