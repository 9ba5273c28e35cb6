/*
 * Sends the app's server requests through a shared ApiClient and applies successful responses to
 * the user session, the local database and EventBus. Comment and feedback methods only build a
 * request and pass the caller's callback to the client, while the profile, shared-list, area,
 * history and bookmark methods parse the reply by a name key and act only on status 0. Static
 * flags stop a second area check, bookmark fetch or bookmark sync from starting while one is in
 * flight, and their success and error paths clear them. User history is fetched page by page: each
 * saved page triggers the next request until the server answers SESSION_DATA_END.
 */
package com.i2e1.swapp.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.i2e1.api.ApiClient;
import com.i2e1.api.ApiClient.ResponseCallback;
import com.i2e1.a.comment.CommentAction;
import com.i2e1.a.request.BookmarkRequest;
import com.i2e1.a.request.FetchAreaDetailsRequest;
import com.i2e1.a.request.GetBookmarksRequest;
import com.i2e1.a.request.GetSharedListRequest;
import com.i2e1.a.request.ManageCommentRequest;
import com.i2e1.a.request.RegisterFeedbackRequest;
import com.i2e1.a.request.SessionsRequest;
import com.i2e1.a.request.UpdateUserProfileRequest;
import com.i2e1.api.response.AppSettings;
import com.i2e1.api.response.BaseResponse;
import com.i2e1.api.response.BookmarkResponse;
import com.i2e1.api.response.ResponseParser;
import com.i2e1.api.response.SharedWifisResponse;
import com.i2e1.api.response.UserHistoryResponse;
import com.i2e1.calredor.event.ResultMarker;
import com.i2e1.calredor.others.LocalDatabaseUtils;
import com.calredor.wifi.WifiUtils;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.event.AreaDetailsUpdatedEvent;
import com.i2e1.swapp.event.ProfileUpdatedEvent;
import com.i2e1.swapp.model.Comment;
import com.i2e1.swapp.model.ListingMarker;
import com.i2e1.swapp.model.SessionRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Utilities for the app's web requests.
 */
public class WebRequestUtils {
    /**
     * Read once when the class loads and shared by every callback below, so session changes made
     * here are visible to the rest of the app through the same object.
     */
    private static UserPrefs userSession = AppController.getSession();
    /**
     * Shared by every method except syncBookmarksToServer, which builds its own client.
     */
    private static ApiClient requester = new ApiClient(true);
    /**
     * areaCheckPending is set in checkArea51 before sending and cleared in both of its callbacks;
     * bookmarkSyncing follows the same pattern in syncBookmarksToServer, including the early exit
     * when nothing needs syncing.
     */
    private static boolean areaCheckPending = false, bookmarkSyncing = false;

    /**
     * Public, unlike the other flags, so code outside this class can tell whether a bookmark
     * download is running.
     */
    public static boolean bookmarksLoading = false;

    /**
     * Sends a profile update that carries only the FCM id, with the first two fields empty. On
     * status 0 it stores the current user name as the last-updated name and, for verified phones
     * only, records the id as updated. On error it records it as not updated, again only for
     * verified phones.
     */
    public static void updateFcmId(Context context, String fcmID) {
        UpdateUserProfileRequest request = new UpdateUserProfileRequest("", "", fcmID);
        requester.sendRequest(context, request, new ResponseCallback() {
            @Override
            public void onSuccess(String responseString) {
                BaseResponse response = ResponseParser.parse("UpdateUserParam", responseString);

                // Status 0 is treated as success here and in every parsed response below; any
                // other status is ignored.
                if (response.status == 0) {
                    userSession.setProfileLastUpdatedName(userSession.getUserName());
                    Logger.logTagged("FCM ID Update", responseString);
                    if (userSession.isPhoneVerified()) userSession.setFcmIdUpdated(true);
                }
            }

            @Override
            public void onError(BaseResponse errorResponse) {
                Logger.logTagged("FCM ID Update error", errorResponse.toString());
                if (userSession.isPhoneVerified()) userSession.setFcmIdUpdated(false);
            }
        });
    }

    /**
     * Makes sure the session holds a UUID before the request is built, generating a random one
     * only when the stored value is null or empty.
     */
    public static void updateUserProfile(Context context) {
        if (TextUtils.isEmpty(userSession.getUuid())) {
            String uuid = UUID.randomUUID().toString();
            userSession.setUuid(uuid);
        }
        Logger.logInfo("WebRequestUtils updateUserProfile requested");
        UpdateUserProfileRequest request = new UpdateUserProfileRequest("", "", "");
        requester.sendRequest(context, request, new ResponseCallback() {
            @Override
            public void onSuccess(String responseString) {
                BaseResponse response = ResponseParser.parse("UpdateUserParam", responseString);

                // On success the last-updated name is refreshed and a ProfileUpdatedEvent tells
                // listeners to reload profile data; failures are only logged.
                if (response.status == 0) {
                    Logger.logInfo("WebRequestUtils updateUserProfile successful");
                    userSession.setProfileLastUpdatedName(userSession.getUserName());
                    EventBus.getDefault().post(new ProfileUpdatedEvent());
                }
            }

            @Override
            public void onError(BaseResponse errorResponse) {
                Logger.logInfo("WebRequestUtils updateUserProfile failure " + errorResponse);
            }
        });
    }

    /**
     * Sends feedback text, a category and the image strings, and leaves all result handling to the
     * caller's callback.
     */
    public static void sendWithList(String details, String category, ArrayList<String> imageStrings, ResponseCallback callback) {
        RegisterFeedbackRequest request = new RegisterFeedbackRequest(details, category, imageStrings);
        requester.sendRequest(AppController.getInstance(), request, callback);
    }

    /**
     * This method and the five below differ only in the CommentAction they send, and whether a
     * reply id is passed; each uses the application context.
     */
    public static void addComment(Comment comment, ResponseCallback callback) {
        ManageCommentRequest request = new ManageCommentRequest(comment, CommentAction.ADD_COMMENT);
        requester.sendRequest(AppController.getInstance(), request, callback);
    }

    public static void addReply(Comment comment, String replyId, ResponseCallback callback) {
        ManageCommentRequest request = new ManageCommentRequest(comment, replyId, CommentAction.ADD_REPLY);
        requester.sendRequest(AppController.getInstance(), request, callback);
    }

    public static void editReply(Comment comment, String replyId, ResponseCallback callback) {
        ManageCommentRequest request = new ManageCommentRequest(comment, replyId, CommentAction.EDIT_REPLY);
        requester.sendRequest(AppController.getInstance(), request, callback);
    }

    public static void editComment(Comment comment, ResponseCallback callback) {
        ManageCommentRequest request = new ManageCommentRequest(comment, CommentAction.EDIT_COMMENT);
        requester.sendRequest(AppController.getInstance(), request, callback);
    }

    public static void deleteComment(Comment comment, ResponseCallback callback) {
        ManageCommentRequest request = new ManageCommentRequest(comment, CommentAction.DELETE_COMMENT);
        requester.sendRequest(AppController.getInstance(), request, callback);
    }

    /**
     * Unlike addReply and editReply, no reply id is passed, so whatever identifies the reply must
     * come from the Comment itself.
     */
    public static void deleteReply(Comment comment, ResponseCallback callback) {
        ManageCommentRequest request = new ManageCommentRequest(comment, CommentAction.DELETE_REPLY);
        requester.sendRequest(AppController.getInstance(), request, callback);
    }

    /**
     * Downloads the shared Wi-Fi list, replaces all stored shared markers with it and flags them
     * as available; both a non-zero status and a transport error are only logged.
     */
    public static void fetchSharedWifis() {
        GetSharedListRequest request = new GetSharedListRequest();
        requester.sendRequest(AppController.getInstance(), request, new ResponseCallback() {
            @Override
            public void onSuccess(String responseString) {

                BaseResponse response = ResponseParser.parse("GetSharedWifisParam", responseString);

                if (response.status == 0) {
                    // The cast depends on the parser returning a SharedWifisResponse for this key
                    // whenever status is 0.
                    SharedWifisResponse sharedWifisResponse = (SharedWifisResponse) response;
                    LocalDatabaseUtils.getInstance(AppController.getInstance()).replaceSharedMarkers(sharedWifisResponse.sharedWifis);
                    userSession.setSharedMarkersAvailable(true);
                } else {
                    Logger.logTagged("fatal", "error : " + responseString);
                }

            }

            @Override
            public void onError(BaseResponse errorResponse) {
                Logger.logTagged("fatal", "error : " + errorResponse);
            }
        });
    }

    /**
     * Both the network check and the null test on location are evaluated before needsAreaCheck, so
     * a null location never reaches the distance calculation there.
     */
    public synchronized static void checkArea51(final LatLng location) {
        boolean networkCheck = UrlUtils.isNetworkAvailable(AppController.getInstance()) && location != null;
        if (networkCheck && needsAreaCheck(location)) {
            // Set before the request goes out so that calls arriving while it is in flight are
            // refused by needsAreaCheck.
            areaCheckPending = true;
            FetchAreaDetailsRequest request = new FetchAreaDetailsRequest(location.latitude, location.longitude);
            requester.sendRequest(AppController.getInstance(), request, new ResponseCallback() {
                @Override
                public void onSuccess(String responseString) {

                    BaseResponse response = ResponseParser.parse("IsArea51Param", responseString);

                    if (response.status == 0) {
                        AppSettings a51 = (AppSettings) response;
                        // The stored details keep the point they were fetched for, which
                        // needsAreaCheck later measures distance from.
                        a51.location = location;   //Make sure that area and response match.
                        userSession.setAreaDetails(a51);
                        EventBus.getDefault().post(new AreaDetailsUpdatedEvent());
                    } else {
                        Logger.logTagged("fatal", "onNotSuccess : " + responseString);
                    }
                    // Cleared after either status branch, so a failed status still allows the next
                    // check.
                    areaCheckPending = false;

                }

                @Override
                public void onError(BaseResponse errorResponse) {
                    Logger.logTagged("fatal", "onFailure : " + errorResponse);
                    areaCheckPending = false;
                }
            });
        }
    }

    /**
     * Returns true only when no check is pending and the stored details are either at least 600000
     * ms (10 × 60 × 1000, ten minutes) old or at least 250 m from the new location. It assumes
     * stored area details with a non-null location exist.
     */
    private synchronized static boolean needsAreaCheck(LatLng location) {
        boolean needsAreaCheck = false;
        if (!areaCheckPending) {
            AppSettings a51 = userSession.getAreaDetails();
            long todayTime = Calendar.getInstance().getTimeInMillis();  //Milliseconds
            float distance = AppUtils.distanceBetween(a51.location.latitude, a51.location.longitude, location.latitude, location.longitude);  //Meters
            // Example: details stored 4 minutes ago at a point 300 m away give false for the time
            // test but true for distance, so a check runs. Math.abs makes a stored time ahead of
            // the clock count by its distance from now as well.
            needsAreaCheck = Math.abs(todayTime - a51.updatedAt) >= 600000 || distance >= 250;
        }
        return needsAreaCheck;
    }

    /**
     * Requests one page of session history and parses it on a ParseTask. SESSION_DATA_NEXT saves
     * the page and, once saved, requests the following page. SESSION_DATA_END posts a ResultMarker
     * and marks history as available. Any other message or status ends the chain without an event.
     */
    public static void fetchUserHistory(final int page) {
        SessionsRequest request = new SessionsRequest(page);
        requester.sendRequest(AppController.getInstance(), request, new ResponseCallback() {
            @Override
            public void onSuccess(String responseString) {

                ResponseParser.ParseTask task = new ResponseParser.ParseTask("GetUserHistoryParam", responseString, new ResponseParser.ResponseCallback() {
                    @Override
                    public void onResponse(BaseResponse response) {
                        if (response.status == 0) {
                            if ("SESSION_DATA_NEXT".equals(response.message)) {
                                UserHistoryResponse userHistory = (UserHistoryResponse) response;
                                // The page number travels with the task so its onPostExecute can
                                // request the next one.
                                SaveHistoryTask saveHistoryTask = new SaveHistoryTask(page); //calling the task.
                                saveHistoryTask.execute(userHistory);
                            } else if ("SESSION_DATA_END".equals(response.message)) {
                                EventBus.getDefault().post(new ResultMarker());
                                userSession.setUserHistoryAvailable(true);
                            }
                        }
                    }
                });
                task.execute();

            }

            @Override
            public void onError(BaseResponse errorResponse) {
                Logger.logInfo("error code " + errorResponse);
            }
        });
    }

    /**
     * Starts a bookmark download only when none is running. On status 0 the stored bookmarks are
     * replaced and flagged as downloaded, then the listing details attached to each bookmark are
     * saved as markers.
     */
    public synchronized static void fetchBookmarks() {
        if (!bookmarksLoading) {
            bookmarksLoading = true;
            GetBookmarksRequest request = new GetBookmarksRequest();
            requester.sendRequest(AppController.getInstance(), request, new ResponseCallback() {
                @Override
                public void onSuccess(String responseString) {

                    ResponseParser.ParseTask task = new ResponseParser.ParseTask("GetBookmarkParam", responseString, new ResponseParser.ResponseCallback() {
                        @Override
                        public void onResponse(BaseResponse response) {
                            if (response.status == 0) {
                                BookmarkResponse bookmarkResponse = (BookmarkResponse) response;
                                LocalDatabaseUtils.getInstance(AppController.getInstance()).replaceBookmarks(bookmarkResponse.bookmarks);
                                userSession.setBookmarkDownloaded(true);

                                /* Store the marker details of the bookmarks as well. */
                                ArrayList<ListingMarker> markers = new ArrayList<>();
                                // Bookmarks without details are skipped, so the marker list can be
                                // shorter than the bookmark list or empty.
                                for (SessionRecord record : bookmarkResponse.bookmarks) {
                                    if (record.getDetails() != null) {
                                        markers.add(record.getDetails());
                                    }
                                }
                                LocalDatabaseUtils.getInstance(AppController.getInstance()).insertMarkers(markers);
                            }
                            // Cleared for every parsed status, not only on success, so a failed
                            // download does not block later fetches.
                            bookmarksLoading = false;
                        }
                    });
                    task.execute();

                }

                @Override
                public void onError(BaseResponse errorResponse) {
                    Logger.logInfo("error code " + errorResponse);
                    bookmarksLoading = false;
                }
            });
        }
    }

    /**
     * Runs only when the network is connected, the phone is verified and no sync is running. The
     * phone check reads UserPrefs.getInstance rather than the userSession field.
     */
    public synchronized static void syncBookmarksToServer() {
        if (WifiUtils.isNetworkConnected(AppController.getInstance())
                && UserPrefs.getInstance(AppController.getInstance()).isPhoneVerified()
                && !bookmarkSyncing) {
            bookmarkSyncing = true;
            Logger.logInfo("inside syncBookmarksToServer");
            final BookmarkRequest request = new BookmarkRequest(AppController.getInstance());
            // With nothing to send the flag must be reset here, since no callback will run to
            // clear it.
            if (request.getCount() == 0) {
                bookmarkSyncing = false;    //Resetting state variable.
            } else {
                final ApiClient client = new ApiClient(true);
                // The send is posted to the main looper, so it runs on the main thread whichever
                // thread called this method.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        client.sendRequest(AppController.getInstance(), request, new ResponseCallback() {
                            @Override
                            public void onSuccess(String response) {
                                BaseResponse responseParsed = ResponseParser.parse("SaveUserBookmarksParam", response);
                                if (responseParsed.status == 0) {
                                    // Only the bookmarks carried by this request are marked
                                    // synced, so entries stored locally after the request was
                                    // built remain unsynced.
                                    JSONArray bookmarks = request.getBookmarks();
                                    if (bookmarks != null) {
                                        ArrayList<String> syncedMarkers = new ArrayList<String>();
                                        for (int i = 0; i < bookmarks.length(); i++) {
                                            try {
                                                // An entry without a string "key" throws, is printed
                                                // and skipped, so it stays unsynced while the rest
                                                // of the batch is marked.
                                                syncedMarkers.add(bookmarks.getJSONObject(i).getString("key"));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        LocalDatabaseUtils.getInstance(AppController.getInstance()).markBookmarksSynced(syncedMarkers, true);
                                        // Runs after marking, so bookmarks from this batch that
                                        // are synced and inactive are removed as well.
                                        LocalDatabaseUtils.getInstance(AppController.getInstance()).deleteSyncedInactiveBookmarks();
                                    }
                                }
                                // Cleared whatever the parsed status, so a rejected sync can be
                                // retried on the next call.
                                bookmarkSyncing = false;
                            }

                            @Override
                            public void onError(BaseResponse errorResponse) {
                                Logger.logInfo("syncBookmarksToServer failed " + errorResponse);
                                bookmarkSyncing = false;
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Save history data locally using {@link #saveSessionData} method and then download next page.
     */
    private static class SaveHistoryTask extends AsyncTask<UserHistoryResponse, Void, Void> {

        /**
         * Page number of the response this task saves; incremented when the next page is
         * requested.
         */
        int page;

        SaveHistoryTask(int page) {
            this.page = page;
        }

        @Override
        protected Void doInBackground(UserHistoryResponse... params) {
            return saveSessionData(params);
        }

        protected Void saveSessionData(UserHistoryResponse... response) {
            // Only the first response passed to execute is stored.
            LocalDatabaseUtils.getInstance(AppController.getInstance()).insertConsumerSessions(response[0].history, true);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Logger.logInfo("History data saved");
            // onPostExecute runs after the save completes, so the next page is requested only once
            // this one is stored; with page 3 saved, the prefix increment requests page 4.
            fetchUserHistory(++page);
        }
    }
}
