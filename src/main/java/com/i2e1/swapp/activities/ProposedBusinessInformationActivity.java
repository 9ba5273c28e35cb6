/*
 * Takes the image returned to onActivityResult, shows it under a scanning animation, uploads it,
 * and returns its address to the caller. On a successful result, uploadImage asks the server for
 * upload parameters. The response is parsed off the main thread, and the local path and signed URL
 * are handed to UploadImageTask, which PUTs the file in the background. The task finishes the
 * activity with RESULT_OK and an "imageURL" extra holding the URL without its query string, or
 * with RESULT_CANCELED if the upload fails. imageUrl carries that address from the background step
 * to the result step.
 */
package com.i2e1.swapp.activities;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.i2e1.api.ApiClient;
import com.i2e1.a.request.UploadUrlRequest;
import com.i2e1.api.response.BaseResponse;
import com.i2e1.api.response.ResponseParser;
import com.i2e1.api.response.UploadImageUrlResponse;
import com.i2e1.swapp.R;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.util.AppUtils;
import com.i2e1.swapp.util.Logger;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ProposedBusinessInformationActivity extends BaseActivity {
    private ImageView selectedImageView;
    private ImageView scanImageView;
    /**
     * Written in uploadInBackground on the worker thread and read in onUploadFinished on the main
     * thread, which AsyncTask always runs after the background step.
     */
    private String imageUrl;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_proposed_business_information);
        initViews();

    }

    public void initViews() {
        selectedImageView = (ImageView) findViewById(R.id.iv_selected);
        scanImageView = (ImageView) findViewById(R.id.iv_scan);
        startImageCropper();
    }


    /**
     * Moves the scan line from the top of its parent down to 90% of the parent's height in 3
     * seconds at constant speed, then back again, repeating indefinitely.
     */
    private void startScanAnimation() {
        scanImageView.setVisibility(View.VISIBLE);
        Animation animation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE,0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0.90f);
        animation.setDuration(3000);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setInterpolator(new LinearInterpolator());

        scanImageView.setAnimation(animation);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        }
        return handled ? true : super.onOptionsItemSelected(item);

    }


    private void startImageCropper() {

        CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).setFixAspectRatio(false).setAllowRotation(false).setAllowFlipping(false).setAutoZoomEnabled(true).setAspectRatio(480, 480).setRequestedSize(480, 480)
                .setBorderLineColor(AppUtils.getColor(null, R.color.colorPrimary)).start(ProposedBusinessInformationActivity.this);


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 203: crop request code, 204: crop error result code
        if (requestCode == 203) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {

                Uri resultUri = result.getUri();

                selectedImageView.setImageURI(resultUri);
                startScanAnimation();
                // The path goes to uploadToUrl, which opens it with FileInputStream, so the
                // returned Uri must name a local file (localImagePath copies a content Uri to one).
                uploadImage(localImagePath(result.getUri()));


            } else if (resultCode == 204) {

                // A crop error is only logged; the activity stays open with no image shown and no
                // upload started.
                result.getError().printStackTrace();
            }

            else {
                // Any other result code closes the screen and leaves the default cancelled result
                // in place.
                finish();
            }
        }
    }


    /**
     * The path of a file Uri. A content Uri (a picture from the gallery) is first copied to a
     * "capture_" file in the app's pictures directory, which AddEditBusinessActivity deletes on
     * destroy; when that copy fails, the Uri's path is returned and the upload fails on it.
     */
    private String localImagePath(Uri uri) {
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return uri.getPath();
        }
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "capture_" + System.currentTimeMillis() + ".jpg");
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            FileOutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
            out.close();
            in.close();
            return file.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return uri.getPath();
        }
    }

    /**
     * On status 0 the path and signed URL are passed as params[0] and params[1], the order
     * UploadImageTask reads them in. A non-zero status or a request failure ends the screen as a
     * failed upload does.
     */
    private void uploadImage(final String imagePath) {

        UploadUrlRequest uploadUrlRequest = new UploadUrlRequest("vision");

        connectionPollerOn.sendRequest(AppController.getInstance(), uploadUrlRequest, new ApiClient.ResponseCallback() {


            @Override
            public void onSuccess(String serverJsonResponse) {

                ResponseParser.ParseTask parseResponseTask = new ResponseParser.ParseTask("GetUploadImageUrlParams", serverJsonResponse, new ResponseParser.ResponseCallback() {
                    @Override
                    public void onResponse(BaseResponse response) {
                        if (response.status == 0) {
                            String[] mStringArray = new String[2];
                            mStringArray[0] = imagePath;
                            mStringArray[1] = ((UploadImageUrlResponse) response).signedUrl;
                            new UploadImageTask().execute(mStringArray);

                        } else {
                            new UploadImageTask().onUploadFinished(false);
                        }
                    }
                });
                parseResponseTask.execute();
            }

            @Override
            public void onError(BaseResponse failureStatus) {

                Logger.logInfo("error code " + failureStatus);
                new UploadImageTask().onUploadFinished(false);

            }
        });
    }

    /**
     * Sends the file's raw bytes as the PUT body, then reads the whole response. It returns true
     * only when no IOException occurs; an error status surfaces through the IOException that
     * getInputStream throws, giving false.
     */
    private boolean uploadToUrl(String filename, String Uuurl) {

        String url = Uuurl;

        HttpURLConnection conn = null;
        int bytesRead;
        byte[] buffer;
        int maxBufferSize = 8192;


        try {


            URL urls = new URL(url);

            conn = (HttpURLConnection) urls.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("PUT");


            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "image/jpg;");
            // Asks the storage side to store the object with public-read access.
            conn.setRequestProperty("x-amz-acl", "public-read");


            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            // An empty filename sends an empty body.
            if (!String.valueOf("").equals(filename)) {
                FileInputStream fileInputStream = new FileInputStream(filename);
                buffer = new byte[maxBufferSize];

                bytesRead = fileInputStream.read(buffer, 0, maxBufferSize);
                // Each pass writes what the read returned. For example, a 20000-byte file
                // typically goes out as 8192, 8192 and 3616 bytes, and then read returns -1.
                while (bytesRead != -1) {
                    dos.write(buffer, 0, bytesRead);
                    bytesRead = fileInputStream.read(buffer, 0, maxBufferSize);
                }

                fileInputStream.close();
            }
            dos.flush();

            // Asking for the response is what completes the request and waits for the server's
            // reply.
            InputStream in = conn.getInputStream();
            int c;
            StringBuffer response = new StringBuffer();

            while ((c = in.read()) != -1)
                response.append((char) c);


            Logger.logInfo("response:::" + response.toString());


            dos.close();
            return true;

        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) conn.disconnect();
        }
        return false;
    }

    /**
     * Raw AsyncTask: params arrive as Object[] and are cast to String[], so callers must pass a
     * String array holding the file path and then the signed URL.
     */
    class UploadImageTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return uploadInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onUploadFinished((Boolean) o);
        }

        protected Boolean uploadInBackground(String... params) {
            boolean result = uploadToUrl(params[0], params[1]);

            if (result) {
                // strip the signing query from the uploaded image URL
                imageUrl = params[1];
                // For example, "…/a.jpg?s=1" is cut at the '?' and becomes "…/a.jpg".
                int index = imageUrl.indexOf("?");
                imageUrl = imageUrl.substring(0, index);
            }
            return result;
        }

        /**
         * Called from onPostExecute on the main thread. Either way the activity finishes: on
         * success the stripped URL is returned under "imageURL", on failure the result is
         * RESULT_CANCELED.
         */
        protected void onUploadFinished(Boolean result) {
            super.onPostExecute(result);

            if (result) {
                Toast.makeText(ProposedBusinessInformationActivity.this, "upload successful", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.putExtra("imageURL", imageUrl);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                Toast.makeText(ProposedBusinessInformationActivity.this, "upload fail", Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
                finish();
            }

        }
    }
}
