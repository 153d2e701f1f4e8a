/*
 * Downloads and installs the source of one PrireVo as an AsyncTask. On the worker thread it asks
 * the source endpoint for a JSON with a version and a src path, streams that zip into the PrireVo
 * directory, unpacks it next to itself and deletes the zip. Progress runs from 0 to 50 during the
 * download and from 50 to 100 during unpacking, and is handed on the main thread to the
 * DownloadCallback together with the shared notification builder. On success onPostExecute stores
 * the version, subscribes to any post-download topics and reports the finished notification. A
 * failure maps to a RequestErrorResult, and a cancelled task ends in onStopped instead.
 */
package se.prirevo.app.download;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import androidx.core.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

import se.prirevo.app.R;
import se.prirevo.app.analytics.PrireVoEvents;
import se.prirevo.app.util.InviteHelper;
import se.prirevo.app.util.Logger;
import se.prirevo.app.network.ApiUrls;
import se.prirevo.app.network.HttpException;
import se.prirevo.app.network.RequestHelper;
import se.prirevo.app.network.ServerHelper;
import se.prirevo.app.notification.NotificationHandler;
import se.prirevo.engine.utils.PreferenceUtils;
import se.prirevo.engine.prirevo.AssetUnpacker;

public class DownloadTask extends AsyncTask<Void, Integer, DownloadResult> {
    private final String prireVoId;
    private final String label;

    private final int notificationId;

    /**
     * The last published percent, from 0 to 100. updateProgress compares against it so that an
     * unchanged percent is never published twice, and onCancelled logs it as the point where the
     * user stopped.
     */
    private int progress = 0;
    /**
     * Topics to subscribe to after a successful install. A null value means there are none.
     */
    private String[] postDownloadTargets;

    /**
     * The context is held weakly, so every step reads it again and ends early or skips its work
     * once it has been collected.
     */
    private final WeakReference<Context> contextRef;

    private final DownloadCallback serviceCallback;
    /**
     * Starts as the progress builder and is replaced by the result builder in notifySuccess or
     * notifyFailure, which is the builder the service posts last.
     */
    private NotificationCompat.Builder notification;

    public DownloadTask(Context context, String label, String prireVoId, int notificationId, String[] postDownloadTargets, DownloadCallback callback) {
        contextRef = new WeakReference<>(context);

        this.label = label;
        this.prireVoId = prireVoId;
        this.notificationId = notificationId;
        this.serviceCallback = callback;
        this.postDownloadTargets = postDownloadTargets;

        // The builder is created here rather than in the background, so that start can hand it to
        // the service before any work runs.
        notification = NotificationHandler.getInstance(context).createProgressBuilder(context, notificationId, prireVoId, label);
    }

    /**
     * Runs on the shared thread pool, so several tasks download in parallel instead of one after
     * another. It returns the notification id and builder so the caller can post the progress
     * notification at once.
     */
    public Pair<Integer, NotificationCompat.Builder> start(){
        Logger.log("Downloading " + label);
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return Pair.create(notificationId, notification);
    }

    /**
     * Runs on the main thread in place of onPostExecute once cancel has been called and
     * doInBackground has returned. The service hears only onStopped, never onFinished, for this
     * task.
     */
    @Override
    protected void onCancelled() {
        Context context = contextRef.get();
        if (context != null) {
            PrireVoEvents.logCancelDownload(context, label, progress);
        }

        serviceCallback.onStopped(notificationId, prireVoId);
    }

    public String getPrireVoId() {
        return prireVoId;
    }

    /**
     * An inner class, so it reads the enclosing task's prireVoId when it derives the local path.
     */
    private class SourceFile {
        String onlinePath;
        String localPath;

        /**
         * The url must contain prireVoId + "/src" exactly once with text after it. For id "abc"
         * and ".../abc/src/x.zip", split[1] is "/x.zip", so the zip is saved as <PrireVo
         * dir>/x.zip. A url ending in "abc/src" splits into one part and is rejected.
         */
        SourceFile(Context context, String url) throws IOException {
            this.onlinePath = url;
            String[] split = url.split(prireVoId + "/src");
            if (split.length != 2) {
                throw new IOException("Url doesn't contain PrireVo id and src: " + url);
            }
            this.localPath = AssetUnpacker.getPrirevoDir(context, prireVoId).getPath() + split[1];
        }

        @Override
        public String toString() {
            return "DownloadableFile---\n...onlinePath: " + onlinePath + "\n...localPath: " + localPath;
        }
    }

    //Called on the worker thread during execution
    @Override
    protected DownloadResult doInBackground(Void... nothing) {
        // source stays null until the JSON has been parsed, so the cleanup below knows whether
        // anything may have been written on disk.
        SourceFile source = null;
        boolean downloaded = false;
        ServerHelper.RequestErrorResult error;
        // Stays -1 when the request or the parsing fails before the version is read.
        int version = -1;
        try {
            final String url = ApiUrls.PrirevoSourceUrls.getUrl(prireVoId);
            Context context = this.contextRef.get();
            if (context == null) {
                // Nothing has been written yet, so the method returns without any cleanup.
                return new DownloadResult(-1, ServerHelper.RequestErrorResult.UNKNOWN);
            }
            String response = RequestHelper.sendRequest(context, url, null);
            // getInt and getString throw JSONException when a key is missing or has the wrong
            // type, which ends in JSON_BAD_FORMAT.
            JSONObject jsonObject = new JSONObject(response);

            version = jsonObject.getInt("version");
            String s3Path = jsonObject.getString("src");

            // If the src path lacks the id followed by "/src", SourceFile throws an IOException,
            // which ends in SERVER_CONNECTION.
            source = new SourceFile(context, context.getString(R.string.package_host) + s3Path);
            downloaded = download(context, source);
            // unzip runs only after a complete download, because the && stops the evaluation when
            // downloaded is false.
            boolean success = downloaded && unzip(source.localPath);
            if (success) {
                // delete zip
                //noinspection ResultOfMethodCallIgnored
                new File(source.localPath).delete();
                return new DownloadResult(version, null);
            } else if (this.isCancelled()) {
                error = ServerHelper.RequestErrorResult.OPERATION_CANCELLED;
            } else {
                error = ServerHelper.RequestErrorResult.SERVER_CONNECTION;
            }
        } catch (HttpException httpexception) {
            try {
                JSONObject jsonObject = new JSONObject(httpexception.getBody());
                // The body must have the shape {"errors":{"code":n}}. A missing key throws
                // JSONException and is handled by the inner catch.
                int errorCode = jsonObject.getJSONObject("errors").getInt("code");
                // Only server error code 61 maps to PRIREVO_OUTDATED. Any other code, or a body
                // that is not this JSON shape, becomes RESPONSE_NOT_OK.
                if (errorCode == 61) {
                    error = ServerHelper.RequestErrorResult.PRIREVO_OUTDATED;
                } else {
                    error = ServerHelper.RequestErrorResult.RESPONSE_NOT_OK;
                }
            } catch (JSONException jsonexception) {
                httpexception.printStackTrace();
                error = ServerHelper.RequestErrorResult.RESPONSE_NOT_OK;
            }
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
            error = ServerHelper.RequestErrorResult.SERVER_CONNECTION;
        } catch (JSONException jsonexception) {
            jsonexception.printStackTrace();
            error = ServerHelper.RequestErrorResult.JSON_BAD_FORMAT;
        } catch (CancellationException e) {
            e.printStackTrace();
            error = ServerHelper.RequestErrorResult.CANCELED;
        }

        // When source is null the failure came before anything was written, so there is nothing to
        // remove.
        if (source != null) {
            File s3File = new File(source.localPath);
            File output_dir = new File(s3File.getParent());
            if (!downloaded) {
                // The zip did not come in whole: remove it alone, so an installed version stays.
                //noinspection ResultOfMethodCallIgnored
                s3File.delete();
            } else if (output_dir.exists()) {
                // The unzip failed: remove the whole output directory of this PrireVo, including
                // anything written before the failure, and with it its stored version.
                deleteRecursively(output_dir);
                Context context = this.contextRef.get();
                if (context != null) PreferenceUtils.remove(context, prireVoId);
            }
        }

        // version can already be set when an error occurs, but onPostExecute looks only at error
        // to decide between success and failure.
        return new DownloadResult(version, error);
    }

    //This is invoked on the ui thread as a call to the publishProgress method
    //from the worker thread
    @Override
    protected void onProgressUpdate(Integer... values) {
        Context context = this.contextRef.get();
        if (context == null) {
            //Context no longer available. Cancel downloading
            cancel(false);
            return;
        }
        // values[0] already lies between 0 and 100, because updateProgress maps each phase into
        // that range.
        this.notification.setProgress(100, values[0], false);
        this.serviceCallback.onProgress(notificationId, notification, prireVoId, values[0]);
    }

    //This is invoked on the ui thread when the download is complete as a result
    // from the value returned from the background doInBackground method.
    @Override
    protected void onPostExecute(DownloadResult result) {
        Context context = contextRef.get();
        if (context == null){
            Logger.log("Context died while downloading");
            // Without a context the version is not stored and the service gets no callback for
            // this task.
            return;
        }

        if (result.error == null) {
            Logger.log(String.format(Locale.US, "PrireVo %s downloaded.\nversion: %d",
                    prireVoId, result.version));
            // The version is stored only here, after a complete unpack. A failed unpack removes
            // the stored value in doInBackground instead.
            PreferenceUtils.setDownloadedVersion(context, prireVoId, result.version);
            if (postDownloadTargets != null) {
                InviteHelper.subscribeToTopics(context, postDownloadTargets);
            }
            notifySuccess(context);
        } else {
            Logger.log("Failed to download " + label +": " + result.error);
            notifyFailure(context, result.error);
        }
    }

    /**
     * Returns true only when the whole body has been written and the task was not cancelled. It
     * returns false on a status other than 200, on an IOException or on cancellation, and leaves
     * any partial file for doInBackground to delete.
     */
    private boolean download(Context context, SourceFile file) {
        HttpURLConnection connection = null;
        InputStream is = null;
        OutputStream os = null;
        try {
            Logger.log("about to download:" + file.toString());
            connection = RequestHelper.openConnection(context, file.onlinePath, true);
            connection.connect();

            // Only 200 counts as success, so a 204, 206 or 404 all return false before any file is
            // created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.logError("Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage());
                return false;
            }

            // The result of mkdirs is not checked. If the directory cannot be made, the
            // FileOutputStream below throws and the method returns false.
            new File(file.localPath).getParentFile().mkdirs();
            //this will be useful to display download percentage
            //Might be -1: server did not report the length
            float fileSize = connection.getContentLength();

            //download the file
            is = new BufferedInputStream(connection.getInputStream());
            os = new FileOutputStream(file.localPath);
            byte data[] = new byte[4096];
            int downloaded = 0;
            int count;
            while ((count = is.read(data)) != -1) {
                downloaded += count;
                os.write(data, 0, count);
                // Maps the downloaded bytes into the range from 0 to 50. For example, 1000 of 4000
                // bytes gives 0.25 × 50 = 12.5, which becomes 12. When the length is unknown,
                // nothing is published during the download.
                if (fileSize > 0) updateProgress(downloaded/fileSize, 0, 50);

                // Cancellation is checked after each chunk of up to 4096 bytes, so a stop takes
                // effect within one read.
                if (isCancelled()) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            Logger.logException("Failed to download PrireVo source.", e);
        } finally {
            // Closing errors are ignored, since the result has already been decided. disconnect
            // runs even when a close fails.
            try {
                if (os != null) os.close();
                if (is != null) is.close();
            } catch (IOException e) {
                /* don't care */
            }

            // close the connection
            if (connection != null) connection.disconnect();
        }
        return false;
    }

    /**
     * Makes two passes over the zip: the first sums the uncompressed sizes of the file entries for
     * progress, and the second extracts them. It returns false on cancellation, on an I/O error,
     * on a null value and on an entry that points outside the directory.
     */
    private boolean unzip(String srcPath) {
        boolean success = true;
        File srcFile = new File(srcPath);
        int count;
        int downloaded = 0;
        float fileSize = 0;
        ZipInputStream zipInputStream = null;
        FileOutputStream fileOutputStream = null;

        try {
            byte[] buffer = new byte[4096];

            // Every entry is resolved against the canonical directory that holds the zip, which is
            // the PrireVo directory, so the escape check compares canonical paths.
            String canonicalPath = srcFile.getParentFile().getCanonicalPath();

            // Calculate total file size
            zipInputStream = new ZipInputStream(new FileInputStream(srcFile));
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                if (!zipEntry.isDirectory()) {
                    fileSize += zipEntry.getSize();
                }
            }
            // ZipInputStream reads forward only, so the file is opened again for the extracting
            // pass.
            zipInputStream.close();

            // Unzip files
            zipInputStream = new ZipInputStream(new FileInputStream(srcFile));
            ZipEntry ze;
            while ( (ze = zipInputStream.getNextEntry()) != null) {
                // Checked once per entry, so a large entry is written in full before the stop is
                // seen.
                if (this.isCancelled()) {
                    success = false;
                    break;
                }

                File file = new File(canonicalPath, ze.getName());

                //Prevent ZipSlip
                if (!file.getCanonicalPath().startsWith(canonicalPath + File.separator)) {
                    throw new SecurityException("Zipped file not part of destination directory.");
                }
                if (ze.isDirectory()) {
                    // Directories are created through the mkdirs of the files inside them.
                    continue;
                }

                File parent = file.getParentFile();
                //noinspection ResultOfMethodCallIgnored
                parent.mkdirs();

                fileOutputStream = new FileOutputStream(file);

                while ((count = zipInputStream.read(buffer)) != -1) {
                    downloaded += count;
                    // Uncompressed bytes are mapped into the range from 50 to 100. For example,
                    // 500 of 1000 bytes gives 50 + 0.5 × 50 = 75.
                    updateProgress(downloaded/fileSize, 50, 100);
                    fileOutputStream.write(buffer, 0, count);
                }
                // Each entry's stream is closed before the next one opens. The finally block
                // closes a stream left open when a write throws.
                fileOutputStream.close();
            }
        } catch (IOException | NullPointerException | SecurityException e) {
            Logger.logException("Failed to unpack source: " + srcPath, e);
            success = false;
        } finally {
            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                } catch (IOException e) {
                    /* don't care */
                }
            }

            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    /* don't care */
                }
            }
        }

        return success;
    }

    /**
     * Deletes a file, or a directory together with everything inside it.
     * @param file a file or directory that will be deleted.
     */
    private void deleteRecursively(File file) {
        // Children are deleted first, because File.delete fails on a directory that is not empty.
        if (file.isDirectory()) {
            for (File f : file.listFiles()) {
                deleteRecursively(f);
            }
        }
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }

    private void updateProgress(float fraction, int start, int stop) {
        // The cast truncates the value. For example, a fraction of 0.999 in the range from 0 to 50
        // gives 49, not 50.
        int value = (int) (start + fraction * (stop - start));
        // Publishes only when the integer percent changes, so each phase sends at most one update
        // per percent step however many chunks are read.
        if (value == progress) {
            return;
        }
        progress = value;
        publishProgress(progress);
    }

    /**
     * Replaces the progress builder with the success builder, and a null error tells the service
     * that the install worked.
     */
    private void notifySuccess(Context context) {
        notification = NotificationHandler.getInstance(context).updateResultBuilder(context, notification,
                notificationId, label, true);
        serviceCallback.onFinished(notificationId, prireVoId, notification, null);
    }

    /**
     * Same as notifySuccess, but with the failure builder and the mapped error passed through.
     */
    private void notifyFailure(Context context, ServerHelper.RequestErrorResult error) {
        notification = NotificationHandler.getInstance(context).updateResultBuilder(context, notification,
                notificationId, label, false);
        serviceCallback.onFinished(notificationId, prireVoId, notification, error);
    }
}
