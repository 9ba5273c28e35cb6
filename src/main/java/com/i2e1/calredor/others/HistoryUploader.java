/*
 * Sends locally stored session history to the server, at most one upload at a time. pushHistory
 * checks connectivity and a shared in-progress flag, builds the request from local data on the
 * calling thread, and posts the network call to the main looper. The response callback marks the
 * returned session pairs as synced in the local database and then clears the flag.
 */
package com.i2e1.calredor.others;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.i2e1.api.ApiClient;
import com.i2e1.a.request.SessionSaveRequest;
import com.i2e1.api.response.BaseResponse;
import com.i2e1.api.response.ResponseParser;
import com.i2e1.api.response.SaveUserHistoryResponse;
import com.calredor.wifi.WifiUtils;
import com.i2e1.swapp.util.Logger;

public class HistoryUploader {

    /**
     * Set before each upload and cleared only on an empty request, in onSuccess or in onError;
     * volatile so a clear made outside the synchronized method is seen by the next caller.
     */
    private static volatile boolean uploadInProgress;

    public synchronized static void pushHistory(final Context context) {
        if(WifiUtils.isNetworkConnected(context) && !uploadInProgress) {
            uploadInProgress = true;
            Logger.logInfo("inside pushHistoryToserver");
            final SessionSaveRequest param = new SessionSaveRequest(context);
            // Nothing to send: the flag is cleared at once, since otherwise no later call could
            // start an upload.
            if(param.getCount() == 0){
                uploadInProgress = false;

                return;
            }
            final ApiClient apiClient = new ApiClient(true);
            // The send is posted to the main thread, so pushHistory returns before the request is
            // made.
            Handler handle = new Handler(Looper.getMainLooper());
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    apiClient.sendRequest(context, param, new ApiClient.ResponseCallback() {
                        @Override
                        public void onSuccess(String response) {
                            BaseResponse baseResponse = ResponseParser.parse("SaveUserHistoryParam", response);
                            // Only status 0 with at least one session pair updates the database;
                            // any other outcome still clears the flag and leaves the rows
                            // unsynced.
                            if (baseResponse.status == 0) {
                                SaveUserHistoryResponse saveUserHistoryResponse = (SaveUserHistoryResponse) baseResponse;
                                if (saveUserHistoryResponse.sessionPairs.size() > 0) {
                                    LocalDatabaseUtils.getInstance(context).markHistorySynced(saveUserHistoryResponse.sessionPairs,true);
                                }
                            }
                            uploadInProgress = false;
                        }

                        @Override
                        public void onError(BaseResponse response) {
                            Logger.logInfo("pushHistoryToserver failed " + response);
                            uploadInProgress = false;
                        }
                    });
                }
            };
            handle.post(r);
        }
    }
}
