/*
 * Runs each request on a blocking HttpURLConnection. resolve builds the URL from the API base,
 * open sets the timeouts and the optional bearer token, and sendRequest writes the body and reads
 * the answer as UTF-8 text. Every connection in flight stays in running until it finishes. reset
 * bumps generation and disconnects those connections, and sendRequest turns the IOException that
 * follows into a CancellationException. The locked flag refuses new requests until unlock, except
 * those sent with whileLocked.
 */
package se.prirevo.app.network;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CancellationException;

import se.prirevo.app.R;
import se.prirevo.app.util.CoinBalance;

/**
 * The app's HTTP transport (ServerHelper and DownloadTask). A null body sends a GET, any other a
 * POST with a JSON body. Authenticated requests carry the stored user token. A non-2xx answer
 * throws HttpException with its status and body. reset cancels the requests in flight and can hold
 * new ones until an account action succeeds (unlock).
 */
public class RequestHelper {

    /**
     * Used as both the connect and the read timeout, so a connect, or a single read, that stalls
     * for 15 seconds fails the request.
     */
    private static final int TIMEOUT_MS = 15000;
    /**
     * Holds the connections in flight so that reset can disconnect them. Each request removes its
     * own connection in finally.
     */
    private static final Set<HttpURLConnection> running = Collections.synchronizedSet(new HashSet<HttpURLConnection>());
    /**
     * Bumped by each reset. A request compares it with the value it started with, which tells a
     * failure caused by reset apart from an ordinary one.
     */
    private static volatile int generation;
    /**
     * Set by reset(true) and cleared only by unlock.
     */
    private static volatile boolean locked;

    /**
     * Same as the four-argument form with withAuth true.
     */
    public static String sendRequest(Context context, String url, String body) throws IOException, HttpException {
        return sendRequest(context, url, body, true);
    }

    /**
     * Not sent while requests are held, and asks for no token refresh.
     */
    public static String sendRequest(Context context, String url, String body, boolean withAuth) throws IOException, HttpException {
        return sendRequest(context, url, body, withAuth, false, false, false);
    }

    /**
     * @param whileLocked   sent even while requests are held after reset (the account actions)
     * @param refreshToken  asks the server for a new user token
     * @param unused        the only caller passes false; its meaning is not known
     */
    public static String sendRequest(Context context, String url, String body, boolean withAuth,
            boolean whileLocked, boolean refreshToken, boolean unused) throws IOException, HttpException {
        // Checked once, before opening. A reset(true) that comes later cancels this request
        // through generation instead.
        if (locked && !whileLocked) {
            throw new CancellationException("requests are held until the next account action");
        }
        // Read before the connection opens, so any IOException after a reset that happens from
        // here on is reported as a cancellation.
        int started = generation;
        HttpURLConnection connection = open(context, resolve(context, url), withAuth);
        // Registered before any I/O, so reset can disconnect it in the middle of a write or a
        // read. Opening the connection does not connect it.
        running.add(connection);
        try {
            if (refreshToken) {
                connection.setRequestProperty("X-Refresh-Token", "true");
            }
            // POST is chosen only because a body is present, so an empty string still sends a POST
            // with zero bytes.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Writing makes the connection, and closing the stream ends the body before the
                // answer is read.
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // For a GET, the connection is made here.
            int status = connection.getResponseCode();
            // Only 200 to 299 count as success. Any other status, such as 404, throws
            // HttpException with the status and the error body.
            if (status < 200 || status > 299) {
                // getErrorStream can be null when there is no body, and read then gives an empty
                // string.
                String errorBody = read(connection.getErrorStream());
                throw new HttpException("HTTP " + status + " for " + url, errorBody, status);
            }
            // Decoded as UTF-8, whatever charset the server declares.
            return read(connection.getInputStream());
        } catch (IOException e) {
            if (started != generation) {
                throw new CancellationException("request cancelled by reset");
            }
            throw e;
        } finally {
            running.remove(connection);
            connection.disconnect();
        }
    }

    /**
     * Opens a connection to a full URL (package downloads); the caller connects and reads it.
     */
    public static HttpURLConnection openConnection(Context context, String url, boolean withAuth) throws IOException {
        return open(context, resolve(context, url), withAuth);
    }

    /**
     * Lets new requests through again. generation is left as it is, so requests already cancelled
     * stay cancelled.
     */
    public static void unlock() {
        locked = false;
    }

    /**
     * Cancels every request in flight; with hold, new ones wait for unlock().
     */
    static void reset(boolean hold) {
        // The lock is set before generation is bumped, so a request that checks the lock after
        // this line is refused.
        if (hold) locked = true;
        // Every request that started earlier now maps its next IOException to a cancellation.
        generation++;
        // Iterating a synchronizedSet requires holding its lock. Requests that finish meanwhile
        // wait in running.remove until the loop ends.
        synchronized (running) {
            for (HttpURLConnection connection : running) {
                connection.disconnect();
            }
        }
    }

    /**
     * Relative paths are resolved against the api_base_url resource, and an absolute url passes
     * through unchanged. With a base ending in /api/, "v1/x" gives .../api/v1/x, while "/v1/x"
     * replaces the base's whole path.
     */
    private static String resolve(Context context, String url) throws IOException {
        ApiUrls.init(context);
        return new URL(new URL(context.getString(R.string.api_base_url)), url).toString();
    }

    private static HttpURLConnection open(Context context, String url, boolean withAuth) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // The token is read from storage on each request, so a token that is saved or cleared
        // takes effect on the next one.
        String token = CoinBalance.getUserToken(context);
        // A null or empty token sends no Authorization header, even when withAuth is true.
        if (withAuth && !TextUtils.isEmpty(token)) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        return connection;
    }

    private static String read(InputStream is) throws IOException {
        // A missing stream reads as an empty body instead of failing.
        if (is == null) {
            return "";
        }
        try (InputStream in = is) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The bytes are collected first and decoded once, so a multibyte character split
            // across two buffer reads is still decoded whole.
            return out.toString("UTF-8");
        }
    }
}
