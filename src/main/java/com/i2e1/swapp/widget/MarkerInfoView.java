/*
 * A FrameLayout that shows one listing in a card, with a horizontal row of contact and action
 * buttons below it. setCurrentMarker stores a ListingMarker and fills in the name, open status,
 * thumbnail, category and free-wifi badge. It then shows either the connect or the directions
 * button, and calls refreshActions to enable or grey out each action from the listing's contact
 * info and bookmark state. Every click handler reads the current marker when it is clicked and
 * passes a "Button" map and a LocationRecord tagged with origin to the matching ListingMarker
 * method. Bind a marker before calling show, because show does nothing without one; hide clears
 * the marker again.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.i2e1.calredor.others.LocalDatabaseUtils;
import com.i2e1.swapp.R;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.model.ListingMarker;
import com.i2e1.swapp.model.LocationRecord;
import com.i2e1.swapp.model.SessionRecord;
import com.i2e1.swapp.types.ShopCategory;
import com.i2e1.swapp.util.AppUtils;
import com.i2e1.swapp.util.Logger;
import com.i2e1.swapp.util.WebRequestUtils;
import com.squareup.picasso.Picasso;

import java.util.Calendar;
import java.util.HashMap;

public class MarkerInfoView extends FrameLayout {

    /**
     * The only child view that outside callers can attach touch and click listeners to, through
     * setTouchListener and setClickListener; the action buttons keep their own handlers.
     */
    private LinearLayout topLayout;
    private TextView ssidText;
    private ImageView shareIcon;
    /**
     * A second call target next to callButton. It runs the same callNumber call, and
     * refreshActions enables and tints both of them together.
     */
    public ImageView callPrimaryIcon;
    private TextView categoryText;
    public ImageView editIcon;
    public ImageView thumbnailIcon;
    public TextView openStatusText;
    public ImageView freeWifiIcon;

    public TextView freeWifiText;

    private View callButton;
    private View smsButton;
    private View connectButton;
    private View directionsButton;
    private View saveButton;
    private View websiteButton;
    private View whatsappButton;
    private View facebookButton;
    private View instagramButton;
    private View twitterButton;
    private View paytmButton;

    private ImageView callIcon;
    private ImageView smsIcon;
    private ImageView websiteIcon;
    private ImageView whatsappIcon;
    private ImageView facebookIcon;
    private ImageView instagramIcon;
    private ImageView twitterIcon;
    private ImageView paytmIcon;

    private TextView callText;
    private TextView smsText;
    private TextView saveText;
    private TextView websiteText;
    private TextView whatsappText;
    private TextView facebookText;
    private TextView instagramText;
    private TextView twitterText;
    private TextView paytmText;

    private ImageView saveIcon;

    /**
     * Resolved once in initViews. It labels disabled actions, while primaryColor labels enabled
     * ones and both save states.
     */
    private int secondaryTextColor;
    private int primaryColor;

    /**
     * Null means no listing is bound. Every click handler checks it first, so clicks on an empty
     * card do nothing. setCurrentMarker sets it, and hide sets it back to null.
     */
    private ListingMarker markerData;

    /**
     * Optional single listener, replaced by each call to setOnVisibilityChangedListener. show and
     * hide check it for null before notifying it.
     */
    private VisibilityListener visibilityListener;

    private HorizontalScrollView optionsScroll;

    /**
     * Copied into the title of every LocationRecord when a button is clicked, not when it is
     * bound. A later setOrigin call therefore applies to the clicks that follow; if it is never
     * set, records carry "UNKNOWN".
     */
    private String origin = "UNKNOWN";

    /**
     * Each constructor inflates and wires the card through initViews, so the view works the same
     * whether it is built in code or from XML.
     */
    public MarkerInfoView(@NonNull Context context) {
        super(context);
        initViews();
    }

    public MarkerInfoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MarkerInfoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    /**
     * Inflates the card layout with no parent and adds it as this frame's child; every
     * findViewById below must come after addView or it finds nothing. The listeners are registered
     * once and read markerData when clicked, so they follow whichever marker is bound at that
     * moment.
     */
    private void initViews() {
        View infoWindowLayout = inflate(getContext(), R.layout.marker_info_window, null);
        addView(infoWindowLayout);

        Logger.logTagged("fatal", "MarkerInfoView initView");

        // Both colours are resolved once here and reused by refreshActions and the save handler,
        // instead of being looked up on every refresh.
        secondaryTextColor = AppUtils.getColor(getContext(), R.color.secondary_text_light);
        primaryColor = AppUtils.getColor(getContext(), R.color.colorPrimary);

        topLayout = (LinearLayout) findViewById(R.id.llTopLayout);
        ssidText = (TextView) findViewById(R.id.tvSsid);
        shareIcon = (ImageView) findViewById(R.id.ivShare);
        callPrimaryIcon = (ImageView) findViewById(R.id.ivCallPrimary);
        categoryText = (TextView) findViewById(R.id.tvMarkerCategory);
        editIcon = (ImageView) findViewById(R.id.ivEdit);
        thumbnailIcon = (ImageView) findViewById(R.id.ivThumbnail);
        openStatusText = (TextView) findViewById(R.id.tvOpenStatus);
        freeWifiText = (TextView) findViewById(R.id.tvFreeWifi);
        freeWifiIcon = (ImageView) findViewById(R.id.ivFreeWifi);

        optionsScroll = (HorizontalScrollView) findViewById(R.id.hsvMarkerOptions);

        callButton = findViewById(R.id.btnCall);
        callIcon = (ImageView) findViewById(R.id.ivCall);
        callText = (TextView) findViewById(R.id.tvCall);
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

        // Share, like the other plain actions, builds a fresh param map and LocationRecord on each
        // click. The record's title is origin, its address is "Listing_action_Click" and its city
        // is the action name.
        shareIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerData != null) {
                    HashMap<String, String> param = new HashMap<>();
                    param.put("Button", "Share listing");

                    LocationRecord record = new LocationRecord();
                    record.setTitle(origin);
                    record.setAddress("Listing_action_Click");
                    record.setCity("share");

                    markerData.shareMarker(getContext(), param, record);
                }
            }
        });


        // callButton and callPrimaryIcon send an identical "Call" map and record, so the two are
        // indistinguishable downstream.
        callButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerData != null) {
                    HashMap<String, String> param = new HashMap<>();
                    param.put("Button", "Call");

                    LocationRecord record = new LocationRecord();
                    record.setTitle(origin);
                    record.setAddress("Listing_action_Click");
                    record.setCity("call");

                    markerData.callNumber(getContext(), param, record);
                }
            }
        });

        callPrimaryIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerData != null) {
                    HashMap<String, String> param = new HashMap<>();
                    param.put("Button", "Call");

                    LocationRecord record = new LocationRecord();
                    record.setTitle(origin);
                    record.setAddress("Listing_action_Click");
                    record.setCity("call");

                    markerData.callNumber(getContext(), param, record);
                }
            }
        });

        smsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerData != null) {
                    HashMap<String, String> param = new HashMap<>();
                    param.put("Button", "SMS");

                    LocationRecord record = new LocationRecord();
                    record.setTitle(origin);
                    record.setAddress("Listing_action_Click");
                    record.setCity("sms");

                    markerData.sendSms(getContext(), param, record);
                }
            }
        });

        connectButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerData != null) {
                    // The BSSID is looked up again on each click rather than reused from binding
                    // time. setCurrentMarker shows this button only when the lookup returned a
                    // non-empty value at bind time.
                    String bssid = AppUtils.findMatchingBssid(markerData.getListingId(), markerData.getWifiSsid());

                    HashMap<String, String> param = new HashMap<>();
                    param.put("Button", "Connect");

                    LocationRecord record = new LocationRecord();
                    record.setTitle(origin);
                    record.setAddress("Listing_action_Click");
                    record.setCity("connect");

                    markerData.connectToWifi(getContext(), bssid, param, record);
                }
            }
        });

        directionsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerData != null) {
                    HashMap<String, String> param = new HashMap<>();
                    param.put("Button", "Get directions");

                    LocationRecord record = new LocationRecord();
                    record.setTitle(origin);
                    record.setAddress("Listing_action_Click");
                    record.setCity("directions");

                    markerData.showLocation(getContext(), param, record);
                }
            }
        });

        // Toggles the bookmark by reading the current saved state and writing a record whose
        // active flag is its opposite. For example, an unsaved listing gives isSaved false, so
        // active is true, the label becomes "saved" and the action is "Saved". Saving it again
        // gives active false and "Unsaved". The record is always stored with visible false and the
        // current time in milliseconds.
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerData != null) {
                    SessionRecord record = new SessionRecord();
                    record.setKey(markerData.getListingId());
                    record.setVisible(false);
                    record.setLastModifiedDate(Calendar.getInstance().getTimeInMillis());

                    boolean isSaved = LocalDatabaseUtils.getInstance(AppController.getInstance()).isBookmarked(markerData.getListingId());
                    record.setActive(!isSaved);
                    LocalDatabaseUtils.getInstance(AppController.getInstance()).insertBookmark(record);
                    // Runs after the local insert, so the server sync sees the new toggle state.
                    WebRequestUtils.syncBookmarksToServer();

                    // The label is chosen from isSaved captured before the insert, not from a
                    // fresh database read. Both branches use primaryColor; only the text and icon
                    // differ.
                    if (!isSaved) {
                        saveText.setTextColor(primaryColor);
                        saveText.setText(R.string.label_saved);
                        saveIcon.setImageResource(R.drawable.ic_bookmark_primary);
                    } else {
                        saveText.setTextColor(primaryColor);
                        saveText.setText(R.string.label_save);
                        saveIcon.setImageResource(R.drawable.ic_bookmark_grey);
                    }

                    // The snackbar is shown only on save, not on unsave. The cast to Activity or
                    // the search for coordinatorLayout can throw when the context is not an
                    // Activity that holds that view. The catch keeps that from stopping the
                    // analytics call below, since the bookmark is already written.
                    try {
                        if (record.isActive()) {
                            Snackbar
                                    .make(((Activity) getContext()).findViewById(R.id.coordinatorLayout),
                                            Html.fromHtml("<font color=\"#ffffff\">Saved as bookmark</font>"),
                                            Snackbar.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        //Do nothing
                    }

                    // Derived from the flag just written, so it matches the label set above.
                    String action = record.isActive() ? "Saved" : "Unsaved";

                    HashMap<String, String> param = new HashMap<>();
                    param.put("Button", "Save");

                    LocationRecord effect = new LocationRecord();
                    effect.setTitle(origin);
                    effect.setAddress("Listing_action_Click");
                    effect.setCity("save");

                    // Unlike the other actions, saveContact also receives the Saved/Unsaved action
                    // string along with the map and record.
                    markerData.saveContact(getContext(), action, param, effect);
                }
            }
        });

        paytmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerData != null) {
                    HashMap<String, String> param = new HashMap<>();
                    param.put("Button", "Paytm");

                    LocationRecord record = new LocationRecord();
                    record.setTitle(origin);
                    record.setAddress("Listing_action_Click");
                    record.setCity("paytm");

                    markerData.openPaytm(getContext(), param, record);
                }
            }
        });

        whatsappButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerData != null) {
                    HashMap<String, String> param = new HashMap<>();
                    param.put("Button", "WhatsApp");

                    LocationRecord record = new LocationRecord();
                    record.setTitle(origin);
                    record.setAddress("Listing_action_Click");
                    record.setCity("whatsapp");

                    markerData.openWhatsApp(getContext(), param, record);
                }
            }
        });

        websiteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerData != null) {
                    HashMap<String, String> param = new HashMap<>();
                    param.put("Button", "Website");

                    LocationRecord record = new LocationRecord();
                    record.setTitle(origin);
                    record.setAddress("Listing_action_Click");
                    record.setCity("website");

                    markerData.openWebsite(getContext(), param, record);
                }
            }
        });

        facebookButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerData != null) {
                    HashMap<String, String> param = new HashMap<>();
                    param.put("Button", "Facebook");

                    LocationRecord record = new LocationRecord();
                    record.setTitle(origin);
                    record.setAddress("Listing_action_Click");
                    record.setCity("facebook");

                    markerData.openFacebook(getContext(), param, record);
                }
            }
        });

        instagramButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerData != null) {
                    HashMap<String, String> param = new HashMap<>();
                    param.put("Button", "Instagram");

                    LocationRecord record = new LocationRecord();
                    record.setTitle(origin);
                    record.setAddress("Listing_action_Click");
                    record.setCity("instagram");

                    markerData.openInstagram(getContext(), param, record);
                }
            }
        });

        twitterButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerData != null) {
                    HashMap<String, String> param = new HashMap<>();
                    param.put("Button", "Twitter");

                    LocationRecord record = new LocationRecord();
                    record.setTitle(origin);
                    record.setAddress("Listing_action_Click");
                    record.setCity("twitter");

                    markerData.openTwitter(getContext(), param, record);
                }
            }
        });

    }

    /**
     * Touch and click listeners attach only to the top section, so gestures on the action row do
     * not reach them.
     */
    public void setTouchListener(OnTouchListener listener) {
        topLayout.setOnTouchListener(listener);
    }

    public void setClickListener(OnClickListener listener) {
        topLayout.setOnClickListener(listener);
    }

    /**
     * Passing null removes notification; show and hide both check it before calling it.
     */
    public void setOnVisibilityChangedListener(VisibilityListener listener) {
        this.visibilityListener = listener;
    }

    /**
     * Binds a listing, or clears the card when given null. In both cases refreshActions runs at
     * the end, so a null marker leaves every action disabled and greyed out.
     */
    public void setCurrentMarker(ListingMarker marker) {
        this.markerData = marker;

        if (markerData != null && ssidText != null) {
            // A non-empty display name wins; otherwise the wifi SSID is shown, even if that is
            // null.
            if (markerData.getDisplayName() != null && !markerData.getDisplayName().isEmpty()) {
                ssidText.setText(markerData.getDisplayName());
            } else {
                ssidText.setText(markerData.getWifiSsid());
            }

            // Status 1 shows the open label in the shared colour and 2 shows the closed label in
            // the error colour. Any other value hides the status text entirely.
            int openStatus = markerData.getOpenStatus();
            if (openStatus == 1) {
                openStatusText.setText(R.string.label_open_now);
                openStatusText.setTextColor(AppUtils.getColor(null, R.color.colorShared));
                openStatusText.setVisibility(View.VISIBLE);
            } else if (openStatus == 2) {
                openStatusText.setText(R.string.label_closed);
                openStatusText.setTextColor(AppUtils.getColor(null, R.color.colorError));
                openStatusText.setVisibility(View.VISIBLE);
            } else
                openStatusText.setVisibility(GONE);

            // A non-empty thumbnail URL is loaded with the default image as placeholder. Otherwise
            // the default is also loaded through Picasso rather than set directly, so the same
            // loader handles this ImageView in both cases.
            if (!TextUtils.isEmpty(markerData.getContactInfo().getThumb())) {
                Picasso.with(getContext())
                        .load(markerData.getContactInfo().getThumb())
                        .placeholder(R.drawable.ic_default_thumb)
                        .into(thumbnailIcon);
            } else {
                Picasso.with(getContext())
                        .load(R.drawable.ic_default_thumb)
                        .into(thumbnailIcon);
            }

            // Only the first character is upper-cased, so "cafe" becomes "Cafe". The empty check
            // matters because substring(0, 1) throws on an empty string. The subcategory is tried
            // next, then the fixed label "Others".
            if (markerData.getCategory() != null && !markerData.getCategory().isEmpty()) {
                String originalCat = markerData.getCategory();
                String modifiedCat = originalCat.substring(0, 1).toUpperCase() + originalCat.substring(1);
                categoryText.setText(modifiedCat);
            } else if (markerData.getSubCategory() != null && !markerData.getSubCategory().isEmpty()) {
                String originalCat = markerData.getSubCategory();
                String modifiedCat = originalCat.substring(0, 1).toUpperCase() + originalCat.substring(1);
                categoryText.setText(modifiedCat);
            } else {
                categoryText.setText("Others");
            }

            // The free-wifi text and icon appear for every listing type except the LOCAL_SHOP
            // code; for that type both are hidden and the text is cleared.
            if (markerData.getType() != ShopCategory.LOCAL_SHOP.getCode()) {
                freeWifiText.setText(R.string.label_free_Wifi);
                freeWifiText.setVisibility(VISIBLE);
                freeWifiIcon.setVisibility(VISIBLE);
            } else {
                freeWifiText.setText("");
                freeWifiText.setVisibility(GONE);
                freeWifiIcon.setVisibility(GONE);
            }
            // Exactly one of directions and connect stays visible. If the device is already
            // connected to this listing's network, directions shows. If a matching BSSID is found,
            // connect shows. If neither is true, directions shows.
            if (AppUtils.isConnectedToBssid(markerData.getListingId(), markerData.getWifiSsid())) {
                directionsButton.setVisibility(View.VISIBLE);
                connectButton.setVisibility(View.GONE);
            } else if (!TextUtils.isEmpty(AppUtils.findMatchingBssid(markerData.getListingId(), markerData.getWifiSsid()))) {
                directionsButton.setVisibility(View.GONE);
                connectButton.setVisibility(View.VISIBLE);
            } else {
                directionsButton.setVisibility(View.VISIBLE);
                connectButton.setVisibility(View.GONE);
            }
        } else {
            // Only the name and category are cleared here. The thumbnail, status and badges keep
            // the previous listing's state until another marker is bound.
            ssidText.setText(null);
            categoryText.setText(null);
        }

        refreshActions();
    }

    /**
     * Each action is enabled with primary styling only when its contact field is non-empty;
     * otherwise it is disabled, uses secondaryTextColor and gets a grey icon. Call, its primary
     * icon and SMS all depend on the one contact number, so they switch together. A null marker
     * disables every action.
     */
    private void refreshActions() {
        if (markerData != null && !TextUtils.isEmpty(markerData.getContactInfo().getContactNumber())) {
            callButton.setEnabled(true);
            callPrimaryIcon.setEnabled(true);
            callText.setTextColor(primaryColor);
            callIcon.setImageResource(R.drawable.ic_call_primary);
            callPrimaryIcon.setImageResource(R.drawable.ic_call_primary);

            smsButton.setEnabled(true);
            smsText.setTextColor(primaryColor);
            smsIcon.setImageResource(R.drawable.ic_sms_primary);
        } else {
            callButton.setEnabled(false);
            callPrimaryIcon.setEnabled(false);
            callText.setTextColor(secondaryTextColor);
            callIcon.setImageResource(R.drawable.ic_call_grey);
            callPrimaryIcon.setImageResource(R.drawable.ic_call_grey);

            smsButton.setEnabled(false);
            smsText.setTextColor(secondaryTextColor);
            smsIcon.setImageResource(R.drawable.ic_sms_grey);
        }


        if (markerData != null && !TextUtils.isEmpty(markerData.getContactInfo().getWebsiteLink())) {
            websiteButton.setEnabled(true);
            websiteText.setTextColor(primaryColor);
            websiteIcon.setImageResource(R.drawable.ic_website_primary);
        } else {
            websiteButton.setEnabled(false);
            websiteText.setTextColor(secondaryTextColor);
            websiteIcon.setImageResource(R.drawable.ic_website_grey);
        }


        if (markerData != null && !TextUtils.isEmpty(markerData.getContactInfo().getFacebookLink())) {
            facebookButton.setEnabled(true);
            facebookText.setTextColor(primaryColor);
            facebookIcon.setImageResource(R.drawable.logo_facebook_primary);
        } else {
            facebookButton.setEnabled(false);
            facebookText.setTextColor(secondaryTextColor);
            facebookIcon.setImageResource(R.drawable.logo_facebook_grey);
        }


        if (markerData != null && !TextUtils.isEmpty(markerData.getContactInfo().getWhatsappNumber())) {
            whatsappButton.setEnabled(true);
            whatsappText.setTextColor(primaryColor);
            whatsappIcon.setImageResource(R.drawable.logo_whats_app_primary);
        } else {
            whatsappButton.setEnabled(false);
            whatsappText.setTextColor(secondaryTextColor);
            whatsappIcon.setImageResource(R.drawable.logo_whats_app_grey);
        }

        if (markerData != null && !TextUtils.isEmpty(markerData.getContactInfo().getInstagramLink())) {
            instagramButton.setEnabled(true);
            instagramText.setTextColor(primaryColor);
            instagramIcon.setImageResource(R.drawable.logo_instagram);
        } else {
            instagramButton.setEnabled(false);
            instagramText.setTextColor(secondaryTextColor);
            instagramIcon.setImageResource(R.drawable.logo_instagram_grey);
        }

        if (markerData != null && !TextUtils.isEmpty(markerData.getContactInfo().getTwitterLink())) {
            twitterButton.setEnabled(true);
            twitterText.setTextColor(primaryColor);
            twitterIcon.setImageResource(R.drawable.logo_twitter);
        } else {
            twitterButton.setEnabled(false);
            twitterText.setTextColor(secondaryTextColor);
            twitterIcon.setImageResource(R.drawable.logo_twitter_grey);
        }

        // The Paytm action depends on its own number field, separate from the call and WhatsApp
        // numbers.
        if (markerData != null && !TextUtils.isEmpty(markerData.getContactInfo().getPaytmNumber())) {
            paytmButton.setEnabled(true);
            paytmText.setTextColor(primaryColor);
            paytmIcon.setImageResource(R.drawable.logo_paytm);
        } else {
            paytmButton.setEnabled(false);
            paytmText.setTextColor(secondaryTextColor);
            paytmIcon.setImageResource(R.drawable.logo_paytm_grey);
        }


        // The save button is never disabled; only its label and icon follow the bookmark stored in
        // the local database. Both states use primaryColor, as in the click handler, so a refresh
        // after a toggle looks the same as the toggle itself.
        if (markerData != null && LocalDatabaseUtils.getInstance(AppController.getInstance()).isBookmarked(markerData.getListingId())) {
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
     * Does nothing when no marker is bound, so setCurrentMarker must be called first. Otherwise it
     * makes the card visible, scrolls the actions back to the first button and reports VISIBLE.
     */
    public void show() {
        Logger.logTagged("MarkerInfoView", "show : ");

        if (markerData != null) {
            setVisibility(View.VISIBLE);
            resetScroll();

            if (visibilityListener != null) {
                visibilityListener.onVisibilityChanged(View.VISIBLE);
            }
        }
    }

    /**
     * Always clears the marker and reports GONE, even if the card was already hidden. Listeners
     * can therefore receive repeated GONE calls.
     */
    public void hide() {
        Logger.logTagged("MarkerInfoView", "hide");

        resetScroll();

        if (getVisibility() == View.VISIBLE) {
            setVisibility(View.GONE);
        }
        // Clearing the marker blanks the text and disables all actions, so a click that arrives
        // after hiding reaches no listing.
        setCurrentMarker(null);
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChanged(View.GONE);
        }
    }

    /**
     * Scrolls the action row back to its start. Any exception is printed rather than thrown, so
     * show and hide still finish their visibility changes.
     */
    private void resetScroll() {
        try {
            if (optionsScroll != null) {
                optionsScroll.scrollTo(0, 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Receives View.VISIBLE from show and View.GONE from hide; no other values are passed from
     * this class.
     */
    public interface VisibilityListener {
        void onVisibilityChanged(int visibility);
    }
}
