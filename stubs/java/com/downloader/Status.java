// A stand-in for the downloader library's Status, written from the app's callers.
package com.downloader;

/**
 * State of a download id. UNKNOWN is for ids the downloader does not know. Nothing pauses a
 * download, so PAUSED is never reached; DownloadService still names it.
 */
public enum Status {
    UNKNOWN, QUEUED, RUNNING, PAUSED, COMPLETED, CANCELLED, FAILED
}
