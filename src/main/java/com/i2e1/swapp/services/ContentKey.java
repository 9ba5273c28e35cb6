package com.i2e1.swapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.b.d;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.c;
import com.google.android.gms.tasks.b;
import com.i2e1.api.ApiService;
import com.i2e1.a.request.GetKeyRequest;
import com.i2e1.api.response.BaseResponse;
import com.i2e1.api.response.KeyResponse;
import com.i2e1.api.response.ResponseParser;
import com.i2e1.swapp.R;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.util.Logger;
import com.i2e1.swapp.util.UrlUtils;

import java.security.SecureRandom;

public class ContentKey extends IntentService {

    private static final String ACTION_SAFETY_NET_REQUEST = "ACTION_SAFETY_NET_REQUEST";

    public ContentKey() {
        super("ContentKey");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && ACTION_SAFETY_NET_REQUEST.equals(intent.getAction())) {
            requestKeyIfNeeded(intent);
        }
    }

    /**
     * Requests a key from the server when no valid key is stored
     */
    private void requestKeyIfNeeded(Intent intent) {
        try {
            AppController.settings.init();
            String alias = AppController.getPrefs().getKeyAlias();
            boolean isKeyAvailable = AppController.settings.isKeyValid(alias, AppController.getPrefs().getCheckKey());
            boolean isKeyNeeded = TextUtils.isEmpty(alias) || !isKeyAvailable;
            if (isKeyNeeded) {
                boolean isNetworkConnected = UrlUtils.isNetworkAvailable(AppController.getInstance());
                int isGooglePlayServicesAvailable = c.a().a(AppController.getInstance());
                if (!isNetworkConnected || isGooglePlayServicesAvailable != 0) {
                    // network is not connected or google play services are not available
                    Logger.logTagged("fatal", "Error : isNetworkConnected => " + isNetworkConnected
                            + " isGooglePlayServicesAvailable => " + isGooglePlayServicesAvailable);
                    return;
                }
                sendSafetyNetRequest(AppController.settings.getPublicKey(),
                        AppController.settings.createCheckKey(AppController.getPrefs().getCheckKey()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendSafetyNetRequest(final String publicKey, final String checkKey) {
        Logger.logTagged("fatal", "Sending SafetyNet API request.");
        byte[] nonce = createNonce();
        com.google.android.gms.b.c.a(this)
                .a(nonce, getString(R.string.google_api_key))
                .a(new com.google.android.gms.tasks.c<d.a_2>() {
                    @Override
                    public void a(d.a_2 response) {
                        String token = response.b();
                        Logger.logTagged("fatal", "Success! SafetyNet result: " + token);
                        GetKeyRequest request = new GetKeyRequest(token, publicKey);
                        AppController.getApiService().sendRequest(ContentKey.this, request, new ApiService.ResponseCallback() {
                            @Override
                            public void onSuccess(String response) {
                                BaseResponse baseResponse = ResponseParser.parse("GetKeyParam", response);
                                if (baseResponse.status == 0) {
                                    // success response
                                    KeyResponse keyResponse = (KeyResponse)baseResponse;
                                    AppController.getPrefs().setServerKey(keyResponse.key);
                                    AppController.getPrefs().setCheckKey(checkKey);
                                }
                            }

                            @Override
                            public void onError(BaseResponse baseResponse) {
                                Logger.logTagged("fatal", "error : " + baseResponse);
                            }
                        });

                    }
                })
                .a(new b() {
                    @Override
                    public void a(Exception e) {
                        e.printStackTrace();
                        //handle error
                        if (e instanceof ApiException) {
                            // An error with the Google Play Services API contains some additional details.
                            ApiException apiException = (ApiException) e;
                            Logger.logTagged("fatal", "Error: " +
                                    com.google.android.gms.common.api.b.a(apiException.a()) + ": " + apiException.b());
                        } else {
                            // A different, unknown type of error occurred.
                            Logger.logTagged("fatal", "ERROR! " + e.getMessage());
                        }
                    }
                });
    }

    /**
     * Builds a nonce from random bytes followed by a timestamp
     *
     * @return the nonce bytes
     */
    private byte[] createNonce() {
        byte[] additional = ("SAFETY_NET_" + System.currentTimeMillis()).getBytes();
        byte[] nonce = new byte[24];
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(nonce);

        byte[] result = new byte[nonce.length + additional.length];
        System.arraycopy(nonce, 0, result, 0, nonce.length);
        System.arraycopy(additional, 0, result, nonce.length, additional.length);
        return result;
    }
}
