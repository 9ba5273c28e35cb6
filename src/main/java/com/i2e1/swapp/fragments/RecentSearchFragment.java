/*
 * Shows a horizontal strip of recently viewed listings read from the local database, and hides the
 * whole layout when there are none. The shared `listings` field is reloaded in place on resume, or
 * when the fragment is shown and visible, and then the adapter is notified so it rebinds from that
 * same list. Each cell stores its adapter position in view tags, and popup menu items store it as
 * their group id, so click handlers look listings up by index in the shared list. Listing actions
 * are delegated to `ListingMarker` methods together with a `LocationRecord` that carries the
 * screen name and an action label. The save/unsave item also toggles a local bookmark and starts a
 * server sync.
 */
package com.i2e1.swapp.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.i2e1.calredor.others.LocalDatabaseUtils;
import com.i2e1.swapp.R;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.model.ListingMarker;
import com.i2e1.swapp.model.LocationRecord;
import com.i2e1.swapp.model.SessionRecord;
import com.i2e1.swapp.util.AppUtils;
import com.i2e1.swapp.util.Logger;
import com.i2e1.swapp.util.WebRequestUtils;
import de.hdodenhof.circleimageview.CircleImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * `mainLayout` and `adapter` are assigned in `initViews` from `onViewCreated`, and
 * `refreshListings` uses both, so it must not run before the view exists.
 */
public class RecentSearchFragment extends BaseFragment {

    private RelativeLayout mainLayout;
    private RecyclerView resultsView;
    private RecentSearchAdapter adapter;

    /**
     * One list is shared by the refresh, the item count, binding and every click handler. It is
     * cleared and refilled rather than replaced, so the adapter always reads the current contents.
     */
    private ArrayList<ListingMarker> listings = new ArrayList<>();

    /**
     * Sent as the title of every `LocationRecord` built in the adapter. A value set through
     * `setScreenName` applies to clicks made after the call.
     */
    private String screenName = "RecentLinqs";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recent_search, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logInfo("RecentSearchFragment onResume hidden : " + isHidden() + " isVisible : " + isVisible());
        // Reloads on every resume so that listings viewed elsewhere appear when the user returns.
        refreshListings();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.logInfo("RecentSearchFragment onHiddenChanged hidden : " + hidden + " isVisible : " + isVisible());
        // A fragment shown or hidden by a transaction gets this callback instead of `onResume`, so
        // the list is reloaded only when it has just been shown and is actually visible.
        if (!hidden && isVisible()) {
            refreshListings();
        }
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    private void initViews(View view) {
        mainLayout = (RelativeLayout) view.findViewById(R.id.main_layout);
        resultsView = (RecyclerView) view.findViewById(R.id.rv_search_results);
        adapter = new RecentSearchAdapter();
        // Horizontal and not reversed, so the first item of `listings` sits at the start edge.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        resultsView.setLayoutManager(linearLayoutManager);
        resultsView.setAdapter(adapter);
    }

    /**
     * The steps run in this order: clear, reload from the database, set visibility, notify. With
     * zero markers the whole layout is GONE; with three, it is VISIBLE and `getItemCount` returns
     * 3.
     */
    private void refreshListings() {
        listings.clear();
        listings.addAll(LocalDatabaseUtils.getInstance(getActivity()).getRecentMarkers());
        Logger.logInfo("RecentSearchFragment marker count "+listings.size());
        if (listings.size() == 0) {
            mainLayout.setVisibility(View.GONE);
        } else {
            mainLayout.setVisibility(View.VISIBLE);
        }

        // The list was mutated in place, so without this call the RecyclerView would keep stale
        // rows whose tagged positions may no longer match, or may fall outside, the new list.
        adapter.notifyDataSetChanged();

    }

    /**
     * One adapter instance listens to the buttons of every cell and to every popup it opens, and
     * tells clicks apart by view id or menu item id.
     */
    public class RecentSearchAdapter extends RecyclerView.Adapter implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because `onCreateViewHolder` only ever returns a `CellViewHolder`.
            bindCell((CellViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createCell(parent, viewType);
        }

        public CellViewHolder createCell(ViewGroup parent, int viewType) {
            View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_cell_recent_search, parent, false);
            return new CellViewHolder(rowView);
        }

        /**
         * Holders are recycled, so listeners and position tags are set again on every bind. A tag
         * records the position at bind time, and click handlers use it as an index into
         * `listings`.
         */
        public void bindCell(CellViewHolder cellViewHolder, int position) {
            cellViewHolder.menuButton.setOnClickListener(this);
            cellViewHolder.callButton.setOnClickListener(this);
            cellViewHolder.whatsAppButton.setOnClickListener(this);
            cellViewHolder.shareButton.setOnClickListener(this);
            cellViewHolder.rootTile.setOnClickListener(this);
            cellViewHolder.menuButton.setTag(position);
            cellViewHolder.rootTile.setTag(position);

            ListingMarker listing = listings.get(position);
            // Sub-category is preferred, then category, then the literal "Others". Only the first
            // letter is uppercased: "plumber" becomes "Plumber", and a one-letter "a" becomes "A"
            // because `substring(1)` is empty.
            if (listing.getSubCategory() != null && !listing.getSubCategory().isEmpty()) {
                String category = listing.getSubCategory();
                category = category.substring(0,1).toUpperCase()+category.substring(1);
                cellViewHolder.categoryText.setText(category);
            } else if (listing.getCategory() != null && !listing.getCategory().isEmpty()) {
                String category = listing.getCategory();
                category = category.substring(0,1).toUpperCase()+category.substring(1);
                cellViewHolder.categoryText.setText(category);
            } else {
                cellViewHolder.categoryText.setText("Others");
            }

            // Falls back to the raw name when the display name is null or empty.
            if (listing.getDisplayName() != null && !listing.getDisplayName().isEmpty()) {
                cellViewHolder.nameText.setText(listing.getDisplayName());
            } else {
                cellViewHolder.nameText.setText(listing.getName());
            }

            // `TextUtils.isEmpty` treats null and "" alike, so either kind of missing number
            // disables the matching button below.
            String contactNumber = listing.getContactInfo().getContactNumber();
            String whatsAppNumber = listing.getContactInfo().getWhatsappNumber();

            // A disabled button gets no tag update and keeps whatever position a recycled holder
            // left on it. That tag goes unused because a disabled view does not deliver clicks.
            if (!TextUtils.isEmpty(contactNumber)) {
                cellViewHolder.callButton.setImageResource(R.drawable.ic_call_primary);
                cellViewHolder.callButton.setEnabled(true);
                cellViewHolder.callButton.setTag(position);
            } else {
                cellViewHolder.callButton.setImageResource(R.drawable.ic_call_grey);
                cellViewHolder.callButton.setEnabled(false);
            }

            if (!TextUtils.isEmpty(whatsAppNumber)) {
                cellViewHolder.whatsAppButton.setImageResource(R.drawable.logo_whats_app_primary);
                cellViewHolder.whatsAppButton.setEnabled(true);
                cellViewHolder.whatsAppButton.setTag(position);
            } else {
                cellViewHolder.whatsAppButton.setImageResource(R.drawable.logo_whats_app_grey);
                cellViewHolder.whatsAppButton.setEnabled(false);
            }

            // Share is always enabled, so its tag is always refreshed.
            cellViewHolder.shareButton.setTag(position);

            // Both branches go through Picasso, so each bind starts a new request into the
            // recycled image view. A thumb URL shows the default drawable as a placeholder while
            // it loads.
            if (!TextUtils.isEmpty(listing.getContactInfo().getThumb())) {
                Picasso.with(cellViewHolder.markerImage.getContext()).load(listing.getContactInfo().getThumb()).placeholder(R.drawable.ic_default_thumb).into(cellViewHolder.markerImage);
            } else {
                Picasso.with(cellViewHolder.markerImage.getContext()).load(R.drawable.ic_default_thumb).into(cellViewHolder.markerImage);
            }

        }

        @Override
        public int getItemCount() {
            return listings.size();
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_menu:
                    // Reads the position stored by `bindCell`; the tag is an `Integer` and is
                    // unboxed here.
                    int position = (int) v.getTag();
                    ListingMarker listingMarker = listings.get(position);
                    PopupMenu popup = new PopupMenu(getContext(), v);
                    // Menu items carry the adapter position as their group id
                    popup.getMenu().add(position, R.id.details, 1, getString(R.string.label_details));
                    // Bookmark state is read when the menu opens and decides whether Save or
                    // Unsave is offered.
                    boolean isSaved = LocalDatabaseUtils.getInstance(AppController.getInstance()).isBookmarked(listingMarker.getListingId());
                    if (isSaved) {
                        popup.getMenu().add(position, R.id.remove, 1, getString(R.string.label_unsave));
                    } else {
                        popup.getMenu().add(position, R.id.save, 1, getString(R.string.label_save));
                    }
                    // SMS is offered only when the listing has a non-empty contact number, the
                    // same test that enables the call button.
                    if (!TextUtils.isEmpty(listingMarker.getContactInfo().getContactNumber())) {
                        popup.getMenu().add(position, R.id.sms, 1, getString(R.string.label_sms));
                    }
                    popup.setOnMenuItemClickListener(this);
                    popup.show();
                    break;
                case R.id.iv_call:
                    int pos = (int) v.getTag();
                    ListingMarker listing = listings.get(pos);
                    if (listing != null) {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("Button", "Call");
                        // Each action builds a fresh record: title is the screen name, address is
                        // an event label and city is the action name, handed to the
                        // `ListingMarker` method that performs the action.
                        LocationRecord logRecord = new LocationRecord();
                        logRecord.setTitle(screenName);
                        logRecord.setAddress("Listing_action_Click");
                        logRecord.setCity("call");
                        listing.callNumber(getContext(), params, logRecord);
                    }
                    break;
                case R.id.iv_whatsapp:
                    pos = (int) v.getTag();
                    listing = listings.get(pos);
                    if (listing != null) {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("Button", "WhatsApp");

                        LocationRecord logRecord = new LocationRecord();
                        logRecord.setTitle(screenName);
                        logRecord.setAddress("RecentLinqs_Marker_Click");
                        logRecord.setCity("whatsapp");
                        listing.openWhatsApp(getContext(), params, logRecord);
                    }
                    break;
                case R.id.iv_share:
                    pos = (int) v.getTag();
                    listing = listings.get(pos);
                    if (listing != null) {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("Button", "Share listing");
                        LocationRecord logRecord = new LocationRecord();
                        logRecord.setTitle(screenName);
                        logRecord.setAddress("RecentLinqs_Marker_Click");
                        logRecord.setCity("share");
                        listing.shareMarker(getContext(), params, logRecord);
                    }
                    break;
                // Tapping the tile itself opens the full listing, with no extra params.
                case R.id.rootTile:
                    pos = (int) v.getTag();
                    listing = listings.get(pos);
                    if (listing != null) {
                        LocationRecord logRecord = new LocationRecord();
                        logRecord.setTitle(screenName);
                        logRecord.setAddress("FullListing");
                        logRecord.setCity("action_click");
                        listing.openMarkerInfo(getContext(), null, null, logRecord);
                    }
                    break;
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // The index is resolved at click time against the current list, so a refresh between
            // opening the menu and picking an item changes which listing it reaches.
            int position = item.getGroupId();
            Logger.logInfo("position " + position);
            ListingMarker listingMarker = listings.get(position);
            switch (item.getItemId()) {
                case R.id.details:
                    if (listingMarker != null) {
                        LocationRecord logRecord = new LocationRecord();
                        logRecord.setTitle(screenName);
                        logRecord.setAddress("FullListing");
                        logRecord.setCity("menu_action_click");
                        listingMarker.openMarkerInfo(getContext(), null, null, logRecord);
                    }
                    break;
                // Save and Unsave share one branch. The new state is the inverse of the bookmark
                // state read at click time, so a bookmarked listing yields active=false and the
                // action "Unsaved".
                case R.id.save:
                case R.id.remove:
                    if (listingMarker != null) {
                        String action;
                        SessionRecord sessionRecord = new SessionRecord();
                        sessionRecord.setKey(listingMarker.getListingId());
                        // The record is stored as not visible and stamped with the current time in
                        // milliseconds.
                        sessionRecord.setVisible(false);
                        sessionRecord.setLastModifiedDate(Calendar.getInstance().getTimeInMillis());
                        sessionRecord.setActive(!LocalDatabaseUtils.getInstance(AppController.getInstance()).isBookmarked(listingMarker.getListingId()));
                        // Stored locally first, then `syncBookmarksToServer` is called.
                        LocalDatabaseUtils.getInstance(AppController.getInstance()).insertBookmark(sessionRecord);
                        WebRequestUtils.syncBookmarksToServer();
                        // A Snackbar is used when the activity has a coordinator layout, and a
                        // toast otherwise. Either way a message appears only when saving; unsaving
                        // shows nothing. Any exception from building the Snackbar is dropped
                        // silently.
                        if (getActivity().findViewById(R.id.coordinatorLayout) != null) {
                            try {
                                if (sessionRecord.isActive()) {
                                    Snackbar.make(((Activity) getContext()).findViewById(R.id.coordinatorLayout), Html.fromHtml("<font color=\"#ffffff\">Saved as bookmark</font>"), Snackbar.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                            }
                        } else if (sessionRecord.isActive()) {
                            AppUtils.showToast(getActivity(), "Saved as bookmark");
                        }
                        // The action label tells `saveContact` which way the bookmark moved.
                        if(sessionRecord.isActive()) {
                            action = "Saved";
                        } else {
                            action = "Unsaved";
                        }
                        HashMap<String,String> params = new HashMap<>();
                        params.put("Button","Save");

                        LocationRecord logRecord = new LocationRecord();
                        logRecord.setTitle(screenName);
                        logRecord.setAddress("RecentLinqs_Marker_Click");
                        logRecord.setCity("save");
                        listingMarker.saveContact(getContext(), action, params, logRecord);
                    }
                    break;
                case R.id.sms:
                    if (listingMarker != null) {
                        HashMap<String,String> params = new HashMap<>();
                        params.put("Button","SMS");

                        LocationRecord logRecord = new LocationRecord();
                        logRecord.setTitle(screenName);
                        logRecord.setAddress("RecentLinqs_Marker_Click");
                        logRecord.setCity("sms");
                        listingMarker.sendSms(getContext(), params, logRecord);
                    }
                    break;
                // Handled like the other actions but with `openPaytm`; `onClick` only ever adds
                // Details, Save/Unsave and SMS items to the popup.
                case R.id.paytm:
                    if (listingMarker != null) {
                        HashMap<String,String> params = new HashMap<>();
                        params.put("Button","Paytm");

                        LocationRecord logRecord = new LocationRecord();
                        logRecord.setTitle(screenName);
                        logRecord.setAddress("RecentLinqs_Marker_Click");
                        logRecord.setCity("paytm");
                        listingMarker.openPaytm(getContext(), params, logRecord);
                    }
                    break;
            }
            // Returns false for every item, so no click is reported as handled.
            return false;
        }

        /**
         * Looks up each child view once per inflated row, so `bindCell` does no `findViewById`
         * calls on rebinds.
         */
        protected class CellViewHolder extends RecyclerView.ViewHolder {
            private CircleImageView markerImage;
            private TextView categoryText;
            private TextView nameText;
            private ImageView menuButton;
            private ImageView callButton;
            private ImageView whatsAppButton;
            private ImageView shareButton;
            private View rootTile;

            public CellViewHolder(View itemView) {
                super(itemView);

                menuButton = (ImageView) itemView.findViewById(R.id.iv_menu);
                callButton = (ImageView) itemView.findViewById(R.id.iv_call);
                whatsAppButton = (ImageView) itemView.findViewById(R.id.iv_whatsapp);
                shareButton = (ImageView) itemView.findViewById(R.id.iv_share);
                markerImage = (CircleImageView) itemView.findViewById(R.id.iv_marker);
                categoryText = (TextView) itemView.findViewById(R.id.tv_category);
                nameText = (TextView) itemView.findViewById(R.id.tv_marker_name);
                rootTile = itemView.findViewById(R.id.rootTile);
            }
        }

    }

}
