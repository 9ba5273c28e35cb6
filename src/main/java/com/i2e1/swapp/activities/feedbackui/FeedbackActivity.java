/*
 * Collects a feedback text, a category and an optional screenshot, sends them, then plays a
 * success animation and closes. onCreate wires the toolbar, views, category spinner and click
 * listeners, then creates an ImageUploader whose status callbacks toggle the screenshot progress
 * bar and the retry icon. A chosen image arrives in onActivityResult, which previews it, remembers
 * its Uri for retries and starts the upload. The uploaded URL lives in ImageUploader's static
 * field, which sendFeedback reads and clears. The attach label's text doubles as the attach/remove
 * state that onClick branches on.
 */
package com.i2e1.swapp.activities.feedbackui;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.graphics.drawable.AnimatedVectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.i2e1.api.ApiClient.ResponseCallback;
import com.i2e1.api.response.BaseResponse;
import com.calredor.wifi.WifiClient;
import com.i2e1.swapp.R;
import com.i2e1.swapp.activities.BaseActivity;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.util.AnalyticsTracker;
import com.i2e1.swapp.util.AppUtils;
import com.i2e1.swapp.util.WebRequestUtils;
import com.i2e1.swapp.widget.CustomFontTextView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.util.ArrayList;

/**
 * Acts as the single click listener for the attach label and icon, the toolbar send icon and the
 * retry icon, dispatching on view id in onClick.
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    private ImageView sendButton;
    private ImageView attachScreenshotIcon;
    private CustomFontTextView attachScreenshotLabel;
    private ProgressBar mainProgressBar;
    private ProgressBar screenshotProgressBar;
    private ImageView screenshotView;
    private Spinner categorySpinner;
    private EditText feedbackEditText;
    private ImageView uploadImageView;
    private ImageUploader imageUploader;
    /**
     * Uri of the last cropped image, kept so the retry icon can restart the upload; set to
     * null after a cropper error so a retry tap does nothing.
     */
    private String imageUrl;
    /**
     * Held so showToast can cancel the previous message, letting a new one replace it instead of
     * queuing behind it.
     */
    private Toast toast;
    private View successPopup,successMessageView,successDialogTick,successBackground;
    private TextView successTitle;
    /**
     * Started by showSuccessAnimation each time the popup is shown.
     */
    private AnimatedVectorDrawableCompat animatingTick;

    /**
     * Plain explicit intent with no extras; the screen needs no input to start.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, FeedbackActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_feedback);
        AnalyticsTracker.getInstance(AppController.getInstance()).setCurrentScreen(FeedbackActivity.this, "Feedback");
        AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("FeedbackOpen","FeedbackOpen",null);
        // Order matters: setupToolbar is where sendButton is looked up and bindViews finds the
        // other views, so both must run before setClickListeners. The uploader's callbacks touch
        // the progress bar and retry icon, so it is created last.
        setupToolbar();
        bindViews();
        setupSpinner();
        setClickListeners();
        initUploader();
    }

    private void initUploader() {
        imageUploader = new ImageUploader(FeedbackActivity.this, uploadListener);
    }

    /**
     * Maps each upload status to the two views: the progress bar shows only while uploading, the
     * retry icon only after a failure or in the getting-URL state, and both are hidden on none and
     * done. Done also switches the attach control to its remove state.
     */
    private ImageUploader.UploadListener uploadListener = new ImageUploader.UploadListener() {
        @Override
        public void onStatusChanged(int status) {
            switch (status) {
                case ImageUploader.STATUS_NONE:
                    screenshotProgressBar.setVisibility(View.GONE);
                    uploadImageView.setVisibility(View.GONE);
                    break;
                case ImageUploader.STATUS_UPLOADING:
                    screenshotProgressBar.setVisibility(View.VISIBLE);
                    uploadImageView.setVisibility(View.GONE);
                    break;
                case ImageUploader.STATUS_FAILED:
                    screenshotProgressBar.setVisibility(View.GONE);
                    uploadImageView.setVisibility(View.VISIBLE);
                    break;
                case ImageUploader.STATUS_GETTING_URL:
                    screenshotProgressBar.setVisibility(View.GONE);
                    uploadImageView.setVisibility(View.VISIBLE);
                    break;
                case ImageUploader.STATUS_DONE:
                    screenshotProgressBar.setVisibility(View.GONE);
                    uploadImageView.setVisibility(View.GONE);
                    showRemoveState();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void bindViews() {
        successPopup = findViewById(R.id.rlSuccessPopup);
        successMessageView = findViewById(R.id.llSuccessMessageView);
        successDialogTick = findViewById(R.id.llSuccessDialogTick);
        successBackground = findViewById(R.id.viewSuccessBackground);
        successTitle = (TextView) findViewById(R.id.tvSuccessPopTitle);
        animatingTick = AnimatedVectorDrawableCompat.create(this, R.drawable.ic_login_success_animating);

        // If the animated drawable cannot be set, falls back to the static tick so the success
        // popup still shows an image.
        try{
            ((ImageView)findViewById(R.id.ivAnimating)).setImageDrawable(animatingTick);
        }catch (Exception e){
            ((ImageView)findViewById(R.id.ivAnimating)).setImageResource(R.drawable.ic_login_success);
        }

        attachScreenshotIcon = (ImageView) findViewById(R.id.attach_screenshot_icon);
        attachScreenshotLabel = (CustomFontTextView) findViewById(R.id.attach_screenshot_label);
        screenshotView = (ImageView) findViewById(R.id.screenshot);
        categorySpinner = (Spinner) findViewById(R.id.spinner);
        screenshotProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        feedbackEditText = (EditText) findViewById(R.id.feedback_editText);
        uploadImageView = (ImageView) findViewById(R.id.upload_image);
        mainProgressBar = (ProgressBar) findViewById(R.id.main_progressbar);
    }

    private void setupSpinner() {
        categorySpinner.setAdapter(createSpinnerAdapter());
    }

    /**
     * The selected string itself, not its position, is sent as the category in sendFeedback, so
     * editing these texts changes what the server receives.
     */
    private ArrayList<String> createCategories(){
        ArrayList<String> categories = new ArrayList<>();
        categories.add("Want to report a bug in Linq");
        categories.add("Can't find what you are looking for");
        categories.add("Can't connect with the selected location");
        categories.add("Can't list a business");
        categories.add("Have suggestions to make Linq better");
        categories.add("Report wrong information on Linq");
        categories.add("Others");
        return categories;
    }

    private ArrayAdapter<String> createSpinnerAdapter() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(FeedbackActivity.this, android.R.layout.simple_spinner_item, createCategories());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    private void setClickListeners() {
        attachScreenshotLabel.setOnClickListener(FeedbackActivity.this);
        attachScreenshotIcon.setOnClickListener(FeedbackActivity.this);
        // sendButton is assigned in setupToolbar, not bindViews; without that call first this line
        // throws NullPointerException.
        sendButton.setOnClickListener(FeedbackActivity.this);
        uploadImageView.setOnClickListener(FeedbackActivity.this);
    }

    private void setupToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        sendButton = (ImageView) findViewById(R.id.send);
        sendButton.setVisibility(View.VISIBLE);

        // The action bar may be absent, so title and up-arrow setup are skipped rather than
        // crashing.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.label_feedback));
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The up arrow simply finishes this activity, returning to whatever screen started it.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Launches the image picker built from the library builder with this activity as the result
     * target; its outcome is handled in onActivityResult.
     */
    private void openCropper() {
        CropImage.activity().setGuidelines(CropImageView.Guidelines.ON)
                .setFixAspectRatio(false)
                .setAllowRotation(false)
                .setAllowFlipping(false)
                .setAutoZoomEnabled(true)
                .setAspectRatio(480, 480)
                .setRequestedSize(480, 480)
                .setBorderLineColor(AppUtils.getColor(null, R.color.colorPrimary))
                .start(FeedbackActivity.this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 203: result of the image cropper, 204: cropper error
        if (requestCode == 203) {
            // The result is extracted before the result code is checked, so both the success and
            // error branches can use it.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                // Order on success: switch to the remove state so the user can cancel at once,
                // preview the image, remember its Uri for the retry icon, then begin the upload.
                showRemoveState();
                showScreenshot(result.getUri());
                setImageUrl(result.getUri().toString());
                imageUploader.startUpload(result.getUri().toString());
            } else if (resultCode == 204) {
                result.getError().printStackTrace();
                // Clearing the Uri makes a later tap on the retry icon a no-op.
                setImageUrl(null);
            }
        }
    }

    /**
     * Despite the parameter name, this is the local URI of the cropped file, shown before any
     * upload finishes.
     */
    private void showScreenshot(Uri uploadUrl) {
        screenshotView.setVisibility(View.VISIBLE);
        screenshotView.setImageURI(uploadUrl);
    }

    /**
     * Sends the text, the selected category and a one-element URL list. With no screenshot,
     * lastUploadedUrl is null, so the list holds a single null entry rather than being empty. The
     * main progress bar stays visible until a callback hides it, which validateFeedback uses to
     * block repeat sends.
     */
    private void sendFeedback() {
        mainProgressBar.setVisibility(View.VISIBLE);
        ArrayList<String> urls = new ArrayList<>();
        urls.add(ImageUploader.getLastUploadedUrl());
        WebRequestUtils.sendWithList(feedbackEditText.getText().toString(), categorySpinner.getSelectedItem().toString(), urls, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                // Resets the form on success: attach state, cleared shared URL, empty text, hidden
                // preview and progress bar, then the success animation.
                showAttachState();
                ImageUploader.setLastUploadedUrl(null);
                feedbackEditText.setText("");
                screenshotView.setVisibility(View.GONE);
                mainProgressBar.setVisibility(View.GONE);
                showSuccessAnimation();
            }

            @Override
            public void onError(BaseResponse response) {
                // On failure the text, category and uploaded URL are all kept, so the user can
                // simply tap send again.
                mainProgressBar.setVisibility(View.GONE);
                showToast("failed to send feedback, try again");
            }
        });
    }

    /**
     * Checks in order: empty text, a screenshot upload still in progress, then a send already in
     * flight. The last case returns false with no toast, so repeated taps while sending are
     * ignored. Example: text "hi" with the screenshot progress bar visible gives the "please wait"
     * toast and false.
     */
    private boolean validateFeedback() {
        boolean isValid = false;
        if (feedbackEditText.getText() != null && feedbackEditText.getText().toString().equals("")) {
            showToast("please enter feedback");
        } else if (screenshotProgressBar.getVisibility() == View.VISIBLE) {
            showToast("please wait for image to load");
        } else if (mainProgressBar.getVisibility() != View.VISIBLE) {
            isValid = true;
        }
        return isValid;
    }

    private void showToast(String message) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(FeedbackActivity.this, message, Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.attach_screenshot_label:
            case R.id.attach_screenshot_icon:
                // Any tap on the attach control discards the shared uploaded URL first, so after
                // removing or replacing an image the older upload is never sent.
                ImageUploader.setLastUploadedUrl(null);
                // The label text is compared with label_remove to choose the branch;
                // showRemoveState and showAttachState are what keep it in step with the actual
                // state.
                if (attachScreenshotLabel.getText().equals(getString(R.string.label_remove))) {
                    showAttachState();
                    screenshotProgressBar.setVisibility(View.GONE);
                    imageUploader.cancelUpload();
                    uploadImageView.setVisibility(View.GONE);
                    screenshotView.setVisibility(View.GONE);
                } else {
                    // Any running upload task is cancelled before picking a new image, so a late
                    // finish cannot set the URL for an image the user has replaced.
                    imageUploader.cancelUpload();
                    openCropper();
                }
                break;
            case R.id.send:
                if (validateFeedback()) {
                    sendFeedback();
                }
                break;
            // The retry icon re-uploads the remembered Uri; nothing happens if there is
            // none.
            case R.id.upload_image:
                if (imageUrl != null) {
                    imageUploader.startUpload(imageUrl);
                }
                break;

        }
    }

    /**
     * Does nothing while the popup is already visible, so a second call cannot restart it. Before
     * showing, it clears leftover animations and resets scale, translation and alpha that an
     * earlier run changed, so each run starts from the same layout.
     */
    private void showSuccessAnimation() {
        if(successPopup.getVisibility() != View.VISIBLE) {
            successTitle.setText(R.string.feedback_received);
            successMessageView.setVisibility(View.VISIBLE);
            successMessageView.clearAnimation();
            successDialogTick.setVisibility(View.VISIBLE);
            successDialogTick.clearAnimation();
            successBackground.setVisibility(View.VISIBLE);
            successBackground.clearAnimation();

            successDialogTick.setScaleX(1.0f);
            successDialogTick.setScaleY(1.0f);
            successDialogTick.setTranslationX(0);
            successDialogTick.setTranslationY(0);
            successBackground.setAlpha(1.0f);

            successPopup.setVisibility(View.VISIBLE);
            animatingTick.start();

            // The zoom-out starts 1500 ms later, giving the tick animation time to play; any
            // exception inside is swallowed, so the popup may then stay on screen.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Animation zoomOutToBottom = AnimationUtils.loadAnimation(FeedbackActivity.this, R.anim.zoom_out_to_bottom);
                        zoomOutToBottom.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // The dimmed background fades out over 140 ms while the tick
                                // moves.
                                successBackground.animate().alpha(0.0f).setDuration(140);
                                int[] locationTick = new int[2];
                                // The tick's screen position sets how far it travels: with its top
                                // at y=800 and height 200, translationY becomes 900, sliding it
                                // down while it shrinks to 0.2 scale over 150 ms.
                                successDialogTick.getLocationOnScreen(locationTick);

                                // Only when the WifiClient reports internet available does the
                                // tick fly away and the activity finish; otherwise the popup is
                                // just hidden and the user stays on this screen.
                                if(WifiClient.getInstance(AppController.getInstance()).getInternetStatus() == WifiClient.InternetStatus.INTERNET_IS_AVAILABLE) {
                                    successDialogTick.animate().scaleX(0.2f).scaleY(0.2f).translationY(locationTick[1] + successDialogTick.getHeight() / 2).setDuration(150).setListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            // Child views are set back to visible so a later
                                            // showing starts from a known state, then the feedback
                                            // screen closes.
                                            successPopup.setVisibility(View.GONE);
                                            successMessageView.setVisibility(View.VISIBLE);
                                            successDialogTick.setVisibility(View.VISIBLE);
                                            successBackground.setVisibility(View.VISIBLE);
                                            finish();
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {
                                        }
                                    });
                                } else {
                                    // Same reset as the online path, but without finishing the
                                    // activity.
                                    successPopup.setVisibility(View.GONE);
                                    successMessageView.setVisibility(View.VISIBLE);
                                    successDialogTick.setVisibility(View.VISIBLE);
                                    successBackground.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                        });
                        // Any animation still attached to the message view is cleared so the
                        // zoom-out starts cleanly.
                        successMessageView.clearAnimation();
                        successMessageView.startAnimation(zoomOutToBottom);
                    } catch (Exception e) {
                    }
                }
            }, 1500);
        }
    }

    /**
     * Switches the attach control to remove mode; the label text set here is exactly what onClick
     * compares against.
     */
    private void showRemoveState() {
        attachScreenshotIcon.setImageDrawable(ContextCompat.getDrawable(FeedbackActivity.this, R.drawable.ic_outline_cancel_24_px));
        attachScreenshotLabel.setText(getString(R.string.label_remove));
    }

    /**
     * Restores the attach icon and label, returning onClick to its pick-an-image branch.
     */
    private void showAttachState() {
        attachScreenshotIcon.setImageDrawable(ContextCompat.getDrawable(FeedbackActivity.this, R.drawable.ic_outline_add_photo_alternate_24_px));
        attachScreenshotLabel.setText(getString(R.string.attach_screenshot));
    }

    /**
     * Stores the image Uri that the retry icon re-uploads; null disables retry.
     */
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
