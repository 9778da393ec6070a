// A stand-in for the downloader library's PRDownloaderConfig, written from the app's callers.
package com.downloader;

import com.downloader.httpclient.HttpClient;

/**
 * Holds the HttpClient that every download clones.
 */
public class PRDownloaderConfig {
    private final HttpClient mHttpClient;

    private PRDownloaderConfig(HttpClient httpClient) {
        mHttpClient = httpClient;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public HttpClient getHttpClient() {
        return mHttpClient;
    }

    public static class Builder {
        private HttpClient mHttpClient;

        public Builder setHttpClient(HttpClient httpClient) {
            mHttpClient = httpClient;
            return this;
        }

        public PRDownloaderConfig build() {
            return new PRDownloaderConfig(mHttpClient);
        }
    }
}
