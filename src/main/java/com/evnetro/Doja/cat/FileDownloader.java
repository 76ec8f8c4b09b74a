/*
 * An IntentService that handles one download request at a time on its worker thread. It opens the
 * url, rejects non-2xx replies and refused MIME types, and streams the body into a .part file
 * beside the target. It then renames that file over the target. Each step is announced by a local
 * broadcast that copies the request's extras, so a receiver can match an answer to its request by
 * FROM_URI or TO_PATH.
 */
package com.evnetro.Doja.cat;

import android.app.IntentService;
import android.content.Context;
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
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP(S) into TO_PATH, replacing a file there, and broadcasts
 * DOWNLOADING, PROGRESS while it copies, then DOWNLOADED or ERROR (ERROR_MESSAGE). A failed
 * download leaves no file behind. Every broadcast carries all the request's extras.
 */
public class FileDownloader extends IntentService {
	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Sends action with all the extras of the request it answers. The saver, the loader and the
	 * updater answer this way too.
	 */
	static void broadcast(Context context, Intent request, String action) {
		Intent intent = new Intent(action);
		// A filter matches only if it lists every category the intent carries, so receivers must
		// include CATEGORY_DEFAULT.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	private void broadcastProgress(Intent request, long downloaded, long total) {
		// Copies the request so the progress extras do not pile up on the original intent, which
		// later broadcasts reuse.
		Intent progress = new Intent(request);
		progress.putExtra("com.evnetro.Doja.cat.extra.PROGRESS_BYTES", downloaded);
		progress.putExtra("com.evnetro.Doja.cat.extra.TOTAL_BYTES", total);
		broadcast(this, progress, "com.evnetro.Doja.cat.FileDownloader.broadcast.PROGRESS");
	}

	private void broadcastError(Intent request, String message) {
		Intent error = new Intent(request);
		error.putExtra("com.evnetro.Doja.cat.extra.ERROR_MESSAGE", message);
		broadcast(this, error, "com.evnetro.Doja.cat.FileDownloader.broadcast.ERROR");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String url = intent.getStringExtra("com.evnetro.Doja.cat.extra.FROM_URI");
		final String path = intent.getStringExtra("com.evnetro.Doja.cat.extra.TO_PATH");
		final String accept = intent.getStringExtra("com.evnetro.Doja.cat.extra.ACCEPT_HEADER");
		final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.evnetro.Doja.cat.extra.UNACCEPTABLE_MIME_TYPES");

		// Sent before the connection opens, so a receiver hears DOWNLOADING even for a download
		// that then fails.
		broadcast(this, intent, "com.evnetro.Doja.cat.FileDownloader.broadcast.DOWNLOADING");

		// Copied next to the target and moved over it when complete.
		final File partFile = new File(path + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(url).openConnection();
			if (accept != null) { connection.setRequestProperty("Accept", accept); }
			// getResponseCode performs the request, and a failure to connect throws IOException
			// into the catch below.
			final int code = connection.getResponseCode();
			// Any code outside 200 to 299, such as 404, becomes an ERROR naming the code, message
			// and url; no part file exists yet at this point.
			if (code < 200 || code > 299) {
				broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
				return;
			}
			final String contentType = connection.getContentType();
			// Only the media type is compared, so "Text/HTML; charset=utf-8" becomes "text/html".
			// A missing header gives "", which matches only if the list holds an empty string.
			final String mimeType = (contentType != null) ? contentType.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
			if (unacceptable != null && unacceptable.contains(mimeType)) {
				broadcastError(intent, "Unacceptable content type " + mimeType + ": " + url);
				return;
			}

			// getContentLengthLong is -1 when the server sends no length, and that -1 is passed on
			// as TOTAL_BYTES.
			final long total = connection.getContentLengthLong();
			long downloaded = 0, lastProgressTime = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, count);
					downloaded += count;
					// at most four progress broadcasts a second
					if (SystemClock.uptimeMillis() - lastProgressTime >= 250) {
						lastProgressTime = SystemClock.uptimeMillis();
						broadcastProgress(intent, downloaded, total);
					}
				}
			}
			// The throttle may have skipped the last chunks, so a final PROGRESS after the loop
			// always reports the full count.
			broadcastProgress(intent, downloaded, total);
			// A false from renameTo is turned into an IOException, so the catch deletes the part
			// file and reports ERROR.
			if (partFile.renameTo(new File(path)) == false) { throw new IOException("Unable to write " + path); }

			broadcast(this, intent, "com.evnetro.Doja.cat.FileDownloader.broadcast.DOWNLOADED");
		} catch (IOException e) {
			// Removes a partly written copy. A file already at the target path is never touched
			// before the rename, so a failure leaves it as it was.
			partFile.delete();
			broadcastError(intent, e.toString());
		} finally {
			// Runs on every path, including the early returns after an ERROR.
			if (connection != null) { connection.disconnect(); }
		}
	}
}
