/*
 * Collects log entries on a single daemon thread. custom() stamps the time on the caller's thread
 * and queues append(), which writes one JSON line, trims the file when it is over the limit, and
 * then checks the upload rules. upload() posts the whole file and deletes it on success. On
 * failure it records the queue length, so the count rule waits for a fresh batch. init() must run
 * after the Builder setters and before any entry is kept: it queues a count of the leftover lines,
 * schedules the periodic check and publishes the instance last.
 */
package com.prinetix.touchpomarketplace.helper;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.prinetix.touchpomarketplace.BuildConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * Remote log: entries are queued as JSON lines in a file (oldest dropped past the size limit) and
 * sent in one bulk POST once the count or the interval is reached. Calls before init() are dropped.
 * It logs its own failures with android.util.Log, as Timber would feed them back into it.
 */
public class Loggly {
    private static final String TAG = "Loggly";
    private static final String DEFAULT_ENDPOINT = "https://logs-01.loggly.com";
    /**
     * Indexed by priority minus Log.VERBOSE. With VERBOSE as 2, WARN (5) maps to index 3, "WARN".
     * A priority outside 2 to 7 is written as its number.
     */
    private static final String[] LEVELS = {"VERBOSE", "DEBUG", "INFO", "WARN", "ERROR", "ASSERT"};
    private static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");

    /**
     * volatile because init() writes it on one thread while custom() reads it, without a lock, on
     * any thread.
     */
    private static volatile Loggly sInstance;

    // The file, the date format and the counters are touched only on this one thread.
    private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
        // The thread is named after the tag, and is a daemon so it never keeps the process alive
        // on its own.
        Thread thread = new Thread(r, TAG);
        thread.setDaemon(true);
        return thread;
    });
    private final OkHttpClient mClient = new OkHttpClient();
    /**
     * SimpleDateFormat keeps mutable state, which is why it is used only on the executor thread.
     * The constructor sets UTC, so the literal 'Z' is true.
     */
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    private final Map<String, Object> mDefaultInfo = new LinkedHashMap<>();
    private final File mFile;
    private final String mUrl;
    private final int mUploadLogCount;
    private final long mUploadIntervalMillis;
    private final long mMaxSizeOnDisk;
    /**
     * The number of lines believed to be in the file. It is reset by trim(), upload() and the
     * count task queued by init().
     */
    private int mQueued;
    // Queue length at the last failed upload: the count rule waits for uploadLogCount new entries.
    private int mQueuedAtFailure;
    /**
     * Starts at construction, so the first interval is measured from init().
     */
    private long mLastUploadMillis = System.currentTimeMillis();

    private Loggly(Builder b) {
        // Kept in the app's files directory, so queued entries outlive a restart and init() counts
        // them.
        mFile = new File(b.mContext.getFilesDir(), "loggly_queue.log");
        // The loggly.endpoint property, when set, replaces the default host. The token and tag
        // become path segments of the bulk URL.
        mUrl = System.getProperty("loggly.endpoint", DEFAULT_ENDPOINT) + "/bulk/" + b.mToken + "/tag/" + b.mTag + "/";
        mUploadLogCount = b.mUploadLogCount;
        mUploadIntervalMillis = TimeUnit.SECONDS.toMillis(b.mUploadIntervalSecs);
        mMaxSizeOnDisk = b.mMaxSizeOnDisk;
        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // These fields are copied into every entry, and the entry's own keys are put after them.
        if (b.mAppendDefaultInfo) {
            mDefaultInfo.put("deviceModel", Build.MODEL);
            mDefaultInfo.put("androidSdk", Build.VERSION.SDK_INT);
            mDefaultInfo.put("appVersion", BuildConfig.VERSION_NAME);
            mDefaultInfo.put("appPackage", b.mContext.getPackageName());
        }
    }

    public static Builder with(Context context, String token) {
        return new Builder(context, token);
    }

    public static void w(String tag, String message) {
        custom(Log.WARN, tag, message, null);
    }

    /**
     * Returns silently until init() has published an instance. The time is captured here, so an
     * entry carries the moment of the call, not the moment the executor reaches it.
     */
    public static void custom(int priority, String tag, String message, Throwable t) {
        Loggly loggly = sInstance;
        if (loggly == null) return;
        long time = System.currentTimeMillis();
        loggly.mExecutor.execute(() -> loggly.append(time, priority, tag, message, t));
    }

    private void append(long time, int priority, String tag, String message, Throwable t) {
        try {
            // Each entry starts as a copy of the default fields. timestamp, level, tag and message
            // are then added, and would overwrite a default field of the same name.
            JSONObject entry = new JSONObject(mDefaultInfo)
                    .put("timestamp", mDateFormat.format(time))
                    .put("level", priority >= Log.VERBOSE && priority <= Log.ASSERT ? LEVELS[priority - Log.VERBOSE] : String.valueOf(priority))
                    .put("tag", tag)
                    .put("message", message);
            // Holds the throwable's own text followed by its frames.
            if (t != null) entry.put("stacktrace", t + "\n" + StringHelper.stackTraceAsString(t.getStackTrace()));
            try (BufferedSink sink = Okio.buffer(Okio.appendingSink(mFile))) {
                sink.writeUtf8(entry.toString()).writeUtf8("\n");
            }
            // Counted only after the write succeeded. A failed write throws past this line and
            // leaves the count unchanged.
            mQueued++;
            if (mFile.length() > mMaxSizeOnDisk) trim();
            uploadIfDue();
        } catch (IOException | JSONException e) {
            Log.w(TAG, "Could not queue a log entry", e);
        }
    }

    /** Drops the oldest lines until the file fits within maxSizeOnDisk. */
    private void trim() throws IOException {
        // Drops lines from the oldest, subtracting each line's UTF-8 bytes plus 1 for its newline.
        // Example: with a limit of 100, a 130-byte file and 19-character ASCII lines, two lines go
        // (130 to 110 to 90). It also stops once every line is dropped.
        List<String> lines = readLines();
        long size = mFile.length();
        int drop = 0;
        while (drop < lines.size() && size > mMaxSizeOnDisk) {
            size -= lines.get(drop++).getBytes("UTF-8").length + 1;
        }
        List<String> kept = lines.subList(drop, lines.size());
        // Okio.sink truncates, so the file is rewritten holding only the kept lines.
        try (BufferedSink sink = Okio.buffer(Okio.sink(mFile))) {
            for (String line : kept) sink.writeUtf8(line).writeUtf8("\n");
        }
        // Resynced to the true line count, since trimming removes entries that were counted.
        mQueued = kept.size();
    }

    private void uploadIfDue() {
        // After a failure at 60 queued entries with a count of 50, this rule fires again only at
        // 110. The interval rule still retries meanwhile.
        boolean countReached = mQueued - mQueuedAtFailure >= mUploadLogCount;
        boolean intervalPassed = System.currentTimeMillis() - mLastUploadMillis >= mUploadIntervalMillis;
        // An empty queue never posts, even when the interval has passed.
        if (mQueued > 0 && (countReached || intervalPassed)) upload();
    }

    /** Runs on the executor, so nothing is appended while the request is out: success empties the file. */
    private void upload() {
        // Set before the request, so a failed upload also restarts the interval and is not retried
        // on every entry.
        mLastUploadMillis = System.currentTimeMillis();
        try {
            // One JSON entry per line, in the order they were appended.
            String body = StringHelper.join(readLines(), "\n");
            Request request = new Request.Builder().url(mUrl).post(RequestBody.create(TEXT, body)).build();
            try (Response response = mClient.newCall(request).execute()) {
                // A non-2xx reply is turned into an IOException, so it takes the same path as a
                // network error and the file is kept.
                if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
            }
            // Deleting the file empties the queue. The next append starts a new file.
            mFile.delete();
            mQueued = 0;
            mQueuedAtFailure = 0;
        } catch (IOException e) {
            mQueuedAtFailure = mQueued;
            Log.w(TAG, "Upload failed, the entries stay queued", e);
        }
    }

    /**
     * A missing file reads as an empty list, which happens after a successful upload or on first
     * run.
     */
    private List<String> readLines() throws IOException {
        List<String> lines = new ArrayList<>();
        if (!mFile.exists()) return lines;
        try (BufferedSource source = Okio.buffer(Okio.source(mFile))) {
            for (String line; (line = source.readUtf8Line()) != null; ) lines.add(line);
        }
        return lines;
    }

    /**
     * Setters not called leave 0, false or null. uploadIntervalSecs must be positive, because
     * scheduleWithFixedDelay rejects a delay of 0 and init() would throw before publishing the
     * instance.
     */
    public static class Builder {
        private final Context mContext;
        private final String mToken;
        private String mTag;
        private boolean mAppendDefaultInfo;
        private int mUploadLogCount;
        private int mUploadIntervalSecs;
        private long mMaxSizeOnDisk;

        Builder(Context context, String token) {
            mContext = context;
            mToken = token;
        }

        public Builder tag(String tag) { mTag = tag; return this; }

        public Builder appendDefaultInfo(boolean append) { mAppendDefaultInfo = append; return this; }

        public Builder uploadIntervalLogCount(int count) { mUploadLogCount = count; return this; }

        public Builder uploadIntervalSecs(int secs) { mUploadIntervalSecs = secs; return this; }

        public Builder maxSizeOnDisk(long bytes) { mMaxSizeOnDisk = bytes; return this; }

        /** Counts the entries left on disk by an earlier run and starts the interval timer. */
        public void init() {
            Loggly loggly = new Loggly(this);
            // Queued before any entry can arrive, so the leftover count is in place before the
            // first append() runs.
            loggly.mExecutor.execute(() -> {
                try {
                    loggly.mQueued = loggly.readLines().size();
                } catch (IOException e) {
                    Log.w(TAG, "Could not read the queue", e);
                }
            });
            // The first check comes one interval after init(), and each later one comes one
            // interval after the previous check ends.
            loggly.mExecutor.scheduleWithFixedDelay(loggly::uploadIfDue, mUploadIntervalSecs, mUploadIntervalSecs, TimeUnit.SECONDS);
            // Published last, so custom() only ever sees an instance whose count task is already
            // queued ahead of its entries.
            sInstance = loggly;
        }
    }
}
