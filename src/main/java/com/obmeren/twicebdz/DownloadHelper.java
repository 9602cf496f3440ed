package com.obmeren.twicebdz;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file over HTTP(S), telling a Listener the size and the progress; the
 * listener can cancel.
 */
public final class DownloadHelper {
	private static final int TIMEOUT_MS = 30000;

	public interface Listener {
		/** Bytes between two onProgress calls. */
		int getChunkSize();

		/** The length the server announced, -1 when unknown. */
		void setTotalBytes(long bytes);

		/** Returns true to cancel the download. */
		boolean onProgress(long bytesDownloaded);
	}

	private DownloadHelper() {
	}

	/**
	 * Downloads uri into file, sending acceptHeader as Accept. A non-2xx answer, an answer whose MIME
	 * type is unacceptable, or a failed transfer throws IOException. The body goes to a ".part" file
	 * that replaces file only when complete, so a failed or cancelled download leaves file as it was.
	 */
	public static void downloadFileToFile(String uri, File file, String acceptHeader,
			Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		File part = new File(file.getPath() + ".part");
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int code = connection.getResponseCode();
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " for " + uri);
			}
			String type = connection.getContentType();
			String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
			if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
				throw new IOException("Unacceptable type " + mimeType + " for " + uri);
			}
			listener.setTotalBytes(connection.getContentLength());
			if (copy(connection.getInputStream(), part, listener) && !part.renameTo(file)) {
				throw new IOException("Unable to write " + file);
			}
		} finally {
			connection.disconnect();
			part.delete();
		}
	}

	/** Copies in to file, calling onProgress about every chunk; false when the listener cancelled. */
	private static boolean copy(InputStream in, File file, Listener listener) throws IOException {
		try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			long done = 0;
			long reported = 0;
			for (int n; (n = input.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
				done += n;
				if (done - reported >= listener.getChunkSize()) {
					reported = done;
					if (listener.onProgress(done)) {
						return false;
					}
				}
			}
		}
		return true;
	}
}
