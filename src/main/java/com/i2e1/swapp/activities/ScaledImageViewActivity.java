/*
 * Shows a full-screen swipeable gallery of images whose URLs arrive as a JSON array string in the
 * "urls" extra. Each entry has a "url" and an optional "isActive" flag. setupViews parses the
 * array into imageUrls, opens the pager on the active entry, and listens to page scrolls so
 * currentIndex follows the pager. The left and right buttons step currentIndex with wrap-around
 * and move the pager to it. ImagePagerAdapter builds one Scrollable view per page and hands each
 * URL, a placeholder and a target size to the image loader.
 */
package com.i2e1.swapp.activities;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.i2e1.swapp.R;
import com.i2e1.swapp.util.JsonUtils;
import com.i2e1.swapp.util.Logger;
import com.i2e1.swapp.widget.ExtendedViewPager;
import com.i2e1.swapp.widget.Scrollable;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScaledImageViewActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private ExtendedViewPager viewPager;
    private ImageButton closeButton,leftButton,rightButton;
    private ArrayList<String> imageUrls = new ArrayList<>();
    /**
     * Updated by onPageScrolled as well as the buttons, so button steps start from the page
     * currently shown.
     */
    private int currentIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scaled_image_view);
        viewPager = (ExtendedViewPager) findViewById(R.id.view_pager);

        setupViews();
    }

    private void setupViews() {
        closeButton = (ImageButton)findViewById(R.id.btn_cancel);
        leftButton = (ImageButton)findViewById(R.id.btn_left);
        rightButton = (ImageButton)findViewById(R.id.btn_right);

        closeButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        // Stays 0 if no entry is active; if several are active, the last one wins.
        int activeImageIndex = 0;

        String urls = getIntent().getStringExtra("urls");
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(urls);
            for(int i=0;i<jsonArray.length(); i++) {
                JSONObject urlObject = jsonArray.getJSONObject(i);
                imageUrls.add(JsonUtils.optString(urlObject,"url"));
                if(JsonUtils.optBoolean(urlObject,"isActive")) {
                    activeImageIndex = i;
                }
            }
        } catch (JSONException e) {
            // On malformed JSON, the entries already added stay in imageUrls and the pager shows
            // only those.
            Logger.logInfo("JSon Exception ::"+e.getLocalizedMessage());
        }

        viewPager.setAdapter(new ImagePagerAdapter(imageUrls));
        viewPager.setCurrentItem(activeImageIndex);
        viewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v==closeButton)
        {
            onBackPressed();
        }
        else if(v == leftButton)
        {
            // With 3 images, left from 0 wraps to 2; from any other index it steps back one.
            if(currentIndex > 0)
            {
                --currentIndex;
            }
            else
            {
                currentIndex = imageUrls.size()-1;
            }
            viewPager.setCurrentItem(currentIndex);
        }

        else if(v == rightButton)
        {

            // With 3 images, right from index 2 wraps to 0; from any other index it steps forward
            // one.
            if(currentIndex >= imageUrls.size()-1)
            {
                currentIndex = 0;
            }

            else
            {
                ++currentIndex;
            }
            viewPager.setCurrentItem(currentIndex);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Called on each scroll frame, so it follows swipes as well as button moves.
        currentIndex = position;
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    class ImagePagerAdapter extends PagerAdapter {
        ArrayList<String> urls;
        private int screenHeight,screenWidth;

        /**
         * The target size passed to the loader is the screen size times this factor; a 1080x1920
         * screen gives 1620x2880.
         */
        private float zoomFactor = 1.5f;

        ImagePagerAdapter(ArrayList<String> urls) {
            this.urls = urls;
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            screenHeight = displayMetrics.heightPixels;
            screenWidth = displayMetrics.widthPixels;
        }

        @Override
        public int getCount() {
            // A null list counts as no pages.
            return urls != null ? urls.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // The page key is the view itself, since createPageView returns the view it adds.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPageView(container,position);
        }

        /**
         * The view is added to fill the container and returned as the page key that destroyItem
         * later removes.
         */
        public View createPageView(ViewGroup containter, int position) {
            Scrollable imageView = new Scrollable(containter.getContext());

            Picasso.with(containter.getContext())
                    .load(urls.get(position))
                    .placeholder(R.drawable.ic_placeholder)
                    .resize((int) (screenWidth*zoomFactor),(int) (screenHeight*zoomFactor))
                    .centerInside()
                    .onlyScaleDown()
                    .into(imageView);
            containter.addView(imageView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            Logger.logInfo("Load image for position"+position);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
