/*
 * A JobDispatcher job that uploads locally captured events to the server and, on success, deletes
 * the uploaded ones from the local database. A static flag stops a new sync from starting while
 * one is in flight. onStartJob reports the job as still working only when its own call began a
 * sync. The request is sent from the main thread, and both callbacks clear the flag and finish the
 * job without rescheduling.
 */
package com.i2e1.swapp.services;

import android.os.Handler;
import android.os.Looper;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.i2e1.api.ApiClient;
import com.i2e1.a.request.CaptureEventsRequest;
import com.i2e1.api.response.BaseResponse;
import com.i2e1.api.response.ResponseParser;
import com.i2e1.calredor.others.LocalDatabaseUtils;
import com.calredor.wifi.WifiUtils;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.util.Logger;
import com.i2e1.swapp.util.UserPrefs;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SyncJobService extends JobService {

    /**
     * Static, so it is shared by every instance of the service. It is set before the request and
     * cleared in both callbacks, or at once when there is nothing to send.
     */
    private static boolean syncInProgress = false;

    @Override
    public boolean onStartJob(JobParameters job) {
        Logger.logTagged("SyncJobService", "onStart job : " + job.getTag());
        boolean alreadyInProgress = syncInProgress;
        syncEventsToServer(job);
        // Example: flag false before and true after means a request is pending, so true keeps the
        // job alive until jobFinished. With no events the flag is false again and false ends the
        // job at once. If a sync was already running, the result is false.
        return !alreadyInProgress && syncInProgress; // Answers the question: "Is there still work going on?"
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        Logger.logTagged("SyncJobService", "onStopJob job : " + job.getTag());
        return false; // Answers the question: "Should this job be retried?"
    }

    private synchronized void syncEventsToServer(final JobParameters jobParams) {
        // Without a network, without a verified phone, or while a sync is running, nothing happens
        // and the flag keeps its value.
        if (WifiUtils.isNetworkConnected(AppController.getInstance()) &&
                UserPrefs.getInstance(AppController.getInstance()).isPhoneVerified() && !syncInProgress) {
            syncInProgress = true;
            Logger.logInfo("inside syncEventsToServer");
            final CaptureEventsRequest request = new CaptureEventsRequest(AppController.getInstance());
            // An empty batch clears the flag right away, so onStartJob returns false.
            if (request.getEventCount() == 0) {
                syncInProgress = false;
                return;
            }
            final ApiClient apiClient = new ApiClient(true);
            // Posting to the main looper means the send happens later on the main thread, not
            // inside this call.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    apiClient.sendRequest(AppController.getInstance(), request, new ApiClient.ResponseCallback() {
                        @Override
                        public void onSuccess(String response) {
                            BaseResponse baseResponse = ResponseParser.parse("SaveUserBookmarksParam", response);

                            // Only status 0 removes events; for any other status the events stay
                            // in the local database.
                            if (baseResponse.status == 0) {
                                // success response
                                JSONArray events = request.getEvents();
                                if (events != null) {
                                    ArrayList<Integer> eventIds = new ArrayList<>();
                                    // Ids come from the events in the sent request, not from the
                                    // response, so only what was sent is deleted. An event whose
                                    // id cannot be read is skipped and stays stored.
                                    for (int index = 0; index < events.length(); ++index) {
                                        try {
                                            int eventId = events.getJSONObject(index).getInt("id");
                                            eventIds.add(eventId);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    LocalDatabaseUtils.getInstance(AppController.getInstance()).deleteSyncedEvents(eventIds, true);
                                }
                            }
                            // The flag must be cleared before finishSyncJob, which finishes the
                            // job only when no sync is in progress.
                            syncInProgress = false;
                            finishSyncJob(jobParams);
                        }

                        @Override
                        public void onError(BaseResponse baseResponse) {
                            Logger.logInfo("syncEventsToServer failed " + baseResponse);
                            syncInProgress = false;
                            finishSyncJob(jobParams);
                        }
                    });
                }
            });
        }
    }

    private synchronized void finishSyncJob(JobParameters jobParams) {
        if (!syncInProgress) {
            // needsReschedule is false, so this job does not retry a failed upload.
            jobFinished(jobParams, false);
        }
    }
}
