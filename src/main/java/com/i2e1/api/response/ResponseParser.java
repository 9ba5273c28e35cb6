/*
 * Turns a raw JSON reply into a typed response object chosen by a task type name. parse decodes
 * the string and falls back to the generic error response whenever a JSONException is thrown at
 * any point. parseResponse always reads the shared status and optional msg fields, and reads the
 * task-specific data payload only when status is 0. Two task types also write the received auth
 * token into the user session held in a static field. parseGroups decodes grouped cluster data for
 * online markers, and ParseTask runs parse on a background thread and passes the result to a
 * callback on the main thread.
 */
package com.i2e1.api.response;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.i2e1.calredor.hotspot.HotspotSession;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.model.Category;
import com.i2e1.swapp.model.Comment;
import com.i2e1.swapp.model.GeoCluster;
import com.i2e1.swapp.model.ListingMarker;
import com.i2e1.swapp.model.Place;
import com.i2e1.swapp.model.SessionRecord;
import com.i2e1.swapp.model.ShopSubCategory;
import com.i2e1.swapp.util.JsonUtils;
import com.i2e1.swapp.util.Logger;
import com.i2e1.swapp.util.UserPrefs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance state. Parsing is static, and the nested ParseTask with its callback interface
 * gives an asynchronous entry point.
 */
public class ResponseParser implements Serializable {

    //---------------------------------------------------- Static Parsing ------------------------------------------------------------

    private static UserPrefs session = AppController.getSession();

    /**
     * A malformed string or any missing required key raises a JSONException. The exception is
     * printed, and the caller gets the generic error response with status 605. Exception types
     * other than JSONException are not caught here and reach the caller.
     */
    public static BaseResponse parse(String taskType, String jsonString) {
        // This is the result kept when decoding or parsing throws, so a normal return never yields
        // null.
        BaseResponse response = BaseResponse.genericError();

        try {
            JSONObject json = new JSONObject(jsonString);
            // A required key that is missing or has the wrong type anywhere inside parseResponse
            // throws here. The whole result is then discarded, including any fields already
            // filled.
            response = parseResponse(taskType, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Dispatches on taskType with a string switch. Each case builds its own response subclass,
     * copies status and the optional msg, then reads data fields. Keys read with get* methods are
     * required and throw when missing or of the wrong type. Keys guarded by has are optional and
     * leave the field at its Java default. A task type with no case of its own takes the default
     * branch. A null taskType throws from the string switch.
     */
    private static BaseResponse parseResponse(String taskType, JSONObject json) throws JSONException {
        // Only the default branch uses this object. That branch overwrites its status and keeps
        // the generic error text unless msg is present.
        BaseResponse response = BaseResponse.genericError();

        switch (taskType) {
            // OTP request reply. On status 0 the data object is required, but every key inside
            // data and data.user is optional.
            case "RequestOtpParam":

                OtpResponse otpRes = new OtpResponse();
                // status is required in every branch. Without it the whole reply parses to the
                // generic error.
                otpRes.status = json.getInt("status");
                if (json.has("msg")) {
                    otpRes.message = json.getString("msg");
                }

                // Any status other than 0 returns only status and msg, with the other fields left
                // at their defaults.
                if (otpRes.status == 0) {
                    JSONObject data = json.getJSONObject("data");
                    if (data.has("message")) {
                        // Stored in message_, kept separate from the top-level msg that goes into
                        // message.
                        otpRes.message_ = data.getString("message");
                    }
                    if (data.has("token")) {
                        otpRes.authToken = data.getString("token");
                        // This writes to shared state as soon as the token is read. The token
                        // therefore stays saved even if a later read in this reply throws and the
                        // caller gets the generic error instead.
                        session.setAuthToken(otpRes.authToken);
                    }
                    if (data.has("user")) {
                        JSONObject user = data.getJSONObject("user");
                        if (user.has("mobile")) {
                            otpRes.mobile = user.getString("mobile");
                        }
                        if (user.has("nasid")) {
                            otpRes.nasId = user.getString("nasid");
                        }
                        if (user.has("appId")) {
                            // The appId key fills the uuid field.
                            otpRes.uuid = user.getString("appId");
                        }
                        if (user.has("name")) {
                            otpRes.userName = user.getString("name");
                        }
                        if (user.has("email")) {
                            otpRes.email = user.getString("email");
                        }
                        if (user.has("isSalesPerson")) {
                            otpRes.isSalesPerson = user.getBoolean("isSalesPerson");
                        }
                    }
                }

                response = otpRes;
                break;

            // Reads the same user keys as the OTP case, without token handling or the sales-person
            // flag.
            case "UpdateUserParam":

                UpdateUserResponse updateUserRes = new UpdateUserResponse();
                updateUserRes.status = json.getInt("status");
                if (json.has("msg")) {
                    updateUserRes.message = json.getString("msg");
                }

                if (updateUserRes.status == 0) {
                    JSONObject data = json.getJSONObject("data");
                    if (data.has("user")) {
                        JSONObject user = data.getJSONObject("user");
                        if (user.has("mobile")) {
                            updateUserRes.mobile = user.getString("mobile");
                        }
                        if (user.has("nasid")) {
                            // Here nasid keeps its lowercase field name, unlike nasId in the OTP
                            // response.
                            updateUserRes.nasid = user.getString("nasid");
                        }
                        if (user.has("appId")) {
                            updateUserRes.appId = user.getString("appId");
                        }
                        if (user.has("name")) {
                            updateUserRes.name = user.getString("name");
                        }
                        if (user.has("email")) {
                            updateUserRes.email = user.getString("email");
                        }
                    }
                }

                response = updateUserRes;
                break;

            // History reply. On success, data must be an array. Each element becomes a
            // HotspotSession built with the application instance, and the list keeps the array's
            // order.
            case "GetUserHistoryParam":

                UserHistoryResponse historyRes = new UserHistoryResponse();
                historyRes.status = json.getInt("status");
                if (json.has("msg")) {
                    historyRes.message = json.getString("msg");
                }

                if (historyRes.status == 0) {
                    JSONArray hArray = json.getJSONArray("data");
                    for (int i = 0; i < hArray.length(); i++) {
                        HotspotSession hotspotSession = new HotspotSession(AppController.getInstance(), hArray.getJSONObject(i));
                        historyRes.history.add(hotspotSession);
                    }
                }

                response = historyRes;
                break;

            // On success, the password key from data is copied into the label field.
            case "SubmitOtpParam":

                AccountInfo accRes = new AccountInfo();
                accRes.status = json.getInt("status");
                if (json.has("msg")) {
                    accRes.message = json.getString("msg");
                }

                if (accRes.status == 0) {
                    JSONObject data = json.getJSONObject("data");
                    if (data.has("password")) {
                        accRes.label = data.getString("password");
                    }
                }

                response = accRes;
                break;

            case "RenewTokenParam":

                RenewTokenResponse renewResp = new RenewTokenResponse();
                renewResp.status = json.getInt("status");
                if (json.has("msg")) {
                    renewResp.message = json.getString("msg");
                }

                // As in the OTP case, a received token replaces the one stored in the session,
                // even if a later step fails.
                if (renewResp.status == 0) {
                    JSONObject data = json.getJSONObject("data");
                    if (data.has("token")) {
                        renewResp.token = data.getString("token");
                        session.setAuthToken(renewResp.token);
                    }
                }

                response = renewResp;
                break;

            case "ReLoginUserParam":

                ReLoginUserResponse uReLoginRes = new ReLoginUserResponse();
                uReLoginRes.status = json.getInt("status");
                if (json.has("msg")) {
                    uReLoginRes.message = json.getString("msg");
                }

                // Here data is optional. A success reply without it leaves loginUrl null instead
                // of failing.
                if (uReLoginRes.status == 0 && json.has("data")) {
                    JSONObject data = json.getJSONObject("data");
                    if (data.has("loginUrl")) {
                        uReLoginRes.loginUrl = data.getString("loginUrl");
                    }
                }

                response = uReLoginRes;
                break;

            case "GetUserBalanceParam":

                UserBalanceResponse userBalanceRes = new UserBalanceResponse();
                userBalanceRes.status = json.getInt("status");
                if (json.has("msg")) {
                    userBalanceRes.message = json.getString("msg");
                }

                // Balance reply with optional data. Missing keys keep Java defaults: false for the
                // two flags, 0 for dataLeft and timeLeft, null for reason.
                if (userBalanceRes.status == 0 && json.has("data")) {
                    JSONObject usageTimeObj = json.getJSONObject("data");
                    if (usageTimeObj.has("haveActivePlan")) {
                        userBalanceRes.haveActivePlan = usageTimeObj.getBoolean("haveActivePlan");
                    }
                    if (usageTimeObj.has("paymentAvailable")) {
                        userBalanceRes.paymentAvailable = usageTimeObj.getBoolean("paymentAvailable");
                    }
                    if (usageTimeObj.has("dataLeft")) {
                        userBalanceRes.dataLeft = usageTimeObj.getLong("dataLeft");
                    }
                    if (usageTimeObj.has("timeLeft")) {
                        userBalanceRes.timeLeft = usageTimeObj.getLong("timeLeft");
                    }
                    if (usageTimeObj.has("reason")) {
                        userBalanceRes.reason = usageTimeObj.getString("reason");
                    }
                }

                response = userBalanceRes;
                break;

            case "GetLinqWifiLimitParam":

                LinqWifiLimitResponse freeWifiObj = new LinqWifiLimitResponse();
                freeWifiObj.status = json.getInt("status");
                if (json.has("msg")) {
                    freeWifiObj.message = json.getString("msg");
                }

                // Uses the same optional-data handling as the balance case, but without the plan
                // and payment flags.
                if (freeWifiObj.status == 0 && json.has("data")) {
                    JSONObject usageTimeObj = json.getJSONObject("data");

                    if (usageTimeObj.has("dataLeft")) {
                        freeWifiObj.dataLeft = usageTimeObj.getLong("dataLeft");
                    }
                    if (usageTimeObj.has("timeLeft")) {
                        freeWifiObj.timeLeft = usageTimeObj.getLong("timeLeft");
                    }
                    if (usageTimeObj.has("reason")) {
                        freeWifiObj.reason = usageTimeObj.getString("reason");
                    }
                }

                response = freeWifiObj;
                break;

            case "SaveUserHistoryParam":

                SaveUserHistoryResponse uSaveHistRes = new SaveUserHistoryResponse();
                uSaveHistRes.status = json.getInt("status");
                if (json.has("msg")) {
                    uSaveHistRes.message = json.getString("msg");
                }

                // If message is present, it must be an array of objects, and each one needs both
                // session ids. One missing id fails the whole reply.
                if (uSaveHistRes.status == 0 && json.has("data")) {
                    JSONObject jObj = json.getJSONObject("data");
                    if (jObj.has("message")) {
                        JSONArray sessionPairsJsonArr = jObj.getJSONArray("message");
                        for (int i = 0; i < sessionPairsJsonArr.length(); i++) {
                            JSONObject sessPair = sessionPairsJsonArr.getJSONObject(i);
                            // The pair takes the provider session id first and the consumer
                            // session id second.
                            uSaveHistRes.sessionPairs.add(new CredentialPair(sessPair.getString("providerSessionId"), sessPair.getString("consumerSessionId")));
                        }
                    }
                }

                response = uSaveHistRes;
                break;

            case "GetBackupMarkerParam":

                BackupMarkerResponse backupMarkerRes = new BackupMarkerResponse();
                backupMarkerRes.status = json.getInt("status");
                if (json.has("msg")) {
                    backupMarkerRes.message = json.getString("msg");
                }

                // Success requires data.list to be an array. Each element becomes a ListingMarker
                // in array order.
                if (backupMarkerRes.status == 0) {
                    JSONObject dataObj = json.getJSONObject("data");
                    JSONArray networks = dataObj.getJSONArray("list");
                    for (int i = 0; i < networks.length(); i++) {
                        JSONObject o = networks.getJSONObject(i);
                        ListingMarker l = new ListingMarker(o);
                        backupMarkerRes.markers.add(l);
                    }
                }

                response = backupMarkerRes;
                break;

            // The braces give this case its own scope for its local names.
            case "GetOnlineMarkerParam": {

                OnlineMarkerResponse onlineMarkerRes = new OnlineMarkerResponse();
                onlineMarkerRes.status = json.getInt("status");
                if (json.has("msg")) {
                    onlineMarkerRes.message = json.getString("msg");
                }

                if (onlineMarkerRes.status == 0) {
                    JSONObject data = json.getJSONObject("data");
                    // The msg text picks the payload shape, compared ignoring case. MARKER_NEXT
                    // gives corners and networks, GROUP_LIST gives clusters, and any other text
                    // leaves both lists empty. A success reply must carry msg here, because its
                    // text is compared directly.
                    if (onlineMarkerRes.message.equalsIgnoreCase("MARKER_NEXT")) {
                        // marker points
                        double lat1 = data.getDouble("latitude1");
                        double lng1 = data.getDouble("longitude1");
                        double lat2 = data.getDouble("latitude2");
                        double lng2 = data.getDouble("longitude2");
                        // Corner 1 comes from latitude1 and longitude1, and corner 2 from
                        // latitude2 and longitude2. All four are required numbers.
                        onlineMarkerRes.corner1 = new LatLng(lat1, lng1);
                        onlineMarkerRes.corner2 = new LatLng(lat2, lng2);

                        // ap summaries
                        JSONArray jsonArr = data.getJSONArray("networkDetails");
                        // Each networkDetails element becomes a ListingMarker. The array is
                        // required in this shape.
                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject jObj = jsonArr.getJSONObject(i);
                            ListingMarker marker = new ListingMarker(jObj);
                            onlineMarkerRes.networks.add(marker);
                        }
                    } else if (onlineMarkerRes.message.equalsIgnoreCase("GROUP_LIST")) {
                        // parseGroups replaces the initial empty list. A malformed group key is
                        // skipped there and does not fail this reply.
                        onlineMarkerRes.groups = parseGroups(data);
                    }
                }

                response = onlineMarkerRes;
                break;
            }

            case "GetKeyParam":

                KeyResponse getKeyRes = new KeyResponse();
                getKeyRes.status = json.getInt("status");
                if (json.has("msg")) {
                    getKeyRes.message = json.getString("msg");
                }

                if (getKeyRes.status == 0) {
                    // The key is the data value itself, read as a string.
                    getKeyRes.key = json.getString("data");
                }

                response = getKeyRes;
                break;

            case "GetSharedWifisParam":

                SharedWifisResponse sharedWifiRes = new SharedWifisResponse();
                sharedWifiRes.status = json.getInt("status");
                if (json.has("msg")) {
                    sharedWifiRes.message = json.getString("msg");
                }

                if (sharedWifiRes.status == 0) {
                    // On success, data must be an array, and each element becomes a Place.
                    JSONArray jsonArray = json.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jObj = jsonArray.getJSONObject(i);
                        Place place = new Place(jObj);
                        sharedWifiRes.sharedWifis.add(place);
                    }
                }

                response = sharedWifiRes;
                break;

            case "ElasticSearchParam":

                SearchResponse searchRes = new SearchResponse();
                searchRes.status = json.getInt("status");
                if (json.has("msg")) {
                    searchRes.message = json.getString("msg");
                }

                if (searchRes.status == 0) {
                    // On success, data must hold the categorymatches, exactmatches and bestmatches
                    // arrays. Any one missing fails the whole reply.
                    JSONObject dataObj = json.getJSONObject("data");
                    JSONArray catMatches = dataObj.getJSONArray("categorymatches");
                    for (int i = 0; i < catMatches.length(); i++) {
                        JSONObject o = catMatches.getJSONObject(i);
                        ShopSubCategory sCategory = new ShopSubCategory(o);
                        // Category matches become ShopSubCategory entries in categoryMatches.
                        searchRes.categoryMatches.add(sCategory);
                    }
                    JSONArray exactMatches = dataObj.getJSONArray("exactmatches");
                    for (int i = 0; i < exactMatches.length(); i++) {
                        JSONObject o = exactMatches.getJSONObject(i);
                        ListingMarker l = new ListingMarker(o);
                        searchRes.exactMatches.add(l);
                    }
                    JSONArray bestMatches = dataObj.getJSONArray("bestmatches");
                    for (int i = 0; i < bestMatches.length(); i++) {
                        JSONObject o = bestMatches.getJSONObject(i);
                        ListingMarker l = new ListingMarker(o);
                        searchRes.exactMatches.add(l);
                    }
                }

                response = searchRes;
                break;

            case "ElasticFetchParam":

                SearchResponse fetchRes = new SearchResponse();
                fetchRes.status = json.getInt("status");
                if (json.has("msg")) {
                    fetchRes.message = json.getString("msg");
                }

                // Fetch needs only the bestmatches array, so categoryMatches stays empty here.
                if (fetchRes.status == 0) {
                    JSONObject dataObj = json.getJSONObject("data");
                    JSONArray exactMatches = dataObj.getJSONArray("bestmatches");
                    for (int i = 0; i < exactMatches.length(); i++) {
                        JSONObject o = exactMatches.getJSONObject(i);
                        ListingMarker l = new ListingMarker(o);
                        fetchRes.exactMatches.add(l);
                    }
                }

                response = fetchRes;
                break;

            case "ShareWifiLinqParam":

                ShareWifiLinqResponse shareWifiRes = new ShareWifiLinqResponse();
                shareWifiRes.status = json.getInt("status");
                if (json.has("msg")) {
                    shareWifiRes.message = json.getString("msg");
                }

                // data is required on success, but nasid inside it is optional.
                if (shareWifiRes.status == 0) {
                    JSONObject linqJson = json.getJSONObject("data");

                    if (linqJson.has("nasid")) {
                        shareWifiRes.nasid = linqJson.getString("nasid");
                    }
                }

                response = shareWifiRes;
                break;

            case "GetBookmarkParam":

                BookmarkResponse bookmarkRes = new BookmarkResponse();
                bookmarkRes.status = json.getInt("status");
                if (json.has("msg")) {
                    bookmarkRes.message = json.getString("msg");
                }

                if (bookmarkRes.status == 0) {
                    // Each data element becomes a SessionRecord bookmark, kept in array order.
                    JSONArray bMarkers = json.getJSONArray("data");

                    for (int i = 0; i < bMarkers.length(); i++) {
                        JSONObject o = bMarkers.getJSONObject(i);
                        SessionRecord r = new SessionRecord(o);
                        bookmarkRes.bookmarks.add(r);
                    }
                }

                response = bookmarkRes;
                break;

            case "GetUploadImageUrlParams":

                UploadImageUrlResponse uploadImageUrlRes = new UploadImageUrlResponse();
                uploadImageUrlRes.status = json.getInt("status");
                if (json.has("msg")) {
                    uploadImageUrlRes.message = json.getString("msg");
                }

                if (uploadImageUrlRes.status == 0) {
                    JSONObject jObj = json.getJSONObject("data");
                    // Both signedUrl and validInMinutes are required on success.
                    uploadImageUrlRes.signedUrl = jObj.getString("signedUrl");
                    uploadImageUrlRes.validInMinutes = jObj.getInt("validInMinutes");
                }

                response = uploadImageUrlRes;
                break;

            case "GetCommentsParam":

                CommentsResponse commentsRes = new CommentsResponse();
                commentsRes.status = json.getInt("status");
                if (json.has("msg")) {
                    commentsRes.message = json.getString("msg");
                }

                if (commentsRes.status == 0) {
                    JSONArray cArray = json.getJSONArray("data");
                    for (int i = 0; i < cArray.length(); i++) {
                        JSONObject o = cArray.getJSONObject(i);
                        Comment c = new Comment(o);
                        commentsRes.comments.add(c);
                    }
                }

                response = commentsRes;
                break;

            case "GetUserCommentsParam":

                CommentsResponse userCRes = new CommentsResponse();
                userCRes.status = json.getInt("status");
                if (json.has("msg")) {
                    userCRes.message = json.getString("msg");
                }

                if (userCRes.status == 0) {
                    // optJSONArray returns null when data is missing or not an array. This case
                    // then yields an empty list, where GetCommentsParam would throw and fall back
                    // to the generic error.
                    JSONArray cArray = json.optJSONArray("data");
                    if (cArray != null) {
                        for (int i = 0; i < cArray.length(); i++) {
                            JSONObject o = cArray.getJSONObject(i);
                            Comment c = new Comment(o);
                            userCRes.comments.add(c);
                        }
                    }
                }

                response = userCRes;
                break;

            case "ManageCommentsParam":

                ManageCommentsResponse manageCommentsResponse = new ManageCommentsResponse();
                manageCommentsResponse.status = json.getInt("status");
                if (json.has("msg")) {
                    manageCommentsResponse.message = json.getString("msg");
                }

                if (manageCommentsResponse.status == 0) {
                    // data is required on success, but commentId and time inside it are optional.
                    JSONObject data = json.getJSONObject("data");
                    if (data.has("commentId")) {
                        manageCommentsResponse.commentId = data.getString("commentId");
                    }
                    if (data.has("time")) {
                        manageCommentsResponse.time = data.getString("time");
                    }
                }

                response = manageCommentsResponse;
                break;

            case "IsArea51Param":

                // The five data keys read below are required, and any one missing makes the whole
                // reply parse to the generic error.
                AppSettings settings = new AppSettings();
                settings.status = json.getInt("status");
                if (json.has("msg")) {
                    settings.message = json.getString("msg");
                }

                if (settings.status == 0) {
                    JSONObject data = json.getJSONObject("data");

                    // The locationName key fills areaName.
                    settings.isListingLocation = data.getBoolean("isListingLocation");
                    settings.areaName = data.getString("locationName");
                    settings.pincode = data.getString("pincode");
                    settings.effectiveRadius = data.getInt("effectiveRadius");
                    settings.markerLimit = data.getInt("markerLimit");

                    // Weather is read only when JsonUtils.hasValue reports it. Once it is read,
                    // all ten of its keys are required, including Temprature and the six icon
                    // density keys.
                    if (JsonUtils.hasValue(data, "weather")) {
                        JSONObject weather = data.getJSONObject("weather");
                        settings.weather.locationName = weather.getString("LocationName");
                        settings.weather.weatherType = weather.getString("WeatherType");
                        settings.weather.temperature = weather.getString("Temprature");
                        settings.weather.iconUrl = weather.getString("WeatherIcon");
                        settings.weather.ldpiIconUrl = weather.getString("ldpi");
                        settings.weather.mdpiIconUrl = weather.getString("mdpi");
                        settings.weather.hdpiIconUrl = weather.getString("hdpi");
                        settings.weather.xhdpiIconUrl = weather.getString("xhdpi");
                        settings.weather.xxhdpiIconUrl = weather.getString("xxhdpi");
                        settings.weather.xxxhdpiIconUrl = weather.getString("xxxhdpi");
                    }

                    // Stamped with the device clock in milliseconds at parse time, not with any
                    // time from the reply.
                    settings.updatedAt = Calendar.getInstance().getTimeInMillis();
                }

                response = settings;
                break;
            case "GetCategoryParam":

                CategoryResponse categoryRes = new CategoryResponse();
                categoryRes.status = json.getInt("status");
                if (json.has("msg")) {
                    categoryRes.message = json.getString("msg");
                }

                if (categoryRes.status == 0) {
                    // data is read as a string and parsed again as an array. This accepts an array
                    // sent encoded inside a string.
                    JSONArray cArray = new JSONArray(json.getString("data"));

                    for (int i = 0; i < cArray.length(); i++) {
                        JSONObject o = cArray.getJSONObject(i);
                        Category c = new Category(o);
                        categoryRes.categories.add(c);
                    }
                }

                response = categoryRes;
                break;

            // Generic minimalistic type of responses
            case "ResendOtpParam":
            case "InviteUsersParam":
            case "SaveExternalWifiParam":
            case "StopSharingWifiParam":
            case "RemoveSharingWifiParam":
            case "SetLinqWifiLimitParam":
            case "SaveUserBookmarksParam":
            case "UserFeedbackParam":
            // The listed task types and any other unmatched name share this branch. Only status
            // and msg are read, into the generic error object, so its message keeps the generic
            // text when msg is absent.
            default:
                response.status = json.getInt("status");
                if (json.has("msg")) {
                    response.message = json.getString("msg");
                }

                break;
        }
        return response;
    }

    /**
     * Each key of data has the form zoom-total. For example, the key "12-340" splits into zoom 12
     * and total 340. Each key maps to an array whose elements wrap a cluster under Value. Any
     * exception for a key is logged and the loop moves to the next key, and clusters already added
     * from that key stay in the list.
     */
    private static ArrayList<GeoCluster> parseGroups(JSONObject json) {

        Iterator<String> iterator = json.keys();
        ArrayList<GeoCluster> groups = new ArrayList<>();
        while (iterator.hasNext()) {
            String s = iterator.next();

            JSONArray jsonArr;

            try {
                jsonArr = json.getJSONArray(s);
                // A key without a dash makes parts[1] throw. A non-numeric part throws
                // NumberFormatException. Both are caught below.
                String[] parts = s.split("-");
                int zoom = Integer.parseInt(parts[0]);
                int total = Integer.parseInt(parts[1]);

                for (int i = 0; i < jsonArr.length(); i++) {
                    JSONObject jObject = jsonArr.getJSONObject(i).getJSONObject("Value");
                    // Each cluster gets the total and zoom decoded from its key.
                    GeoCluster cluster = new GeoCluster(jObject, total, zoom);
                    groups.add(cluster);
                }

            } catch (Exception e) {
                // Logs only the exception message and continues, so one bad key does not drop the
                // groups under other keys.
                Logger.logInfo(e.getMessage());
            }

        }

        return groups;
    }


    //---------------------------------------------------- Async Parsing ------------------------------------------------------------

    public interface ResponseCallback {
        /**
         * Called with whatever parse returned, which is the generic error on a JSON failure.
         */
        void onResponse(BaseResponse response);
    }

    /**
     * Runs parse off the main thread through AsyncTask, with the same fallback rules as parse. The
     * callback then runs on the main thread.
     */
    public static class ParseTask extends AsyncTask<Void, Void, BaseResponse> {

        String type;

        String json;

        ResponseCallback callback;

        /**
         * The callback is invoked without a null check, so it must be non-null. Parsing starts
         * only when the task is executed.
         */
        public ParseTask(String type, String json, ResponseCallback callback) {
            this.type = type;
            this.json = json;
            this.callback = callback;
        }

        @Override
        protected BaseResponse doInBackground(Void... param) {
            // Runs on a background thread. The JSON work and any session token write happen here.
            return parse(type, json);
        }

        @Override
        protected void onPostExecute(BaseResponse response) {
            super.onPostExecute(response);
            // Runs on the main thread after doInBackground, so the callback may touch UI state.
            callback.onResponse(response);
        }
    }
}
