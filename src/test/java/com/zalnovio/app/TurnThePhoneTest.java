/*
 * Checks that a configuration change keeps the activity and its current page, while a recreated
 * activity starts again at the appointments list. turnToLandscape builds a landscape configuration
 * with width and height swapped and passes it to the controller.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertSame;

import android.content.res.Configuration;

import com.zalnovio.app.pages.scheduling.SchedulingAppointmentsListFragment;
import com.zalnovio.app.pages.scheduling.SchedulingPreferencesFragment;

import org.junit.Test;

public class TurnThePhoneTest extends AppTestBase {

    @Test
    public void turningThePhoneKeepsTheListAndABookingPage() throws Exception {
        launchList();
        turnToLandscape();
        // The same activity object survives the turn.
        assertSame(activity, controller.get());
        awaitPage(SchedulingAppointmentsListFragment.class);
        openPreferences();
        turnToLandscape();
        awaitPage(SchedulingPreferencesFragment.class);
        // The preferences page still shows its loaded service after the turn.
        awaitText("Haircut");
    }

    @Test
    public void aRecreatedActivityStartsAgainAtTheList() throws Exception {
        launchList();
        openPreferences();
        openSlotsTomorrow(1);
        openConfirmation("T11:00");
        controller.recreate();
        // recreate makes a new activity, so the field is refreshed before use.
        activity = controller.get();
        awaitPage(SchedulingAppointmentsListFragment.class);
        awaitText("Your appointments");
    }

    private void turnToLandscape() {
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        landscape.screenWidthDp = landscape.screenHeightDp;
        // The old width is read from the unchanged current configuration, because the landscape
        // copy's width was just overwritten.
        landscape.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;
        controller.configurationChange(landscape);
    }
}
