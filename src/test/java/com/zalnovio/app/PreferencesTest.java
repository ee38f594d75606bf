/*
 * Checks how the preferences page copes when the server's feed replies are reshaped. One test uses
 * a location whose services and nearest slots are empty; the other leaves a service with no person
 * to choose. Handlers given to onReplies rewrite the replies in flight before the page reads them.
 * Each handler must still call success to deliver the reply.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zalnovio.app.pages.scheduling.SchedulingPreferencesFragment;
import com.zalnovio.app.pages.scheduling.SchedulingTimeSlotView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PreferencesTest extends AppTestBase {

    /**
     * Rewrites every later reply of the named service so the array under data.key is empty.
     * Removing index 0 until the length is zero works because each removal shifts the rest down.
     */
    private static void emptyReplies(String name, String key) {
        onReplies(name, (reply, callBack) -> {
            JSONArray array = reply.optJSONObject("data").optJSONArray(key);
            while (array.length() > 0) {
                array.remove(0);
            }
            callBack.success(reply);
        });
    }

    @Test
    public void aLocationWithNoServicesLoadsAndHasNothingToBook() throws Exception {
        launchList();
        openPreferences();
        // These handlers are set after preferences have opened, so they apply to the loads for the
        // location picked next.
        emptyReplies("SCHEDULING_FEED_GET", "services");
        emptyReplies("SCHEDULING_CLOSE_TIMESLOTS_GET", "items");
        activity.findViewById(R.id.location_frame_layout).performClick();
        chooseItem(1);
        // Waits until the latest dialog has closed before reading the active feed.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, activity.getActiveFeedIndex());
        // The first location's service can't be booked here.
        activity.findViewById(R.id.continue_button).performClick();
        await(() -> true);
        // With no service to book, Continue leaves the preferences page in place.
        assertTrue(page() instanceof SchedulingPreferencesFragment);
    }

    @Test
    public void aServiceWithNoOneToChooseDropsThePersonPicked() throws Exception {
        launchList();
        onReplies("SCHEDULING_FEED_GET", (reply, callBack) -> {
            // Drops the first person of the second service before preferences load it.
            reply.optJSONObject("data").optJSONArray("services").optJSONObject(1).optJSONArray("personnel").remove(0);
            callBack.success(reply);
        });
        openPreferences();
        activity.findViewById(R.id.personnel_frame_layout).performClick();
        chooseItem(1);
        activity.findViewById(R.id.type_frame_layout).performClick();
        // Choosing that service after a person was picked hides the person picker.
        chooseItem(1);
        assertEquals(View.GONE, activity.findViewById(R.id.personnel_frame_layout).getVisibility());
        activity.findViewById(R.id.continue_button).performClick();
        awaitPage(SchedulingTimeSlotView.class);
        // The slots page gets no person either, so its person row is hidden.
        assertEquals(View.GONE, page().getView().findViewById(R.id.personnel_layout).getVisibility());
    }
}
