/*
 * Fetches JSON from an HTTP URL or from a file under the resource directory, picks one string out
 * of it by a path of keys and "[n]" indexes, and exposes that string as the node's text. Each
 * fetch is posted on a main-looper handler and runs as an AsyncTask on the thread pool. The result
 * comes back through the callback into onDataReceived on the main thread. onDataReceived sets the
 * text and then reschedules, retries or stops. reset cancels the pending post, and dispatchInput
 * asks for an immediate fetch.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.map.node;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.custom.TimeRounding;
import se.prirevo.engine.utils.PrireVoLog;
import se.prirevo.engine.utils.UrlUtils;

/**
 * DataRef which fetches JSON data from an url or local resource file.
 */
public class JsonSourceNode extends StringNode
{
    /**
     * Upper bound on the retry delay after a failed fetch, and the retry delay itself when there
     * is no interval source.
     */
    private static final long MAX_FILL_INTERVAL_MS = 10 * 60 * 1000; // Ten minutes.

    private Handler handler;
    private Runnable refreshTask;

    private final TimeRounding intervalSource;
    /**
     * Uptime in milliseconds at which the next posted fetch is due; cancelRefresh does not clear
     * it, so a later scheduleFetch still waits for it.
     */
    private long nextFetchTime = 0;
    private final String[] sources;

    /**
     * Runs from the task's onPostExecute, so onDataReceived is always called on the main thread.
     */
    private final JsonLoadCallback callback = new JsonLoadCallback() {
        @Override
        public void onLoaded(String result) {
            onDataReceived(result);
        }
    };
    private final String defaultValue;
    private final boolean isUrl;

    /**
     * Initializes the DataRef.
     *
     * @param resourceDir
     *         The current resource directory (provided by environment).
     * @param source
     *         The source URL, or a file path relative to the resource directory.
     * @param extras
     *         Path elements used to pick a value out of the loaded JSON data.
     * @param intervalSource
     *         The {@link TimeRounding} which adjust the server polling rate of the node.
     */
    public JsonSourceNode(String resourceDir, String source, String[] extras, String defaultText, TimeRounding intervalSource) {
        super(defaultText != null ? defaultText : "");
        this.defaultValue = defaultText != null ? defaultText : "";
        this.intervalSource = intervalSource;
        // Non-HTTP sources are read as files relative to the resource directory; extras must be
        // non-null because its length sizes the array.
        if (UrlUtils.isHttpUrl(source)) {
            isUrl = true;
        } else {
            isUrl = false;
            source = resourceDir + "/" + source;
        }
        // Example: source "data.json" with extras {"items", "[0]", "name"} gives {resourceDir +
        // "/data.json", "items", "[0]", "name"}, which become the AsyncTask parameters.
        sources = new String[extras.length + 1];
        sources[0] = source;
        System.arraycopy(extras, 0, sources, 1, extras.length);
    }

    /**
     * Dropping the handler and runnable makes the next scheduleFetch build fresh ones; a task that
     * is already running still delivers its result and may schedule again.
     */
    private synchronized void cancelRefresh() {
        if (handler != null) {
            handler.removeCallbacks(refreshTask);
            handler = null;
            refreshTask = null;
        }
    }

    @Override
    public void reset() {
        cancelRefresh();
        super.reset();
    }

    @Override
    public void dispatchInput(Object input) {
        super.dispatchInput(input);
        // Delay 0 requests an immediate fetch, but a fetch already due later keeps its time in
        // scheduleFetch.
        scheduleFetch(0);
    }

    protected void onDataReceived(String text) {
        long nextFillTime;
        // A null result comes from any failed load, parse or path lookup, so the default text is
        // shown and a retry is scheduled.
        if (text == null) {
            text = defaultValue; // Error, fall back to the default text.
            if (intervalSource != null) {
                // The delay from adjust is capped, so a failing source is retried at least every
                // ten minutes.
                nextFillTime = Math.min(MAX_FILL_INTERVAL_MS, intervalSource.adjust(System.currentTimeMillis()));
            } else {
                nextFillTime = MAX_FILL_INTERVAL_MS;
            }
        } else if (intervalSource == null) {
            nextFillTime = -1;
            cancelRefresh(); // No need to refresh.
        } else {
            // A negative value from adjust leaves nextFillTime below zero, so no further fetch is
            // scheduled.
            nextFillTime = intervalSource.adjust(System.currentTimeMillis());
        }
        // The text must be set before scheduling, because scheduleFetch compares it with the
        // default to decide whether a load is still needed.
        setText(text);
        if (nextFillTime >= 0) {
            scheduleFetch(nextFillTime);
        }
    }

    private synchronized void scheduleFetch(long delay) {
        // With no interval source, requests are ignored once a text other than the default is
        // shown; a loaded text equal to the default still allows another fetch.
        if (intervalSource == null && !defaultValue.equals(text)) {
            return; // Data already loaded and no interval set, no auto-refresh.
        }
        // A fetch already due in the future keeps its time and the requested delay is dropped.
        // Example: with one due in 5000 ms, both scheduleFetch(0) and scheduleFetch(20000) post
        // with delay 5000.
        if (nextFetchTime > SystemClock.uptimeMillis()) {
            delay = nextFetchTime - SystemClock.uptimeMillis();
        }
        nextFetchTime = SystemClock.uptimeMillis() + delay;
        // The handler targets the main looper, so the runnable runs there and each AsyncTask is
        // started from the main thread.
        if (handler == null) {
            refreshTask = new Runnable()
            {
                @Override
                public void run() {
                    final JsonLoadTask task =
                            isUrl ?
                                    new UrlJsonLoadTask(callback) :
                                    new FileJsonLoadTask(callback);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sources);
                }
            };
            handler = new Handler(Looper.getMainLooper());
        } else {
            handler.removeCallbacks(refreshTask);
        }
        handler.postDelayed(refreshTask, delay);
    }

    private interface JsonLoadCallback
    {
        void onLoaded(String result);
    }

    /**
     * Background task that loads the source in params[0] and walks the remaining path levels,
     * producing the chosen string or null.
     */
    private static abstract class JsonLoadTask extends AsyncTask<String, Void, String>
    {
        private JsonLoadCallback callback;

        JsonLoadTask(JsonLoadCallback callback) {
            this.callback = callback;
        }

        /** Return the index within a string of the JSON path formats: [123] */
        private Integer parseIndex(String level) {
            // Takes the text between the first '[' and the first ']': "[2]" gives 2, "a[3]" gives
            // 3, and "abc" or "[x]" give null.
            int startIndex = level.indexOf('[');
            int endIndex = level.indexOf(']');
            if (startIndex != -1 && endIndex != -1) {
                try {
                    return Integer.parseInt(level.substring(startIndex + 1, endIndex));
                } catch (NumberFormatException ignore) {
                }
            }
            return null;
        }

        protected abstract JSONObject fetchJson(String url) throws JSONException;

        @Override
        protected String doInBackground(String... params) {
            // Any JSONException is logged and yields null, which onDataReceived treats as a
            // failure. This includes a missing key or a wrong value type on the path.
            try {
                final JSONObject topObject = fetchJson(params[0]);
                if (topObject == null) {
                    return null;
                }
                final Queue<String> sourceLevels = new LinkedList<>();
                sourceLevels.addAll(Arrays.asList(params).subList(1, params.length));
                if (sourceLevels.isEmpty()) {
                    return topObject.toString();
                }
                return resolvePath(topObject, sourceLevels);
            } catch (JSONException e) {
                PrireVoLog.error("Failed to parse JSON data in Node.", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            callback.onLoaded(result);
        }

        /**
         * The last level is always read as a plain key with getString, even when it has the "[n]"
         * form.
         */
        private String resolvePath(JSONObject object, Queue<String> sourceLevels) throws JSONException {
            String level = sourceLevels.poll();
            if (sourceLevels.isEmpty()) {
                return object.getString(level);
            }
            // A "[n]" level inside an object selects the n-th key in the object's key iteration
            // order. Example: keys a, b, c with "[1]" give "b". With too few keys, the literal
            // "[n]" is looked up and fails.
            Integer index = parseIndex(level);
            if (index != null) {
                final Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    final String key = keys.next();
                    if (index > 0) {
                        --index;
                    } else {
                        level = key;
                        break;
                    }
                }
            }
            // If the selected value is an array, the following levels must index into it;
            // otherwise it must be an object, or getJSONObject throws.
            JSONArray array = object.optJSONArray(level);
            if (array != null) {
                return resolveArrayPath(array, sourceLevels);
            }
            return resolvePath(object.getJSONObject(level), sourceLevels);
        }

        private String resolveArrayPath(JSONArray object, Queue<String> sourceLevels) throws JSONException {
            // Levels inside an array must have the "[n]" form; any other level fails the path.
            final Integer arrayIndex = parseIndex(sourceLevels.poll());
            if (arrayIndex == null) {
                throw new JSONException("Expected an [n] level inside a JSON array");
            }
            // Last level: the array element is returned as a string, and an index out of range
            // throws a JSONException.
            if (sourceLevels.isEmpty()) {
                return object.getString(arrayIndex);
            }
            JSONArray array = object.optJSONArray(arrayIndex);
            if (array != null) {
                return resolveArrayPath(array, sourceLevels);
            }
            return resolvePath(object.getJSONObject(arrayIndex), sourceLevels);
        }
    }

    private static class UrlJsonLoadTask extends JsonLoadTask
    {
        UrlJsonLoadTask(JsonLoadCallback callback) {
            super(callback);
        }

        @Override
        protected JSONObject fetchJson(String url) throws JSONException {
            HttpURLConnection connection = null;
            BufferedInputStream instream = null;
            try {
                // The connection is wrapped by Firebase Performance instrumentation before
                // connecting. The whole body is read in 4 KB chunks and decoded with the platform
                // default charset.
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
                connection.connect();
                instream = new BufferedInputStream(connection.getInputStream());
                ByteArrayOutputStream builder = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = instream.read(buffer)) != -1) {
                    builder.write(buffer, 0, n);
                }
                return new JSONObject(builder.toString());
            } catch (IOException e) {
                PrireVoLog.warn("Failed to load online texture: " + e.toString());
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                if (instream != null) {
                    try {
                        instream.close();
                    } catch (IOException e) {
                        PrireVoLog.error("Failed to close JSON in-stream.", e);
                    }
                }
            }
        }
    }

    private static class FileJsonLoadTask extends JsonLoadTask
    {
        FileJsonLoadTask(JsonLoadCallback callback) {
            super(callback);
        }

        @Override
        protected JSONObject fetchJson(String path) throws JSONException {
            // try-with-resources closes the file stream; a missing or unreadable file returns
            // null.
            try (FileInputStream instream = new FileInputStream(path)) {
                ByteArrayOutputStream builder = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = instream.read(buffer)) != -1) {
                    builder.write(buffer, 0, n);
                }
                return new JSONObject(builder.toString());
            } catch (IOException e) {
                PrireVoLog.error("Failed to load JSON data in Node.", e);
                return null;
            }
        }
    }
}
