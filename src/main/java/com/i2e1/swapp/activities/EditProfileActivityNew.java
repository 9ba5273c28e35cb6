/*
 * Shows and saves the user's profile: a name, an optional email and a gender chosen by tapping one
 * of two images. initViews fills the form from UserPrefs. Gender taps write straight to UserPrefs
 * and animate two spacer views to show or hide the second option. The save button validates the
 * fields, then updateUserProfile sends them through the inherited connectionPollerOn. A successful
 * reply stores the values in appSettings, posts ProfileUpdatedEvent and closes the screen. When
 * launched with EXTRA_IS_COMPLETE_PROFILE, the screen hides the email row, shows logout, and asks
 * before leaving by back or by the toolbar close icon.
 */
package com.i2e1.swapp.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.i2e1.api.ApiClient.ResponseCallback;
import com.i2e1.a.request.UpdateUserProfileRequest;
import com.i2e1.api.response.BaseResponse;
import com.i2e1.api.response.ResponseParser;
import com.i2e1.api.response.UpdateUserResponse;
import com.i2e1.calredor.support.WifiServiceManager;
import com.i2e1.swapp.R;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.event.ProfileUpdatedEvent;
import com.i2e1.swapp.util.AnalyticsTracker;
import com.i2e1.swapp.util.AppUtils;
import com.i2e1.swapp.util.Logger;
import com.i2e1.swapp.util.UrlUtils;
import com.i2e1.swapp.util.UserPrefs;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EditProfileActivityNew extends BaseActivity {
    private View coordinatorLayout;
    private EditText nameField, emailField;
    private ImageView femaleImage, maleImage;
    /**
     * leftView and rightView are spacers beside the gender images. Their widths go from 0 when one
     * option is shown to 64 dp when both are shown, and only their layout params are changed.
     */
    private View maleContainer, femaleContainer, rightView, leftView;
    /**
     * isCompleteProfile is read from the launch intent once, in onCreate. isUpdating blocks a
     * second save while a request is pending. isAnimating drops taps on either gender image while
     * a zoom or width animation runs.
     */
    private boolean isCompleteProfile = false, isUpdating = false, isAnimating = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile_new);

        AnalyticsTracker.getInstance(AppController.getInstance()).setCurrentScreen(this, "Profile");
        AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("ProfileOpen", "ProfileOpen", null);

        // A missing extra reads as false, so a plain launch opens edit mode. This must be set
        // before initViews, because the toolbar title and the logout and email rows are chosen
        // from it.
        isCompleteProfile = getIntent().hasExtra("EXTRA_IS_COMPLETE_PROFILE") && getIntent().getBooleanExtra("EXTRA_IS_COMPLETE_PROFILE", false);
        initViews();

        if (getIntent().hasExtra("EXTRA_SHOW_VERIFIED_USER_SNACKBAR") && getIntent().getBooleanExtra("EXTRA_SHOW_VERIFIED_USER_SNACKBAR", false)) {
            Snackbar.make(findViewById(R.id.activityCoordinatorLayout), "Mobile number is already verified", Snackbar.LENGTH_LONG).show();
        }

        // The result is ignored here. The call only starts SDK setup early, and the save button
        // checks it again before sending anything.
        isAppInitialized();
        // This registration is paired with the unregister in onDestroy. Profile events therefore
        // reach this screen for its whole lifetime, including the event it posts itself after a
        // save.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The profile was saved (here, or by WebRequestUtils with a name from a link): shows what is stored now.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ProfileUpdatedEvent event) {
        // Unlike initViews, this neither trims the stored values nor skips empty ones, so an empty
        // stored email clears the field.
        nameField.setText(appSettings.getUserName());
        emailField.setText(appSettings.getEmail());
    }

    /**
     * Checks whether the SDK is initialized and tries to initialize it if not.
     *
     * @return true if the SDK is initialized
     */
    private boolean isAppInitialized() {
        boolean isInit = WifiServiceManager.isInitialized(AppController.getInstance());
        // The SDK's own readiness check is tried first. Only if it fails is resolveMacAddress
        // called, and its boolean becomes the result.
        if (!isInit) {
            isInit = WifiServiceManager.resolveMacAddress(AppController.getInstance(), false);
        }
        return isInit;
    }

    /**
     * Runs once from onCreate. It binds the views, applies the mode, restores the stored gender,
     * name and email, and wires every click and focus listener.
     */
    private void initViews() {
        // Toolbar setup reads isCompleteProfile, so it relies on onCreate having set that flag
        // first.
        setupToolbar();
        coordinatorLayout = findViewById(R.id.activityCoordinatorLayout);
        nameField = (EditText) findViewById(R.id.etName);
        emailField = (EditText) findViewById(R.id.etEmail);
        femaleImage = (ImageView) findViewById(R.id.ivFemale);
        maleImage = (ImageView) findViewById(R.id.ivMale);
        maleContainer = findViewById(R.id.rlMale);
        femaleContainer = findViewById(R.id.rlFemale);
        rightView = findViewById(R.id.view_right);
        leftView = findViewById(R.id.view_left);

        // Complete-profile mode shows logout and hides the email row, and edit mode does the
        // reverse. The hidden email field is still filled below, so its value is still sent on
        // save.
        findViewById(R.id.llLogout).setVisibility(isCompleteProfile ? View.VISIBLE : View.GONE);
        findViewById(R.id.rlEmail).setVisibility(isCompleteProfile ? View.GONE : View.VISIBLE);

        findViewById(R.id.llLogout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReloginDialog();
            }
        });

        // This one UserPrefs instance is captured by the click listeners, which read and write the
        // gender through it.
        final UserPrefs userPrefs = UserPrefs.getInstance(AppController.getInstance());

        // Gender values: 1 = male, 2 = female
        if (userPrefs.getGender() == 2) {
            // The filter is posted to the view's queue, so it runs after the current pass.
            // Saturation 0 renders the image in greyscale.
            maleImage.post(new Runnable() {
                @Override
                public void run() {
                    ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(0);
                    maleImage.setColorFilter(new ColorMatrixColorFilter(matrix));
                }
            });
            // With false, the pair collapses at once with no animation: the spacers go to 0 and
            // the unselected male image is hidden.
            toggleGenderOptions(false);
        } else if (userPrefs.getGender() == 1) {
            femaleImage.post(new Runnable() {
                @Override
                public void run() {
                    ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(0);
                    femaleImage.setColorFilter(new ColorMatrixColorFilter(matrix));
                }
            });
            toggleGenderOptions(false);
        } else {
            // No gender is stored here, for example 0. Both images stay visible and both are
            // greyed, so neither looks chosen until one is tapped.
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            maleImage.setColorFilter(new ColorMatrixColorFilter(matrix));
            femaleImage.setColorFilter(new ColorMatrixColorFilter(matrix));
        }

        maleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps during any running animation are dropped. The flag is set when the zoom
                // starts and cleared when the following width animation ends.
                if (!isAnimating) {
                    Animation animation = AnimationUtils.loadAnimation(EditProfileActivityNew.this, R.anim.tap_zoom);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            isAnimating = true;
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The zoom is cleared and its listener detached before the width
                            // animation, which also runs on maleImage, is started.
                            maleImage.clearAnimation();
                            animation.setAnimationListener(null);
                            // The male option is already chosen. If the female image is hidden,
                            // the pair expands so the other option can be picked; if both are
                            // shown, it collapses back with animation.
                            if (userPrefs.getGender() == 1) {
                                if (femaleImage.getVisibility() != View.VISIBLE) {
                                    expandGenderOptions();
                                } else {
                                    toggleGenderOptions(true);
                                }
                            } else {
                                // Male is not yet chosen, whether gender is 2 or 0. Female is
                                // greyed, male returns to full colour, gender is saved as 1, and
                                // the pair collapses with animation.
                                femaleImage.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ColorMatrix matrix = new ColorMatrix();
                                        matrix.setSaturation(0);
                                        femaleImage.setColorFilter(new ColorMatrixColorFilter(matrix));
                                    }
                                });

                                maleImage.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ColorMatrix matrix = new ColorMatrix();
                                        matrix.setSaturation(1.0f);
                                        maleImage.setColorFilter(new ColorMatrixColorFilter(matrix));
                                    }
                                });
                                // The gender is saved before toggleGenderOptions runs, because
                                // that method reads it back to decide which container to raise and
                                // which image to hide.
                                userPrefs.setGender(1);
                                toggleGenderOptions(true);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    maleImage.startAnimation(animation);
                }
            }
        });
        // Mirrors the male handler with the roles swapped: a repeat tap expands or collapses, and
        // a new choice stores gender 2.
        femaleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAnimating) {
                    Animation animation = AnimationUtils.loadAnimation(EditProfileActivityNew.this, R.anim.tap_zoom);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            isAnimating = true;
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            femaleImage.clearAnimation();
                            animation.setAnimationListener(null);

                            if (userPrefs.getGender() == 2) {
                                if (maleImage.getVisibility() != View.VISIBLE) {
                                    expandGenderOptions();
                                } else {
                                    toggleGenderOptions(true);
                                }
                            } else {
                                femaleImage.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ColorMatrix matrix = new ColorMatrix();
                                        matrix.setSaturation(1.0f);
                                        femaleImage.setColorFilter(new ColorMatrixColorFilter(matrix));
                                    }
                                });

                                maleImage.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ColorMatrix matrix = new ColorMatrix();
                                        matrix.setSaturation(0);
                                        maleImage.setColorFilter(new ColorMatrixColorFilter(matrix));
                                    }
                                });
                                userPrefs.setGender(2);

                                toggleGenderOptions(true);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    femaleImage.startAnimation(animation);
                }
            }
        });
        // The stored name and email are trimmed and only set when non-blank, so an empty store
        // leaves the layout's default text in place.
        String name = userPrefs.getUserName();
        if (name != null && !name.trim().isEmpty()) {
            nameField.setText(name.trim());
        }
        String email = userPrefs.getEmail();
        if (email != null && !email.trim().isEmpty()) {
            emailField.setText(email.trim());
        }

        // Hiding the keyboard on focus loss keeps it from staying open once the user leaves either
        // field.
        nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    AppUtils.hideKeyboardFromWindow(EditProfileActivityNew.this, nameField);
                }
            }
        });
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    AppUtils.hideKeyboardFromWindow(EditProfileActivityNew.this, emailField);
                }
            }
        });

        // The save path checks SDK readiness first, then the pending-request flag and the field
        // rules, before anything is sent.
        findViewById(R.id.llSaveUserDetails).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserPrefs.getInstance(AppController.getInstance()).getGender() == 0) {
                }

                // Trying to initialize the app if not initialized already.
                if (!isAppInitialized()) {
                    // If SDK setup still fails, a retry toast is shown and no request is made.
                    AppUtils.showToast(EditProfileActivityNew.this, getString(R.string.message_retry_application_initialize));
                } else if (!isUpdating && validateInput()) {
                    AppUtils.hideKeyboardFromWindow(EditProfileActivityNew.this, nameField);
                    String emailId = emailField.getText().toString().trim();
                    // A blank email field falls back to the stored email, so clearing the field
                    // does not erase a saved address. If nothing is stored either, an empty string
                    // is sent.
                    if (emailId.isEmpty()) {
                        // Checking whether the existing email is empty or not
                        String existingEmail = userPrefs.getEmail();
                        if (existingEmail != null && !existingEmail.isEmpty()) {
                            emailId = existingEmail;
                        }
                    }
                    // The name is trimmed here, just as validateInput trims it, so the value sent
                    // is the one that passed validation.
                    updateUserProfile(nameField.getText().toString().trim(), emailId);
                }
            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (isCompleteProfile) {
            getSupportActionBar().setTitle(getString(R.string.label_complete_profile));
        } else {
            getSupportActionBar().setTitle(getString(R.string.label_edit_profile));
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up button shows a close icon. Its press goes to onOptionsItemSelected, which asks
        // first in complete-profile mode.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_grey);
    }

    /**
     * isHide true collapses the pair with a 300 ms animation. False collapses it at once and
     * clears isAnimating, since the instant path starts no animation that would clear it later.
     */
    private void toggleGenderOptions(boolean isHide) {

        if (!isHide) {
            isAnimating = false;
        }

        // The chosen gender's container is raised so its image is drawn above the other one while
        // the spacers shrink.
        if (UserPrefs.getInstance(this).getGender() == 2) {
            femaleContainer.bringToFront();
        } else {
            maleContainer.bringToFront();
        }

        if (isHide) {
            final int dpWidth = AppUtils.dpToPx(64, EditProfileActivityNew.this);

            Animation animation = new Animation() {
                @Override
                public boolean willChangeBounds() {
                    return true;
                }

                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // Width is dpWidth times (1 - interpolatedTime), cast down to int. For
                    // example, with dpWidth 128, interpolatedTime 0.25 gives 96 and 1.0 gives 0.
                    float calculatedWidth = dpWidth * (1.0f - interpolatedTime);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) leftView.getLayoutParams();
                    params.width = (int) calculatedWidth;
                    leftView.setLayoutParams(params);
                    params = (RelativeLayout.LayoutParams) rightView.getLayoutParams();
                    params.width = (int) calculatedWidth;
                    rightView.setLayoutParams(params);
                }
            };
            animation.setDuration(300);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    isAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The unselected image is hidden only once the spacers reach 0. Which image to
                    // hide is read from the stored gender at the end of the animation.
                    maleImage.clearAnimation();

                    if (UserPrefs.getInstance(EditProfileActivityNew.this).getGender() == 2) {
                        maleImage.setVisibility(View.GONE);
                    } else {
                        femaleImage.setVisibility(View.GONE);
                    }

                    isAnimating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            // The animation runs on maleImage only to get per-frame callbacks. applyTransformation
            // resizes the spacers and leaves the Transformation untouched, so the image itself is
            // not moved.
            maleImage.startAnimation(animation);
        } else {
            // Instant path, used when the screen opens with a stored gender: both spacers go to 0
            // and the unselected image is hidden without animating.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) leftView.getLayoutParams();
            params.width = 0;
            leftView.setLayoutParams(params);
            params = (RelativeLayout.LayoutParams) rightView.getLayoutParams();
            params.width = 0;
            rightView.setLayoutParams(params);

            if (UserPrefs.getInstance(this).getGender() == 2) {
                maleImage.setVisibility(View.GONE);
            } else {
                femaleImage.setVisibility(View.GONE);
            }
        }
    }

    private void expandGenderOptions() {
        // Both images are made visible before the spacers grow, so the hidden option is already on
        // screen while they widen.
        femaleImage.setVisibility(View.VISIBLE);
        maleImage.setVisibility(View.VISIBLE);

        final int dpWidth = AppUtils.dpToPx(64, EditProfileActivityNew.this);

        Animation animation = new Animation() {
            @Override
            public boolean willChangeBounds() {
                return true;
            }

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Width grows from 0 to dpWidth. For example, with dpWidth 128, interpolatedTime
                // 0.5 gives 64.
                float calculatedWidth = dpWidth * interpolatedTime;
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) leftView.getLayoutParams();
                params.width = (int) calculatedWidth;
                leftView.setLayoutParams(params);
                params = (RelativeLayout.LayoutParams) rightView.getLayoutParams();
                params.width = (int) calculatedWidth;
                rightView.setLayoutParams(params);
            }
        };
        animation.setDuration(300);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                maleImage.clearAnimation();
                // Clearing the flag here lets gender taps work again only after the expansion has
                // finished.
                isAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        maleImage.startAnimation(animation);
    }

    @Override
    public void onBackPressed() {
        // In edit mode, back closes the screen as usual. In complete-profile mode it asks for
        // confirmation first.
        if (!isCompleteProfile) {
            super.onBackPressed();
        } else {
            showExitDialog();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations closes with no exit transition. This covers every finish
        // here, including after a save and from the exit dialog.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // In edit mode, the close icon finishes the screen and consumes the event. In
            // complete-profile mode the dialog is shown, control falls through to default, and the
            // superclass result is returned.
            case android.R.id.home:
                if (!isCompleteProfile) {
                    finish();
                    return true;
                } else {
                    showExitDialog();
                }
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The checks run in order and stop at the first failure: a blank name, then a non-alphabetic
     * name, then a non-empty email that is not valid. A blank email is never checked, so email is
     * optional; a name of only spaces fails as blank once trimmed.
     */
    private boolean validateInput() {
        boolean isValidInput = false;
        if (nameField.getText() == null || nameField.getText().toString().trim().isEmpty()) {
            nameField.setError(getString(R.string.message_can_not_be_empty));
        } else if (!AppUtils.isAlphabeticName(nameField.getText().toString().trim())) {
            nameField.setError(getString(R.string.message_only_alphabets));
        } else if (emailField.getText() != null && !emailField.getText().toString().trim().isEmpty() && !AppUtils.isValidEmail(emailField.getText().toString().trim())) {
            emailField.setError(getString(R.string.message_invalid_email));
        } else {
            isValidInput = true;
        }
        return isValidInput;
    }


    private void showExitDialog() {
        // Shown only in complete-profile mode. OK closes the screen and records leaving without
        // completing the profile; Cancel keeps the user here.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setCancelable(true);
        builder.setTitle(getString(R.string.message_close_application));
        builder.setNegativeButton(getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(getString(R.string.label_ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
                HashMap<String, String> params = new HashMap<String, String>();
                // The params map is created empty, so the event carries no extra fields.
                AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("Login", "Exit without Profile Completion", params);
            }
        });
        AlertDialog alert = builder.create();
        try {
            // Errors from show are swallowed, and the window is still resized below.
            alert.show();
        } catch (Exception e) {
        }
        // The window's current attributes are copied, and only width and height are replaced. The
        // dialog then spans the screen width and wraps its content height.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = alert.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    private void updateUserProfile(final String name, final String email) {
        // Set before the request and cleared in both callbacks, so further saves are ignored until
        // the server answers. Cancelling the progress dialog does not clear it.
        isUpdating = true;

        // Showing progress dialog before making the request
        final ProgressDialog progressDialog = new ProgressDialog(EditProfileActivityNew.this);
        progressDialog.setMessage(getString(R.string.label_updating));
        progressDialog.setCancelable(true);
        try {
            progressDialog.show();
        } catch (Exception e) {
        }
        String userEmail = email;
        // The third constructor argument is always an empty string here. The email may also be
        // empty when neither the field nor the store has one.
        UpdateUserProfileRequest updateProfileRequest = new UpdateUserProfileRequest(name, userEmail, "");
        connectionPollerOn.sendRequest(EditProfileActivityNew.this, updateProfileRequest, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                // Cleared first, so a later save is allowed whatever the reply contains.
                isUpdating = false;
                if (EditProfileActivityNew.this != null && progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                    }
                }
                // The raw reply is parsed with the UpdateUserParam key. Status 0 is treated as
                // success, and only then is the result cast to UpdateUserResponse.
                BaseResponse updateUserProfileParam = ResponseParser.parse("UpdateUserParam", response);
                if (updateUserProfileParam.status == 0) {
                    UpdateUserResponse details = (UpdateUserResponse) updateUserProfileParam;
                    // The submitted name and email are stored locally. The title comes from the
                    // name in the server reply.
                    appSettings.setProfileUpdated(true);
                    appSettings.setUserName(name);
                    appSettings.setEmail(email);

                    appSettings.setDisplayName(name);
                    appSettings.setTitle(details.name);
                    if (emailField != null) {
                        emailField.setText(email);
                    }
                    setCrashlyticsUser(email, name);

                    // Posted before finish, so subscribers, including this activity while it is
                    // still registered, can refresh from appSettings.
                    EventBus.getDefault().post(new ProfileUpdatedEvent());
                    // The toast uses the application context, so it does not depend on this
                    // activity, which finishes next.
                    AppUtils.showToast(AppController.getInstance(), getString(R.string.message_user_details_updated));
                    if (EditProfileActivityNew.this != null) {
                        finish();
                    }

                } else {
                    // Any non-zero status shows a generic error and keeps the form open for
                    // another try.
                    Snackbar.make(coordinatorLayout, getString(R.string.message_something_went_wrong),
                            Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(BaseResponse errorResponse) {
                isUpdating = false;
                if (EditProfileActivityNew.this != null && progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                    }
                }
                // The message is chosen by current connectivity: a generic failure when a network
                // is available, and no internet otherwise.
                if (UrlUtils.isNetworkAvailable(AppController.getInstance())) {
                    Snackbar.make(coordinatorLayout, getString(R.string.message_something_went_wrong),
                            Snackbar.LENGTH_LONG).show();
                } else {
                    Snackbar.make(coordinatorLayout, getString(R.string.message_no_internet),
                            Snackbar.LENGTH_LONG).show();
                }
                // The error is joined by string concatenation, so a null errorResponse is logged
                // as the text null.
                Logger.logTagged("EditUserProfile", "Error " + errorResponse);
            }
        });
    }

    /**
     * Reached from the logout row, which is shown only in complete-profile mode. OK hands off to
     * AppUtils.logout before dismissing the dialog.
     */
    private void showReloginDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setCancelable(true);
        builder.setTitle(getString(R.string.message_relogin));
        builder.setNegativeButton(getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(getString(R.string.label_ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtils.logout(EditProfileActivityNew.this);
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        try {
            alert.show();
        } catch (Exception e) {
        }
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = alert.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    /**
     * Sets Crashlytics user.
     */
    private void setCrashlyticsUser(String email, String name) {
        // The Crashlytics user fields are set only when Fabric is initialized; otherwise this step
        // is skipped without notice.
        if (Fabric.isInitialized()) {
            // The user identifier is the NAS id from UserPrefs, not the email or the name.
            String userID = UserPrefs.getInstance(AppController.getInstance()).getNasId();
            Crashlytics.setUserIdentifier(userID);
            Crashlytics.setUserEmail(email);
            Crashlytics.setUserName(name);
        }
        // This runs whether or not Fabric is initialized.
        AnalyticsTracker.getInstance(AppController.getInstance()).logUserDetails();
    }
}
