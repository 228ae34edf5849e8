package app.brabedor.phone;

import com.google.android.material.appbar.AppBarLayout;

/**
 * What the main screen offers the fragments it hosts (MainActivity implements it): the dialer and
 * search modes, the call banner, and the app bar whose offset the lists follow.
 */
interface ActivityHost {
    boolean isDialerMode();

    /** True when neither the dialer nor the search is shown. */
    boolean isNormalMode();

    boolean isSearchMode();

    boolean isCallBarVisible();

    String getSearchQuery();

    void startSearch(String query);

    AppBarLayout getAppBar();

    void setDialerMode(boolean active);
}
