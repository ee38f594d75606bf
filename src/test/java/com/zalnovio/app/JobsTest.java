/*
 * Walks through each task on the scheduling page: listing bookings, navigating, adding to the
 * calendar, deleting, choosing preferences, picking nearest or daily slots, and booking. Most
 * tests first book slots on the server for a saved user, then launch the list and drive real views
 * by id, click and touch. Results are read from views, from intents the activity started, and from
 * the usage codes the server recorded. Waits cover the asynchronous replies.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovio.app.pages.scheduling.SchedulingAppointmentsListFragment;
import com.zalnovio.app.pages.scheduling.SchedulingConfirmationFragment;
import com.zalnovio.app.pages.scheduling.SchedulingTimeSlotView;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;

/** One test for each job a user does on the scheduling page. */
public class JobsTest extends AppTestBase {

    @Test
    public void startShowsYourAppointmentsAtTheFirstLocation() throws Exception {
        launchList();
        awaitText("Your appointments");
        awaitText("+ Add new appointment");
        assertEquals("loc-1", activity.getActiveFeed().getId());
    }

    @Test
    public void listShowsScheduledAndPendingRows() throws Exception {
        String user = saveUser("jo@example.com");
        book(user, "loc-1", "s1", "p1", TOMORROW + "T10:00");
        book(user, "loc-1", "s2", "p2", TOMORROW + "T10:30");
        // This booking is at the second location, so the first location's list counts only two
        // rows.
        book(user, "loc-2", "s3", "p3", TOMORROW + "T12:00");
        ListView list = launchList();
        // Rows come in start-time order, so row 0 is the 10:00 Haircut and row 1 is the 10:30
        // Colouring.
        assertEquals(2, list.getAdapter().getCount());

        View scheduled = row(list, 0);
        LocalDate day = LocalDate.parse(TOMORROW);
        assertEquals(String.valueOf(day.getDayOfMonth()), text(scheduled, R.id.start_day_in_month));
        assertEquals(day.format(DateTimeFormatter.ofPattern("MMMM", Locale.US)), text(scheduled, R.id.date_month));
        assertEquals(day.format(DateTimeFormatter.ofPattern("EEEE", Locale.US)), text(scheduled, R.id.start_day_in_week));
        // The end time is the start plus the Haircut's 30 minutes.
        assertEquals("10:00 - 10:30", text(scheduled, R.id.start_date));
        assertEquals("Haircut $25", text(scheduled, R.id.service_info));
        assertEquals("John Smith", text(scheduled, R.id.personnel_name));
        ImageView gender = scheduled.findViewById(R.id.personnel_gender_icon);
        assertEquals(R.drawable.ic_male, shadowOf(gender.getDrawable()).getCreatedFromResId());
        assertEquals("12 High Street, Suite 4, London, England", text(scheduled, R.id.address_info));
        assertEquals(View.VISIBLE, scheduled.findViewById(R.id.navigation_container).getVisibility());
        // A scheduled row offers navigation and hides its status. The pending row below is the
        // reverse.
        assertEquals(View.GONE, scheduled.findViewById(R.id.status_text).getVisibility());

        View pending = row(list, 1);
        // The price keeps its fraction, 45.5.
        assertEquals("Colouring $45.5", text(pending, R.id.service_info));
        assertEquals("Pending approval", text(pending, R.id.status_text));
        assertEquals(View.VISIBLE, pending.findViewById(R.id.status_text).getVisibility());
        assertEquals(View.GONE, pending.findViewById(R.id.navigation_container).getVisibility());
    }

    @Test
    public void navigateOpensTheLocationOnAMap() throws Exception {
        book(saveUser("jo@example.com"), "loc-1", "s1", "p1", TOMORROW + "T10:00");
        row(launchList(), 0).findViewById(R.id.navigation_container).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The intent is a view intent whose geo URI holds the location's latitude and longitude.
        assertEquals("geo:51.5072,-0.1276", intent.getDataString());
    }

    @Test
    public void addToCalendarOpensTheCalendarEditor() throws Exception {
        book(saveUser("jo@example.com"), "loc-1", "s1", "p1", TOMORROW + "T10:00");
        row(launchList(), 0).findViewById(R.id.info_container).performClick();
        // The first entry of the row's menu adds the appointment to the calendar. The second
        // entry, used in the delete test, deletes it.
        chooseItem(0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, intent.getAction());
        assertEquals("Haircut", intent.getStringExtra(Events.TITLE));
        assertEquals("12 High Street, Suite 4, London, England", intent.getStringExtra(Events.EVENT_LOCATION));
        // The expected begin time is tomorrow at 10:00 in the JVM's zone, in epoch milliseconds.
        long begin = LocalDateTime.parse(TOMORROW + "T10:00").atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals(begin, intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // This is the Haircut's duration in minutes.
        assertEquals(30, intent.getIntExtra(Events.DURATION, 0));
        assertEquals("UTC", intent.getStringExtra(Events.EVENT_TIMEZONE));
    }

    @Test
    public void deleteRemovesTheAppointmentOnTheServer() throws Exception {
        book(saveUser("jo@example.com"), "loc-1", "s1", "p1", TOMORROW + "T10:00");
        ListView list = launchList();
        row(list, 0).findViewById(R.id.info_container).performClick();
        chooseItem(1);
        assertEquals("Delete this appointment?", shadowOf(dialog()).getTitle().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The row goes only after the server replies. Booking the same slot again then returns 200
        // only if the server really dropped the booking, since it refuses a taken slot.
        await(() -> list.getAdapter().getCount() == 0);
        // The slot is free again.
        assertEquals(200, book(saveUser("jo@example.com"), "loc-1", "s1", "p1", TOMORROW + "T10:00"));
    }

    @Test
    public void addNewSendsUsageAndOpensPreferences() throws Exception {
        launchList();
        openPreferences();
        // Opening preferences from the add-new row is reported as usage code 11.
        await(() -> server.getUsageCodes().contains(11));
    }

    @Test
    public void preferencesSwitchLocationAndContinueToItsSlots() throws Exception {
        launchList();
        openPreferences();
        // Preferences start at the first location, with anyone as the person.
        assertEquals("12 High Street", text(activity.getWindow().getDecorView(), R.id.location_value));
        assertEquals("Anyone", text(activity.getWindow().getDecorView(), R.id.personnel_value));
        activity.findViewById(R.id.location_frame_layout).performClick();
        chooseItem(1);
        awaitText("48 Market Square");
        // One service with one person there: nothing to choose.
        assertEquals(View.GONE, activity.findViewById(R.id.type_frame_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.personnel_frame_layout).getVisibility());
        // The chosen second location becomes the active feed, at index 1.
        assertEquals(1, activity.getActiveFeedIndex());
        activity.findViewById(R.id.continue_button).performClick();
        // Continue opens the time slots of the second location's only service and person.
        awaitPage(SchedulingTimeSlotView.class);
        awaitText("Massage");
        awaitText("Ann Lee");
        awaitText("48 Market Square, Oxford, England");
    }

    @Test
    public void nearestSlotsBookItOpensConfirmation() throws Exception {
        launchList();
        openPreferences();
        ViewPager pager = activity.findViewById(R.id.pager);
        await(pager::isShown);
        // The pager holds the nearest free slots of the active location.
        assertEquals(3, pager.getAdapter().getCount());
        // Each card's tag is its index. The parent of the tagged view holds the card's time and
        // type texts.
        View card = (View) pager.findViewWithTag(0).getParent();
        String time = text(card, R.id.appointments_time);
        String type = text(card, R.id.appointments_type);
        pager.findViewWithTag(0).performClick();
        awaitPage(SchedulingConfirmationFragment.class);
        // Booking from a nearest-slot card is reported as usage 10, and the card's time and type
        // carry over into the confirmation.
        await(() -> server.getUsageCodes().contains(10));
        assertEquals(time, text(page().getView(), R.id.appointments_time));
        assertEquals(type, text(page().getView(), R.id.appointments_type));
    }

    @Test
    public void dayStripReportsTheTappedDayInALaterMonth() throws Exception {
        launchList();
        openPreferences();
        openSlotsTomorrow(1);
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // The strip's header first shows the current month and year.
        awaitText(new SimpleDateFormat("MMMM yyyy").format(first.getTime()));
        int daysThisMonth = first.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Adapter position p is day p+1 of the current month. So position daysThisMonth+1 is day 2
        // of the next month; in a 30-day month that is position 31.
        tapDay(daysThisMonth + 1);
        Calendar second = (Calendar) first.clone();
        second.add(Calendar.MONTH, 1);
        second.set(Calendar.DAY_OF_MONTH, 2);
        awaitText(new SimpleDateFormat("EEE MMMM d yyyy").format(second.getTime()));
        // The tapped cell is highlighted, not day 2 of the first month.
        RecyclerView days = dayStrip();
        // Binding a fresh holder at a position shows how that cell looks without scrolling the
        // strip to it.
        RecyclerView.ViewHolder holder = days.getAdapter().createViewHolder(days, 0);
        days.getAdapter().bindViewHolder(holder, daysThisMonth + 1);
        assertTrue(holder.itemView.findViewById(R.id.day_number).getTag().toString().contains("shape_circle"));
        days.getAdapter().bindViewHolder(holder, 1);
        // Position 1, which is day 2 of the first month, keeps the plain text tag.
        assertEquals("clr_contTypeA_txt", holder.itemView.findViewById(R.id.day_number).getTag());
    }

    @Test
    public void timeSlotsOfOnePersonAndTapOpensConfirmation() throws Exception {
        launchList();
        openPreferences();
        RecyclerView slots = openSlotsTomorrow(1);
        assertEquals("Haircut", text(page().getView(), R.id.timeslot_appointment_type));
        assertEquals("John Smith", text(page().getView(), R.id.timeslot_appointment_personnel));
        assertEquals(", $25", text(page().getView(), R.id.timeslot_appointment_price));
        // One person has 16 free slots tomorrow. With anyone, the same service lists 32 rows, one
        // per person per time.
        assertEquals(16, slots.getAdapter().getItemCount());
        View first = slots.getChildAt(0);
        assertEquals("09:00-09:30", ((TextView) first).getText().toString());
        float x = first.getLeft() + first.getWidth() / 2f, y = first.getTop() + first.getHeight() / 2f;
        // A down and then an up at the first cell's centre, 50 ms apart, deliver a tap through the
        // list's touch handling.
        slots.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        slots.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        awaitPage(SchedulingConfirmationFragment.class);
        // Picking a slot is reported as usage 9.
        await(() -> server.getUsageCodes().contains(9));
        // The confirmation's time ends with the tapped slot's range.
        assertTrue(text(page().getView(), R.id.appointments_time).endsWith(" 09:00-09:30"));
    }

    @Test
    public void confirmationBooksAndOpensTheList() throws Exception {
        launchList();
        openConfirmation("T11:00");
        ((EditText) activity.findViewById(R.id.costumer_name)).setText("Jo");
        ((EditText) activity.findViewById(R.id.costumer_last_name)).setText("Bloggs");
        ((EditText) activity.findViewById(R.id.costumer_phone)).setText("+441234567");
        ((EditText) activity.findViewById(R.id.costumer_email)).setText("jo@example.com");
        // Booking with the four fields filled returns to the list, which then holds the new
        // appointment.
        awaitText("Book it").performClick();
        awaitPage(SchedulingAppointmentsListFragment.class);
        ListView list = activity.findViewById(R.id.adapter_view);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("11:00 - 11:30", text(row(list, 0), R.id.start_date));
    }
}
