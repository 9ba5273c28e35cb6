/*
 * Shows a list of categories that the user can expand, filtered by three radio tabs: shops,
 * services and public places. Each category that has subcategories for the chosen tab becomes a
 * collapsible row with a four-column grid of subcategories. LoadCategoriesTask uses the cached
 * category JSON if it was synced for the current area within six hours, and otherwise asks the
 * server. Either source goes through fetchCategories, which fills categories and posts to the
 * handler. The handler alone switches the views between loading, failure and list, and rebuilds
 * the filtered list on each success or tab change. Tapping a subcategory passes its name to the
 * enclosing FindAndConnectFragment as a search.
 */
package com.i2e1.swapp.fragments;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.i2e1.api.ApiClient;
import com.i2e1.a.request.GetAllCategoriesRequest;
import com.i2e1.api.response.AppSettings;
import com.i2e1.api.response.BaseResponse;
import com.i2e1.api.response.CategoryResponse;
import com.i2e1.api.response.ResponseParser;
import com.i2e1.swapp.R;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.model.Category;
import com.i2e1.swapp.util.AppUtils;
import com.i2e1.swapp.util.CategoryCache;
import com.i2e1.swapp.util.Logger;
import com.i2e1.swapp.widget.CustomFontTextView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class Area51SearchFragment extends BaseFragment implements OnClickListener {

    private CustomFontTextView shopsLabel;
    private CustomFontTextView servicesLabel;
    private CustomFontTextView publicPlacesLabel;
    private View shopsRow;
    private View servicesRow;
    private View publicPlacesRow;
    private ImageView shopsIcon;
    private ImageView servicesIcon;
    private ImageView publicPlacesIcon;
    private RadioGroup radioGroup;
    private RecyclerView categoriesList;
    /**
     * Reset in onResume and otherwise only written to the log by the tab listener.
     */
    private boolean isPaused;

    private LayoutInflater layoutInflater;

    /**
     * The full parsed category list before audience filtering; it is refilled in place, so the
     * handler always filters the newest data.
     */
    private ArrayList<Category> categories = new ArrayList<>();
    /**
     * The adapter's data: audience-filtered copies of the categories that keep at least one
     * subcategory, in the original order. Positions in this list are the keys of expandedIndices.
     */
    private ArrayList<Category> expandableCategories = new ArrayList<>();
    /**
     * The id of the last tab the listener accepted. It is 0 until the first check, and 0 matches
     * no case in updateTabStyles, so no tab is greyed the first time.
     */
    private int checkedId;
    private CategoryAdapter categoryAdapter;
    /**
     * Set after a successful parse. A tab change re-filters at once only when this is set; before
     * that, the load in progress posts the refresh itself.
     */
    private boolean categoriesLoaded = false;
    /**
     * Set while a load task runs so onViewCreated does not start a second one; cleared when a
     * parse result arrives.
     */
    private boolean loading = false;
    /**
     * Positions in expandableCategories whose subcategory grid is shown. An empty set means every
     * row is collapsed, which is what the collapse-all label checks.
     */
    private Set<Integer> expandedIndices = new HashSet<>();
    private TextView collapseAllLabel;
    private View loadingParent;
    private View loadingView;
    private View refreshButton;
    private View categoriesContainer;

    /**
     * Built without a looper argument, so messages are handled on the looper of the thread that
     * constructs the fragment; every loading, failure or list visibility change goes through here.
     * 230 rebuilds and shows the list, 231 shows the refresh button, and 232 shows the spinner.
     * Returning false lets the Handler's own handleMessage run as well, and here that does
     * nothing.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 230) { // Successfully completed load and display categories
                Logger.logTagged("Area51", "MESSAGE_REFRESH_LIST_SUCCESS");
                try {
                    expandableCategories.clear();
                    expandedIndices.clear();
                    for (Category category:categories) {
                        Category filteredCategory;
                        // The audience is read from the radio group on each pass; it is null when
                        // no tab is checked, and then no category is added.
                        Category.AudienceType audienceType = getSelectedAudienceType();
                        filteredCategory = (audienceType != null) ? category.filterByAudience(audienceType) : null;
                        // Categories with no subcategory for this audience are dropped. For
                        // example, three categories of which only two have shop subcategories give
                        // two rows on the shops tab.
                        if (filteredCategory != null && filteredCategory.getSubCategories().size() > 0) {
                            expandableCategories.add(filteredCategory);
                        }
                    }
                    // A rebuilt list starts fully expanded, so the label is reset to collapse-all
                    // to match.
                    for (int i = 0; i < expandableCategories.size(); i++) {
                        expandedIndices.add(i);
                    }
                    collapseAllLabel.setText(R.string.label_collapse_all);
                    categoryAdapter.notifyDataSetChanged();
                    loadingParent.setVisibility(View.GONE);
                    categoriesContainer.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    Logger.logTagged("Area51", "MESSAGE_REFRESH_LIST_SUCCESS handling failed : " + e);
                    // Any exception while rebuilding is turned into the failure state, which shows
                    // the refresh button instead of a half-updated list.
                    handler.sendEmptyMessage(231);
                }
            } else if (msg.what == 231) { // Failed to load and display categories
                Logger.logTagged("Area51", "MESSAGE_REFRESH_LIST_FAILED");
                categoriesContainer.setVisibility(View.GONE);
                loadingParent.setVisibility(View.VISIBLE);
                // The spinner is hidden but its parent stays visible, so the refresh button
                // appears in the same area.
                loadingView.setVisibility(View.GONE);
                refreshButton.setVisibility(View.VISIBLE);
            } else if (msg.what == 232) {
                Logger.logTagged("Area51", "MESSAGE_SHOW_LOADING_VIEWS");
                categoriesContainer.setVisibility(View.GONE);
                loadingParent.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);
            }
            return false;
        }
    });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_area_51_search_default, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        layoutInflater = getLayoutInflater();
        bindViews(view);
        // Avoids starting a second task while one is already loading.
        if (! loading) {
            new LoadCategoriesTask().execute();
        }
    }

    private void bindViews(View rootView) {

        shopsIcon = (ImageView) rootView.findViewById(R.id.ivRbShops);
        shopsLabel = (CustomFontTextView) rootView.findViewById(R.id.tvRbShops);
        shopsRow = rootView.findViewById(R.id.rlRgShops);
        servicesIcon = (ImageView) rootView.findViewById(R.id.ivRbServices);
        servicesLabel = (CustomFontTextView) rootView.findViewById(R.id.tvRbServices);
        servicesRow = rootView.findViewById(R.id.rlRgServices);
        publicPlacesIcon = (ImageView) rootView.findViewById(R.id.ivRbPublicPlaces);
        publicPlacesLabel = (CustomFontTextView) rootView.findViewById(R.id.tvRbPublicPlaces);
        publicPlacesRow = rootView.findViewById(R.id.rlRgPublicPlaces);
        categoriesContainer = rootView.findViewById(R.id.llCategories);
        loadingParent = rootView.findViewById(R.id.rlLoadingParent);
        loadingView = rootView.findViewById(R.id.llLoading);
        refreshButton = rootView.findViewById(R.id.btnRefresh);
        collapseAllLabel = (TextView) rootView.findViewById(R.id.tvCollapseAll);

        refreshButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A retry runs the whole task again, including the cache check and the loading
                // state.
                new LoadCategoriesTask().execute();
            }
        });

        radioGroup = (RadioGroup) rootView.findViewById(R.id.rgArea51CategoryFilter);

        radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            // Returns true when the group was cleared (-1) or the id is not a RadioButton.
            // Otherwise it returns whether that button is really checked, so events from a button
            // being unchecked are ignored.
            private boolean isRadioButtonChecked(RadioGroup radioGroup, int checkedId) {
                if (checkedId != -1) {
                    View checkedButton = radioGroup.findViewById(checkedId);
                    if (checkedButton instanceof RadioButton) {
                        return ((RadioButton) checkedButton).isChecked();
                    }
                }
                return true;
            }

            @Override
            public void onCheckedChanged(RadioGroup group, int newCheckedId) {
                Logger.logInfo("onCheckedChanged : " + newCheckedId + ", isPaused : " + isPaused);
                // Handles each tab only once, since repeated events for the current id are
                // skipped. Styles are swapped before checkedId changes because updateTabStyles
                // greys whatever checkedId still holds.
                if (checkedId != newCheckedId && isRadioButtonChecked(radioGroup, newCheckedId)) {
                    updateTabStyles(newCheckedId);
                    checkedId = newCheckedId;
                    if (categoriesLoaded) {
                        handler.sendEmptyMessage(230);
                    }
                }
            }
        });

        // Checking shops fires the listener set above, so this line must come after
        // setOnCheckedChangeListener; that is how the default tab gets its style and checkedId.
        radioGroup.check(R.id.rbShops);

        // Categories display

        categoriesList = (RecyclerView) rootView.findViewById(R.id.rvCategories);
        categoriesList.setLayoutManager(new LinearLayoutManager(getActivity()));
        categoryAdapter = new CategoryAdapter();
        categoriesList.setAdapter(categoryAdapter);
        // The list does not run its own nested scrolling. Its size is not fixed because rows grow
        // and shrink as they expand and collapse.
        categoriesList.setNestedScrollingEnabled(false);
        categoriesList.setHasFixedSize(false);

        collapseAllLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // One label works both ways: with nothing expanded it expands all, and otherwise
                // it collapses all, even when only some rows are open.
                if (expandedIndices.size() == 0) {
                    categoryAdapter.expandAll();
                } else {
                    categoryAdapter.collapseAll();
                }
            }
        });
    }

    /**
     * Highlights the new tab first, then greys the tab still held in checkedId, so callers must
     * run this before updating checkedId. An id that is none of the three tabs matches no case and
     * changes nothing.
     */
    private void updateTabStyles(int newCheckedId) {
        switch (newCheckedId) {
            case R.id.rbPublicPlaces:
                publicPlacesIcon.setBackgroundResource(R.drawable.bg_primary_circle);
                publicPlacesLabel.setTextColor(AppUtils.getColor(getActivity(), R.color.colorPrimary));
                publicPlacesRow.setBackgroundColor(Color.WHITE);
                break;
            case R.id.rbServices:
                servicesIcon.setBackgroundResource(R.drawable.bg_primary_circle);
                servicesLabel.setTextColor(AppUtils.getColor(getActivity(), R.color.colorPrimary));
                servicesRow.setBackgroundColor(Color.WHITE);
                break;
            case R.id.rbShops:
                shopsIcon.setBackgroundResource(R.drawable.bg_primary_circle);
                shopsLabel.setTextColor(AppUtils.getColor(getActivity(), R.color.colorPrimary));
                shopsRow.setBackgroundColor(Color.WHITE);
                break;
        }
        switch (checkedId) {
            case R.id.rbPublicPlaces:
                publicPlacesIcon.setBackgroundResource(R.drawable.bg_grey_circle);
                publicPlacesLabel.setTextColor(AppUtils.getColor(getActivity(), R.color.secondary_text_light));
                publicPlacesRow.setBackgroundColor(AppUtils.getColor(getActivity(), R.color.common_background));
                break;
            case R.id.rbServices:
                servicesIcon.setBackgroundResource(R.drawable.bg_grey_circle);
                servicesLabel.setTextColor(AppUtils.getColor(getActivity(), R.color.secondary_text_light));
                servicesRow.setBackgroundColor(AppUtils.getColor(getActivity(), R.color.common_background));
                break;
            case R.id.rbShops:
                shopsIcon.setBackgroundResource(R.drawable.bg_grey_circle);
                shopsLabel.setTextColor(AppUtils.getColor(getActivity(), R.color.secondary_text_light));
                shopsRow.setBackgroundColor(AppUtils.getColor(getActivity(), R.color.common_background));
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    /**
     * Always uses the network through the uncached client. A success is parsed with save true, so
     * the response gets cached; an error posts the failure state. fetchCategories also calls this
     * when a cached copy does not parse to a success. Calls lock on the fragment instance.
     */
    public synchronized void loadCategories() {

        GetAllCategoriesRequest request = new GetAllCategoriesRequest();
        uncachedClient.sendRequest(AppController.getInstance(), request, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                Logger.logTagged("fatal", "response");
                fetchCategories(response, true);
            }

            @Override
            public void onError(BaseResponse errorResponse) {
                Logger.logInfo("error code " + errorResponse);
                handler.sendEmptyMessage(231);

            }
        });

    }

    /**
     * Parses the response asynchronously with ResponseParser.ParseTask; save is true for network
     * responses that should be cached. Status 0 means success. On any other status, a cached copy
     * (save false) is replaced by one network load, and that load uses save true, so a second
     * failure ends in the failure state.
     */
    private void fetchCategories(String response, final boolean save) {
        ResponseParser.ParseTask task = new ResponseParser.ParseTask("GetCategoryParam", response, new ResponseParser.ResponseCallback() {
            @Override
            public void onResponse(BaseResponse baseResponse) {
                Logger.logTagged("fatal", "response.status : " + baseResponse.status);
                loading = false;
                if (baseResponse.status == 0) {
                    categoriesLoaded = true;
                    if (save) {
                        // The cache is written only when area details exist. It stores the raw
                        // JSON together with the current time and the area name, which
                        // LoadCategoriesTask compares on the next load.
                        AppSettings areaDetails = session.getAreaDetails();
                        if (areaDetails != null) {
                            CategoryCache.saveCategoryJson(response);
                            AppController.getSession().setCategorySyncTime(Calendar.getInstance().getTimeInMillis());
                            AppController.getSession().setCategorySyncAreaName(areaDetails.areaName);
                        }
                    }
                    // categories is refilled rather than replaced; the success message then
                    // rebuilds expandableCategories from it for the current tab.
                    CategoryResponse categoryResponse = (CategoryResponse) baseResponse;
                    categories.clear();
                    categories.addAll(categoryResponse.categories);
                    Logger.logTagged("fatal", "Categories :" + expandableCategories.size());
                    handler.sendEmptyMessage(230);
                } else {
                    if (!save) { // If the previous fetch was a offline fetch, try refreshing and updating the cache
                        loadCategories();
                    } else {
                        loading = false;
                        categoriesLoaded = false;
                        handler.sendEmptyMessage(231);
                    }
                }
            }
        });
        task.execute();
    }

    /**
     * Maps the checked radio id to an audience. It returns null when none of the three tabs is
     * checked, for example id -1 after the group is cleared.
     */
    private Category.AudienceType getSelectedAudienceType() {
        boolean isShops = radioGroup.getCheckedRadioButtonId() == R.id.rbShops;
        boolean isServices = radioGroup.getCheckedRadioButtonId() == R.id.rbServices;
        boolean isPublicPlaces = radioGroup.getCheckedRadioButtonId() == R.id.rbPublicPlaces;
        return isShops
                ? Category.AudienceType.SHOPS : isServices
                ? Category.AudienceType.SERVICES : isPublicPlaces
                ? Category.AudienceType.PUBLIC_PLACES : null;
    }

    /**
     * Shows one row per entry of expandableCategories. Expansion state lives in the fragment's
     * expandedIndices, not in the rows, so it survives row recycling.
     */
    class CategoryAdapter extends RecyclerView.Adapter {

        private final String iconBaseUrl;

        public CategoryAdapter() {
            // The icon base address is fixed once, with the device's screen density bucket
            // appended, so every icon comes from the folder for that density.
            iconBaseUrl = "https://app.example/icons/" + AppUtils.getScreenDensityBucket(AppController.getInstance());
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindCategoryHolder((CategoryViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createCategoryHolder(parent, viewType);
        }

        public CategoryViewHolder createCategoryHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_expandable_category_list_item, parent, false);
            return new CategoryViewHolder(root);
        }

        /**
         * Binds by position. The icon is looked up by category name, and the inner grid gets
         * either the subcategory list or an empty list, so a recycled row never shows an earlier
         * category's grid. The arrow sits at 0 degrees when open and 180 when closed.
         */
        public void bindCategoryHolder(final CategoryViewHolder holder, final int position) {
            final Category category = expandableCategories.get(position);
            Picasso.with(holder.iconView.getContext()).load(buildIconUrl(category.getName()))
                    .placeholder(R.drawable.ic_category_default)
                    .into(holder.iconView);
            holder.nameLabel.setText(category.getName());
            final boolean expanded = expandedIndices.contains(position);
            if (expanded) {
                if (category.getSubCategories() != null) {
                    holder.subcategoryAdapter.setSubcategories(category.getSubCategories());
                }
                holder.expandArrow.setRotation(0f);
            } else {
                holder.subcategoryAdapter.setSubcategories(new ArrayList<Category.SubCategoryItem>());
                holder.expandArrow.setRotation(180f);
            }
            // expanded and position are captured when the row is bound. A tap toggles that
            // position, and notifyItemChanged rebinds the row, which installs a new listener with
            // the new state.
            holder.expandAction.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (expanded) {
                        expandedIndices.remove(position);
                    } else {
                        expandedIndices.add(position);
                    }
                    // Keeps the shared label in step: closing the last open row by hand switches
                    // it to expand-all, and opening any row switches it back.
                    if (expandedIndices.size() == 0) {
                        collapseAllLabel.setText(R.string.label_expand_all);
                    } else {
                        collapseAllLabel.setText(R.string.label_collapse_all);
                    }
                    CategoryAdapter.this.notifyItemChanged(position);
                }
            });
        }

        /**
         * For a category named Food the result is the base address, then "/Food.png"; the name is
         * used exactly as given.
         */
        private String buildIconUrl(String name) {
            return iconBaseUrl + "/" + name + ".png";
        }

        @Override
        public int getItemCount() {
            return expandableCategories != null ? expandableCategories.size() : 0;
        }

        /**
         * Clearing the set and redrawing every row makes each row bind with an empty grid.
         */
        void collapseAll() {
            expandedIndices.clear();
            collapseAllLabel.setText(R.string.label_expand_all);
            notifyDataSetChanged();
        }

        void expandAll() {
            // Adds every position from 0 to size minus 1; positions already in the set are not
            // duplicated.
            for (int i = 0; i < expandableCategories.size(); i++) {
                expandedIndices.add(i);
            }
            collapseAllLabel.setText(R.string.label_collapse_all);
            categoryAdapter.notifyDataSetChanged();
        }

        /**
         * Each row owns its own grid and SubcategoryAdapter. They are created once per holder and
         * reused when the row is recycled for another category.
         */
        class CategoryViewHolder extends RecyclerView.ViewHolder {

            private final TextView nameLabel;
            private final ImageView iconView;
            private final ImageView expandArrow;
            private final View expandAction;
            private final RecyclerView subcategoriesList;
            private final SubcategoryAdapter subcategoryAdapter;

            CategoryViewHolder(View itemView) {
                super(itemView);

                nameLabel = (TextView) itemView.findViewById(R.id.tvCategoryName);
                iconView = (ImageView) itemView.findViewById(R.id.ivCategoryIcon);
                expandArrow = (ImageView) itemView.findViewById(R.id.ivIsExpanded);
                expandAction = itemView.findViewById(R.id.rlExpandActionView);
                subcategoriesList = (RecyclerView) itemView.findViewById(R.id.rvSubcategories);
                // Four subcategories per grid row.
                subcategoriesList.setLayoutManager(new GridLayoutManager(getActivity(), 4));
                subcategoryAdapter = new SubcategoryAdapter();
                subcategoriesList.setAdapter(subcategoryAdapter);
            }
        }
    }

    /**
     * Holds its own copy of the subcategory items for one category row.
     */
    class SubcategoryAdapter extends RecyclerView.Adapter {

        private ArrayList<Category.SubCategoryItem> items = new ArrayList<>();

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindSubcategoryHolder((SubcategoryViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createSubcategoryHolder(parent, viewType);
        }

        public SubcategoryViewHolder createSubcategoryHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_subcategory_grid_item, parent, false);
            return new SubcategoryViewHolder(root);
        }

        public void bindSubcategoryHolder(SubcategoryViewHolder holder, int position) {
            final Category.SubCategoryItem item = items.get(position);
            holder.nameLabel.setText(item.getName());
            Picasso.with(holder.thumbnail.getContext()).load(item.getImage())
                    .placeholder(R.drawable.ic_category_default)
                    .into(holder.thumbnail);

            // The search target is found as the parent or the grandparent FindAndConnectFragment;
            // if neither exists, the tap does nothing. The query is the subcategory name with type
            // "shop_sub_cat" on every tab.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FindAndConnectFragment findAndConnectFragment = null;
                    if (getParentFragment() instanceof FindAndConnectFragment) {
                        findAndConnectFragment = (FindAndConnectFragment) getParentFragment();
                    } else if (getParentFragment() != null && getParentFragment().getParentFragment() instanceof FindAndConnectFragment) {
                        findAndConnectFragment = (FindAndConnectFragment) getParentFragment().getParentFragment();
                    }
                    if (findAndConnectFragment != null) {
                        Bundle extras = new Bundle();
                        extras.putString("extra_query", item.getName());
                        extras.putString("extra_type", "shop_sub_cat");
                        findAndConnectFragment.showScreen("SEARCH_RESULTS", extras);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        /**
         * Copies the given items into this adapter's own list and redraws; an empty list empties
         * the grid. A null argument would throw from addAll.
         */
        void setSubcategories(ArrayList<Category.SubCategoryItem> subCategories) {
            if (items == null) {
                items = new ArrayList<>();
            }
            items.clear();
            items.addAll(subCategories);
            notifyDataSetChanged();
        }

        class SubcategoryViewHolder extends RecyclerView.ViewHolder {

            private final View rootView;
            private final ImageView thumbnail;
            private final TextView nameLabel;

            SubcategoryViewHolder(View itemView) {
                super(itemView);

                rootView = itemView.findViewById(R.id.root);
                thumbnail = (ImageView) itemView.findViewById(R.id.ivSubcategoryThumbnail);
                nameLabel = (TextView) itemView.findViewById(R.id.tvSubcategoryName);
            }
        }
    }

    class LoadCategoriesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background step, so the loading flag and the
            // spinner are in place before any request starts.
            loading = true;
            handler.sendEmptyMessage(232);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            AppSettings areaDetails = session.getAreaDetails();
            String syncAreaName = session.getCategorySyncAreaName();
            long syncTime = session.getCategorySyncTime();
            Calendar now = Calendar.getInstance();
            Calendar syncTimeCalendar = Calendar.getInstance();
            syncTimeCalendar.setTimeInMillis(syncTime);
            // Cache window: if the last sync was at 09:00, the window ends at 15:00. At 14:59 that
            // end is not before now, so the cache is used; at 15:01 a network request is made. The
            // stored area name must also equal the current one.
            syncTimeCalendar.add(Calendar.HOUR, 6);
            // Use the cached categories if they were synced for this area within the last 6 hours
            if (!(syncTimeCalendar.before(now)) && syncAreaName.equals(areaDetails.areaName)) {
                String categoryJson = CategoryCache.getCategoryJson();
                // The cached copy is parsed with save false, so it is not written again, and a
                // copy that fails to parse triggers a network load.
                fetchCategories(categoryJson, false);
            } else {
                loadCategories();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

    }

}
