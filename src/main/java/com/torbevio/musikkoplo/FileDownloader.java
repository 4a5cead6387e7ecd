/*
 * Downloads one URL to a local path for each intent and reports the progress by broadcasts keyed
 * by FROM_URI. An existing target is kept unless OVERWRITE is set, which gives CANCELLED. A
 * content type starting with any UNACCEPTABLE_MIME_TYPES entry gives ERROR before any byte is
 * written. Otherwise DOWNLOADING is sent, the body is streamed to the file, and DOWNLOADED carries
 * TO_PATH and AUTOPLAY. Any IOException deletes the partial file and sends ERROR with the
 * exception message.
 */
package com.torbevio.musikkoplo;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH and tells how it went with FileDownloader broadcasts.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fromUri = intent.getStringExtra("com.torbevio.musikkoplo.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.torbevio.musikkoplo.extra.TO_PATH");
        final File file = new File(toPath);
        if (file.exists() && !intent.getBooleanExtra("com.torbevio.musikkoplo.extra.OVERWRITE", false)) {
            sendBroadcast(newBroadcast("com.torbevio.musikkoplo.FileDownloader.broadcast.CANCELLED", fromUri));
            return;
        }
        try {
            URLConnection connection = new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.torbevio.musikkoplo.extra.ACCEPT_HEADER"));
            // For an HTTP error status such as 404, HttpURLConnection throws IOException here, so
            // a missing file ends in the catch below.
            try (InputStream in = connection.getInputStream()) {
                final String contentType = connection.getContentType();
                final ArrayList<String> mimeTypes = intent.getStringArrayListExtra("com.torbevio.musikkoplo.extra.UNACCEPTABLE_MIME_TYPES");
                if (contentType != null && mimeTypes != null) {
                    for (String mimeType : mimeTypes) {
                        // This is a prefix match, so the entry "text/html" also rejects
                        // "text/html; charset=utf-8".
                        if (contentType.startsWith(mimeType)) {
                            // Returning here closes the input stream through try-with-resources;
                            // the output file has not been opened yet, so nothing is left on disk.
                            sendError(fromUri, "Unacceptable content type " + contentType);
                            return;
                        }
                    }
                }
                Intent downloading = newBroadcast("com.torbevio.musikkoplo.FileDownloader.broadcast.DOWNLOADING", fromUri);
                downloading.putExtra("com.torbevio.musikkoplo.extra.TO_PATH", toPath);
                sendBroadcast(downloading);
                try (OutputStream out = new FileOutputStream(file)) {
                    final byte[] buffer = new byte[8192];
                    int count;
                    // Copies in 8 KB chunks until read returns -1 at end of stream; a read may
                    // fill only part of the buffer, so only count bytes are written.
                    while ((count = in.read(buffer)) != -1)
                        out.write(buffer, 0, count);
                }
            }
            Intent downloaded = newBroadcast("com.torbevio.musikkoplo.FileDownloader.broadcast.DOWNLOADED", fromUri);
            downloaded.putExtra("com.torbevio.musikkoplo.extra.TO_PATH", toPath);
            downloaded.putExtra("com.torbevio.musikkoplo.extra.AUTOPLAY", intent.getBooleanExtra("com.torbevio.musikkoplo.extra.AUTOPLAY", false));
            sendBroadcast(downloaded);
        }
        catch (IOException e) {
            // Delete the partial file
            file.delete();
            sendError(fromUri, e.getMessage());
        }
    }

    private void sendError(String fromUri, String errorMessage) {
        Intent intent = newBroadcast("com.torbevio.musikkoplo.FileDownloader.broadcast.ERROR", fromUri);
        intent.putExtra("com.torbevio.musikkoplo.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }

    /**
     * Every broadcast gets CATEGORY_DEFAULT and FROM_URI so that receivers can match it to the
     * request.
     */
    private static Intent newBroadcast(String action, String fromUri) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torbevio.musikkoplo.extra.FROM_URI", fromUri);
        return intent;
    }
}
