/*
 * Checks the feed data model against the server. Lookups by id stay within the feed's own
 * location, and an appointment's parts resolve through those lookups. Failures surface through the
 * load result, read as "received" or "failed", and through the delete callback.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.zalnovio.app.pages.scheduling.data.ISchedulingPageData.ISchedulingFeedData;
import com.zalnovio.app.pages.scheduling.data.ISchedulingPageData.ISchedulingFeedItemData;
import com.zalnovio.app.pages.scheduling.data.SchedulingPageDataImpl;
import com.zalnovio.app.pages.scheduling.data.SchedulingPageDataImpl.SchedulingFeedDataImpl.DeleteCompleted;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class SchedulingDataTest extends AppTestBase {

    @Test
    public void lookupsAndAppointmentsResolveInTheirFeed() throws Exception {
        // Books Colouring with Jane Doe at the first location, so the feed has one item.
        book(saveUser("jo@example.com"), "loc-1", "s2", "p2", TOMORROW + "T09:00");
        launch();
        ISchedulingFeedData feed = activity.getActiveFeed();
        assertEquals("received", load(feed));
        assertEquals("Colouring", feed.getServiceObj("s2").getName());
        // s3 and p3 belong to the second location's feed, so this feed returns null for them.
        assertNull(feed.getServiceObj("s3"));
        assertEquals("Jane Doe", feed.getPersonnelObj("p2").getFullName());
        assertNull(feed.getPersonnelObj("p3"));
        ISchedulingFeedItemData item = feed.getFeedItem(0);
        // The item's service and person come from the feed's lookups: Colouring lasts 90 minutes,
        // and Jane Doe's gender is "1".
        assertEquals(90, item.getServiceData().getDuration());
        assertEquals("1", item.getPersonnelData().getGender());
        // The item's location is the feed's own address object itself.
        assertSame(feed.getAddress(), item.getLocationData());
        // A Colouring booking starts as pending.
        assertEquals("PENDING", item.getStatus());
    }

    @Test
    public void anUnknownLocationFailsToLoadAndAnUnknownAppointmentToDelete() throws Exception {
        launch();
        JSONObject page = new JSONObject().put("providerId", "provider-1")
                .put("locations", new JSONArray().put(new JSONObject().put("id", "nowhere")));
        // A page whose only location id is unknown gives a feed that fails to load.
        assertEquals("failed", load(new SchedulingPageDataImpl(page).getFeed(0)));

        AtomicReference<String> outcome = new AtomicReference<>();
        activity.getActiveFeed().deleteAppointment("a404", new DeleteCompleted() {
            @Override
            public void onDeletedSuccess() {
                outcome.set("deleted");
            }

            @Override
            public void onDeletedFailed() {
                outcome.set("failed");
            }
        });
        await(() -> outcome.get() != null);
        // The delete fails because no appointment has the id a404.
        assertEquals("failed", outcome.get());
    }
}
