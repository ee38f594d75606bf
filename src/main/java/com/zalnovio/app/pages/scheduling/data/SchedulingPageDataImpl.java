/*
 * Turns one settings page's JSON into its locations and a feed for each location, with both kept
 * in two lists that share the same index. Each feed loads its location's services and the user's
 * appointments through the injected IServices with FORCE_NETWORK. It builds both new lists before
 * swapping them in and then calls the listener, so readers see the old reply or the new one, never
 * a mix. Appointments hold only ids and resolve their service and person against the feed's
 * current services each time they are asked. Every wrapper reads its JSON on each getter call
 * instead of copying fields.
 */
package com.zalnovio.app.pages.scheduling.data;

import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.pages.generic.BaseAdapterFragment.FeedLoadListener;
import com.zalnovio.app.pages.scheduling.SchedulingConfirmationFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The scheduling page of the settings: its provider, and one feed for each of its locations.
 */
public class SchedulingPageDataImpl implements ISchedulingPageData
{
    /**
     * Tag for the error lines logged when a feed load or a delete fails.
     */
    private static final String TAG = "SchedulingPageDataImpl";

    /**
     * mLocations.get(i) and mFeeds.get(i) describe the same location, because the constructor
     * appends to both lists in one step.
     */
    private final List<MyLocationHolder> mLocations = new ArrayList<MyLocationHolder>();
    private final List<ISchedulingFeedData> mFeeds = new ArrayList<ISchedulingFeedData>();

    /**
     * All feeds get the page's one providerId, and each feed holds the very MyLocationHolder that
     * sits in mLocations. With an empty locations array the page has no locations and no feeds.
     */
    public SchedulingPageDataImpl(JSONObject page)
    {
        String providerId = page.optString("providerId");
        JSONArray locations = page.optJSONArray("locations");
        for (int i = 0; i < locations.length(); i++)
        {
            MyLocationHolder location = new MyLocationHolder(locations.optJSONObject(i));
            mLocations.add(location);
            mFeeds.add(new SchedulingFeedDataImpl(providerId, location));
        }
    }

    @Override
    public List<MyLocationHolder> getLocationsList()
    {
        // Returns the live list rather than a copy, so changes made through it show in the page
        // itself.
        return mLocations;
    }

    /**
     * The feed of the location at the same index.
     */
    public ISchedulingFeedData getFeed(int index)
    {
        // Uses the same index as getLocationsList, and throws IndexOutOfBoundsException outside 0
        // to size minus one.
        return mFeeds.get(index);
    }

    /**
     * A location of the page, with its address and the texts that replace the app's there.
     */
    public static class MyLocationHolder implements ISchedulingAddressData
    {
        private final JSONObject mJson;

        public MyLocationHolder(JSONObject json)
        {
            mJson = json;
        }

        public String getLocationId()
        {
            // optString gives an empty string rather than null when the key is absent, and this
            // holds for every String getter in this file.
            return mJson.optString("id");
        }

        public JSONObject getCustomTranslation()
        {
            // Null when the location has no customTranslation object.
            return mJson.optJSONObject("customTranslation");
        }

        @Override
        public String getMainAddress()
        {
            return mJson.optString("mainAddress");
        }

        @Override
        public String getSecondaryAddress()
        {
            return mJson.optString("secondaryAddress");
        }

        @Override
        public String getCity()
        {
            return mJson.optString("city");
        }

        @Override
        public String getState()
        {
            return mJson.optString("state");
        }

        @Override
        public double getLatitude()
        {
            // optDouble gives NaN when the key is absent or not a number, so a missing coordinate
            // comes back as NaN, not 0.
            return mJson.optDouble("latitude");
        }

        @Override
        public double getLongitude()
        {
            return mJson.optDouble("longitude");
        }
    }

    /**
     * One location's services, with their personnel and price, and the user's appointments
     * there, as the server last sent them.
     */
    public static class SchedulingFeedDataImpl implements ISchedulingFeedData
    {
        /**
         * Adds nothing to FeedLoadListener, so any FeedLoadListener callback can be declared under
         * this name.
         */
        public interface HandleCompleted extends FeedLoadListener
        {
        }

        public interface DeleteCompleted
        {
            void onDeletedSuccess();

            void onDeletedFailed();
        }

        private final String mProviderId;
        private final MyLocationHolder mLocation;
        /**
         * Not final: each successful load replaces these lists whole. Until then both are empty,
         * so getItemsCount is 0 and every id lookup returns null.
         */
        private List<ISchedulingServiceData> mServices = new ArrayList<ISchedulingServiceData>();
        private List<ISchedulingFeedItemData> mItems = new ArrayList<ISchedulingFeedItemData>();

        public SchedulingFeedDataImpl(String providerId, MyLocationHolder location)
        {
            mProviderId = providerId;
            mLocation = location;
        }

        /**
         * Asks the server for this location's services and for the appointments of the user
         * whose Base64 email was saved at the last booking.
         */
        @Override
        public void getFeedData(final FeedLoadListener listener)
        {
            Injector.getInstance().inject(IServices.class).executeService("SCHEDULING_FEED_GET", userParams(), new CallBack<JSONObject>()
            {
                @Override
                public void success(JSONObject result)
                {
                    // The two lists are built in local variables, so if parsing stops part way the
                    // feed keeps its previous reply.
                    JSONObject data = result.optJSONObject("data");
                    List<ISchedulingServiceData> services = new ArrayList<ISchedulingServiceData>();
                    JSONArray array = data.optJSONArray("services");
                    for (int i = 0; i < array.length(); i++)
                    {
                        services.add(new SchedulingServiceDataImpl(array.optJSONObject(i)));
                    }
                    List<ISchedulingFeedItemData> items = new ArrayList<ISchedulingFeedItemData>();
                    array = data.optJSONArray("items");
                    for (int i = 0; i < array.length(); i++)
                    {
                        items.add(new SchedulingFeedItemDataImpl(array.optJSONObject(i)));
                    }
                    // Both fields are assigned before onDataReceived, so the listener sees the
                    // services and items of the same reply. On failure neither is touched.
                    mServices = services;
                    mItems = items;
                    listener.onDataReceived();
                }

                @Override
                public void fail(String errorMsg)
                {
                    Utils.Log.e(TAG, errorMsg);
                    listener.onDataFailedToReceived();
                }
            }, null, IServices.ExecType.FORCE_NETWORK, null);
        }

        @Override
        public void deleteAppointment(String appointmentId, final DeleteCompleted listener)
        {
            // The delete sends the same provider, location and user ids as the feed request, plus
            // the appointment id.
            JSONObject urlParams = userParams();
            try
            {
                urlParams.put("appointmentId", appointmentId);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            Injector.getInstance().inject(IServices.class).executeService("SCHEDULING_APPOINTMENT_DELETE", urlParams, new CallBack<JSONObject>()
            {
                @Override
                public void success(JSONObject result)
                {
                    // The reply body is ignored, and mItems stays as it was. A caller that wants
                    // the list to drop the row has to call getFeedData again.
                    listener.onDeletedSuccess();
                }

                @Override
                public void fail(String errorMsg)
                {
                    Utils.Log.e(TAG, errorMsg);
                    listener.onDeletedFailed();
                }
            }, null, IServices.ExecType.FORCE_NETWORK, null);
        }

        /**
         * The userId is read from preferences on every call, so saving a new email changes the
         * next request without rebuilding the feed.
         */
        private JSONObject userParams()
        {
            JSONObject urlParams = new JSONObject();
            try
            {
                urlParams.put("providerId", mProviderId);
                // getId reads the location's own id, so the request always names this feed's
                // location.
                urlParams.put("locationId", getId());
                urlParams.put("userId", PreferencesWrapper.getStringValue(SchedulingConfirmationFragment.SCHEDULING_EMAIL));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return urlParams;
        }

        @Override
        public String getId()
        {
            return mLocation.getLocationId();
        }

        @Override
        public String getProviderId()
        {
            return mProviderId;
        }

        @Override
        public ISchedulingAddressData getAddress()
        {
            return mLocation;
        }

        @Override
        public JSONObject getCustomTranslation()
        {
            return mLocation.getCustomTranslation();
        }

        @Override
        public List<ISchedulingServiceData> getServices()
        {
            return mServices;
        }

        @Override
        public ISchedulingServiceData getServiceObj(String serviceId)
        {
            // Linear search that returns the first service whose id matches, or null. An item's
            // serviceId that is missing from the last reply also gives null.
            for (ISchedulingServiceData service : mServices)
            {
                if (service.getId().equals(serviceId))
                {
                    return service;
                }
            }
            return null;
        }

        @Override
        public ISchedulingPersonnelData getPersonnelObj(String personnelId)
        {
            // Looks through every service's personnel in order. If one person is listed under two
            // services, the entry from the earlier service is the one returned.
            for (ISchedulingServiceData service : mServices)
            {
                for (ISchedulingPersonnelData person : service.getPersonnel())
                {
                    if (person.getId().equals(personnelId))
                    {
                        return person;
                    }
                }
            }
            return null;
        }

        @Override
        public int getItemsCount()
        {
            return mItems.size();
        }

        @Override
        public ISchedulingFeedItemData getFeedItem(int position)
        {
            // position must be in 0 to getItemsCount minus one. A reload can change which
            // appointment sits at a given position.
            return mItems.get(position);
        }

        /**
         * An appointment; its service, person and location resolve in this feed.
         */
        private class SchedulingFeedItemDataImpl implements ISchedulingFeedItemData
        {
            private final JSONObject mJson;

            SchedulingFeedItemDataImpl(JSONObject json)
            {
                mJson = json;
            }

            @Override
            public String getAppointmentId()
            {
                return mJson.optString("id");
            }

            @Override
            public String getStartTime()
            {
                return mJson.optString("startTime");
            }

            @Override
            public String getTimeZone()
            {
                return mJson.optString("timeZone");
            }

            @Override
            public String getStatus()
            {
                return mJson.optString("status");
            }

            @Override
            public ISchedulingServiceData getServiceData()
            {
                return getServiceObj(mJson.optString("serviceId"));
            }

            @Override
            public ISchedulingPersonnelData getPersonnelData()
            {
                return getPersonnelObj(mJson.optString("personnelId"));
            }

            @Override
            public ISchedulingAddressData getLocationData()
            {
                return mLocation;
            }
        }
    }

    public static class SchedulingServiceDataImpl implements ISchedulingServiceData
    {
        private final JSONObject mJson;
        /**
         * Personnel are wrapped once here. getPrice, by contrast, builds a new wrapper on each
         * call.
         */
        private final List<ISchedulingPersonnelData> mPersonnel = new ArrayList<ISchedulingPersonnelData>();

        public SchedulingServiceDataImpl(JSONObject json)
        {
            mJson = json;
            JSONArray personnel = json.optJSONArray("personnel");
            for (int i = 0; i < personnel.length(); i++)
            {
                mPersonnel.add(new SchedulingPersonnelDataImpl(personnel.optJSONObject(i)));
            }
        }

        @Override
        public String getId()
        {
            return mJson.optString("id");
        }

        @Override
        public String getName()
        {
            return mJson.optString("name");
        }

        @Override
        public int getDuration()
        {
            // optInt gives 0 when duration is absent or not a number.
            return mJson.optInt("duration");
        }

        @Override
        public ISchedulingPriceData getPrice()
        {
            return new SchedulingPriceDataImpl(mJson.optJSONObject("price"));
        }

        @Override
        public List<ISchedulingPersonnelData> getPersonnel()
        {
            return mPersonnel;
        }
    }

    public static class SchedulingPersonnelDataImpl implements ISchedulingPersonnelData
    {
        private final JSONObject mJson;

        public SchedulingPersonnelDataImpl(JSONObject json)
        {
            mJson = json;
        }

        @Override
        public String getId()
        {
            return mJson.optString("id");
        }

        @Override
        public String getFullName()
        {
            return mJson.optString("fullName");
        }

        @Override
        public String getGender()
        {
            return mJson.optString("gender");
        }
    }

    public static class SchedulingPriceDataImpl implements ISchedulingPriceData
    {
        private final JSONObject mJson;

        public SchedulingPriceDataImpl(JSONObject json)
        {
            mJson = json;
        }

        @Override
        public String getType()
        {
            return mJson.optString("type");
        }

        @Override
        public double getAmount()
        {
            // NaN when amount is absent, the same as the coordinates.
            return mJson.optDouble("amount");
        }

        @Override
        public String getDescription()
        {
            return mJson.optString("description");
        }

        @Override
        public String getCurrency()
        {
            return mJson.optString("currency");
        }

        @Override
        public String getCurrencySign()
        {
            return mJson.optString("currencySign");
        }
    }

    /**
     * One free slot of a time-slot reply.
     */
    public static class SchedulingTimeSlotDataImpl implements ISchedulingTimeSlotData
    {
        private final JSONObject mJson;

        public SchedulingTimeSlotDataImpl(JSONObject json)
        {
            mJson = json;
        }

        @Override
        public String getStartTime()
        {
            return mJson.optString("startTime");
        }

        @Override
        public int getDuration()
        {
            return mJson.optInt("duration");
        }

        @Override
        public String getServiceId()
        {
            return mJson.optString("serviceId");
        }

        @Override
        public String getPersonnelId()
        {
            return mJson.optString("personnelId");
        }

        @Override
        public String getTimeZone()
        {
            return mJson.optString("timeZone");
        }

        @Override
        public ISchedulingPriceData getPrice()
        {
            return new SchedulingPriceDataImpl(mJson.optJSONObject("price"));
        }
    }
}
