/*
 * Shows a card for one map listing: its name, category, open status, free Wi-Fi badge, thumbnail
 * and a row of action buttons for call, SMS, Wi-Fi connect or directions, bookmark, Paytm,
 * WhatsApp, website, Facebook, Instagram and Twitter. Each constructor inflates the layout and
 * binds all click handlers once. Callers then pass a ListingMarker to setCurrentMarker, which
 * fills the texts and decides which buttons are visible, enabled or greyed. Every click handler
 * reads the marker field at click time and does nothing while it is null, so one view can be
 * reused for successive listings. The ListingMarker itself performs each action, given an
 * analytics property map and a LocationRecord tagged with the value from setOrigin. The options
 * menu can be toggled, and a registered listener hears each change.
 */
package com.i2e1.swapp.widget;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.i2e1.calredor.others.LocalDatabaseUtils;
import com.i2e1.swapp.R;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.model.ListingMarker;
import com.i2e1.swapp.model.LocationRecord;
import com.i2e1.swapp.model.SessionRecord;
import com.i2e1.swapp.types.ShopCategory;
import com.i2e1.swapp.util.AppUtils;
import com.i2e1.swapp.util.WebRequestUtils;
import com.squareup.picasso.Picasso;

import java.util.Calendar;
import java.util.HashMap;

public class MarkerInfoView2 extends FrameLayout {
    private ImageView markerThumbnail;
    private ImageView callIcon;
    private ImageView smsIcon;
    private TextView smsText;
    private View connectButton;
    private ImageView saveIcon;
    private TextView saveText;
    private View menuOptionsLayout;
    private HorizontalScrollView optionsScrollView;
    private View directionsButton;
    private View smsButton;
    private View paytmButton;
    private ImageView paytmIcon;
    private TextView paytmText;
    private View whatsappButton;
    private ImageView whatsappIcon;
    private TextView whatsappText;
    private View saveButton;
    /**
     * Listing currently shown. It is replaced by setCurrentMarker, and every click handler checks
     * it for null before acting.
     */
    private ListingMarker marker;
    /**
     * Colour for disabled action labels. It is set once in initViews and read by
     * updateActionStates.
     */
    private int secondaryTextColor;
    private int primaryColor;
    private ImageView websiteIcon;
    private TextView websiteText;
    private ImageView facebookIcon;
    private TextView facebookText;
    private ImageView instagramIcon;
    private TextView instagramText;
    private View websiteButton;
    private View facebookButton;
    private View twitterButton;
    private ImageView twitterIcon;
    private TextView twitterText;
    private View instagramButton;
    /**
     * Optional callback told the new visibility after showMenu or hideMenu. It may stay null, and
     * both methods check for that.
     */
    private OnMenuVisibilityChangedListener menuVisibilityListener;
    private TextView ssidText;
    private TextView categoryText;
    private TextView openStatusText;
    private TextView freeWifiText;
    private ImageView freeWifiIcon;
    /**
     * Written as the title of every LocationRecord the click handlers build. It stays "UNKNOWN"
     * until setOrigin is called, so set it before the user can tap an action.
     */
    private String origin ="UNKNOWN";
    public MarkerInfoView2(@NonNull Context context) {
        super(context);
        initViews();
    }

    public MarkerInfoView2(@NonNull Context context,
                                  @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MarkerInfoView2(@NonNull Context context,
                                  @Nullable AttributeSet attrs,
                                  int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    /**
     * Called from all three constructors, so the child views and listeners exist before any call
     * to setCurrentMarker. Each findViewById result is cached in a field because setCurrentMarker
     * and updateActionStates touch the same views on every listing change.
     */
    private void initViews() {
        // Inflating with a null root and then adding the result makes the whole layout a single
        // child of this FrameLayout. The lookups below can search it only after this step.
        addView(inflate(getContext(),
                R.layout.layout_marker_info_view_2,
                null));
        // Both colours are resolved here once and then reused to tint enabled (primary) or
        // disabled (secondary) labels.
        secondaryTextColor = AppUtils.getColor(getContext(), R.color.secondary_text_light);
        primaryColor = AppUtils.getColor(getContext(), R.color.colorPrimary);
        ssidText = (TextView) findViewById(R.id.tvSsid);
        categoryText = (TextView) findViewById(R.id.tvMarkerCategory);
        openStatusText = (TextView) findViewById(R.id.tvOpenStatus);
        freeWifiText = (TextView) findViewById(R.id.tvFreeWifi);
        freeWifiIcon = (ImageView) findViewById(R.id.ivFreeWifi);

        menuOptionsLayout = findViewById(R.id.llMenuOptions);
        optionsScrollView = (HorizontalScrollView) findViewById(R.id.hsvMarkerOptions);
        callIcon = (ImageView) findViewById(R.id.ivCall);
        smsButton = findViewById(R.id.btnSms);
        smsIcon = (ImageView) findViewById(R.id.ivSms);
        smsText = (TextView) findViewById(R.id.tvSms);
        connectButton = findViewById(R.id.btnConnect);
        directionsButton = findViewById(R.id.btnGetDirections);
        saveButton = findViewById(R.id.btnSaveMarker);
        saveIcon = (ImageView) findViewById(R.id.ivSaveMarker);
        saveText = (TextView) findViewById(R.id.tvSaveMarker);

        websiteButton = findViewById(R.id.btnWebsite);
        websiteIcon = (ImageView) findViewById(R.id.ivWebsite);
        websiteText = (TextView) findViewById(R.id.tvWebsite);
        facebookButton = findViewById(R.id.btnFacebook);
        facebookIcon = (ImageView) findViewById(R.id.ivFacebook);
        facebookText = (TextView) findViewById(R.id.tvFacebook);
        whatsappButton = findViewById(R.id.btnWhatsapp);
        whatsappIcon = (ImageView) findViewById(R.id.ivWhatsapp);
        whatsappText = (TextView) findViewById(R.id.tvWhatsapp);
        instagramButton = findViewById(R.id.btnInstagram);
        instagramText = (TextView) findViewById(R.id.tvInstagram);
        instagramIcon = (ImageView) findViewById(R.id.ivInstagram);
        twitterButton = findViewById(R.id.btnTwitter);
        twitterText = (TextView) findViewById(R.id.tvTwitter);
        twitterIcon = (ImageView) findViewById(R.id.ivTwitter);
        paytmButton = findViewById(R.id.btnPaytm);
        paytmText = (TextView) findViewById(R.id.tvPaytm);
        paytmIcon = (ImageView) findViewById(R.id.ivPaytm);

        markerThumbnail = (ImageView) findViewById(R.id.ivMarkerThumbnail);

        // The menu icon toggles the options row. It goes through hideMenu or showMenu rather than
        // setting visibility directly, so the listener is also notified.
        findViewById(R.id.ivMenu).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuOptionsLayout.getVisibility() == VISIBLE) {
                    hideMenu();
                } else {
                    showMenu();
                }
            }
        });
        // The call action is wired to the icon itself, not a wrapping button. updateActionStates
        // enables or disables this same icon.
        callIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (marker != null) {

                    // Each action handler builds the same pair: a property map whose "Button"
                    // entry names the action, and a LocationRecord carrying origin as title, the
                    // fixed string "Listing_action_Click" as address and a lowercase action name
                    // as city. Both are passed to the marker method that runs the action.
                    HashMap<String, String> properties = new HashMap<String, String>();
                    properties.put("Button", "Call");
                    LocationRecord locationRecord = new LocationRecord();
                    locationRecord.setTitle(origin);
                    locationRecord.setAddress("Listing_action_Click");
                    locationRecord.setCity("call");

                    marker.callNumber(getContext(), properties,locationRecord);
                }
            }
        });
        // The SMS button is disabled by updateActionStates when the listing has no contact number,
        // so this runs only for listings that have one.
        smsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (marker != null) {

                    HashMap<String, String> properties = new HashMap<String, String>();
                    properties.put("Button", "SMS");

                    LocationRecord locationRecord = new LocationRecord();
                    locationRecord.setTitle(origin);
                    locationRecord.setAddress("Listing_action_Click");
                    locationRecord.setCity("sms");

                    marker.sendSms(getContext(), properties,locationRecord);
                }
            }
        });
        connectButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (marker != null) {
                    // The BSSID is looked up again at click time rather than reused from
                    // setCurrentMarker, so the value reflects the networks known when the user
                    // taps.
                    String matchingBssid = AppUtils.findMatchingBssid(marker.getListingId(), marker.getWifiSsid());

                    HashMap<String, String> properties = new HashMap<String, String>();
                    properties.put("Button", "Connect");

                    LocationRecord locationRecord = new LocationRecord();
                    locationRecord.setTitle(origin);
                    locationRecord.setAddress("Listing_action_Click");
                    locationRecord.setCity("connect");

                    marker.connectToWifi(getContext(), matchingBssid, properties,locationRecord);
                }
            }
        });
        // In setCurrentMarker, directions and connect share one slot: exactly one of the two is
        // visible for a given listing.
        directionsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (marker != null) {
                    HashMap<String, String> properties = new HashMap<String, String>();
                    properties.put("Button", "Get directions");

                    LocationRecord locationRecord = new LocationRecord();
                    locationRecord.setTitle(origin);
                    locationRecord.setAddress("Listing_action_Click");
                    locationRecord.setCity("directions");

                    marker.showLocation(getContext(), properties,locationRecord);
                }
            }
        });
        // Bookmark toggle. It writes the flipped state locally, syncs it to the server, updates
        // the label and icon, and then reports the action through the marker.
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (marker != null) {
                    // The record is keyed by listing id and time-stamped with the current time in
                    // milliseconds, and its visible flag is set to false.
                    SessionRecord sessionRecord = new SessionRecord();
                    sessionRecord.setKey(marker.getListingId());
                    sessionRecord.setVisible(false);
                    sessionRecord.setLastModifiedDate(Calendar.getInstance().getTimeInMillis());
                    // The current state is read before writing. For example, if the listing is not
                    // bookmarked, isBookmarked is false, the record is written active, and the
                    // label below becomes "saved".
                    boolean isBookmarked = LocalDatabaseUtils.getInstance(AppController.getInstance()).isBookmarked(marker.getListingId());
                    // Toggle the bookmark state
                    sessionRecord.setActive(!isBookmarked);
                    LocalDatabaseUtils.getInstance(AppController.getInstance()).insertBookmark(sessionRecord);
                    // The server sync runs after the local insert, so the new record is already in
                    // the local store when syncing starts.
                    WebRequestUtils.syncBookmarksToServer();
                    // The branch tests the state from before the toggle. A listing that was not
                    // bookmarked gets the saved text and the primary bookmark icon, and one that
                    // was bookmarked gets the plain save text and the grey icon.
                    if (!isBookmarked) {
                        saveText.setTextColor(primaryColor);
                        saveText.setText(R.string.label_saved);
                        saveIcon.setImageResource(R.drawable.ic_bookmark_primary);
                    } else {
                        saveText.setTextColor(primaryColor);
                        saveText.setText(R.string.label_save);
                        saveIcon.setImageResource(R.drawable.ic_bookmark_grey);
                    }

                    // A snackbar confirms only a new bookmark; removing one shows nothing.
                    // getContext() is cast to Activity to find the coordinator layout. Any
                    // exception from that cast, the lookup or the snackbar is caught and ignored,
                    // so the analytics and saveContact steps below still run.
                    try {
                        if (sessionRecord.isActive()) {
                            Snackbar snackbar = Snackbar
                                    .make(((Activity) getContext()).findViewById(R.id.coordinatorLayout), Html.fromHtml("<font color=\"#ffffff\">Saved as bookmark</font>"), Snackbar.LENGTH_SHORT);
                            snackbar.show();
                        }

                    } catch (Exception e) {

                    }

                    // The action is "Saved" when the record was written active, otherwise
                    // "Unsaved". It goes to saveContact together with the usual property map and
                    // LocationRecord.
                    String action = sessionRecord.isActive() ? "Saved" : "Unsaved";
                    HashMap<String, String> properties = new HashMap<String, String>();
                    properties.put("Button", "Save");

                    LocationRecord locationRecord = new LocationRecord();
                    locationRecord.setTitle(origin);
                    locationRecord.setAddress("Listing_action_Click");
                    locationRecord.setCity("save");

                    marker.saveContact(getContext(), action, properties, locationRecord);
                }
            }
        });

        // The Paytm, WhatsApp, website, Facebook, Instagram and Twitter handlers follow the same
        // pattern. Each one's button is disabled by updateActionStates when the matching contact
        // field is empty.
        paytmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (marker != null) {
                    HashMap<String, String> properties = new HashMap<String, String>();
                    properties.put("Button", "Paytm");

                    LocationRecord locationRecord = new LocationRecord();
                    locationRecord.setTitle(origin);
                    locationRecord.setAddress("Listing_action_Click");
                    locationRecord.setCity("paytm");

                    marker.openPaytm(getContext(), properties, locationRecord);
                }
            }
        });
        whatsappButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (marker != null) {
                    HashMap<String, String> properties = new HashMap<String, String>();
                    properties.put("Button", "WhatsApp");

                    LocationRecord locationRecord = new LocationRecord();
                    locationRecord.setTitle(origin);
                    locationRecord.setAddress("Listing_action_Click");
                    locationRecord.setCity("whatsapp");

                    marker.openWhatsApp(getContext(), properties, locationRecord);
                }
            }
        });
        websiteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (marker != null) {
                    HashMap<String, String> properties = new HashMap<String, String>();
                    properties.put("Button", "Website");

                    LocationRecord locationRecord = new LocationRecord();
                    locationRecord.setTitle(origin);
                    locationRecord.setAddress("Listing_action_Click");
                    locationRecord.setCity("website");

                    marker.openWebsite(getContext(), properties, locationRecord);
                }
            }
        });
        facebookButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (marker != null) {
                    HashMap<String, String> properties = new HashMap<String, String>();
                    properties.put("Button", "Facebook");

                    LocationRecord locationRecord = new LocationRecord();
                    locationRecord.setTitle(origin);
                    locationRecord.setAddress("Listing_action_Click");
                    locationRecord.setCity("facebook");

                    marker.openFacebook(getContext(), properties, locationRecord);
                }
            }
        });
        instagramButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (marker != null) {
                    HashMap<String, String> properties = new HashMap<String, String>();
                    properties.put("Button", "Instagram");

                    LocationRecord locationRecord = new LocationRecord();
                    locationRecord.setTitle(origin);
                    locationRecord.setAddress("Listing_action_Click");
                    locationRecord.setCity("instagram");

                    marker.openInstagram(getContext(), properties, locationRecord);
                }
            }
        });
        twitterButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (marker != null) {
                    HashMap<String, String> properties = new HashMap<String, String>();
                    properties.put("Button", "Twitter");

                    LocationRecord locationRecord = new LocationRecord();
                    locationRecord.setTitle(origin);
                    locationRecord.setAddress("Listing_action_Click");
                    locationRecord.setCity("twitter");

                    marker.openTwitter(getContext(), properties, locationRecord);
                }
            }
        });
    }

    /**
     * Only one listener is kept; a later call replaces it, and passing null stops notifications.
     */
    public void setOnMenuVisibilityChangedListener(OnMenuVisibilityChangedListener listener) {
        this.menuVisibilityListener = listener;
    }

    /**
     * If the menu row was not found, nothing changes and the listener is not called. Otherwise the
     * listener receives GONE.
     */
    public void hideMenu() {
        if (menuOptionsLayout != null) {
            menuOptionsLayout.setVisibility(GONE);
            if (menuVisibilityListener != null) {
                menuVisibilityListener.onMenuVisibilityChanged(menuOptionsLayout.getVisibility());
            }
        }
    }

    /**
     * Same as hideMenu, except the listener receives VISIBLE.
     */
    public void showMenu() {
        if (menuOptionsLayout != null) {
            menuOptionsLayout.setVisibility(VISIBLE);
            if (menuVisibilityListener != null) {
                menuVisibilityListener.onMenuVisibilityChanged(menuOptionsLayout.getVisibility());
            }
        }
    }

    /**
     * Binds a listing to the card. A non-null marker fills the name, open status, category, Wi-Fi
     * badge, the connect-or-directions choice and the thumbnail. Both branches then call
     * updateActionStates to enable or grey the action buttons.
     */
    public void setCurrentMarker(ListingMarker marker) {
        this.marker = marker;
        if (marker != null && ssidText != null) {
            // The display name is shown when present and non-empty. Otherwise the Wi-Fi SSID is
            // shown instead.
            if (marker.getDisplayName() != null && !marker.getDisplayName().isEmpty()) {
                ssidText.setText(marker.getDisplayName());
            } else {
                ssidText.setText(marker.getWifiSsid());
            }

            int openStatus = marker.getOpenStatus();


            // Open status 1 shows the open-now label and 2 shows the closed label, each with its
            // own colour. Any other value hides the status text.
            if(openStatus==1){
                openStatusText.setText(R.string.label_open_now);

                openStatusText.setTextColor(AppUtils.getColor(null,R.color.colorShared));
                openStatusText.setVisibility(VISIBLE);
            }
            else if(openStatus == 2)
            {
                openStatusText.setText(R.string.label_closed);
                openStatusText.setTextColor(AppUtils.getColor(null,R.color.colorError));
                openStatusText.setVisibility(VISIBLE);
            }
            else{
                openStatusText.setVisibility(GONE);
            }


            // Category takes precedence over sub-category, and "Others" is shown when both are
            // null or empty. The first character is upper-cased, so a category of "cafe" is shown
            // as "Cafe". The empty checks guarantee substring(0, 1) has a character to take.
            if (marker.getCategory() != null && !marker.getCategory().isEmpty()) {

                String category = marker.getCategory();
                String cat = category.substring(0, 1).toUpperCase() + category.substring(1);
                categoryText.setText(cat);
            } else if (marker.getSubCategory() != null && !marker.getSubCategory().isEmpty()) {
                String category = marker.getSubCategory();
                String cat = category.substring(0, 1).toUpperCase() + category.substring(1);
                categoryText.setText(cat);
            } else {
                categoryText.setText("Others");
            }

            // Listings whose shop category equals the LOCAL_SHOP code hide the free Wi-Fi text and
            // icon; all others show them.
            if(marker.getShopCategory() == ShopCategory.LOCAL_SHOP.getCode()) {
                freeWifiText.setText("");
                freeWifiText.setVisibility(GONE);
                freeWifiIcon.setVisibility(GONE);
            }
            else {
                freeWifiText.setText(R.string.label_free_Wifi);
                freeWifiText.setVisibility(VISIBLE);
                freeWifiIcon.setVisibility(VISIBLE);
            }

            // Offer "connect" only when not yet connected and a matching network was found
            if (AppUtils.isConnectedToBssid(marker.getListingId(), marker.getWifiSsid())) {
                directionsButton.setVisibility(VISIBLE);
                connectButton.setVisibility(GONE);
            } else {

                // A null or empty BSSID counts as no match and leaves directions visible.
                if (!TextUtils.isEmpty(AppUtils.findMatchingBssid(marker.getListingId(), marker.getWifiSsid()))) {
                    directionsButton.setVisibility(GONE);
                    connectButton.setVisibility(VISIBLE);
                } else {
                    directionsButton.setVisibility(VISIBLE);
                    connectButton.setVisibility(GONE);
                }
            }

            // A thumbnail URL loads through Picasso, with the default thumbnail as a placeholder.
            // Without a URL, the default drawable is loaded directly, so a previous listing's
            // image does not stay on the card.
            if (!TextUtils.isEmpty(marker.getContactInfo().getThumb())) {
                Picasso.with(getContext()).load(marker.getContactInfo().getThumb()).placeholder(R.drawable.ic_default_thumb).into(markerThumbnail);
            }

            else {
                Picasso.with(getContext()).load(R.drawable.ic_default_thumb).into(markerThumbnail);
            }
        } else {
            // Reached when the marker is null or the SSID view was not found. Only the name and
            // category are cleared here; the remaining views keep their last state until
            // updateActionStates runs.
            ssidText.setText(null);
            categoryText.setText(null);
        }
        // Runs on both branches, so a null marker also resets every action to the disabled, grey
        // state.
        updateActionStates();
    }

    /**
     * Each action is enabled and shown with the primary colour and icon when the listing has the
     * matching contact value (number or link). With a null marker or an empty value, it is
     * disabled and greyed. Call and SMS both depend on the contact number.
     */
    private void updateActionStates() {
        if (marker != null && !TextUtils.isEmpty(marker.getContactInfo().getContactNumber())) {
            callIcon.setImageResource(R.drawable.ic_call_primary);
            callIcon.setEnabled(true);
            smsButton.setEnabled(true);
            smsText.setTextColor(primaryColor);
            smsIcon.setImageResource(R.drawable.ic_sms_primary);
        } else {
            callIcon.setImageResource(R.drawable.ic_call_grey);
            callIcon.setEnabled(false);
            smsButton.setEnabled(false);
            smsText.setTextColor(secondaryTextColor);
            smsIcon.setImageResource(R.drawable.ic_sms_grey);
        }
        if (marker != null && !TextUtils.isEmpty(marker.getContactInfo().getWebsiteLink())) {
            websiteButton.setEnabled(true);
            websiteText.setTextColor(primaryColor);
            websiteIcon.setImageResource(R.drawable.ic_website_primary);
        } else {
            websiteButton.setEnabled(false);
            websiteText.setTextColor(secondaryTextColor);
            websiteIcon.setImageResource(R.drawable.ic_website_grey);
        }

        if (marker != null && !TextUtils.isEmpty(marker.getContactInfo().getFacebookLink())) {

            facebookButton.setEnabled(true);
            facebookText.setTextColor(primaryColor);
            facebookIcon.setImageResource(R.drawable.logo_facebook_primary);
        } else {
            facebookButton.setEnabled(false);
            facebookText.setTextColor(secondaryTextColor);
            facebookIcon.setImageResource(R.drawable.logo_facebook_grey);
        }
        if (marker != null && !TextUtils.isEmpty(marker.getContactInfo().getWhatsappNumber())) {
            whatsappButton.setEnabled(true);
            whatsappText.setTextColor(primaryColor);
            whatsappIcon.setImageResource(R.drawable.logo_whats_app_primary);
        } else {
            whatsappButton.setEnabled(false);
            whatsappText.setTextColor(secondaryTextColor);
            whatsappIcon.setImageResource(R.drawable.logo_whats_app_grey);
        }
        if (marker != null && !TextUtils.isEmpty(marker.getContactInfo().getInstagramLink())) {

            instagramButton.setEnabled(true);
            instagramText.setTextColor(primaryColor);
            instagramIcon.setImageResource(R.drawable.logo_instagram);
        } else {
            instagramButton.setEnabled(false);
            instagramText.setTextColor(secondaryTextColor);
            instagramIcon.setImageResource(R.drawable.logo_instagram_grey);
        }
        if (marker != null && !TextUtils.isEmpty(marker.getContactInfo().getTwitterLink())) {

            twitterButton.setEnabled(true);
            twitterText.setTextColor(primaryColor);
            twitterIcon.setImageResource(R.drawable.logo_twitter);
        } else {
            twitterButton.setEnabled(false);
            twitterText.setTextColor(secondaryTextColor);
            twitterIcon.setImageResource(R.drawable.logo_twitter_grey);
        }
        if (marker != null && !TextUtils.isEmpty(marker.getContactInfo().getPaytmNumber())) {
            paytmButton.setEnabled(true);
            paytmText.setTextColor(primaryColor);
            paytmIcon.setImageResource(R.drawable.logo_paytm);
        } else {
            paytmButton.setEnabled(false);
            paytmText.setTextColor(secondaryTextColor);
            paytmIcon.setImageResource(R.drawable.logo_paytm_grey);
        }

        // The bookmark label reflects the local database, so reopening a bookmarked listing shows
        // it as saved. The save button itself is never disabled here.
        if (marker != null && LocalDatabaseUtils.getInstance(AppController.getInstance()).isBookmarked(marker.getListingId())) {
            saveText.setTextColor(primaryColor);
            saveText.setText(R.string.label_saved);
            saveIcon.setImageResource(R.drawable.ic_bookmark_primary);
        } else {
            saveText.setTextColor(primaryColor);
            saveText.setText(R.string.label_save);
            saveIcon.setImageResource(R.drawable.ic_bookmark_grey);
        }
    }

    /**
     * Receives the menu row's visibility after each showMenu or hideMenu call, as View.VISIBLE or
     * View.GONE.
     */
    public interface OnMenuVisibilityChangedListener {
        void onMenuVisibilityChanged(int menuVisibility);
    }
}
