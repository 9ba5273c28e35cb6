/*
 * Base fragment that gives each subclass the session and two API clients, one cached and one
 * uncached, all created in onCreate. It also passes hidden-state changes on to its child
 * fragments.
 */
package com.i2e1.swapp.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.i2e1.api.ApiClient;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.util.UserPrefs;

import java.util.List;

public class BaseFragment extends Fragment {

    ApiClient cachedClient;
    ApiClient uncachedClient;
    UserPrefs session;

    public BaseFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = AppController.getSession();
        cachedClient = new ApiClient(true);
        uncachedClient = new ApiClient(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Forwarding lets nested fragments react when this fragment is hidden or shown, since the
        // framework calls onHiddenChanged only on the fragment that changed.
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment childFragment:fragments) {
                childFragment.onHiddenChanged(hidden);
            }
        }
    }
}
