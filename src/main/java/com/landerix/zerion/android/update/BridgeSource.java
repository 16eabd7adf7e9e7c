package com.landerix.zerion.android.update;

import android.app.Application;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.melrano.tor.BridgeList;

/**
 * Where the signed bridge list comes from: live, over Tor from the list's endpoint, or built in,
 * from the copy bundled with the app. Each is a list file and its signature file.
 */
public class BridgeSource {

    /** Base address of the live list; the files below are fetched relative to it. */
    public static final String DEFAULT_ENDPOINT = "https://bridges.zerion.invalid/v1/";

    /** Preferences holding {@link #PREF_ENDPOINT}. */
    public static final String PREFS = "bridge-list";
    /** An endpoint set here is used instead of the one the source was created with. */
    public static final String PREF_ENDPOINT = "endpoint";

    static final String LIST_FILE = "bridge-list.json";
    static final String SIGNATURE_FILE = "bridge-list.json.sig";
    /** Folder of the bundled copy among the app's assets. */
    public static final String ASSETS = "bridges/";

    /** How long the endpoint may take to answer. */
    private static final int TIMEOUT_MS = 60_000;

    /** A list file and its signature file, as fetched. */
    public static class BridgeResult {
        public final byte[] lines;
        public final byte[] signature;

        public BridgeResult(byte[] lines, byte[] signature) {
            this.lines = lines;
            this.signature = signature;
        }
    }

    private final Application app;
    private final SocketFactory torSockets;
    private final String endpoint;

    BridgeSource(Application app, SocketFactory torSockets, String endpoint) {
        this.app = app;
        this.torSockets = torSockets;
        this.endpoint = endpoint;
    }

    public static BridgeSource create(Application app, SocketFactory torSockets, String endpoint) {
        return new BridgeSource(app, torSockets, endpoint);
    }

    /** Fetches the live list and its signature over Tor. */
    public BridgeResult fetchLive() throws IOException {
        // An endpoint stored in the preferences wins over the constructor's. It is read again on
        // every fetch.
        String base = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(PREF_ENDPOINT, endpoint);
        // Files resolve against base: with DEFAULT_ENDPOINT the list is fetched from
        // DEFAULT_ENDPOINT + "bridge-list.json". A base without a trailing slash loses its last
        // path segment.
        return new BridgeResult(get(new URL(new URL(base), LIST_FILE), BridgeList.MAX_FILE_BYTES),
                get(new URL(new URL(base), SIGNATURE_FILE), BridgeList.MAX_SIGNATURE_FILE_BYTES));
    }

    /** Reads the list and its signature bundled with the app. */
    public BridgeResult fetchBuiltIn() throws IOException {
        // Both assets are closed on leaving, including on failure.
        try (InputStream list = app.getAssets().open(ASSETS + LIST_FILE);
                InputStream sig = app.getAssets().open(ASSETS + SIGNATURE_FILE)) {
            return new BridgeResult(read(list, BridgeList.MAX_FILE_BYTES),
                    read(sig, BridgeList.MAX_SIGNATURE_FILE_BYTES));
        }
    }

    /** An HTTP GET through a Tor socket; only a 200 answer gives a body. */
    private byte[] get(URL url, int maxBytes) throws IOException {
        // Only http and https are allowed; anything else fails before a socket is opened.
        boolean https = url.getProtocol().equals("https");
        if (!https && !url.getProtocol().equals("http")) throw new IOException("Not HTTP: " + url);
        // With no port in the URL, https uses 443 and http uses 80.
        int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        // The TCP connection runs through the Tor socket factory, and TLS, when needed, is layered
        // on top of it.
        Socket s = torSockets.createSocket(url.getHost(), port);
        if (https) {
            // autoClose is true, so closing the TLS socket also closes the Tor socket beneath it.
            s = ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(s, url.getHost(), port, true);
        }
        try (Socket socket = s) {
            // The timeout applies to each read. An answer that keeps trickling bytes is never cut
            // off by it.
            socket.setSoTimeout(TIMEOUT_MS);
            OutputStream out = socket.getOutputStream();
            // HTTP/1.0 with Connection: close means the server marks the end of the body by
            // closing. Reading to end of stream then gets the whole answer without chunked
            // encoding.
            out.write(("GET " + url.getFile() + " HTTP/1.0\r\nHost: " + url.getHost()
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            // Headers and body together, within the body's limit plus room for the headers
            byte[] response = read(socket.getInputStream(), maxBytes + 8192);
            String text = new String(response, StandardCharsets.ISO_8859_1);
            int end = text.indexOf("\r\n\r\n");
            // Accepts only a 200 status with a complete header block. (?s) lets .* span the
            // remaining lines.
            if (end < 0 || !text.matches("(?s)HTTP/1\\.[01] 200 .*")) {
                throw new IOException("No list at " + url);
            }
            // For example, a 300-byte response whose blank line starts at index 100 gives a body
            // of 300 - 100 - 4 = 196 bytes.
            byte[] body = new byte[response.length - end - 4];
            System.arraycopy(response, end + 4, body, 0, body.length);
            // Checked again here, because the read limit allowed 8192 extra bytes for the headers.
            if (body.length > maxBytes) throw new IOException("Too large: " + url);
            return body;
        }
    }

    /** Reads the stream to its end, failing once it holds more than the limit. */
    private static byte[] read(InputStream in, int maxBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // The size is checked after each chunk, so at most 4096 bytes beyond the limit are
        // buffered before the read fails.
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
            if (out.size() > maxBytes) throw new IOException("Too large");
        }
        // A stream of exactly maxBytes is accepted.
        return out.toByteArray();
    }
}
