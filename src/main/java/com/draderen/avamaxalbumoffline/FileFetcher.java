package com.draderen.avamaxalbumoffline;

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
 * Fetches a URI into a file with an HTTP GET, reporting its progress to a FetchListener.
 */
public class FileFetcher {

    public interface FetchListener {
        /**
         * How many more bytes arrive between two onProgress calls.
         */
        int getBufferSize();

        /**
         * Returns true to stop the fetch.
         */
        boolean onProgress(long nowBytes);

        /**
         * The length of the body, or 0 when the server does not tell it.
         */
        void setTotalBytes(long totalBytes);
    }

    /**
     * Sends acceptHeader as the Accept header and refuses a response whose content type is listed
     * in unacceptableMimeTypes. onProgress is called each time getBufferSize() more bytes have
     * arrived and once at the end; when it returns true the fetch stops and the partial file is
     * deleted, as it is when the transfer fails.
     */
    public static void fetch(String uri, File to, String acceptHeader, Collection<String> unacceptableMimeTypes, FetchListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            InputStream in = connection.getInputStream();
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    in.close();
                    throw new IOException("Unacceptable content type " + mimeType + " from " + uri);
                }
            }
            listener.setTotalBytes(Math.max(0, connection.getContentLengthLong()));

            boolean complete = false;
            try (OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[8192];
                long nowBytes = 0;
                long reportedBytes = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    nowBytes += count;
                    if (nowBytes - reportedBytes >= listener.getBufferSize()) {
                        reportedBytes = nowBytes;
                        if (listener.onProgress(nowBytes)) {
                            return;
                        }
                    }
                }
                complete = reportedBytes == nowBytes || !listener.onProgress(nowBytes);
            } finally {
                in.close();
                if (!complete) {
                    to.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
