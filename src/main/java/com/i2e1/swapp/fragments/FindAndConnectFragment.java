/*
 * Hosts a stack of child screens, a search filter and search results, by adding fragments into
 * R.id.container under their screen tags. backStack records those tags in display order. It is
 * saved and restored across recreation, while the child fragment manager restores the fragments
 * themselves. showScreen opens or reuses a screen and moves its tag to the top. popScreen removes
 * the top fragment, and popIfPossible never removes the last screen. The action bar title is set
 * whenever this fragment resumes or is shown, but only while it is visible.
 */
package com.i2e1.swapp.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.i2e1.swapp.R;
import com.i2e1.swapp.activities.MainActivityWithTabs;
import com.i2e1.swapp.util.Logger;

import java.util.ArrayList;

public class FindAndConnectFragment extends BaseFragment {

    private static final String KEY_BACK_STACK = "back_stack";

    private ArrayList<String> backStack = new ArrayList<>();

    public FindAndConnectFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_find_and_connect, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The tag list is restored first. The filter screen is then added only when no fragment
        // with its tag survived recreation, which prevents a duplicate filter.
        if (savedInstanceState != null && savedInstanceState.getStringArrayList(KEY_BACK_STACK) != null) {
            backStack = savedInstanceState.getStringArrayList(KEY_BACK_STACK);
        }
        if (getChildFragmentManager().findFragmentByTag(SEARCH_FILTER) == null) {
            showScreen(SEARCH_FILTER, new Bundle());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the tag order is saved here, because the fragments are kept by the child fragment
        // manager.
        outState.putStringArrayList(KEY_BACK_STACK, backStack);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logInfo("FindAndConnectFragment onResume hidden : " + isHidden() + " isVisible : " + isVisible());
        updateActionBarTitle();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Logger.logInfo("FindAndConnectFragment onHiddenChanged hidden : " + hidden + " isVisible : " + isVisible());
        // The title is set before super forwards the hidden state to the children.
        if (!hidden) {
            updateActionBarTitle();
        }
        super.onHiddenChanged(hidden);
    }

    private void updateActionBarTitle() {
        // The title changes only when hosted by MainActivityWithTabs and while visible, so a
        // hidden instance does not overwrite another tab's title.
        if (getActivity() instanceof MainActivityWithTabs && isVisible()) {
            ((MainActivityWithTabs) getActivity()).setActionBarState(getString(R.string.label_find_and_connect), null, 0, false);
        }
    }

    private static final String SEARCH_FILTER = "SEARCH_FILTER";
    private static final String SEARCH_RESULTS = "SEARCH_RESULTS";

    public void showScreen(String type, Bundle extras) {
        switch (type) {
            case SEARCH_FILTER:
                SearchFilterFragment searchFilterFragment = new SearchFilterFragment();
                searchFilterFragment.setArguments(extras);
                getChildFragmentManager().beginTransaction().add(R.id.container, searchFilterFragment, SEARCH_FILTER).commit();
                break;
            case SEARCH_RESULTS:
                FragmentManager fragmentManager = getChildFragmentManager();
                Fragment previousFragment = fragmentManager.findFragmentByTag(SEARCH_FILTER);
                if (previousFragment != null && previousFragment instanceof  SearchFilterFragment) {
                    ((SearchFilterFragment) previousFragment).hideKeyboard();
                }
                // An existing results screen gets the new arguments through applyArguments instead
                // of a second results fragment being stacked.
                Fragment fragment = fragmentManager.findFragmentByTag(SEARCH_RESULTS);
                if (fragment != null && fragment instanceof SearchListFragment) {
                    ((SearchListFragment) fragment).applyArguments(extras);
                    break; // Break here if the list fragment exists
                }
                SearchListFragment searchListFragment = new SearchListFragment();
                searchListFragment.setArguments(extras);
                getChildFragmentManager().beginTransaction().add(R.id.container, searchListFragment, SEARCH_RESULTS).commit();
                break;
        }
        // Removing and then re-adding moves the tag to the end, so each tag appears at most once.
        // For example, [SEARCH_FILTER, SEARCH_RESULTS] stays the same when results are shown
        // again.
        backStack.remove(type);
        backStack.add(type);
    }

    public void popScreen() {
        // Expects a non-empty back stack; on an empty list, remove(-1) throws
        // IndexOutOfBoundsException. popIfPossible checks this before calling.
        String currentScreen = backStack.remove(backStack.size() - 1);
        Fragment fragment = getChildFragmentManager().findFragmentByTag(currentScreen);
        getChildFragmentManager().beginTransaction().remove(fragment).commit();
        updateActionBarTitle();
    }

    public boolean popIfPossible() {
        // Pops only when more than one screen is stacked; otherwise it returns false and leaves
        // the last screen in place.
        if (backStack.size() > 1) {
            popScreen();
            return true;
        }
        return false;
    }

    public void handleIntent(Intent intent) {
        // Opens results only when the intent's extras contain "extra_query", and passes the whole
        // extras bundle as the screen's arguments.
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("extra_query")) {
            showScreen(SEARCH_RESULTS, intent.getExtras());
        }
    }
}
