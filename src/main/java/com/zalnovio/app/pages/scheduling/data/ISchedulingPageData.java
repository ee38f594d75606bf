package com.zalnovio.app.pages.scheduling.data;

import com.zalnovio.app.pages.generic.BaseAdapterFragment.IAdapterFeedData;
import com.zalnovio.app.pages.scheduling.data.SchedulingPageDataImpl.MyLocationHolder;
import com.zalnovio.app.pages.scheduling.data.SchedulingPageDataImpl.SchedulingFeedDataImpl.DeleteCompleted;

import java.util.List;

/**
 * The scheduling page: its locations, each with a feed of its services and the user's
 * appointments there.
 */
public interface ISchedulingPageData
{
    List<MyLocationHolder> getLocationsList();

    /**
     * One location's feed; its items are the user's appointments there.
     */
    interface ISchedulingFeedData extends IAdapterFeedData<ISchedulingFeedItemData>
    {
        String getId();

        /**
         * SchedulingActivity sends this as the "providerId" value of each click usage call.
         */
        String getProviderId();

        ISchedulingAddressData getAddress();

        List<ISchedulingServiceData> getServices();

        /** Null when the feed has no such service. */
        ISchedulingServiceData getServiceObj(String serviceId);

        /** Null when no service of the feed has such a person. */
        ISchedulingPersonnelData getPersonnelObj(String personnelId);

        /**
         * The outcome is reported to the listener rather than returned.
         */
        void deleteAppointment(String appointmentId, DeleteCompleted listener);
    }

    /**
     * One appointment of the user.
     */
    interface ISchedulingFeedItemData
    {
        String getAppointmentId();

        String getStartTime();

        String getTimeZone();

        String getStatus();

        ISchedulingServiceData getServiceData();

        ISchedulingPersonnelData getPersonnelData();

        ISchedulingAddressData getLocationData();
    }

    interface ISchedulingServiceData
    {
        String getId();

        String getName();

        int getDuration();

        ISchedulingPriceData getPrice();

        List<ISchedulingPersonnelData> getPersonnel();
    }

    interface ISchedulingPersonnelData
    {
        String getId();

        String getFullName();

        /** "0" for male, "1" for female. */
        String getGender();
    }

    interface ISchedulingPriceData
    {
        String getType();

        double getAmount();

        String getDescription();

        String getCurrency();

        String getCurrencySign();
    }

    interface ISchedulingAddressData
    {
        String getMainAddress();

        String getSecondaryAddress();

        String getCity();

        String getState();

        double getLatitude();

        double getLongitude();
    }

    /**
     * A free time slot of one person for one service.
     */
    interface ISchedulingTimeSlotData
    {
        String getStartTime();

        int getDuration();

        String getServiceId();

        String getPersonnelId();

        String getTimeZone();

        ISchedulingPriceData getPrice();
    }
}
