/*
 * An IntentService: requests are queued and handled one at a time on a worker thread, and cancels
 * are also recorded at once from onStartCommand. onHandleIntent copies the response into a .part
 * file, checks the cancelled map before each read, then renames or deletes that file. send reports
 * every outcome as a local broadcast that carries the request's extras.
 */
package com.zenreVex.persibantheme;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time. Broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the request's extras, so
 * AudioCacheService updates the track's state and its download notification.
 */
public class FileDownloader extends IntentService {

    /**
     * A cancel request still passes through the queue, but onHandleIntent returns at once for it.
     */
    private static final String CANCEL = "com.zenreVex.persibantheme.FileDownloader.action.CANCEL";

    // Cancel time by URI: requests made up to that time are cancelled
    private final Map<String, Long> cancelled = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Noted at once, so the download in progress sees it between reads
        if (intent != null && CANCEL.equals(intent.getAction())) {
            // Only the latest cancel time for each URI is kept.
            cancelled.put(intent.getStringExtra("com.zenreVex.persibantheme.extra.FROM_URI"),
                    intent.getLongExtra("com.zenreVex.persibantheme.extra.TIMESTAMP", 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent intent) {
        Long time = cancelled.get(intent.getStringExtra("com.zenreVex.persibantheme.extra.FROM_URI"));
        // A request is cancelled when its URI has a cancel time at or after the request's
        // TIMESTAMP. A request stamped 1000 is stopped by a cancel stamped 1500, while one stamped
        // 2000 is not. A missing timestamp reads as 0.
        return time != null && time >= intent.getLongExtra("com.zenreVex.persibantheme.extra.TIMESTAMP", 0);
    }

    private void send(Intent request, String action, Intent broadcast) {
        broadcast.setAction("com.zenreVex.persibantheme.FileDownloader.broadcast." + action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Added after the action's own extras, so every broadcast also carries FROM_URI, TO_PATH
        // and the request's other extras.
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra("com.zenreVex.persibantheme.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.zenreVex.persibantheme.extra.TO_PATH"));
        // Written beside the target, which appears only when complete
        File part = new File(file.getPath() + ".part");
        // Without OVERWRITE, an existing target is reported DOWNLOADED at once and no connection
        // is made.
        if (!intent.getBooleanExtra("com.zenreVex.persibantheme.extra.OVERWRITE", false) && file.exists()) {
            send(intent, "DOWNLOADED", new Intent());
            return;
        }
        send(intent, "DOWNLOADING", new Intent());
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            try {
                connection.setRequestProperty("Accept", intent.getStringExtra("com.zenreVex.persibantheme.extra.ACCEPT_HEADER"));
                // Any status outside 200 to 299 fails, with the code and reason as the error text.
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.zenreVex.persibantheme.extra.UNACCEPTABLE_MIME_TYPES");
                // Only the part before ';' is compared, so 'audio/mpeg; charset=x' matches
                // 'audio/mpeg'. A missing header or a missing list skips the check.
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                    throw new IOException(type);
                }
                // An unknown length shows no progress bar
                long total = Math.max(connection.getContentLength(), 0);
                long count = 0;
                // Starting at 0 makes the first chunk always send PROGRESS; after that, at most
                // one goes out every 500 ms.
                long shown = 0;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    // The cancel check comes before each read, so a cancel stops the copy within
                    // one 8 KB buffer.
                    while (!isCancelled(intent) && (read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                        count += read;
                        if (System.currentTimeMillis() - shown >= 500) {
                            shown = System.currentTimeMillis();
                            Intent progress = new Intent();
                            progress.putExtra("com.zenreVex.persibantheme.extra.PROGRESS_BYTES", count);
                            progress.putExtra("com.zenreVex.persibantheme.extra.TOTAL_BYTES", total);
                            send(intent, "PROGRESS", progress);
                        }
                    }
                } finally {
                    in.close();
                    out.close();
                }
            } finally {
                connection.disconnect();
            }
            // Checked again because the loop may have ended on a cancel; the partial file is then
            // discarded and never renamed.
            if (isCancelled(intent)) {
                part.delete();
                send(intent, "CANCELLED", new Intent());
            }
            else if (part.renameTo(file)) {
                send(intent, "DOWNLOADED", new Intent());
            }
            else {
                // A failed rename is routed into the catch, so it gets the same cleanup and ERROR
                // broadcast.
                throw new IOException(file.getPath());
            }
        } catch (IOException e) {
            // Also reached for a malformed URL, a refused status or a refused MIME type; the .part
            // file is deleted in every case.
            part.delete();
            Intent error = new Intent();
            error.putExtra("com.zenreVex.persibantheme.extra.ERROR_MESSAGE", getString(R.string.unable_to_download, uri, e.getMessage()));
            send(intent, "ERROR", error);
        }
    }
}
