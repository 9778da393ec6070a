// A stand-in for the downloader library's DownloadRequest, written from the app's callers.
package com.downloader.request;

import android.os.Handler;
import android.os.Looper;

import com.downloader.Error;
import com.downloader.OnDownloadListener;
import com.downloader.Status;
import com.downloader.httpclient.HttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One download of a URL into a file, run on a background thread through a clone of the configured
 * HttpClient. Its listener hears the result on the main thread, unless it was cancelled first.
 */
public class DownloadRequest {
    /** Every started request by id. Finished ones stay, so their status can still be read. */
    private static final Map<Integer, DownloadRequest> REQUESTS = new ConcurrentHashMap<>();
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

    private final HttpClient mHttpClient;
    private final String mUrl;
    private final File mFile;
    private final int mDownloadId;
    private OnDownloadListener mListener;
    private Status mStatus = Status.QUEUED;

    private DownloadRequest(HttpClient httpClient, String url, String dirPath, String fileName) {
        mHttpClient = httpClient;
        mUrl = url;
        mFile = new File(dirPath, fileName);
        // The id depends only on the URL and the file, so an id stored before a restart never
        // names another file's download.
        mDownloadId = (url + '\n' + mFile.getAbsolutePath()).hashCode();
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Queues the download and returns its id. A request still known under the same id is
     * cancelled and replaced.
     */
    public int start(OnDownloadListener listener) {
        mListener = listener;
        DownloadRequest previous = REQUESTS.put(mDownloadId, this);
        if (previous != null) {
            previous.cancel();
        }
        EXECUTOR.execute(this::download);
        return mDownloadId;
    }

    public static Status getStatus(int downloadId) {
        DownloadRequest request = REQUESTS.get(downloadId);
        return request == null ? Status.UNKNOWN : request.status();
    }

    /**
     * Marks the download cancelled: its thread stops at the next chunk and its listener hears
     * nothing more. The partial file is left to the caller.
     */
    public static void cancel(int downloadId) {
        DownloadRequest request = REQUESTS.get(downloadId);
        if (request != null) {
            request.cancel();
        }
    }

    private synchronized Status status() {
        return mStatus;
    }

    private synchronized void cancel() {
        mStatus = Status.CANCELLED;
    }

    /** Moves to the given status unless cancelled, and tells whether it moved. */
    private synchronized boolean moveTo(Status status) {
        if (mStatus == Status.CANCELLED) {
            return false;
        }
        mStatus = status;
        return true;
    }

    private void download() {
        if (!moveTo(Status.RUNNING)) {
            return;
        }
        HttpClient client = mHttpClient.clone();
        try {
            client.connect(this);
            int code = client.getResponseCode();
            if (code < 200 || code > 299) {
                finish(Status.FAILED, new Error(true, false, new IOException("HTTP " + code + " for " + mUrl)));
                return;
            }
            try (InputStream in = client.getInputStream(); OutputStream out = new FileOutputStream(mFile)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (status() == Status.CANCELLED) {
                        return;
                    }
                    out.write(buffer, 0, read);
                }
            }
            finish(Status.COMPLETED, null);
        } catch (Exception e) {
            finish(Status.FAILED, new Error(false, e instanceof IOException, e));
        } finally {
            client.close();
        }
    }

    /** A null error means success. Nothing is delivered if the download was cancelled meanwhile. */
    private void finish(Status status, Error error) {
        if (!moveTo(status)) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (status() == Status.CANCELLED) {
                return;
            }
            if (error == null) {
                mListener.onDownloadComplete();
            } else {
                mListener.onError(error);
            }
        });
    }

    public static class Builder {
        private final HttpClient mHttpClient;
        private final String mUrl;
        private final String mDirPath;
        private final String mFileName;

        public Builder(HttpClient httpClient, String url, String dirPath, String fileName) {
            mHttpClient = httpClient;
            mUrl = url;
            mDirPath = dirPath;
            mFileName = fileName;
        }

        public DownloadRequest build() {
            return new DownloadRequest(mHttpClient, mUrl, mDirPath, mFileName);
        }
    }
}
