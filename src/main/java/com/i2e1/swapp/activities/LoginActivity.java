/*
 * Runs a two-step phone sign-in screen: the user types a ten-digit mobile number and requests a
 * one-time code, then types or auto-reads a four-digit code that the server verifies. Text
 * watchers copy each input into fixed digit views and enable a step's button only when the input
 * has its full length. Click handlers validate, set isRequestingOtp or isSubmittingOtp, and send a
 * request whose callback clears the flag and moves the UI with resetToMobileStep, showOtpStep or
 * the error setters. A verified code's returned label is sent back into the sign-in request as a
 * token, and a USER_VERIFIED reply stores the account, starts Wi-Fi work and opens the main tabs
 * screen. While the code step is visible, an SMS receiver fills the code and presses submit, and a
 * 20-second countdown shows that status.
 */
package com.i2e1.swapp.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Telephony;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.i2e1.api.ApiClient.ResponseCallback;
import com.i2e1.a.request.ResendOtpRequest;
import com.i2e1.a.request.SignInRequest;
import com.i2e1.a.request.VerifyUserRequest;
import com.i2e1.api.response.AccountInfo;
import com.i2e1.api.response.BaseResponse;
import com.i2e1.api.response.OtpResponse;
import com.i2e1.api.response.ResponseParser;
import com.i2e1.calredor.support.PermissionUtils;
import com.i2e1.calredor.support.PreferenceStore;
import com.i2e1.calredor.support.WifiServiceManager;
import com.calredor.wifi.WifiClient;
import com.calredor.wifi.WifiUtils;
import com.i2e1.swapp.R;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.event.UserSignedInEvent;
import com.i2e1.swapp.util.AnalyticsTracker;
import com.i2e1.swapp.util.AppUtils;
import com.i2e1.swapp.util.Logger;
import com.i2e1.swapp.util.UrlUtils;
import com.i2e1.swapp.util.UserPrefs;
import com.i2e1.swapp.util.WebRequestUtils;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

/**
 * Which step is showing is carried by the visibility of requestOtpLayout and submitOtpTopLayout;
 * back navigation, the up arrow and the SMS receiver all test submitOtpTopLayout to know whether
 * the code step is on screen.
 */
public class LoginActivity extends BaseActivity
{
	private View coordinatorLayout;
	private TextView mobileHint;
	private EditText mobileNumberInput;
	private TextInputLayout mobileInputLayout;
	private TextView otpErrorText;
	/**
	 * One view per mobile digit; the text watcher and setMobileError loop over indexes 0 to 9, so
	 * this length must match the ten views wired in setupViews.
	 */
	private TextView[] mobileDigitViews = new TextView[10];
	/**
	 * One digit view and one underline indicator per code character; the loops over these assume
	 * four entries.
	 */
	private TextView[] otpDigitViews = new TextView[4];
	private View[] otpIndicatorViews = new View[4];

	private View requestOtpLayout;
	private View submitOtpTopLayout, submitOtpBottomLayout;
	private TextView termsText;
	private TextView requestOtpButtonText;
	private CardView submitOtpButton;
	private CardView requestOtpButton;
	private View mobileTextLayout;
	private View otpBottomView;
	private EditText otpInput;
	private TextInputLayout otpInputLayout;
	private TextView otpHint;
	private TextView submitOtpButtonText;
	private TextView otpSentText;
	private View autoVerifyingLayout;
	private ProgressBar autoVerifyProgress;
	private ProgressBar receivingOtpProgress;
	private TextView autoVerifyText;
	private View receivingOtpLayout;
	private TextView receivingOtpText;
	private TextView verifyingOtpText;

	/**
	 * Set true on the first focus so the hint moves only once, and nothing here sets it back to
	 * false; the request click treats false as a field that was never touched and shows the
	 * invalid-number error.
	 */
	private boolean isMobileFocused;
	/**
	 * Set on the first focus or first typed character of the code field and cleared by
	 * resetToMobileStep; setOtpError restores normal colours only while it is true.
	 */
	private boolean isOtpFocused;
	/**
	 * Busy flags: each is set before its request is sent and cleared in the callback or failure
	 * handler, and the click handlers ignore presses while it is set, so repeated taps send no
	 * duplicate request.
	 */
	private boolean isRequestingOtp = false;
	private boolean isSubmittingOtp = false;
	private int primaryColor;
	private int primaryTextColor;
	private int secondaryTextColor;
	private int secondaryTextLightColor;
	private int errorColor;
	private String mobileNumber = "";
	/**
	 * Number the code was sent for, read from the input in showOtpStep; submit and resend use this
	 * value, not the live input text.
	 */
	private String otpMobileNumber;
	/**
	 * Fixed calling code that is passed with the sign-in, verify and resend requests.
	 */
	private String countryCode = "91";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		UserPrefs.getInstance(AppController.getInstance()).setClickedGetStarted(true);

		setContentView(R.layout.activity_login);
		// Colours are resolved once, before setupViews; the watchers and error setters switch
		// between these fields, so they must be set before any listener runs.
		primaryColor = AppUtils.getColor(this, R.color.colorPrimary);
		primaryTextColor = AppUtils.getColor(this, R.color.primary_text);
		secondaryTextColor = AppUtils.getColor(this, R.color.secondary_text);
		secondaryTextLightColor = AppUtils.getColor(this,
				R.color.secondary_text_light);
		errorColor = AppUtils.getColor(this, R.color.colorError);
		setupViews();
	}

	public void setupViews()
	{
		setupToolbar();

		// Focus goes to a neutral view both now and after layout through post, so the mobile field
		// does not grab focus on start and its first-focus hint move waits for the user.
		final View focusView = findViewById(R.id.viewFocusable);
		focusView.post(new Runnable()
		{
			public void run()
			{
				focusView.requestFocus();
			}
		});
		coordinatorLayout = findViewById(R.id.coordinatorLayout);
		findViewById(R.id.viewFocusable).requestFocus();
		termsText = findViewById(R.id.tvAgreeTerms);

		SpannableString termsSpannableString = new SpannableString(
				getString(R.string.message_agree_terms_and_privacy_policy));
		ClickableSpan clickableSpan = new ClickableSpan()
		{
			@Override
			public void onClick(View widget)
			{

				try
				{
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(AboutUsActivity.PRIVACY_POLICY_URL));

					startActivity(i);
				}
				catch (Exception e)
				{
					// If no app can open the link, or starting the viewer fails in any other way,
					// a toast is shown instead of a crash.
					AppUtils.showToast(LoginActivity.this, "Can't open.");
				}
			}

			@Override
			public void updateDrawState(TextPaint ds)
			{
				super.updateDrawState(ds);
				// Keeps the colour from the separate span but removes the default link underline.
				ds.setUnderlineText(false);
			}
		};
		// The link and its colour cover the text from character index 31 to the end of the string
		// resource, so this offset must stay in step with that text; a start index past the
		// string's length makes setSpan throw.
		termsSpannableString.setSpan(clickableSpan, 31,
				termsSpannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		termsSpannableString.setSpan(
				new ForegroundColorSpan(
						getResources().getColor(R.color.colorPrimary)), 31,
				termsSpannableString.length(), 0);
		// LinkMovementMethod is what lets the ClickableSpan receive taps inside the TextView.
		termsText.setMovementMethod(LinkMovementMethod.getInstance());
		termsText.setText(termsSpannableString);

		requestOtpLayout = findViewById(R.id.rlRequestOTP);
		submitOtpTopLayout = findViewById(R.id.rlSubmitOtpTop);
		submitOtpBottomLayout = findViewById(R.id.llSubmitOtpBottom);

		mobileDigitViews[0] = findViewById(R.id.tvLoginMobile1);
		mobileDigitViews[1] = findViewById(R.id.tvLoginMobile2);
		mobileDigitViews[2] = findViewById(R.id.tvLoginMobile3);
		mobileDigitViews[3] = findViewById(R.id.tvLoginMobile4);
		mobileDigitViews[4] = findViewById(R.id.tvLoginMobile5);
		mobileDigitViews[5] = findViewById(R.id.tvLoginMobile6);
		mobileDigitViews[6] = findViewById(R.id.tvLoginMobile7);
		mobileDigitViews[7] = findViewById(R.id.tvLoginMobile8);
		mobileDigitViews[8] = findViewById(R.id.tvLoginMobile9);
		mobileDigitViews[9] = findViewById(R.id.tvLoginMobile10);

		otpDigitViews[0] = findViewById(R.id.tvLoginOTP1);
		otpDigitViews[1] = findViewById(R.id.tvLoginOTP2);
		otpDigitViews[2] = findViewById(R.id.tvLoginOTP3);
		otpDigitViews[3] = findViewById(R.id.tvLoginOTP4);

		otpIndicatorViews[0] = findViewById(R.id.viewOtpIndicator1);
		otpIndicatorViews[1] = findViewById(R.id.viewOtpIndicator2);
		otpIndicatorViews[2] = findViewById(R.id.viewOtpIndicator3);
		otpIndicatorViews[3] = findViewById(R.id.viewOtpIndicator4);

		mobileNumberInput = findViewById(R.id.etMobileNumber);
		mobileInputLayout = findViewById(R.id.tilMobileNumber);
		mobileHint = findViewById(R.id.tvMobileHint);
		requestOtpButtonText = findViewById(R.id.btnRequestOTPText);
		requestOtpButton = findViewById(R.id.btnRequestOtp);
		mobileTextLayout = findViewById(R.id.llLoginMobileText);

		otpInput = findViewById(R.id.etLoginOTP);
		otpInputLayout = (TextInputLayout) findViewById(R.id.tilOTP);
		otpHint = findViewById(R.id.tvOTPHint);
		otpErrorText = findViewById(R.id.tvOTPError);
		submitOtpButtonText = findViewById(R.id.btnSubmitOTPText);
		submitOtpButton = findViewById(R.id.btnSubmitOTP);
		receivingOtpLayout = findViewById(R.id.llReceivingOtp);
		verifyingOtpText = findViewById(R.id.tvVerifyingOTP);
		receivingOtpText = findViewById(R.id.tvReceivingOtp);
		otpBottomView = findViewById(R.id.viewOTPBottom);

		otpSentText = findViewById(R.id.tvOtpMessageSent);
		autoVerifyingLayout = findViewById(R.id.llAutoVerifying);
		autoVerifyProgress = findViewById(R.id.pbAutoVerifying);
		// Tints both indeterminate spinners with the accent colour by multiplying the drawable's
		// colours.
		autoVerifyProgress.getIndeterminateDrawable().setColorFilter(
				AppUtils.getColor(this, R.color.colorAccent),
				PorterDuff.Mode.MULTIPLY);
		receivingOtpProgress = findViewById(R.id.pbReceivingOtp);
		receivingOtpProgress.getIndeterminateDrawable().setColorFilter(
				AppUtils.getColor(this, R.color.colorAccent),
				PorterDuff.Mode.MULTIPLY);
		autoVerifyText = findViewById(R.id.tvAutoVerifying);

		mobileNumberInput
				.setOnFocusChangeListener(new View.OnFocusChangeListener()
				{
					@Override
					public void onFocusChange(View v, boolean hasFocus)
					{
						System.out.println("OnFocusChangeListener : " + hasFocus);
						// Runs only on the first gain of focus. The hint shrinks to 12sp and, on
						// API 17 or later where removeRule exists, is re-anchored above the digit
						// row; on older versions only its margin, size and colour change.
						if (!isMobileFocused && hasFocus)
						{
							isMobileFocused = true;
							// Move the hint above the mobile digits.
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mobileHint
									.getLayoutParams();
							params.leftMargin = 0;
							if (Build.VERSION.SDK_INT >= 17)
							{
								params.removeRule(RelativeLayout.RIGHT_OF);
								params.removeRule(RelativeLayout.END_OF);
								params.removeRule(RelativeLayout.ALIGN_BOTTOM);
								params.addRule(RelativeLayout.ABOVE,
										R.id.llMobileLeft);
							}
							mobileHint.setLayoutParams(params);
							mobileHint.setTextSize(12);
							mobileHint.setTextColor(primaryTextColor);

							mobileTextLayout.setVisibility(View.VISIBLE);
						}
						// On every focus change the cursor is put after the last character, so
						// typing appends.
						mobileNumberInput.setSelection(mobileNumberInput
								.getText().length());

						// Losing focus hides the soft keyboard.
						if (!hasFocus)
							AppUtils.hideKeyboardFromWindow(LoginActivity.this,
									mobileNumberInput);
					}
				});
		mobileNumberInput.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count)
			{

			}

			@Override
			public void afterTextChanged(Editable str)
			{
				// The trimmed text is split into one character per digit view; empty or all-space
				// text leaves the array empty, so every view is cleared.
				char[] captials = new char[]{};
				if (str != null && !str.toString().trim().isEmpty())
					captials = str.toString().trim().toCharArray();

				// Any edit clears an earlier number error.
				setMobileError(null);
				for (int i = 0; i < 10; i++)
				{
					if (i < captials.length)
					{
						mobileDigitViews[i].setText("" + captials[i]);
					}
					else
						mobileDigitViews[i].setText(null);
				}
				// Only exactly ten characters enable the request button; for example, nine typed
				// digits keep it grey and disabled.
				if (captials.length == 10)
				{
					requestOtpButton.setCardBackgroundColor(primaryColor);
					requestOtpButton.setEnabled(true);
				}
				else
				{
					requestOtpButton
							.setCardBackgroundColor(secondaryTextLightColor);
					requestOtpButton.setEnabled(false);
				}
			}
		});
		otpInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// First focus raises the hint from the 40dp margin that resetToMobileStep sets to
				// 72dp, shrinks it, and colours the indicators with the primary colour.
				if (!isOtpFocused && hasFocus)
				{
					isOtpFocused = true;
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) otpHint
							.getLayoutParams();
					params.bottomMargin = AppUtils.dpToPx(72,
							LoginActivity.this);
					otpHint.setLayoutParams(params);
					otpHint.setTextSize(12);
					otpHint.setTextColor(primaryTextColor);

					otpBottomView.setVisibility(View.VISIBLE);
					for (int i = 0; i < otpIndicatorViews.length; i++)
					{
						otpIndicatorViews[i]
								.setBackgroundResource(R.color.colorPrimary);
					}
				}
			}
		});
		otpInput.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count)
			{

			}

			@Override
			public void afterTextChanged(Editable str)
			{
				// Repeats the first-focus changes when text arrives while the field has never been
				// focused, as when the SMS receiver fills in the code.
				if (!isOtpFocused && str != null
						&& str.toString().length() != 0)
				{
					isOtpFocused = true;
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) otpHint
							.getLayoutParams();
					params.bottomMargin = AppUtils.dpToPx(72,
							LoginActivity.this);
					otpHint.setLayoutParams(params);
					otpHint.setTextSize(12);
					otpHint.setTextColor(primaryTextColor);

					otpBottomView.setVisibility(View.VISIBLE);
					for (int i = 0; i < otpIndicatorViews.length; i++)
					{
						otpIndicatorViews[i]
								.setBackgroundResource(R.color.colorPrimary);
					}
				}
				char[] captials = new char[]{};
				if (str != null && !str.toString().trim().isEmpty())
					captials = str.toString().trim().toCharArray();
				// Any change to the code hides the auto-verify notice, stops its countdown and
				// clears an earlier code error.
				hideAutoVerifying();
				setOtpError(null);
				for (int i = 0; i < 4; i++)
				{
					if (i < captials.length)
					{
						otpDigitViews[i].setText("" + captials[i]);
					}
					else
						otpDigitViews[i].setText(null);
				}
				// Exactly four characters enable submit; the click handler still checks that they
				// are all digits.
				if (captials.length == 4)
				{
					submitOtpButton.setCardBackgroundColor(primaryColor);
					submitOtpButton.setEnabled(true);
				}
				else
				{
					submitOtpButton
							.setCardBackgroundColor(secondaryTextLightColor);
					submitOtpButton.setEnabled(false);
				}
			}
		});
		requestOtpButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setMobileError(null);
				// Order of checks: a pending request wins, then the never-focused case, then
				// format validation through AppUtils.isValidPhoneNumber.
				if (isRequestingOtp)
				{
					// Ignore click.
				}
				else if (!isMobileFocused)
				{
					setMobileError(getString(R.string.message_invalid_mobile_number));
					mobileNumberInput.requestFocus();
				}
				else
				{
					HashMap<String, String> map = new HashMap<>();
					AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent(
							"Login_Verify", "Click verify", map);

					String mobile = mobileNumberInput.getText().toString()
							.trim();
					if (!AppUtils.isValidPhoneNumber(mobile))
					{
						setMobileError(getString(R.string.message_invalid_mobile_number));
						map = new HashMap<>();
						map.put("Status", "Reject");
						AnalyticsTracker.getInstance(AppController.getInstance())
								.trackEvent("Login_Mobile",
										"Mobile Entered Invalid", map);

					}
					else
					{
						map = new HashMap<>();
						map.put("Status", "Accept");
						AnalyticsTracker.getInstance(AppController.getInstance())
								.trackEvent("Login_Mobile",
										"Mobile Entered Accepted", map);
						// Kept in a field so onActivityResult can resume the request after the
						// permission screen returns.
						mobileNumber = mobile;

						// Location permissions must be held before a code is requested; otherwise
						// PermissionActivity is opened with request code 101, which
						// onActivityResult checks.
						if (PermissionUtils.hasPermissions(AppController.getInstance(),
								PermissionActivity.locationPermissions))
						{
							// An empty token marks a fresh code request, shown with the receiving
							// message.
							requestOtpForNewMobile(mobileNumber, countryCode,
									"");
						}
						else
						{

							Intent intent = new Intent(LoginActivity.this,
									PermissionActivity.class);
							startActivityForResult(intent, 101);
						}
					}
				}
			}
		});

		submitOtpButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setOtpError(null);
				// Fewer than four trimmed characters are rejected before the digit check; four
				// characters that are not all digits pass the length test but fail
				// isFourDigitCode.
				if (isSubmittingOtp)
				{
					// Ignore click.
				}
				else if (otpInput.getText().toString().trim().length() < 4)
				{
					setOtpError(getString(R.string.message_invalid_otp));
				}
				else
				{
					String otp = otpInput.getText().toString().trim();
					if (!AppUtils.isFourDigitCode(otp))
					{
						setOtpError(getString(R.string.message_invalid_otp));
					}
					else
					{
						// Argument order here is country code, number, code; otpMobileNumber is
						// the number captured when the code step opened.
						submitOtpForNewMobile(countryCode, otpMobileNumber,
								otp);
					}
				}
			}
		});

		findViewById(R.id.tvChangePhoneNumber).setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Presses are ignored while a code check is pending.
						if (isSubmittingOtp)
						{
							// Ignore click
						}
						else
						{
							resetToMobileStep();
						}
					}
				});

		findViewById(R.id.tvResendCode).setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Resend is blocked only while a code check is pending; it is not blocked
						// by isRequestingOtp.
						if (isSubmittingOtp)
						{
							// Ignore click
						}
						else
						{
							resendOtpForNewMobile(otpMobileNumber, countryCode);
						}
					}
				});
		// The receiver is registered here only if the SMS permission is already held, otherwise
		// onActivityResult may register it later; a null smsReceiver means it was not registered.
		if (PermissionUtils.hasPermissions(this, "android.permission.RECEIVE_SMS"))
		{
			smsReceiver = new SmsReceiver();
			registerReceiver(smsReceiver,
					new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
		}

		// The screen starts in the mobile-number step, with the code views in their resting state.
		resetToMobileStep();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 101 is the permission screen started from the request button. On return the
		// receiver is registered if SMS is now allowed, and the code request resumes with the
		// saved mobileNumber only if location permissions were granted; otherwise the screen stays
		// on the mobile step.
		if (requestCode == 101)
		{
			if (PermissionUtils.hasPermissions(this, "android.permission.RECEIVE_SMS"))
			{
				// The null check stops a second receiver being registered when setupViews already
				// registered one.
				if (smsReceiver == null)
				{
					smsReceiver = new SmsReceiver();
					registerReceiver(smsReceiver, new IntentFilter(
							"android.provider.Telephony.SMS_RECEIVED"));
				}
			}
			if (PermissionUtils.hasPermissions(AppController.getInstance(),
					PermissionActivity.locationPermissions))
			{
				requestOtpForNewMobile(mobileNumber, countryCode, "");
			}
		}
	}

	private SmsReceiver smsReceiver;

	private void setupToolbar()
	{
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setTitle("Get Started");
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onDestroy()
	{
		// The countdown is cancelled so no further ticks run against this screen's views.
		if (autoVerifyTimer != null)
		{
			autoVerifyTimer.cancel();
		}
		super.onDestroy();
		if (smsReceiver != null)
		{
			// Any exception from unregistering is ignored so teardown still finishes.
			try
			{
				unregisterReceiver(smsReceiver);
			}
			catch (Exception e)
			{
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// In the code step, back returns to the mobile step instead of leaving the screen.
		if (submitOtpTopLayout.getVisibility() == View.VISIBLE)
			resetToMobileStep();
		else
			super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		if (item.getItemId() == android.R.id.home)
		{
			// The toolbar up arrow acts like back: the code step goes back to the mobile step, and
			// otherwise the screen finishes.
			if (submitOtpTopLayout.getVisibility() == View.VISIBLE)
				resetToMobileStep();
			else
				finish();
			result = true;
		}
		else
			result = super.onOptionsItemSelected(item);

		return result;
	}

	private void setMobileError(String errorString)
	{
		// Null clears the error, but the colours are restored only if an error was showing, so the
		// watcher's clear on every edit changes nothing when there is no error.
		if (errorString == null)
		{
			// Clear error
			if (mobileInputLayout.getError() != null)
			{
				mobileInputLayout.setError(null);
				for (int i = 0; i < 10; i++)
				{
					mobileDigitViews[i].setTextColor(primaryTextColor);
					mobileDigitViews[i].setHintTextColor(secondaryTextColor);
				}
			}
		}
		else
		{
			mobileInputLayout.setError(errorString);
			for (int i = 0; i < 10; i++)
			{
				mobileDigitViews[i].setTextColor(errorColor);
				mobileDigitViews[i].setHintTextColor(errorColor);
			}
		}
	}

	private void setOtpError(String errorString)
	{
		if (errorString == null)
		{
			// Clear error
			otpErrorText.setText(null);
			otpErrorText.setVisibility(View.GONE);
			// Normal colours come back only after the code field has been activated; before that
			// the indicators keep the secondary colour set by resetToMobileStep.
			if (isOtpFocused)
			{
				for (int i = 0; i < 4; i++)
				{
					otpDigitViews[i].setTextColor(primaryTextColor);
					otpDigitViews[i].setHintTextColor(secondaryTextColor);
					otpIndicatorViews[i]
							.setBackgroundResource(R.color.colorPrimary);
				}
			}
		}
		else
		{
			// Showing an error also stops the auto-verify countdown.
			hideAutoVerifying();
			// Display error
			otpErrorText.setText(errorString);
			otpErrorText.setVisibility(View.VISIBLE);
			for (int i = 0; i < 4; i++)
			{
				otpDigitViews[i].setTextColor(errorColor);
				otpDigitViews[i].setHintTextColor(errorColor);
				otpIndicatorViews[i].setBackgroundColor(errorColor);
			}
		}
	}

	public void resetToMobileStep()
	{
		if (LoginActivity.this == null)
			return;

		hideAutoVerifying();

		// Clearing the code text fires the code watcher, which hides auto-verify, clears the code
		// error and disables submit.
		otpInput.setText(null);
		mobileNumberInput.setEnabled(true);
		requestOtpLayout.setVisibility(View.VISIBLE);
		submitOtpTopLayout.setVisibility(View.GONE);
		submitOtpBottomLayout.setVisibility(View.GONE);

		// Button state is worked out again from the kept mobile text because the mobile watcher
		// does not fire here; for example, returning from the code step with ten digits enables it
		// again.
		if (mobileNumberInput.getText().toString().length() == 10)
		{
			requestOtpButton.setCardBackgroundColor(primaryColor);
			requestOtpButton.setEnabled(true);
		}
		else
		{
			requestOtpButton.setCardBackgroundColor(secondaryTextLightColor);
			requestOtpButton.setEnabled(false);
		}
		termsText.setVisibility(View.VISIBLE);
		receivingOtpLayout.setVisibility(View.GONE);
		verifyingOtpText.setVisibility(View.GONE);

		getSupportActionBar().setTitle("Get Started");

		// Cleared after the text reset, so the next focus or typed character repeats the hint
		// move.
		isOtpFocused = false;

		// Puts the hint back to its resting 40dp margin, 14sp size and secondary colour, then
		// greys the indicators, undoing the first-focus changes.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) otpHint
				.getLayoutParams();
		params.bottomMargin = AppUtils.dpToPx(40, LoginActivity.this);
		otpHint.setLayoutParams(params);
		otpHint.setTextSize(14);
		otpHint.setTextColor(secondaryTextColor);

		otpBottomView.setVisibility(View.GONE);
		for (int i = 0; i < otpIndicatorViews.length; i++)
		{
			otpIndicatorViews[i].setBackgroundResource(R.color.secondary_text);
		}
	}

	/**
	 * Shown while a sign-in request is pending: both inputs are locked, and the progress line
	 * shows the signing-in message when a token is sent or the receiving message otherwise.
	 */
	public void showOtpProgress(boolean isSigningIn)
	{
		if (LoginActivity.this == null)
			return;

		hideAutoVerifying();

		otpInput.setText(null);
		requestOtpButton.setCardBackgroundColor(secondaryTextLightColor);
		requestOtpButton.setEnabled(false);
		mobileNumberInput.setEnabled(false);
		if (isSigningIn)
			receivingOtpText.setText(R.string.message_signing_in);
		else
			receivingOtpText.setText(R.string.message_receiving_otp);
		receivingOtpLayout.setVisibility(View.VISIBLE);
		verifyingOtpText.setVisibility(View.GONE);
	}

	public void showOtpStep()
	{
		if (LoginActivity.this == null)
			return;

		// Auto-verify is shown only when SMS can be read and no code has been typed yet; failed
		// submits and resends also return here, and the code typed so far is kept.
		if (PermissionUtils.hasPermissions(AppController.getInstance(),
				"android.permission.RECEIVE_SMS")
				&& otpInput.getText().toString().trim().length() == 0)
		{
			showAutoVerifying();
		}
		else
			hideAutoVerifying();

		// The number is read from the input at this moment; showOtpProgress disabled the input, so
		// it still holds the number that was requested.
		otpMobileNumber = mobileNumberInput.getText().toString().trim();
		otpInput.setEnabled(true);

		requestOtpLayout.setVisibility(View.GONE);
		submitOtpTopLayout.setVisibility(View.VISIBLE);
		submitOtpBottomLayout.setVisibility(View.VISIBLE);

		// Submit state is worked out again because a failed submit returns here with the code
		// still typed.
		if (otpInput.getText().toString().trim().length() < 4)
		{
			submitOtpButton.setCardBackgroundColor(secondaryTextLightColor);
			submitOtpButton.setEnabled(false);
		}
		else
		{
			submitOtpButton.setCardBackgroundColor(primaryColor);
			submitOtpButton.setEnabled(true);
		}
		termsText.setVisibility(View.INVISIBLE);
		otpSentText.setText(String.format(
				getString(R.string.message_otp_sent), otpMobileNumber));

		receivingOtpLayout.setVisibility(View.GONE);
		verifyingOtpText.setVisibility(View.GONE);

		getSupportActionBar().setTitle("OTP  Validation");
	}

	/**
	 * Used by submit (false, verifying message) and by resend (true, receiving message); it
	 * disables submit and locks the code field until the callback calls showOtpStep or resets the
	 * screen.
	 */
	public void showVerifyingOtp(boolean activate)
	{
		if (LoginActivity.this == null)
			return;

		hideAutoVerifying();

		otpInput.setEnabled(true);
		submitOtpButton.setCardBackgroundColor(secondaryTextLightColor);
		submitOtpButton.setEnabled(false);
		otpInput.setEnabled(false);
		receivingOtpLayout.setVisibility(View.GONE);
		if (activate)
			verifyingOtpText.setText(R.string.message_receiving_otp);
		else
			verifyingOtpText.setText(R.string.message_verifying_otp);
		verifyingOtpText.setVisibility(View.VISIBLE);
	}

	/**
	 * Covers both phases of sign-in: an empty token asks for a code, and the label from a verified
	 * code completes sign-in. The reply message picks the path: OTP_VERIFICATION_REQUIRED opens
	 * the code step, USER_VERIFIED finishes sign-in, and any other message or a non-zero status
	 * goes to onRequestOtpFailed.
	 */
	private void requestOtpForNewMobile(final String _mobileNumber,
										final String _countryCode, String token)
	{
		Logger.logInfo("requestOtpForNewMobile : " + appSettings.getUuid());
		WifiServiceManager.getMacAddress(LoginActivity.this, false);

		// Set before sending; cleared at the top of onSuccess and in onRequestOtpFailed.
		isRequestingOtp = true;
		if (TextUtils.isEmpty(token))
			showOtpProgress(false);
		else
			showOtpProgress(true);
		SignInRequest request = new SignInRequest(_mobileNumber, _countryCode,
				token);
		Logger.logInfo("requestOtpForNewMobile : " + request);
		connectionPollerOn.sendRequest(LoginActivity.this,
				request, new ResponseCallback()
		{
			@Override
			public void onSuccess(String response)
			{
				isRequestingOtp = false;
				Logger.logInfo("requestOtpForNewMobile : " + response);
				// Parsed with the key for this request type; the status-zero branch casts the
				// result to OtpResponse.
				BaseResponse resp = ResponseParser.parse("RequestOtpParam",
						response);
				if (resp.status == 0)
				{

					OtpResponse otpResp = (OtpResponse) resp;

					if ("OTP_VERIFICATION_REQUIRED".equals(otpResp.message))
					{
						// Need to verify OTP
						HashMap<String, String> map = new HashMap<>();
						map.put("Status", "Success");
						map.put("Resend", "No");
						map.put("Pre-verified Account", appSettings
								.isPhoneVerified() ? "Yes" : "No");
						AnalyticsTracker.getInstance(AppController.getInstance())
								.trackEvent("Login_OTP_Trigger",
										"OTP Requested", map);
						showOtpStep();
					}
					else if ("USER_VERIFIED".equals(otpResp.message))
					{
						// User signed in successfully.
						appSettings.setPhoneNumber(_mobileNumber);
						appSettings.setCountryCode(_countryCode);
						// Read before it is set to true, so the analytics event reports whether
						// the phone was verified before this sign-in.
						final boolean wasPhoneVerified = appSettings.isPhoneVerified();
						appSettings.setPhoneVerified(true);

						// Server values replace stored ones only when non-empty, but the auth
						// token is stored as given.
						if (!TextUtils.isEmpty(otpResp.nasId))
							appSettings.setNasId(otpResp.nasId);
						if (!TextUtils.isEmpty(otpResp.uuid))
							appSettings.setUuid(otpResp.uuid);

						if (!TextUtils.isEmpty(otpResp.userName))
						{
							appSettings.setProfileLastUpdatedName(otpResp.userName);
							appSettings.setUserName(otpResp.userName);
						}

						if (!TextUtils.isEmpty(otpResp.email))
							appSettings.setEmail(otpResp.email);
						appSettings.setAuthToken(otpResp.authToken);

						// Other components learn of the sign-in through the event bus before this
						// screen moves on.
						EventBus.getDefault().post(new UserSignedInEvent());


						HashMap<String, String> map = new HashMap<>();
						map.put("Status", "Success");
						map.put("Resend", "No");
						map.put("Pre-verified Account", wasPhoneVerified ? "Yes" : "No");
						AnalyticsTracker.getInstance(AppController.getInstance())
								.trackEvent("Login_SignIn", "User Sign in", map);

						if (LoginActivity.this == null)
							return;

						otpMobileNumber = _mobileNumber;

						// Subscribe FCM
						if (appSettings.getFcmId() != null)
						{
							WebRequestUtils.updateFcmId(LoginActivity.this,
									appSettings.getFcmId());
						}

						// Fetch shared Wifis.
						WebRequestUtils.fetchSharedWifis();

						PreferenceStore.getInstance(AppController.getInstance())
								.setUserPhoneNumber(
										appSettings.getPhoneNumber());

						// With a Wi-Fi network joined, tracking of the outside connection starts
						// on a new thread unless the client is already connected or connecting.
						// With none joined, auto-connect is tried, and if it returns false the
						// other connect call runs with (false, true).
						if (WifiUtils.getConnectedSsid(AppController.getInstance()) != null)
						{
							if (WifiClient.getInstance(AppController.getInstance())
								.getConnectionStatus() != WifiClient.ConnectionStatus.CONNECTED
									&& WifiClient
									.getInstance(AppController.getInstance())
									.getConnectionStatus() != WifiClient.ConnectionStatus.CONNECTING)
							new Thread(new Runnable() {
								public void run() {
									WifiClient.startTrackingOutsideConnection(AppController.getInstance());
								}
							}).start();
						}
						else
						{
							if (!WifiClient.getInstance(AppController.getInstance())
								.tryAutoConnect())
							{
								WifiClient
										.getInstance(AppController.getInstance())
										.autoConnectI2E1Network(
												false, true);
							}
						}

						// The main screen opens with the verified-user snackbar flag set to false,
						// and this screen finishes, so back does not return to sign-in.
						Intent intent = new Intent(LoginActivity.this,
								MainActivityWithTabs.class);
						intent.putExtra(
								"EXTRA_SHOW_VERIFIED_USER_SNACKBAR",
								false);
						startActivity(intent);
						finish();

						// History page 1 and bookmarks are fetched after navigation starts;
						// neither call is given a reference to this screen.
						WebRequestUtils.fetchUserHistory(1);
						WebRequestUtils.fetchBookmarks();
					}
					else
					{
						onRequestOtpFailed(resp);
					}
				}
				else
				{
					onRequestOtpFailed(resp);
				}
			}

			@Override
			public void onError(BaseResponse error)
			{
				onRequestOtpFailed(error);
			}
		});
	}

	/**
	 * Shared failure path for both request phases: it logs a failed trigger, clears the busy flag,
	 * returns to the editable mobile step, and picks the error text by network availability.
	 */
	void onRequestOtpFailed(BaseResponse error)
	{
		HashMap<String, String> map = new HashMap<>();
		map.put("Status", "Fail");
		map.put("Resend", "No");
		AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent(
				"Login_OTP_Trigger", "OTP Requested", map);

		isRequestingOtp = false;

		resetToMobileStep();
		if (UrlUtils.isNetworkAvailable(AppController.getInstance()))
			setMobileError(getString(R.string.message_receiving_otp_failed));
		else
			setMobileError(getString(R.string.message_receiving_otp_failed_no_internet));
		Logger.logInfo("Registration failed : " + error);
	}

	/**
	 * Sends the typed code; on status 0 the reply's label becomes the token for a second
	 * requestOtpForNewMobile call, which completes sign-in.
	 */
	private void submitOtpForNewMobile(final String _countryCode,
									   final String _mobileNumber, String _token)
	{
		Logger.logInfo("submitOtpForNewMobile : " + appSettings.getUuid());
		isSubmittingOtp = true;
		showVerifyingOtp(false);
		VerifyUserRequest request = new VerifyUserRequest(_mobileNumber,
				_countryCode, _token);
		connectionPollerOn.sendRequest(LoginActivity.this,
				request, new ResponseCallback()
		{
			@Override
			public void onSuccess(String response)
			{
				isSubmittingOtp = false;
				Logger.logInfo("submitOtpForNewMobile : " + response);
				BaseResponse resp = ResponseParser.parse("SubmitOtpParam",
						response);
				if (resp.status == 0)
				{
					AccountInfo accInfo = (AccountInfo) resp;
					HashMap<String, String> map = new HashMap<>();
					map.put("Status", "Success");
					// LoginStatus reports the stored verified flag at this point, before the
					// follow-up sign-in changes it.
					map.put(
							"LoginStatus",
							appSettings.isPhoneVerified() ? "Success" : "Fail");
					AnalyticsTracker.getInstance(AppController.getInstance())
							.trackEvent("Login_OTP_Verify", "OTP Submitted",
									map);
					// The reset runs first, then the sign-in request locks the screen again; a
					// non-empty label shows the signing-in message, and an empty one would show
					// the receiving message.
					resetToMobileStep();
					requestOtpForNewMobile(_mobileNumber, _countryCode,
							accInfo.label);
				}
				else
				{
					onSubmitOtpFailed(resp);
				}
			}

			@Override
			public void onError(BaseResponse error)
			{
				onSubmitOtpFailed(error);
			}
		});
	}

	/**
	 * Failure path for the code check: it logs the failure, clears the busy flag and returns to
	 * the code step with an error.
	 */
	void onSubmitOtpFailed(BaseResponse error)
	{
		HashMap<String, String> map = new HashMap<>();
		map.put("Status", "Fail");
		map.put("LoginStatus", "Fail");
		AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent(
				"Login_OTP_Verify", "OTP Submitted", map);

		isSubmittingOtp = false;
		// Returns to the code step with the typed code kept so the user can edit it.
		showOtpStep();
		// The error text is chosen in this order: an INVALID_OTP message, then status 601, which
		// maps to the no-internet text, and otherwise the generic failure text.
		if ("INVALID_OTP".equals(error.message))
			setOtpError(getString(R.string.message_invalid_otp));
		else if (601 == error.status)
			setOtpError(getString(R.string.message_otp_verification_failed_no_internet));
		else
			setOtpError(getString(R.string.message_otp_verification_failed));
		Logger.logInfo("Registration failed : " + error);
	}

	/**
	 * Asks for a new code for the number shown in the code step; success needs both status 0 and
	 * OTP_VERIFICATION_REQUIRED, and any other reply counts as a failure.
	 */
	private void resendOtpForNewMobile(String _mobileNumber,
									   final String _countryCode)
	{
		Logger.logInfo("resendOtpForNewMobile : " + appSettings.getUuid());
		isRequestingOtp = true;
		// Uses the same isRequestingOtp flag as the first request, with the receiving message in
		// the code step.
		showVerifyingOtp(true);
		ResendOtpRequest request = new ResendOtpRequest(_mobileNumber,
				_countryCode);
		Logger.logInfo("resendOtpForNewMobile : " + request);
		connectionPollerOn.sendRequest(LoginActivity.this,
				request, new ResponseCallback()
		{
			@Override
			public void onSuccess(String response)
			{
				isRequestingOtp = false;
				Logger.logInfo("resendOtpForNewMobile : " + response);
				BaseResponse resp = ResponseParser.parse("ResendOtpParam",
						response);
				if (resp.status == 0
						&& "OTP_VERIFICATION_REQUIRED".equals(resp.message))
				{
					HashMap<String, String> map = new HashMap<>();
					map.put("Status", "Success");
					map.put("Resend", "Yes");
					map.put("Pre-verified Account", appSettings
							.isPhoneVerified() ? "Yes" : "No");
					AnalyticsTracker.getInstance(AppController.getInstance())
							.trackEvent("Login_OTP_Trigger",
									"OTP Requested", map);
					showOtpStep();
				}
				else
				{
					onResendOtpFailed(resp);
				}
			}

			@Override
			public void onError(BaseResponse error)
			{
				onResendOtpFailed(error);
			}
		});
	}

	void onResendOtpFailed(BaseResponse error)
	{
		HashMap<String, String> map = new HashMap<>();
		map.put("Status", "Fail");
		map.put("Resend", "Yes");
		AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent(
				"Login_OTP_Trigger", "OTP Requested", map);

		isRequestingOtp = false;
		// Resend failures stay on the code step, while first-request failures return to the mobile
		// step.
		showOtpStep();
		if (UrlUtils.isNetworkAvailable(AppController.getInstance()))
			setOtpError(getString(R.string.message_receiving_otp_failed));
		else
			setOtpError(getString(R.string.message_receiving_otp_failed_no_internet));
		Logger.logInfo("Resend failed : " + error);
	}

	/**
	 * Counts down 20 seconds in one-second ticks while the SMS is awaited; for example, a tick
	 * with 15000 ms left appends " (15)", and integer division turns 14500 ms into 14.
	 */
	private CountDownTimer autoVerifyTimer = new CountDownTimer(20000, 1000)
	{
		@Override
		public void onFinish()
		{
			hideAutoVerifying();
		}

		@Override
		public void onTick(long millisUntilFinished)
		{
			// If the notice was hidden without the timer being cancelled, the next tick cancels
			// it.
			if (autoVerifyingLayout.getVisibility() != View.VISIBLE)
				hideAutoVerifying();
			else
				autoVerifyText.setText(getString(R.string.message_auto_verifying)
						+ " (" + millisUntilFinished / 1000 + ")");
		}
	};

	private void hideAutoVerifying()
	{
		autoVerifyingLayout.setVisibility(View.GONE);
		if (autoVerifyTimer != null)
			autoVerifyTimer.cancel();
	}

	private void showAutoVerifying()
	{
		autoVerifyingLayout.setVisibility(View.VISIBLE);
		autoVerifyText.setText(R.string.message_auto_verifying);
		// Cancelling and then starting restarts the full 20 seconds, so each new code step
		// restarts the count.
		if (autoVerifyTimer != null)
		{
			autoVerifyTimer.cancel();
			autoVerifyTimer.start();
		}
	}

	/**
	 * Reads an incoming SMS, takes a code from it and submits that code on the user's behalf.
	 */
	private class SmsReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Messages that arrive outside the code step are ignored.
			if (LoginActivity.this == null
					|| submitOtpTopLayout == null
					|| submitOtpTopLayout.getVisibility() != View.VISIBLE)
			{
				// Not in otp screen.
				return;
			}
			if (intent.getAction().equals(
					"android.provider.Telephony.SMS_RECEIVED"))
			{
				SmsMessage currentSMS = null;
				// From KitKat the platform helper parses the message; older versions build it from
				// the raw PDU extras.
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				{
					SmsMessage[] messages = Telephony.Sms.Intents
							.getMessagesFromIntent(intent);
					if (messages != null && messages.length > 0)
					{
						currentSMS = messages[0];
					}
				}
				else
				{
					Bundle extras = intent.getExtras();
					if (extras != null)
					{
						Object[] pdus = (Object[]) extras.get("pdus");
						// Only the first PDU is read, so in a multi-part message only the first
						// part is searched.
						byte[] pdu = (byte[]) pdus[0];
						currentSMS = SmsMessage.createFromPdu(pdu);
					}
				}
				if (currentSMS != null)
				{
					// Only senders whose lower-cased address contains one of the two substrings
					// are read.
					if (currentSMS.getOriginatingAddress().toLowerCase()
							.contains("wifilq")
							|| currentSMS.getOriginatingAddress()
							.toLowerCase().contains("wifisw"))
					{
						String message = currentSMS
								.getDisplayMessageBody();
						// The display body is used first; the raw body is the fallback when it is
						// null or empty.
						if (message == null || message.isEmpty())
						{
							message = currentSMS.getMessageBody();
						}
						if (message != null && message.length() >= 4)
						{
							try
							{
								// The first run of four digits anywhere in the text is taken; for
								// example, "code 48213" gives 4821.
								Pattern pattern = Pattern
										.compile("(\\d{4})");

								Matcher matcher = pattern.matcher(message);
								if (matcher.find())
								{
									AnalyticsTracker.getInstance(AppController.getInstance())
											.trackEvent("Login",
													"OTP auto read", null);
									if (otpInput != null)
									{
										// Setting the text fires the code watcher, which enables
										// submit for four characters; performClick then runs the
										// submit handler with the same checks as a tap.
										otpInput.setText(matcher
												.group(1));

										submitOtpButton.performClick();
									}
								}
							}
							catch (Exception e)
							{
							}
						}
					}
				}
			}
		}
	}

}
