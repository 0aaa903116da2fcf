/*
 * The fetch runs in doInBackground, and onPostExecute reports the outcome. The status page address
 * is built from the stream's scheme and authority, its body is read whole, and seven
 * comma-separated fields are parsed into a LoadResult. Every failure sets error and returns null.
 * The uri and error fields carry the outcome from the fetch to the report, where onError receives
 * them and onResult then gets LoadResult.empty().
 */
package com.zenreVex.persibantheme;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's statistics from its server's status page (/7.html: current listeners,
 * status, peak, max and unique listeners, bitrate and the song title, comma separated).
 */
public class StreamInfoTask extends MetadataTask<String, LoadResult> {
	/** The server could not be reached: the stream is not asked again. */
	static final int ERROR_CONNECTION = -1;
	/** The server answered with an error status, which may pass. */
	static final int ERROR_STATUS = -2;
	/** The server gave no statistics page: the stream is not asked again. */
	static final int ERROR_NOT_STATISTICS = -3;

	public interface DownloadCallback {
		void onResult(LoadResult result);

		/** Tells a failure for the stream's uri; onResult then gets the empty result. */
		void onError(String uri, int code);
	}

	private final DownloadCallback callback;
	private String uri;
	private int error;

	public StreamInfoTask(DownloadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected LoadResult doInBackground(String... uris) {
		// Only the first uri passed to execute is used.
		uri = uris[0];
		Uri stream = Uri.parse(uri);
		HttpURLConnection connection = null;
		try {
			URL page = new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			// Servers give the statistics page to browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Ten seconds each for connecting and reading. A timeout is an IOException, so a
			// silent server ends as ERROR_CONNECTION instead of hanging.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// getResponseCode can itself throw an IOException, which also ends as
			// ERROR_CONNECTION.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				error = ERROR_STATUS;
				return null;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				// Cancelling stops the read early, but the partial body is still parsed.
				for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
					body.write(buffer, 0, n);
				}
			}
			return parse(body.toString("UTF-8"));
		} catch (IOException e) {
			error = ERROR_CONNECTION;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private LoadResult parse(String html) {
		// Removes everything up to and including <body> and from </body> on, and (?s) lets this
		// cross line breaks. For example, "<html><body>12,1,40,500,9,128,Persib
		// Live</body></html>" leaves "12,1,40,500,9,128,Persib Live". A page without these tags is
		// kept whole.
		String text = html.replaceAll("(?s).*<body>|</body>.*", "").trim();
		// The limit of 7 keeps commas inside the title, so "…,128,A, B" gives the title "A, B".
		String[] fields = text.split(",", 7);
		// Fewer than seven fields throws ArrayIndexOutOfBoundsException, and a field that is not a
		// number throws NumberFormatException. Both are RuntimeExceptions and end as
		// ERROR_NOT_STATISTICS.
		try {
			LoadResult result = new LoadResult();
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.status = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.uniqueListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
			result.streamTitle = fields[6].trim();
			return result;
		} catch (RuntimeException e) {
			error = ERROR_NOT_STATISTICS;
			return null;
		}
	}

	@Override
	protected void onPostExecute(LoadResult result) {
		// onError always comes before onResult, so the callback has recorded the failure before it
		// shows the empty result.
		if (result == null) {
			callback.onError(uri, error);
		}
		callback.onResult(result != null ? result : LoadResult.empty());
	}
}
