package com.i2e1.swapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.i2e1.a.request.BookmarkRequest;
import com.i2e1.backend.BackendServer;
import com.i2e1.calredor.others.LocalDatabaseUtils;
import com.i2e1.calredor.support.WifiServiceManager;
import com.i2e1.swapp.activities.AboutUsActivity;
import com.i2e1.swapp.activities.AppSettingsActivity;
import com.i2e1.swapp.activities.EditProfileActivityNew;
import com.i2e1.swapp.activities.MainActivityWithTabs;
import com.i2e1.swapp.activities.ManageMyBookmarksActivity;
import com.i2e1.swapp.activities.MarkerInfoActivity;
import com.i2e1.swapp.activities.NotificationWebViewActivity;
import com.i2e1.swapp.activities.ScaledImageViewActivity;
import com.i2e1.swapp.activities.SplashActivity;
import com.i2e1.swapp.activities.commentsui.CommentsActivity;
import com.i2e1.swapp.activities.commentsui.viewholder.CommentViewHolder;
import com.i2e1.swapp.activities.commentsui.viewholder.EditDeleteViewHolder;
import com.i2e1.swapp.activities.commentsui.viewholder.ExpandableCommentViewHolder;
import com.i2e1.swapp.activities.commentsui.viewholder.NewCommentViewHolder;
import com.i2e1.swapp.activities.commentsui.viewholder.SpacerViewHolder;
import com.i2e1.swapp.activities.feedbackui.FeedbackActivity;
import com.i2e1.swapp.activities.feedbackui.ImageUploader;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.model.ListingMarker;
import com.i2e1.swapp.model.SessionRecord;
import com.i2e1.swapp.util.UserPrefs;
import com.i2e1.swapp.util.WebRequestUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Scanner;

/** Comments, bookmarks, profile, feedback and settings, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {

    private Application app;
    private String server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = AppStart.backend().baseUrl();
        ReflectionHelpers.setField(UserPrefs.getInstance(app), "prefs", app.getSharedPreferences("swapp_user_prefs", 0));
        ReflectionHelpers.setStaticField(LocalDatabaseUtils.class, "instance", null);
        ReflectionHelpers.setStaticField(WebRequestUtils.class, "bookmarkSyncing", false);
    }

    // ------------------------------------------------------------------ comments

    @Test
    public void aVisitorOpensCommentsFromMarkerInfoAndAddsEditsAndDeletesTheirComment() throws Exception {
        signIn("9810001001");
        CommentsActivity comments = openComments(place("a0:b1:c2:10:00:01", "9810001999"), false);
        typeInto(header(comments, NewCommentViewHolder.class), R.id.comment_edittext, "Good coffee");   // no comment selected yet
        click(header(comments, NewCommentViewHolder.class), R.id.add_comment_button);
        assertEquals("Good coffee", mine("a0:b1:c2:10:00:01", "9810001001").getJSONObject(0).getString("comment"));

        header(comments, EditDeleteViewHolder.class).onMenuItemClick(new RoboMenuItem(0));   // Edit
        AppStart.settle();
        typeInto(header(comments, NewCommentViewHolder.class), R.id.comment_edittext, "Great coffee");
        click(header(comments, NewCommentViewHolder.class), R.id.add_comment_button);
        JSONArray list = mine("a0:b1:c2:10:00:01", "9810001001");
        assertEquals(1, list.length());
        assertEquals("Great coffee", list.getJSONObject(0).getString("comment"));

        header(comments, EditDeleteViewHolder.class).onMenuItemClick(new RoboMenuItem(1));   // Delete
        AppStart.settle();
        assertEquals(0, mine("a0:b1:c2:10:00:01", "9810001001").length());
        header(comments, NewCommentViewHolder.class);
    }

    @Test
    public void theOwnerRepliesToACommentWithItsParentAndDeletesTheReply() throws Exception {
        signIn("9810001002");
        String id = comment("a0:b1:c2:10:00:02", "9810001002", "Is it open on Sunday?");
        signIn("9810001003");
        CommentsActivity comments = openComments(place("a0:b1:c2:10:00:02", "9810001003"), true);
        ExpandableCommentViewHolder item = holder(comments, 1, ExpandableCommentViewHolder.class);
        assertEquals("Is it open on Sunday?", ((TextView) item.itemView.findViewById(R.id.comment)).getText().toString());

        item.onMenuItemClick(new RoboMenuItem(1));   // Reply
        AppStart.settle();
        CommentViewHolder editor = holder(comments, 1, CommentViewHolder.class);
        typeInto(editor, R.id.enter_reply, "Yes, from 10");
        click(editor, R.id.add_reply);
        JSONObject reply = all("a0:b1:c2:10:00:02", 1).getJSONObject(0).getJSONArray("childs").getJSONObject(0);
        assertEquals("Yes, from 10", reply.getString("comment"));
        assertEquals(id, reply.getString("ParentId"));

        holder(comments, 1, ExpandableCommentViewHolder.class).onMenuItemClick(new RoboMenuItem(3));   // Delete the reply
        AppStart.settle();
        assertEquals(0, all("a0:b1:c2:10:00:02", 1).getJSONObject(0).getJSONArray("childs").length());
    }

    @Test
    public void aVisitorSeesTheirOwnCommentOnTopAndShowPreviousPagesTheRealComments() throws Exception {
        signIn("9810001004");
        comment("a0:b1:c2:10:00:03", "9810001004", "Mine");
        signIn("9810001005");
        for (int i = 1; i <= 11; i++) comment("a0:b1:c2:10:00:03", "9810001005", "Other " + i);
        UserPrefs.getInstance(app).setPhoneNumber("9810001004");
        CommentsActivity comments = openComments(place("a0:b1:c2:10:00:03", "9810001999"), false);
        assertEquals("Mine", ((TextView) header(comments, EditDeleteViewHolder.class).itemView.findViewById(R.id.comment)).getText().toString());
        RecyclerView list = comments.findViewById(R.id.comments_recyclerview);
        assertEquals(10 + 3, list.getAdapter().getItemCount());
        assertEquals(View.GONE, holder(comments, 1, SpacerViewHolder.class).itemView.getVisibility());   // space is needed only with no comments

        click(holder(comments, 12, RecyclerView.ViewHolder.class), R.id.show_previous_button);
        assertEquals(12 + 3, list.getAdapter().getItemCount());
        assertEquals("Mine", ((TextView) holder(comments, 13, ExpandableCommentViewHolder.class).itemView.findViewById(R.id.comment)).getText().toString());
    }

    // ------------------------------------------------------------------ bookmarks

    @Test
    public void savingAPlaceInMarkerInfoSyncsItAndSavedPlacesListsAndOpensIt() throws Exception {
        signIn("9810002001");
        ListingMarker place = place("a0:b1:c2:00:00:01", "");
        LocalDatabaseUtils.getInstance(app).insertMarkers(new ArrayList<>(Collections.singletonList(place)));
        MarkerInfoActivity info = markerInfo(place);
        info.findViewById(R.id.btnSaveMarker).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(info, "Saved as bookmark"));
        AppStart.settle();
        assertEquals("a0:b1:c2:00:00:01", bookmarks("9810002001").getJSONObject(0).getString("key"));

        Activity saved = Robolectric.buildActivity(ManageMyBookmarksActivity.class).setup().get();
        AppStart.settle();
        assertTrue(shown(saved, "Blue Tokai Coffee"));
        find(saved.getWindow().getDecorView(), "View on map").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(saved).getResultCode());
        ArrayList<ListingMarker> list = shadowOf(saved).getResultIntent().getParcelableArrayListExtra("extra_list");
        assertEquals("Blue Tokai Coffee", list.get(0).getName());

        info.findViewById(R.id.btnSaveMarker).performClick();   // unsave
        assertEquals("Save", ((TextView) info.findViewById(R.id.tvSaveMarker)).getText().toString());
        AppStart.settle();
        assertEquals(0, bookmarks("9810002001").length());
    }

    @Test
    public void recentListingsSaveAndUnsaveAPlaceAndMeFragmentCountsIt() throws Exception {
        signIn("9810002002");
        ListingMarker place = place("a0:b1:c2:00:00:04", "");
        LocalDatabaseUtils.getInstance(app).insertMarkers(new ArrayList<>(Collections.singletonList(place)));
        LocalDatabaseUtils.getInstance(app).addRecentMarker(place);
        Activity main = AppStart.run(new Intent(app, MainActivityWithTabs.class), Collections.<String>emptyList()).get(0);
        main.findViewById(R.id.rbMyLinq).performClick();
        AppStart.settle();
        TextView count = main.findViewById(R.id.tv_saved_count);
        assertEquals("0", count.getText().toString());

        recentMenu(main, R.id.save);
        assertEquals("Saved as bookmark", ShadowToast.getTextOfLatestToast());
        assertEquals("1", count.getText().toString());
        AppStart.settle();
        assertEquals(1, bookmarks("9810002002").length());
        recentMenu(main, R.id.remove);
        assertEquals("0", count.getText().toString());
        AppStart.settle();
        assertEquals(0, bookmarks("9810002002").length());
    }

    @Test
    public void bookmarksFromTheServerComeDownWithTheirPlaceAndALocalUnsaveGoesUp() throws Exception {
        signIn("9810002003");
        api("ManageBookmarks", "mobile=9810002003&bookmarks=" + URLEncoder.encode("[{\"key\":\"a0:b1:c2:00:00:07\",\"isActive\":true}]", "UTF-8"));
        WebRequestUtils.fetchBookmarks();
        AppStart.settle();
        LocalDatabaseUtils db = LocalDatabaseUtils.getInstance(app);
        SessionRecord bookmark = db.getActiveBookmarks().get(0);
        assertEquals("a0:b1:c2:00:00:07", bookmark.getKey());
        assertTrue(bookmark.isVisible());   // synced
        assertEquals("Bengali Sweet House", db.getMarker("a0:b1:c2:00:00:07").getName());

        bookmark.setActive(false);
        bookmark.setVisible(false);
        db.insertBookmark(bookmark);
        WebRequestUtils.syncBookmarksToServer();
        AppStart.settle();
        assertEquals(0, bookmarks("9810002003").length());
        assertFalse(db.isBookmarked("a0:b1:c2:00:00:07"));
        assertEquals(0, new BookmarkRequest(app).getCount());   // nothing left to send
    }

    // ------------------------------------------------------------------ profile, feedback, settings

    @Test
    public void editProfileSavesNameEmailAndGenderAndTheProfileEventReachesTheProfileScreen() throws Exception {
        signIn("9810003001");
        boolean initialized = ReflectionHelpers.getStaticField(WifiServiceManager.class, "initialized");
        ReflectionHelpers.setStaticField(WifiServiceManager.class, "initialized", true);   // the SDK had found the device's MAC
        try {
            EditProfileActivityNew edit = Robolectric.buildActivity(EditProfileActivityNew.class).setup().get();
            ((EditText) edit.findViewById(R.id.etName)).setText("Asha Rao");
            ((EditText) edit.findViewById(R.id.etEmail)).setText("asha@example.com");
            edit.findViewById(R.id.ivFemale).performClick();
            AppStart.settle();
            edit.findViewById(R.id.llSaveUserDetails).performClick();
            AppStart.settle();
            JSONObject user = api("UpdateUserProfile", "mobile=9810003001").getJSONObject("data").getJSONObject("user");
            assertEquals("Asha Rao", user.getString("name"));
            assertEquals("asha@example.com", user.getString("email"));
            UserPrefs prefs = AppController.getSession();
            assertEquals("Asha Rao", prefs.getUserName());
            assertEquals(2, prefs.getGender());
            assertTrue(edit.isFinishing());

            EditProfileActivityNew shown = Robolectric.buildActivity(EditProfileActivityNew.class).setup().get();
            prefs.setUserName("Asha R");   // as a web link's name, which WebRequestUtils sends
            WebRequestUtils.updateUserProfile(app);
            AppStart.settle();
            assertEquals("Asha R", ((EditText) shown.findViewById(R.id.etName)).getText().toString());
        } finally {
            ReflectionHelpers.setStaticField(WifiServiceManager.class, "initialized", initialized);
        }
    }

    @Test
    public void feedbackUploadsItsScreenshotAndIsSentToTheStandIn() throws Exception {
        signIn("9810004001");
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) feedback.findViewById(R.id.feedback_editText)).setText("The map is slow");
        feedback.findViewById(R.id.attach_screenshot_label).performClick();
        IntentForResult pick = shadowOf(feedback).getNextStartedActivityForResult();
        Uri shot = Uri.parse("content://gallery.test/shot/1");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(shot, () -> new ByteArrayInputStream("JPEG".getBytes()));
        shadowOf(feedback).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(shot));
        AppStart.settle();
        String url = ImageUploader.getLastUploadedUrl();
        assertTrue(url, url.startsWith(server + "/upload/feedback/"));
        assertEquals("JPEG", new Scanner(new URL(url).openStream(), "UTF-8").next());

        feedback.findViewById(R.id.send).performClick();
        AppStart.settle();
        JSONObject sent = AppStart.backend().feedbackFor("9810004001").get(0);
        assertEquals("The map is slow", sent.getString("feedback"));
        assertEquals(url, sent.getJSONArray("images").getString(0));

        feedback.findViewById(R.id.attach_screenshot_label).performClick();
        Uri unsized = Uri.parse("content://gallery.test/shot/2");   // a provider stream whose available() is 0
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(unsized, () -> new ByteArrayInputStream("PNG".getBytes()) {
            @Override public synchronized int available() { return 0; }
        });
        shadowOf(feedback).receiveResult(shadowOf(feedback).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(unsized));
        AppStart.settle();
        assertEquals("PNG", new Scanner(new URL(ImageUploader.getLastUploadedUrl()).openStream(), "UTF-8").findWithinHorizon("(?s).*", 0));
    }

    @Test
    public void theMoreTabOpensItsPagesAndLogsOut() throws Exception {
        signIn("9810005001");
        Activity main = AppStart.run(new Intent(app, MainActivityWithTabs.class), Collections.<String>emptyList()).get(0);
        main.findViewById(R.id.rbMore).performClick();
        AppStart.settle();
        String[][] rows = {{"FAQ", NotificationWebViewActivity.class.getName()}, {"Feedback", FeedbackActivity.class.getName()},
                {"App settings", AppSettingsActivity.class.getName()}, {"About and help", AboutUsActivity.class.getName()},
                {"Invite friends", Intent.ACTION_CHOOSER}, {"Rate us", "market://details?id=" + app.getPackageName()}};
        for (String[] row : rows) {
            find(main.getWindow().getDecorView(), row[0]).performClick();
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(row[0], row[1], next.getComponent() != null ? next.getComponent().getClassName()
                    : next.getData() != null ? next.getData().toString() : next.getAction());
        }
        find(main.getWindow().getDecorView(), "Log out").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("EXTRA_OPEN_LOGIN", false));
        assertFalse(AppController.getSession().isPhoneVerified());
    }

    @Test
    public void appSettingsSwitchesHotspotsAndClearsTheSearchHistory() throws Exception {
        ListingMarker place = place("a0:b1:c2:00:00:02", "");
        LocalDatabaseUtils.getInstance(app).insertMarkers(new ArrayList<>(Collections.singletonList(place)));
        LocalDatabaseUtils.getInstance(app).addRecentMarker(place);
        Activity settings = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        find(settings.getWindow().getDecorView(), "Show hotspots").performClick();
        assertTrue(AppController.getSession().isShowWaniHotspots());
        find(settings.getWindow().getDecorView(), "Clear search history").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, LocalDatabaseUtils.getInstance(app).getRecentMarkers().size());
    }

    @Test
    @Config(qualifiers = "hi")
    public void theAppKeepsEnglishAndAboutAndAListingsPictureOpen() throws Exception {
        assertEquals("en", Locale.getDefault().getLanguage());   // a Hindi phone: LocaleHelper keeps the app in English
        Activity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        about.findViewById(R.id.btnWebsite).performClick();
        assertEquals(AboutUsActivity.WEBSITE_URL, shadowOf(app).getNextStartedActivity().getDataString());

        bridge(markerInfo(place("a0:b1:c2:00:00:01", ""))).loadImages("[{\"url\":\"" + server + "/img/place/a0b1c2000001.png\",\"isActive\":true}]");
        Activity pictures = Robolectric.buildActivity(ScaledImageViewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(1, ((ViewPager) pictures.findViewById(R.id.view_pager)).getAdapter().getCount());
    }

    // ------------------------------------------------------------------ helpers

    /** Signs the number in on the stand-in (OTP) and sets the UserPrefs that a sign-in sets. */
    private void signIn(String mobile) throws Exception {
        api("SignIn", "mobile=" + mobile);
        api("VerifyUser", "mobile=" + mobile + "&otp=" + BackendServer.otpFor(mobile) + "&appId=app-" + mobile);
        UserPrefs prefs = AppController.getSession();
        prefs.setPhoneNumber(mobile);
        prefs.setCountryCode("91");
        prefs.setPhoneVerified(true);
        prefs.setUuid("app-" + mobile);
    }

    /** Posts form fields to the stand-in's /api/Linq/NAME and returns its reply. */
    private JSONObject api(String name, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server + "/api/Linq/" + name).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(form.getBytes("UTF-8"));
        return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    private String comment(String listing, String mobile, String text) throws Exception {
        return api("ManageComments", "operation=0&type=0&mobile=" + mobile + "&listingId=" + listing + "&comment=" + URLEncoder.encode(text, "UTF-8"))
                .getJSONObject("data").getString("commentId");
    }

    private JSONArray all(String listing, int page) throws Exception {
        return api("GetComments", "listingId=" + listing + "&pageNumber=" + page).getJSONArray("data");
    }

    private JSONArray mine(String listing, String mobile) throws Exception {
        return api("GetUserComments", "listingId=" + listing + "&mobile=" + mobile).getJSONArray("data");
    }

    private JSONArray bookmarks(String mobile) throws Exception {
        return api("GetBookmarks", "mobile=" + mobile).getJSONArray("data");
    }

    /** Opens the first recent listing's menu and picks the item. */
    private static void recentMenu(Activity main, int item) throws Exception {
        main.findViewById(R.id.iv_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    /** A listing whose contact number is the given one (its owner's). */
    private static ListingMarker place(String id, String contact) throws Exception {
        return new ListingMarker(new JSONObject().put("wifi_lan_address", id).put("name", "Blue Tokai Coffee").put("latitude", 28.6329)
                .put("longitude", 77.2195).put("isActive", true).put("type", 6).put("extra", new JSONObject().put("contactNumber", contact).toString()));
    }

    private static MarkerInfoActivity markerInfo(ListingMarker marker) {
        return Robolectric.buildActivity(MarkerInfoActivity.class, new Intent(RuntimeEnvironment.getApplication(), MarkerInfoActivity.class)
                .putExtra("EXTRA_SELECTED_MARKER", marker)).setup().get();
    }

    private static MarkerInfoActivity.JsBridge bridge(MarkerInfoActivity activity) {
        return (MarkerInfoActivity.JsBridge) shadowOf((WebView) activity.findViewById(R.id.webView)).getJavascriptInterface("Android");
    }

    /** Opens the comments through marker info's "show all comments" and checks the mode that it asks for. */
    private CommentsActivity openComments(ListingMarker marker, boolean owner) throws Exception {
        bridge(markerInfo(marker)).showAllComments();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(owner, intent.getBooleanExtra("EXTRA_IS_MARKER_OWNER", !owner));
        CommentsActivity activity = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
        AppStart.settle();
        return activity;
    }

    private static <T extends RecyclerView.ViewHolder> T holder(Activity activity, int position, Class<T> type) {
        RecyclerView list = activity.findViewById(R.id.comments_recyclerview);
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return type.cast(list.findViewHolderForAdapterPosition(position));
    }

    private static <T extends RecyclerView.ViewHolder> T header(Activity activity, Class<T> type) {
        return holder(activity, 0, type);
    }

    private static boolean shown(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void typeInto(RecyclerView.ViewHolder holder, int id, String text) {
        ((EditText) holder.itemView.findViewById(id)).setText(text);
    }

    private static void click(RecyclerView.ViewHolder holder, int id) throws Exception {
        holder.itemView.findViewById(id).performClick();
        AppStart.settle();
    }
}
