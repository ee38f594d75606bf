/*
 * Builds the scheduling screens and acts as the controller they share. onCreate binds the settings
 * and the HTTP client in the Injector, then builds the page data from the settings' scheduling
 * page, before any page is made. Pages read the active feed and the chosen location, service and
 * person indices from these fields and set them as the user picks. openNextFragment swaps the
 * screen in the activity's content view and manages the back stack, which onBackPressed unwinds.
 */
package com.zalnovio.app;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.core.services.ServicesImpl;
import com.zalnovio.app.data.AppDataImpl;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.pages.scheduling.ISchedulingController;
import com.zalnovio.app.pages.scheduling.SchedulingAppointmentsListFragment;
import com.zalnovio.app.pages.scheduling.SchedulingConfirmationFragment;
import com.zalnovio.app.pages.scheduling.SchedulingPreferencesFragment;
import com.zalnovio.app.pages.scheduling.SchedulingTimeSlotView;
import com.zalnovio.app.pages.scheduling.data.ISchedulingPageData;
import com.zalnovio.app.pages.scheduling.data.ISchedulingPageData.ISchedulingFeedData;
import com.zalnovio.app.pages.scheduling.data.SchedulingPageDataImpl;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's start: binds the settings and the services client, then shows the user's
 * appointments at the first location.
 */
public class SchedulingActivity extends Activity implements ISchedulingController
{
    /**
     * Tag under which failed click-usage calls are logged.
     */
    private static final String TAG = "SchedulingActivity";

    private SchedulingPageDataImpl mPageData;
    /**
     * Each index starts at 0 and is stored as given, with no range check here, so callers keep it
     * within the page data's lists.
     */
    private int mActiveFeedIndex, mLocationIndex, mServiceIndex, mPersonIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The pages are made by this controller and always start again at the list below, so
        // the framework doesn't rebuild the saved ones, which it couldn't construct.
        super.onCreate(null);
        // IAppData must be bound before any page is built, because the BaseAdapterFragment
        // constructor injects it to read the RTL setting.
        IAppData appData = new AppDataImpl(this);
        Injector.getInstance().bind(IAppData.class, appData);
        Injector.getInstance().bind(IServices.class, new ServicesImpl(appData));
        // Must run before any PreferencesWrapper read or save, since its SharedPreferences stays
        // null until then.
        PreferencesWrapper.init(this);
        mPageData = new SchedulingPageDataImpl(appData.getSchedulingPage());
        // The appointments list is never put on the back stack, so it becomes the bottom screen.
        openNextFragment(this, FragmentType.APPOINTMENTS, null);
    }

    /**
     * Back returns to the previous screen, and leaves the app from the first.
     */
    @Override
    public void onBackPressed()
    {
        // popBackStackImmediate returns false when the stack is empty, which is the case on the
        // appointments list, so Back then finishes the activity.
        if (!getFragmentManager().popBackStackImmediate())
        {
            super.onBackPressed();
        }
    }

    @Override
    public ISchedulingFeedData getActiveFeed()
    {
        // Feed 0 until setActiveFeed chooses another.
        return mPageData.getFeed(mActiveFeedIndex);
    }

    @Override
    public int getActiveFeedIndex()
    {
        return mActiveFeedIndex;
    }

    @Override
    public void setActiveFeed(int index)
    {
        mActiveFeedIndex = index;
    }

    @Override
    public ISchedulingPageData getIPageData()
    {
        return mPageData;
    }

    @Override
    public void sendClickUsage(int code)
    {
        // The keys fill "{providerId}" and "{code}" in the service's URL template. If a put
        // throws, the call is still sent, and a missing key becomes an empty value in the URL.
        JSONObject urlParams = new JSONObject();
        try
        {
            urlParams.put("providerId", getActiveFeed().getProviderId());
            urlParams.put("code", code);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // No request body, the client's default timeout, and a success callback that ignores the
        // reply; both callbacks run on the main looper.
        Injector.getInstance().inject(IServices.class).executeService("SCHEDULING_CLICK_USAGE", urlParams, new CallBack<JSONObject>()
        {
            @Override
            public void success(JSONObject result)
            {
            }

            @Override
            public void fail(String errorMsg)
            {
                Utils.Log.e(TAG, errorMsg);
            }
        }, null, IServices.ExecType.FORCE_NETWORK, null);
    }

    /**
     * Each screen goes on the back stack, but for the appointments list, which clears it.
     */
    @Override
    public void openNextFragment(Activity activity, FragmentType type, HashMap<String, String> params)
    {
        Fragment fragment;
        switch (type)
        {
            case PREFERENCES:
                fragment = new SchedulingPreferencesFragment(this);
                break;
            case TIME_SLOT:
                fragment = new SchedulingTimeSlotView(this, params);
                break;
            case CONFIRMATION:
                fragment = new SchedulingConfirmationFragment(this, params);
                break;
            // APPOINTMENTS falls here; only TIME_SLOT and CONFIRMATION pages receive params.
            default:
                fragment = new SchedulingAppointmentsListFragment(this);
        }
        FragmentManager manager = activity.getFragmentManager();
        // android.R.id.content is the activity's root container, so the new page replaces whatever
        // page is shown.
        FragmentTransaction transaction = manager.beginTransaction().replace(android.R.id.content, fragment);
        if (type == FragmentType.APPOINTMENTS)
        {
            // Popping with a null name and INCLUSIVE removes every entry. It is queued before this
            // commit, so the stack is empty when the list is shown.
            manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        else
        {
            // The previous page is kept on the stack, so Back returns to it.
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    @Override
    public int getCurrentLocationIndex()
    {
        return mLocationIndex;
    }

    @Override
    public void setCurrentLocationIndex(int index)
    {
        // Independent of the active feed index; setting one does not change the other.
        mLocationIndex = index;
    }

    @Override
    public int getCurrentServiceIndex()
    {
        return mServiceIndex;
    }

    @Override
    public void setCurrentServiceIndex(int index)
    {
        mServiceIndex = index;
    }

    @Override
    public int getCurrentPersonIndex()
    {
        return mPersonIndex;
    }

    @Override
    public void setCurrentPersonIndex(int index)
    {
        mPersonIndex = index;
    }
}
