/*
 * Checks the daily time-slot page: the anyone list, a day with no free time, a failed request,
 * replies for a day that is no longer current, and day cells in another language. openSlots opens
 * the page straight from the list with fixed ids; other tests reach it through preferences. Day
 * cells are addressed by adapter position, where position p is day p+1 of the first month. Tapping
 * the position equal to today's day of month therefore picks tomorrow.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.zalnovio.app.pages.scheduling.ISchedulingController.FragmentType;
import com.zalnovio.app.pages.scheduling.SchedulingTimeSlotView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class TimeSlotsTest extends AppTestBase {

    /**
     * Opens the slot page directly for the given location, service and person ids.
     */
    private void openSlots(String locationId, String serviceId, String personnelId) throws Exception {
        launchList();
        HashMap<String, String> params = new HashMap<>();
        params.put("locationId", locationId);
        params.put("serviceId", serviceId);
        params.put("personnelId", personnelId);
        activity.openNextFragment(activity, FragmentType.TIME_SLOT, params);
        awaitPage(SchedulingTimeSlotView.class);
    }

    @Test
    public void anyoneListsEachPersonWithTheirPrice() throws Exception {
        launchList();
        openPreferences();
        RecyclerView slots = openSlotsTomorrow(0);
        assertEquals(View.GONE, page().getView().findViewById(R.id.personnel_layout).getVisibility());
        // Two people with 16 times each give 32 rows, listed by time with John before Jane.
        assertEquals(32, slots.getAdapter().getItemCount());
        View john = slots.getChildAt(0), jane = slots.getChildAt(1);
        assertEquals("John Smith", text(john, R.id.recycler_view_personnel));
        assertEquals("$25", text(john, R.id.recycler_view_price));
        assertEquals("09:00-09:30", text(john, R.id.recycler_view_time_duration));
        assertEquals("Jane Doe", text(jane, R.id.recycler_view_personnel));
        ImageView gender = jane.findViewById(R.id.recycler_view_gender);
        assertEquals(R.drawable.ic_female, shadowOf(gender.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aFullyBookedDayShowsNoResults() throws Exception {
        String user = saveUser("jo@example.com");
        // Five 90-minute bookings from 09:00 leave Jane Doe no free Colouring time tomorrow. Each
        // booking must be accepted for the day to be full.
        for (String time : new String[] {"09:00", "10:30", "12:00", "13:30", "15:00"}) {
            assertEquals(200, book(user, "loc-1", "s2", "p2", TOMORROW + "T" + time));
        }
        openSlots("loc-1", "s2", "p2");
        // The position equal to today's day of month is tomorrow's cell; on the 14th, for example,
        // it is the 15th.
        tapDay(LocalDate.now().getDayOfMonth());
        awaitText("No free times on this day");
        assertEquals(View.GONE, activity.findViewById(R.id.timeslot_recycler_view).getVisibility());
    }

    @Test
    public void aFailedRequestShowsNoResults() throws Exception {
        // The location is unknown, so the request fails and the page shows the empty message
        // instead of the spinner.
        openSlots("no-such-location", "s1", "p1");
        awaitText("No free times on this day");
        assertEquals(View.GONE, activity.findViewById(R.id.timeslot_progressBar).getVisibility());
    }

    @Test
    public void aReplyForAnEarlierDayArrivingLateIsDropped() throws Exception {
        openSlots("loc-1", "s1", "p1");
        View progress = activity.findViewById(R.id.timeslot_progressBar), slots = activity.findViewById(R.id.timeslot_recycler_view);
        await(() -> !progress.isShown());
        List<Runnable> replies = new ArrayList<>();
        // Holds each reply instead of delivering it, so the test chooses the order.
        onReplies("SCHEDULING_TIMESLOTS_GET", (reply, callBack) -> replies.add(() -> callBack.success(reply)));
        tapDay(LocalDate.now().getDayOfMonth());
        await(() -> replies.size() == 1);
        tapDay(LocalDate.now().getDayOfMonth() + 1);
        await(() -> replies.size() == 2);
        // Tomorrow's reply arrives after the next day was tapped, so it is not shown and the
        // spinner stays.
        replies.get(0).run();
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.GONE, slots.getVisibility());
        // Only the reply for the current day shows the slots.
        replies.get(1).run();
        assertEquals(View.VISIBLE, slots.getVisibility());
    }

    @Test
    @Config(qualifiers = "de")
    public void dayStripCellsShowTheirOwnDaysInAnotherLanguage() throws Exception {
        openSlots("loc-1", "s1", "p1");
        RecyclerView days = dayStrip();
        RecyclerView.ViewHolder holder = days.getAdapter().createViewHolder(days, 0);
        days.getAdapter().bindViewHolder(holder, 0);
        assertEquals("1", text(holder.itemView, R.id.day_number));
        days.getAdapter().bindViewHolder(holder, 1);
        assertEquals("2", text(holder.itemView, R.id.day_number));
    }
}
