/*
 * Checks that list rows and booking pages mirror when the app data reports right to left.
 * bindRightToLeft swaps the injector's app data for one whose isRtl is true. The binding is made
 * after launch, so each test then opens a page that reads it while building its views.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.AppDataImpl;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.pages.scheduling.ISchedulingController.FragmentType;

import org.junit.Test;

public class RightToLeftTest extends AppTestBase {

    /**
     * Replaces the app data binding. Pages already built keep what they read before.
     */
    private void bindRightToLeft() {
        Injector.getInstance().bind(IAppData.class, new AppDataImpl(activity) {
            @Override
            public boolean isRtl() {
                return true;
            }
        });
    }

    @Test
    public void rowsPutTheAmountFirstAndReverseTheAddress() throws Exception {
        book(saveUser("jo@example.com"), "loc-1", "s1", "p1", TOMORROW + "T10:00");
        launchList();
        bindRightToLeft();
        // Opens the list again so its rows are built under the new binding.
        activity.openNextFragment(activity, FragmentType.APPOINTMENTS, null);
        await(() -> page().getView() != null && ((ListView) page().getView().findViewById(R.id.adapter_view)).getChildCount() == 1);
        ListView list = page().getView().findViewById(R.id.adapter_view);
        // The amount comes first, with the sign after it and the price as a decimal, 25.0.
        assertEquals("25.0$ Haircut", text(list.getChildAt(0), R.id.service_info));
        // The address parts come in reverse order.
        assertEquals("England, London, Suite 4, 12 High Street", text(list.getChildAt(0), R.id.address_info));
    }

    @Test
    public void bookingPagesShowTheirMirroredLayouts() throws Exception {
        launchList();
        bindRightToLeft();
        openPreferences();
        ViewPager pager = activity.findViewById(R.id.pager);
        await(pager::isShown);
        assertEquals("England, London, Suite 4, 12 High Street", text((View) pager.findViewWithTag(0).getParent(), R.id.appointments_address));
        RecyclerView slots = openSlotsTomorrow(0);
        View row = slots.getChildAt(0);
        assertEquals("$25", text(row, R.id.recycler_view_price));
        // The time text is the row's first child, ahead of the other parts.
        assertEquals(row.findViewById(R.id.recycler_view_time_duration), ((ViewGroup) row).getChildAt(0));
        openConfirmation("T11:00");
        awaitText("England, London, Suite 4, 12 High Street");
    }
}
