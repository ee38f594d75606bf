/*
 * Gives the app tests their shared setup and helpers. Before each test it starts SchedulingServer,
 * books slots on it over plain HTTP and saves the user id in the same preferences key the app
 * reads. Every wait goes through await, which idles the Robolectric main looper between short
 * sleeps so the server's replies can be delivered. Navigation helpers tap the real views and wait
 * for the matching fragment or text before they return, so tests can chain them in order after
 * launch.
 */
package com.zalnovio.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.pages.scheduling.ISchedulingController.FragmentType;
import com.zalnovio.app.pages.scheduling.SchedulingAppointmentsListFragment;
import com.zalnovio.app.pages.scheduling.SchedulingConfirmationFragment;
import com.zalnovio.app.pages.scheduling.SchedulingPreferencesFragment;
import com.zalnovio.app.pages.scheduling.SchedulingTimeSlotView;
import com.zalnovio.app.pages.scheduling.data.ISchedulingPageData.ISchedulingFeedData;
import com.zalnovio.app.pages.scheduling.data.SchedulingPageDataImpl.SchedulingFeedDataImpl.HandleCompleted;
import com.zalnovio.app.views.CalendarView;
import com.zalnovio.stubs.SchedulingServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the stand-in server afresh for each test and drives the app as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * An ISO yyyy-MM-dd date one day after the test run, to which callers add a time such as
     * T10:00 to form a start time.
     */
    protected static final String TOMORROW = LocalDate.now().plusDays(1).toString();
    protected SchedulingServer server;
    protected ActivityController<SchedulingActivity> controller;
    protected SchedulingActivity activity;

    @Before
    public void startServer() throws Exception {
        // Runs before each test because of @Before, so each test works against a server it started
        // itself.
        server = SchedulingServer.start();
    }

    protected SchedulingActivity launch() {
        // setup() drives the activity through create, start and resume, so its first page is
        // already being built when this returns.
        controller = Robolectric.buildActivity(SchedulingActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Saves the user's email as a booking does, so the feed lists their appointments. */
    protected static String saveUser(String email) {
        // NO_WRAP keeps the Base64 free of a line break. This is the value the feed later sends as
        // userId.
        String userId = Base64.encodeToString(email.getBytes(), Base64.NO_WRAP);
        // Preferences are initialised here so the save works even before any activity has started.
        PreferencesWrapper.init(RuntimeEnvironment.getApplication());
        PreferencesWrapper.saveString(SchedulingConfirmationFragment.SCHEDULING_EMAIL, userId, true);
        return userId;
    }

    /** Books a slot on the server directly, and returns the reply's status. */
    protected static int book(String userId, String locationId, String serviceId, String personnelId, String startTime) throws Exception {
        JSONObject body = new JSONObject().put("placeId", locationId).put("service", serviceId).put("email", "a@b.co")
                .put("firstName", "A").put("lastName", "B").put("phone", "123")
                .put("timeSlot", new JSONObject().put("personnelId", personnelId).put("startTime", startTime));
        // The userId is URL-encoded because Base64 can contain +, / and =.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + SchedulingServer.PORT
                + "/appointments?userId=" + URLEncoder.encode(userId, "UTF-8")).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // Returns the HTTP status and lets the test assert on it. Nothing here checks that the
        // booking succeeded.
        return connection.getResponseCode();
    }

    protected static String load(ISchedulingFeedData feed) throws Exception {
        // The callbacks only set the outcome, and await keeps idling the looper until one of them
        // has fired.
        AtomicReference<String> outcome = new AtomicReference<>();
        feed.getFeedData(new HandleCompleted() {
            @Override
            public void onDataReceived() {
                outcome.set("received");
            }

            @Override
            public void onDataFailedToReceived() {
                outcome.set("failed");
            }
        });
        await(() -> outcome.get() != null);
        return outcome.get();
    }

    /** From now on the app's client hands each reply of the named service to the test, which may change or hold it. */
    protected static void onReplies(String name, BiConsumer<JSONObject, CallBack<JSONObject>> hand) {
        // Wraps whichever client is bound at the time of the call, so calling this twice chains
        // both wrappers.
        IServices client = Injector.getInstance().inject(IServices.class);
        Injector.getInstance().bind(IServices.class, new IServices() {
            @Override
            public void executeService(String service, JSONObject urlParams, CallBack<JSONObject> callBack, HashMap<String, Object> params, ExecType execType, Integer timeoutMillis) {
                // Only successes of the named service are redirected to hand, which decides
                // whether and when to pass them on to the app's callBack. Failures and all other
                // services go straight through.
                client.executeService(service, urlParams, !service.equals(name) ? callBack : new CallBack<JSONObject>() {
                    @Override
                    public void success(JSONObject result) {
                        hand.accept(result, callBack);
                    }

                    @Override
                    public void fail(String errorMsg) {
                        callBack.fail(errorMsg);
                    }
                }, params, execType, timeoutMillis);
            }

            @Override
            public void executeService(String service, JSONObject urlParams, CallBack<JSONObject> callBack, HashMap<String, Object> params, ExecType execType, Integer timeoutMillis, HashMap<String, String> headers) {
                // The overload that takes headers is not intercepted at all.
                client.executeService(service, urlParams, callBack, params, execType, timeoutMillis, headers);
            }
        });
    }

    /** Runs the main looper until the condition holds, while replies come in from the server. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 1000 rounds of 10 ms sleeps, about ten seconds plus the looper time, and
        // then fails the test.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("Timed out");
    }

    protected Fragment page() {
        // The visible page is whatever fragment the activity has placed in the content container.
        return activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    protected void awaitPage(Class<? extends Fragment> type) throws InterruptedException {
        await(() -> type.isInstance(page()));
    }

    /** The shown text view of the screen that holds exactly this text, or null. */
    protected TextView find(String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /**
     * Searches depth first in child order and returns the first view that is shown and whose text
     * matches exactly, so hidden copies are skipped.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected TextView awaitText(String text) throws InterruptedException {
        await(() -> find(text) != null);
        // Searches again after the wait and returns that match.
        return find(text);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static AlertDialog dialog() {
        // Always the most recently shown alert dialog, so chooseItem acts on whatever dialog
        // opened last.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static void chooseItem(int index) {
        shadowOf(dialog()).clickOnItem(index);
    }

    protected ListView launchList() throws Exception {
        launch();
        awaitPage(SchedulingAppointmentsListFragment.class);
        ListView list = activity.findViewById(R.id.adapter_view);
        // The adapter is set only once the first feed reply has been handled, so the list is ready
        // to read when this returns.
        await(() -> list.getAdapter() != null);
        return list;
    }

    protected View row(ListView list, int index) throws Exception {
        // Waits until the list has laid out a child at this index.
        await(() -> list.getChildCount() > index);
        return list.getChildAt(index);
    }

    protected void openPreferences() throws Exception {
        activity.findViewById(R.id.add_new_layout).performClick();
        awaitPage(SchedulingPreferencesFragment.class);
        // The service name appearing means the feed's services have loaded into the preferences
        // page.
        awaitText("Haircut");
    }

    /** From preferences, opens the haircut slots of the person picked (0 for anyone) and taps tomorrow in the day strip. */
    protected RecyclerView openSlotsTomorrow(int person) throws Exception {
        // Index 0 of the personnel dialog is the choice of anyone. Other indexes pick people in
        // the order the dialog lists them.
        activity.findViewById(R.id.personnel_frame_layout).performClick();
        chooseItem(person);
        activity.findViewById(R.id.continue_button).performClick();
        awaitPage(SchedulingTimeSlotView.class);
        // Passes today's day of the month as the position in the day strip.
        tapDay(LocalDate.now().getDayOfMonth());
        RecyclerView slots = activity.findViewById(R.id.timeslot_recycler_view);
        await(() -> slots.isShown() && slots.getChildCount() > 0);
        return slots;
    }

    /** Binds the day strip's cell at a list position and taps it. */
    protected void tapDay(int position) {
        RecyclerView days = dayStrip();
        // Creates and binds a new holder at that position, so the tap works even if the cell has
        // not been laid out on screen.
        RecyclerView.ViewHolder holder = days.getAdapter().createViewHolder(days, 0);
        days.getAdapter().bindViewHolder(holder, position);
        holder.itemView.findViewById(R.id.day_number).performClick();
    }

    protected RecyclerView dayStrip() {
        // The day strip is the CalendarView's child at index 1.
        return (RecyclerView) ((CalendarView) activity.findViewById(R.id.calendar_view)).getChildAt(1);
    }

    /**
     * Skips the preferences and slot screens by opening confirmation straight away, for service s1
     * with person p1, lasting 30 minutes in UTC, at tomorrow plus the given time.
     */
    protected void openConfirmation(String time) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("personnelId", "p1");
        params.put("serviceId", "s1");
        params.put("startTime", TOMORROW + time);
        params.put("duration", "30");
        params.put("timeZone", "UTC");
        activity.openNextFragment(activity, FragmentType.CONFIRMATION, params);
        awaitPage(SchedulingConfirmationFragment.class);
    }
}
