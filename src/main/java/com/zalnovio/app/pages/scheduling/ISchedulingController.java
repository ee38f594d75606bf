package com.zalnovio.app.pages.scheduling;

import android.app.Activity;

import com.zalnovio.app.pages.generic.BaseAdapterFragment.FeedNavigationController;
import com.zalnovio.app.pages.scheduling.data.ISchedulingPageData;
import com.zalnovio.app.pages.scheduling.data.ISchedulingPageData.ISchedulingFeedData;

import java.util.HashMap;

/**
 * Holds the scheduling page's data, the active location's feed and the user's current choices,
 * and moves between the page's screens.
 */
public interface ISchedulingController extends FeedNavigationController
{
    /**
     * APPOINTMENTS is the list that SchedulingActivity opens first and that clears the back stack.
     */
    enum FragmentType
    {
        PREFERENCES,
        TIME_SLOT,
        CONFIRMATION,
        APPOINTMENTS
    }

    @Override
    ISchedulingFeedData getActiveFeed();

    int getActiveFeedIndex();

    /**
     * Later getActiveFeed calls return the feed at this index.
     */
    void setActiveFeed(int index);

    ISchedulingPageData getIPageData();

    /**
     * Tells the server that the control with this usage code was tapped.
     */
    void sendClickUsage(int code);

    /**
     * Shows the screen of the type, handing it params.
     */
    void openNextFragment(Activity activity, FragmentType type, HashMap<String, String> params);

    /**
     * SchedulingActivity stores these indices as given and never checks them against the size of
     * any list.
     */
    int getCurrentLocationIndex();

    void setCurrentLocationIndex(int index);

    int getCurrentServiceIndex();

    void setCurrentServiceIndex(int index);

    int getCurrentPersonIndex();

    void setCurrentPersonIndex(int index);
}
