/*
 * Looks up a stream's status by fetching its server's status page, reading the whole body as UTF-8
 * and handing it to TrackMetadata.parseStatusLine. An error status, or a page that yields no
 * metadata, ends in NoInfoException, while connection and read failures leave as IOException.
 */
package com.obmeren.twicebdz;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTcast server's 7.html page (at the root of the
 * stream's host and port).
 */
public class HtmlMetadataTask extends MetadataTask<String> {

    public HtmlMetadataTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    Object lookUp(String streamUrl) throws IOException, NoInfoException {
        URL page = new URL(new URL(streamUrl), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // SHOUTcast answers browsers with HTML only; it wants a browser-like agent.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            if (connection.getResponseCode() / 100 != 2) {
                throw new NoInfoException("HTTP " + connection.getResponseCode() + " for " + page);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            int count;
            // Cancellation stops reading early, and the partial body is still parsed.
            while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                body.write(buffer, 0, count);
            }
            TrackMetadata metadata = TrackMetadata.parseStatusLine(body.toString("UTF-8"));
            if (metadata == null) {
                throw new NoInfoException("No stream status at " + page);
            }
            return metadata;
        } finally {
            connection.disconnect();
        }
    }
}
