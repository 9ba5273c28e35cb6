/*
 * Uploads a local image file in two steps: it asks the server for a signed upload URL under the
 * "feedback" key, then a background AsyncTask sends the file bytes there with PUT. Progress is
 * reported through UploadListener using the STATUS_ constants. On success the signed URL minus its
 * query string is stored in the static lastUploadedUrl, which callers read and clear. startUpload
 * may be called repeatedly; each call replaces the previous URL request, and a new PUT cancels the
 * old task first.
 */
package com.i2e1.swapp.activities.feedbackui;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.i2e1.api.ApiClient.ResponseCallback;
import com.i2e1.a.request.UploadUrlRequest;
import com.i2e1.api.response.BaseResponse;
import com.i2e1.api.response.ResponseParser;
import com.i2e1.api.response.UploadImageUrlResponse;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.util.Logger;
import com.loopj.android.http.RequestHandle;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageUploader {
    public static final int STATUS_NONE =0;
    public static final int STATUS_UPLOADING = 1;
    public static final int STATUS_FAILED = 2;
    public static final int STATUS_GETTING_URL = 3;
    public static final int STATUS_DONE = 4;

    /**
     * Handle for the pending URL request, kept so the next startUpload can act on it before
     * replacing it.
     */
    private RequestHandle uploadRequest;
    private Context context;
    private UploadListener listener;
    /**
     * The current PUT task; cancelUpload acts only on this, not on a URL request still in flight.
     */
    private AsyncTask<String, Integer, String> uploadTask;

    /**
     * Static, so it is shared by every instance and outlives the activity; null means no usable
     * uploaded image.
     */
    private static String lastUploadedUrl;

    public static String getLastUploadedUrl() {
        return lastUploadedUrl;
    }

    public static void setLastUploadedUrl(String lastUploadedUrl) {
        ImageUploader.lastUploadedUrl = lastUploadedUrl;
    }

    public ImageUploader(Context context, UploadListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Reports uploading before any network call, so the progress bar appears immediately.
     */
    public void startUpload(String filePath) {
        listener.onStatusChanged(STATUS_UPLOADING);
        requestUploadUrl(filePath);
    }

    private void requestUploadUrl(final String filePath) {
        if (uploadRequest != null) uploadRequest.cancel(true);
        uploadRequest = AppController.getConnectionHelper().sendRequest(AppController.getInstance(), new UploadUrlRequest("feedback"), new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                ResponseParser.ParseTask task = new ResponseParser.ParseTask("GetUploadImageUrlParams", response, new ResponseParser.ResponseCallback() {
                    @Override
                    public void onResponse(BaseResponse response) {
                        // Only status 0 starts the upload; the response is cast to
                        // UploadImageUrlResponse to read the signed URL for this parse key.
                        if (response.status == 0) {
                            // Any earlier PUT is cancelled so only the newest file's upload can
                            // set lastUploadedUrl.
                            cancelUpload();
                            // Arguments are image Uri then signed URL, read back as params[0] and
                            // params[1] in the task.
                            uploadTask = new UploadTask(listener, context.getContentResolver()).execute(filePath, ((UploadImageUrlResponse) response).signedUrl);
                        } else {
                            listener.onStatusChanged(STATUS_FAILED);
                        }
                    }
                });
                task.execute();
            }

            @Override
            public void onError(BaseResponse failureResponse) {
                Logger.logInfo("error code "+failureResponse);
                // A failed URL request reports FAILED, which makes the caller show its retry icon.
                listener.onStatusChanged(STATUS_FAILED);
            }
        });
    }

    public void cancelUpload(){
        if(uploadTask!=null)
            uploadTask.cancel(true);
    }

    /**
     * Static nested class holding the listener weakly, so a pending upload does not keep the
     * listener alive; if it has been collected, the result is dropped, including the
     * lastUploadedUrl update.
     */
    private static class UploadTask extends AsyncTask<String, Integer, String> {

        private WeakReference<UploadListener> listenerRef;
        private ContentResolver resolver;

        UploadTask(UploadListener listener, ContentResolver resolver) {
            this.listenerRef = new WeakReference<>(listener);
            this.resolver = resolver;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        // Uploads the file and returns the signed URL without its query string, or null on failure
        protected String uploadAndGetUrl(String... params) {
            boolean uploadSuccessful = uploadFile(resolver, params[0], params[1]);
            // Keeps only the part before the first '?', turning the signed URL into its plain
            // form; a failed upload yields null.
            return uploadSuccessful ? params[1].substring(0, params[1].indexOf("?")) : null;
        }

        /**
         * Reached from onPostExecute on the main thread; a cancelled AsyncTask never calls
         * onPostExecute, so a cancelled upload reports nothing.
         */
        protected void onUploadFinished(String result) {
            super.onPostExecute(result);
            if (listenerRef.get() != null) {
                if (result != null) {
                    ImageUploader.setLastUploadedUrl(result);
                    listenerRef.get().onStatusChanged(STATUS_DONE);
                } else {
                    ImageUploader.setLastUploadedUrl(null);
                    listenerRef.get().onStatusChanged(STATUS_FAILED);
                }
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return uploadAndGetUrl(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onUploadFinished(result);
        }

    }

    /**
     * Sends the file with PUT, an image content type and a public-read access header, streaming it
     * in chunks of up to 8 KiB until end of stream. It then reads and logs the whole response. It
     * returns true only when getInputStream succeeds; HttpURLConnection throws IOException there
     * for error statuses, so those return false.
     */
    protected static boolean uploadFile(ContentResolver resolver, String sourceFileUri, String upLoadServerUri) {
        URL url;
        byte[] buffer;
        DataOutputStream outputStream = null;
        int bytesRead;
        int maxBufferSize = 8 * 1024;
        HttpURLConnection conn = null;
        InputStream fileStream = null;
        InputStream responseStream = null;
        try {
            url = new URL(upLoadServerUri);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("PUT");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "image/jpg;");
            conn.setRequestProperty("x-amz-acl", "public-read");
            outputStream = new DataOutputStream(conn.getOutputStream());

            // An empty Uri skips reading and sends an empty body.
            if (!String.valueOf("").equals(sourceFileUri)) {
                // a file: or content: Uri (the picker's)
                InputStream is = resolver.openInputStream(Uri.parse(sourceFileUri));
                fileStream = is;
                // Example: a 20,000-byte file is typically sent as 8192, 8192 and 3616 bytes; then
                // read returns -1 at end of stream and the loop ends.
                buffer = new byte[maxBufferSize];

                // read the file and write it into the request body
                bytesRead = is.read(buffer, 0, maxBufferSize);

                while (bytesRead != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                    bytesRead = is.read(buffer, 0, maxBufferSize);
                }

                is.close();

            }

            outputStream.flush();
            // Forces the request to complete; an error status or network failure throws here and
            // lands in the catch, giving false.
            InputStream is = conn.getInputStream();
            responseStream = is;

            StringBuffer b = new StringBuffer();

            for (int ch = is.read(); ch != -1; ch = is.read()) {
                b.append((char) ch);
            }

            Logger.logInfo("response:::"+b.toString());
            outputStream.close();


            return true;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(fileStream);
            closeQuietly(responseStream);
            closeQuietly(outputStream);
            if (conn != null) conn.disconnect();
        }
        return false;
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Single callback that receives one of the STATUS_ constants each time the upload state
     * changes.
     */
    public interface UploadListener {
        void onStatusChanged(int status);
    }
}
