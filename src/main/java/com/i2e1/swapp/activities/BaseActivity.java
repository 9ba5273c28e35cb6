/*
 * Base activity that, when created, reads the shared session preferences from AppController and
 * builds two ApiClient instances, one constructed with true and one with false, for subclasses to
 * use.
 */
package com.i2e1.swapp.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.i2e1.api.ApiClient;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.util.UserPrefs;

public class BaseActivity extends AppCompatActivity {

    ApiClient connectionPollerOn;
    ApiClient connectionPollerOff;
    UserPrefs appSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appSettings = AppController.getSession();
        connectionPollerOn = new ApiClient(true);
        connectionPollerOff = new ApiClient(false);
    }
}
