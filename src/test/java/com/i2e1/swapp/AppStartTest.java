package com.i2e1.swapp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;

import com.i2e1.swapp.activities.GhostActivity;
import com.i2e1.swapp.activities.LoginActivity;
import com.i2e1.swapp.activities.OnboardingActivity;
import com.i2e1.swapp.activities.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void freshStart() {
        GhostActivity.isActive = false;
    }

    @Test
    public void freshInstallGoesFromTheLauncherThroughOnboardingToSignIn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<Activity> shown = AppStart.run(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()),
                Arrays.asList("click:Get started"));
        List<Class<?>> screens = new ArrayList<>();
        for (Activity activity : shown) screens.add(activity.getClass());
        assertEquals(Arrays.<Class<?>>asList(GhostActivity.class, SplashActivity.class, OnboardingActivity.class,
                LoginActivity.class), screens);
    }
}
