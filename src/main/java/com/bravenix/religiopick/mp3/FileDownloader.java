package com.bravenix.religiopick.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service that downloads FROM_URI over HTTP to the file TO_PATH, one request at a time. It
 * broadcasts DOWNLOADING, PROGRESS, and then DOWNLOADED, CANCELLED or ERROR, each with the request's
 * extras. A response of an unacceptable type or an HTTP error status ends as ERROR. CANCEL stops the
 * requests for its URI made before it, the running one included.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.bravenix.religiopick.mp3.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.bravenix.religiopick.mp3.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.bravenix.religiopick.mp3.extra.";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    // the time of the last cancel of each URI; requests made up to then are cancelled
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is taken here at once, not queued behind the running download; the CANCEL
        // intent still goes through the queue, where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The cancel time defaults to now, so a CANCEL without TIMESTAMP stops every request
            // for the URI made before it arrived. The map is concurrent because this runs on the
            // main thread while onHandleIntent reads it on the worker thread.
            cancels.put(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"),
                        intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        final Long cancelTime = cancels.get(uri);
        // The comparison is >=, so a cancel stamped in the same millisecond as the request still
        // stops it, while requests made later run.
        return cancelTime != null && cancelTime >= timestamp;
    }

    // a broadcast of this kind with the request's extras
    private Intent reply(String kind, Intent request) {
        final Intent intent = new Intent(BROADCAST_PREFIX + kind);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get every extra of the request, FROM_URI and TO_PATH among them.
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendProgress(Intent request, long bytes, long total) {
        send(reply("PROGRESS", request)
                .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", bytes)
                .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        final String uri = request.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        // A request without TIMESTAMP counts as 0, so any cancel recorded for its URI stops it.
        final long timestamp = request.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0);
        if (isCancelled(uri, timestamp)) {
            cancels.remove(uri);
            send(reply("CANCELLED", request));
            return;
        }
        send(reply("DOWNLOADING", request));

        final File target = new File(request.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        // OVERWRITE defaults to false: an existing target counts as downloaded with no request
        // made.
        if (target.exists() && !request.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false)) {
            // the file is already there, and is kept
            send(reply("DOWNLOADED", request));
            return;
        }
        // The download goes to a side file that takes the target's name only when complete.
        final File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        String error = null;
        boolean cancelled = false;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            final String accept = request.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            String type = connection.getContentType();
            // Parameters are dropped and case is lowered, so "Audio/MPEG; charset=x" compares as
            // "audio/mpeg"; entries of UNACCEPTABLE_MIME_TYPES match only when written in lower
            // case.
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            final List<String> unacceptable = request.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (code < 200 || code > 299) {
                error = "HTTP " + code + " " + connection.getResponseMessage();
            } else if (unacceptable != null && unacceptable.contains(type)) {
                error = "Unacceptable type " + type + ": " + uri;
            } else {
                // getContentLength gives -1 when the size is unknown; total is then 0, which in
                // PROGRESS stands for an unknown size.
                final long total = Math.max(connection.getContentLength(), 0);
                long bytes = 0;
                long reported = SystemClock.uptimeMillis();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    final byte[] buffer = new byte[16384];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        // Checked before each write, so a cancel stops the download once the next
                        // read returns, without writing that buffer.
                        if (isCancelled(uri, timestamp)) {
                            cancelled = true;
                            break;
                        }
                        out.write(buffer, 0, n);
                        bytes += n;
                        // Progress goes out at most once per 500 ms rather than for every 16 KB
                        // buffer.
                        if (SystemClock.uptimeMillis() - reported >= PROGRESS_INTERVAL_MILLIS) {
                            reported = SystemClock.uptimeMillis();
                            sendProgress(request, bytes, total);
                        }
                    }
                }
                if (!cancelled) {
                    // A last report with the final count, sent even if the interval has not
                    // passed, so receivers see the full size.
                    sendProgress(request, bytes, total);
                    // A failed rename ends as ERROR, and the part file is then deleted.
                    if (!part.renameTo(target)) {
                        error = "Unable to write " + target;
                    }
                }
            }
        } catch (IOException e) {
            // Any network or file failure, a timeout included, ends as ERROR carrying the
            // exception's text.
            error = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (cancelled) {
            // On cancel and error only the part file is removed; the target is left as it was.
            part.delete();
            cancels.remove(uri);
            send(reply("CANCELLED", request));
        } else if (error != null) {
            part.delete();
            send(reply("ERROR", request).putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", error));
        } else {
            send(reply("DOWNLOADED", request));
        }
    }
}
