package com.prinetix.touchpomarketplace.task;

import android.os.AsyncTask;

import com.prinetix.touchpomarketplace.helper.NetworkingHelper;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks the server for the size of the file at a URL with a HEAD request. The listener hears the
 * Content-Length, or -1 when the server names none, or the failure (non-2xx status, network
 * error, bad URL), on the main thread.
 */
public class ContentLengthTask extends AsyncTask<Void, Void, Long> {

    public interface Listener {
        void onSuccess(long contentLength);

        void onFailure(Throwable throwable);
    }

    private final String mUrl;
    private final Listener mListener;
    private Throwable mFailure;

    public ContentLengthTask(String url, Listener listener) {
        mUrl = url;
        mListener = listener;
    }

    @Override
    protected Long doInBackground(Void... voids) {
        try (Response response = NetworkingHelper.getOkHttpClient()
                .newCall(new Request.Builder().url(mUrl).head().build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + mUrl);
            }
            // Read from the header: OkHttp gives the empty body of a HEAD response the length 0.
            String contentLength = response.header("Content-Length");
            return contentLength == null ? -1L : Long.parseLong(contentLength);
        } catch (Exception e) {
            mFailure = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Long contentLength) {
        if (mFailure != null) {
            mListener.onFailure(mFailure);
        } else {
            mListener.onSuccess(contentLength);
        }
    }
}
