package com.i2e1.swapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.i2e1.backend.BackendServer;
import com.i2e1.swapp.activities.GhostActivity;
import com.i2e1.swapp.activities.MainActivityWithTabs;
import com.i2e1.swapp.activities.PermissionActivity;
import com.i2e1.swapp.util.UserPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

/** Sign-in from the app's start (launcher, onboarding, LoginActivity) against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private static final String PHONE = "9876543210";

    private Context context;
    private Activity login;

    /** From the launcher to the OTP screen: location already granted, the number typed, OTP requested. */
    @Before
    public void requestOtp() throws Exception {
        GhostActivity.isActive = false;
        context = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setField(UserPrefs.getInstance(context), "prefs", context.getSharedPreferences("swapp_user_prefs", 0));
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionActivity.locationPermissions);
        List<Activity> shown = AppStart.run(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()),
                Collections.singletonList("click:Get started"));
        login = shown.get(shown.size() - 1);
        login.findViewById(R.id.etMobileNumber).requestFocus();
        step("type:etMobileNumber=" + PHONE);
        step("click:Request OTP");
        assertEquals(View.VISIBLE, login.findViewById(R.id.rlSubmitOtpTop).getVisibility());
    }

    /** The prefs singleton and GhostActivity.isActive outlive the test: leave them as a fresh start finds them. */
    @After
    public void signOut() {
        context.getSharedPreferences("swapp_user_prefs", 0).edit().clear().commit();
        GhostActivity.isActive = false;
    }

    private void step(String step) throws Exception {
        AppStart.doStep(login, step);
        AppStart.settle();
    }

    @Test
    public void rightOtpAfterAResendOpensTheMainScreenWithTheUserSaved() throws Exception {
        step("click:Resend code");
        assertEquals(View.GONE, login.findViewById(R.id.tvOTPError).getVisibility());
        step("type:etLoginOTP={otp}");
        step("click:Submit");
        List<Activity> shown = AppStart.run(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(),
                Collections.<String>emptyList());
        assertEquals(MainActivityWithTabs.class, shown.get(0).getClass());
        UserPrefs prefs = UserPrefs.getInstance(context);
        assertEquals(PHONE, prefs.getPhoneNumber());
        assertTrue(prefs.isPhoneVerified());
    }

    @Test
    public void aResendThatFailsLeavesTheOtpFieldUsable() throws Exception {
        System.setProperty("swapp.server", "http://127.0.0.1:1");   // the server can't be reached
        try {
            step("click:Resend code");
        } finally {
            AppStart.backend();
        }
        assertEquals(login.getString(R.string.message_receiving_otp_failed),
                ((TextView) login.findViewById(R.id.tvOTPError)).getText().toString());
        assertTrue(login.findViewById(R.id.etLoginOTP).isEnabled());
    }

    @Test
    public void wrongOtpStaysOnTheOtpScreenWithItsError() throws Exception {
        step("type:etLoginOTP=" + ("1234".equals(BackendServer.otpFor(PHONE)) ? "4321" : "1234"));
        step("click:Submit");
        assertEquals(View.VISIBLE, login.findViewById(R.id.rlSubmitOtpTop).getVisibility());
        assertEquals(login.getString(R.string.message_invalid_otp),
                ((TextView) login.findViewById(R.id.tvOTPError)).getText().toString());
        assertFalse(UserPrefs.getInstance(context).isPhoneVerified());
        assertFalse(login.isFinishing());
    }
}
