// A stand-in for the downloader library's PRDownloader, written from the app's callers.
package com.downloader;

import android.content.Context;

import com.downloader.httpclient.HttpClient;
import com.downloader.request.DownloadRequest;

/**
 * Entry point: downloads run through clones of the HttpClient given to initialize.
 */
public class PRDownloader {
    private static volatile HttpClient sHttpClient;

    private PRDownloader() {
    }

    public static void initialize(Context context, PRDownloaderConfig config) {
        sHttpClient = config.getHttpClient();
    }

    /**
     * Describes a download of url into dirPath/fileName; build().start(listener) runs it.
     */
    public static DownloadRequest.Builder download(String url, String dirPath, String fileName) {
        return new DownloadRequest.Builder(sHttpClient, url, dirPath, fileName);
    }

    public static Status getStatus(int downloadId) {
        return DownloadRequest.getStatus(downloadId);
    }

    public static void cancel(int downloadId) {
        DownloadRequest.cancel(downloadId);
    }
}
