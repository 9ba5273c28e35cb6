/*
 * An IntentService that, for the ACTION_SAFETY_NET_REQUEST action, checks whether a usable server
 * key is stored and obtains one if not. The stored alias and check key are verified through the
 * app settings. When the alias is empty or verification fails, and the network and Google Play
 * services are available, it requests a SafetyNet attestation over a fresh nonce. The attestation
 * token and the settings' public key go to the server in a key request, and a success response
 * stores the returned server key and the encrypted check key in the session.
 */
package com.i2e1.swapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.i2e1.api.ApiClient;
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
        // Null intents and intents with any other action are ignored.
        if (intent != null && ACTION_SAFETY_NET_REQUEST.equals(intent.getAction())) {
            requestKeyIfNeeded(intent);
        }
    }

    /**
     * Requests a key from the server when no valid key is stored
     */
    private void requestKeyIfNeeded(Intent intent) {
        try {
            // initKey is called before any of the settings' verify, public-key or encrypt calls
            // below.
            AppController.settings.initKey();
            String alias = AppController.getSession().getKeyAlias();
            boolean isKeyAvailable = AppController.settings.verifyEncrypted(alias, AppController.getSession().getCheckKey());
            // Example: a present alias that verifies gives isKeyNeeded false, and nothing is sent.
            // An empty alias forces a request even if verification passed.
            boolean isKeyNeeded = TextUtils.isEmpty(alias) || !isKeyAvailable;
            if (isKeyNeeded) {
                boolean isNetworkConnected = UrlUtils.isNetworkAvailable(AppController.getInstance());
                int isGooglePlayServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(AppController.getInstance());
                // 0 is the success result of isGooglePlayServicesAvailable, so any other value
                // aborts with only a log line, as does a missing network; nothing here schedules a
                // retry.
                if (!isNetworkConnected || isGooglePlayServicesAvailable != 0) {
                    // network is not connected or google play services are not available
                    Logger.logTagged("fatal", "Error : isNetworkConnected => " + isNetworkConnected
                            + " isGooglePlayServicesAvailable => " + isGooglePlayServicesAvailable);
                    return;
                }
                // The check key is passed in encrypted form, and that same encrypted value is what
                // gets stored after a successful response.
                sendSafetyNetRequest(AppController.settings.getPublicKeyBase64(),
                        AppController.settings.encrypt(AppController.getSession().getCheckKey()));
            }
        } catch (Exception e) {
            // A failure in the checks or in encryption is printed and dropped, so the intent
            // finishes without sending a key request.
            e.printStackTrace();
        }
    }

    private void sendSafetyNetRequest(final String publicKey, final String checkKey) {
        Logger.logTagged("fatal", "Sending SafetyNet API request.");
        byte[] nonce = createNonce();
        // attest is asynchronous, so the listeners below may run after onHandleIntent has already
        // returned.
        SafetyNet.getClient(this)
                .attest(nonce, getString(R.string.google_api_key))
                .addOnSuccessListener(new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
                    @Override
                    public void onSuccess(SafetyNetApi.AttestationResponse response) {
                        // The JWS result is sent as-is, together with the public key captured when
                        // the request was built.
                        String token = response.getJwsResult();
                        Logger.logTagged("fatal", "Success! SafetyNet result: " + token);
                        GetKeyRequest request = new GetKeyRequest(token, publicKey);
                        AppController.getConnectionHelper().sendRequest(ContentKey.this, request, new ApiClient.ResponseCallback() {
                            @Override
                            public void onSuccess(String response) {
                                BaseResponse baseResponse = ResponseParser.parse("GetKeyParam", response);
                                // Only status 0 counts as success. The cast relies on the parser
                                // returning a KeyResponse for the GetKeyParam type.
                                if (baseResponse.status == 0) {
                                    // success response
                                    KeyResponse keyResponse = (KeyResponse)baseResponse;
                                    // Both keys are written only here, after a success; an error
                                    // response leaves the session unchanged.
                                    AppController.getSession().setServerKey(keyResponse.key);
                                    AppController.getSession().setCheckKey(checkKey);
                                }
                            }

                            @Override
                            public void onError(BaseResponse baseResponse) {
                                Logger.logTagged("fatal", "error : " + baseResponse);
                            }
                        });

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Failures are only logged; no retry is scheduled from here.
                        e.printStackTrace();
                        //handle error
                        if (e instanceof ApiException) {
                            // An error with the Google Play Services API contains some additional details.
                            ApiException apiException = (ApiException) e;
                            Logger.logTagged("fatal", "Error: " +
                                    CommonStatusCodes.getStatusCodeString(apiException.getStatusCode()) + ": " + apiException.getStatusMessage());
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
        // The 24 random bytes make the nonce unpredictable, and the timestamp suffix differs per
        // call. getBytes uses the platform default charset, which on Android is UTF-8.
        byte[] additional = ("SAFETY_NET_" + System.currentTimeMillis()).getBytes();
        byte[] nonce = new byte[24];
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(nonce);

        // Example: with a 13-digit millisecond time the suffix is 11 + 13 = 24 bytes, so the
        // result is 48 bytes with the random part first.
        byte[] result = new byte[nonce.length + additional.length];
        System.arraycopy(nonce, 0, result, 0, nonce.length);
        System.arraycopy(additional, 0, result, nonce.length, additional.length);
        return result;
    }
}
