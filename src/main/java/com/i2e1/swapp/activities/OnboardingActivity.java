/*
 * The "Get Started" screen between SplashActivity and LoginActivity. SplashActivity starts it when
 * the phone is not verified or Get Started was never tapped, and with EXTRA_OPEN_LOGIN to go to
 * the login at once. The extras it was started with (web link and notification ones) are passed on
 * to LoginActivity unchanged; LoginActivity itself records setClickedGetStarted.
 */
package com.i2e1.swapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.i2e1.swapp.R;

public class OnboardingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null && getIntent().getBooleanExtra("EXTRA_OPEN_LOGIN", false)) {
            openLogin();
            return;
        }
        setContentView(R.layout.activity_onboarding);
        findViewById(R.id.btnGetStarted).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLogin();
            }
        });
    }

    private void openLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        if (getIntent() != null && getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        finish();
    }
}
