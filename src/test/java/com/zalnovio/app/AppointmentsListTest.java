/*
 * Tests deleting an appointment from the list, once when the server refuses and once when the feed
 * has been reloaded and reordered between choosing the row and confirming the delete.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.ListView;

import com.zalnovio.stubs.SchedulingServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AppointmentsListTest extends AppTestBase {

    @Test
    public void failedDeleteShowsTheErrorAndKeepsTheRow() throws Exception {
        book(saveUser("jo@example.com"), "loc-1", "s1", "p1", TOMORROW + "T10:00");
        ListView list = launchList();
        row(list, 0).findViewById(R.id.info_container).performClick();
        // The server is started again after the delete dialog opens, and the test then expects the
        // delete to fail.
        SchedulingServer.start();
        chooseItem(1);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> "The appointment could not be deleted".equals(ShadowToast.getTextOfLatestToast()));
        // The list keeps its one row after the failure.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void deleteRemovesThePickedAppointmentAfterTheFeedReorders() throws Exception {
        String user = saveUser("jo@example.com");
        book(user, "loc-1", "s1", "p1", TOMORROW + "T10:00");
        ListView list = launchList();
        row(list, 0).findViewById(R.id.info_container).performClick();
        chooseItem(1);
        // A 09:00 booking comes before 10:00, and the feed is reloaded while the dialog is open,
        // so position 0 now holds 09:00. The 10:00 row that was picked must still be the one
        // deleted, which leaves 09:00 as the remaining row.
        book(user, "loc-1", "s1", "p1", TOMORROW + "T09:00");
        load(activity.getActiveFeed());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals("09:00 - 09:30", text(row(list, 0), R.id.start_date));
    }
}
